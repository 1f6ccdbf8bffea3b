/*
 * Shows the outcome of a transfer on one screen. onCreateView reads four optional strings from the
 * fragment arguments: from account, to account, amount and authorization code. It copies each
 * non-null value into a CardInfoSign holder and then puts the holder's values into four TextViews.
 * mHandler, a separate path, maps numeric message codes to log entries, a toast, or opening the
 * system settings when there is no network. setHead and setString only log here.
 */
package com.galtenex.plus.module.fragment.tokeninfo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.galtenex.plus.R;
import com.galtenex.plus.module.activity.base.BaseFragment;
import com.galtenex.plus.sql.SqlcipherDBOp;
import com.galtenex.plus.utils.AndroidUtility;
import com.galtenex.plus.utils.HandlerErrorImp;
import com.galtenex.plus.utils.LogUtils;
import com.galtenex.plus.widget.NavigationBar;
import com.galtenex.calnoro.bean.CardInfo;
import com.galtenex.calnoro.bean.ErrorInfo;
import com.galtenex.calnoro.utils.StringUtils;

import app.strings.NativeHelper;

public class TranResultFragment extends BaseFragment {
    private View fragment_layoutView;
    public static final String TAG = "TranResultFragment";

    HandlerErrorImp handlerErrorImp = null;
    Cursor cursor = null;

    String mUli = NativeHelper.getString(2138);

    /**
     * Adds four string fields to CardInfo for the transfer result; every getter and setter logs
     * through LogUtils.loge before it reads or writes its field.
     */
    public static class CardInfoSign extends CardInfo {

        private String fromaccount;
        private String toaccount;
        private String amount;
        private String authorizationcode;

        public String getFromaccount() {
            LogUtils.loge(TAG, "[TranResultFragment.getFromaccount]");
            return fromaccount;
        }

        public void setFromaccount(String fromaccount) {
            LogUtils.loge(TAG, "[TranResultFragment.setFromaccount]");
            this.fromaccount = fromaccount;
        }

        public String getToaccount() {
            LogUtils.loge(TAG, "[TranResultFragment.getToaccount]");
            return toaccount;
        }

        public void setToaccount(String toaccount) {
            LogUtils.loge(TAG, "[TranResultFragment.setToaccount]");
            this.toaccount = toaccount;
        }

        public String getAmount() {
            LogUtils.loge(NativeHelper.getString(1117), "[TranResultFragment.getAmount]");
            return amount;
        }

        public void setAmount(String amount) {
            LogUtils.loge(TAG, "[TranResultFragment.setAmount]");
            this.amount = amount;
        }

        public String getAuthorizationcode() {
            LogUtils.loge(TAG, "[TranResultFragment.getAuthorizationcode]");
            return authorizationcode;
        }

        public void setAuthorizationcode(String authorizationcode) {
            LogUtils.loge(TAG, "[TranResultFragment.setAuthorizationcode]");
            this.authorizationcode = authorizationcode;
        }

    }

    Handler handler = new Handler();

    /**
     * Created when the fragment is built, so its fields are null until onCreateView copies
     * argument values in; a key absent from the arguments leaves its field null.
     */
    private CardInfoSign mCardInfo = new CardInfoSign();

    private Activity mActivity = null;

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that builds the
     * fragment, so messages are handled on that thread.
     */
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            LogUtils.loge(NativeHelper.getString(1738), "[TranResultFragment.handleMessage]");
            super.handleMessage(msg);
            // Codes that may carry an ErrorInfo in msg.obj use its text; otherwise a fixed string
            // resource is logged through AndroidUtility.writeLog.
            switch (msg.what) {
                case 100001:
                    // The break inside the if keeps the fallback PARAMETER_NULL_ERROR message from
                    // also being written when an ErrorInfo is present.
                    if (msg.obj instanceof ErrorInfo) {
                        String errorInfo = ((ErrorInfo) msg.obj).getErrorInfo();
                        AndroidUtility.writeLog(BaseFragment.mContext, msg, errorInfo);
                        break;
                    }
                    AndroidUtility.writeLog(BaseFragment.mContext, msg, R.string.PARAMETER_NULL_ERROR);
                    break;
                case 100002:
                    AndroidUtility.writeLog(BaseFragment.mContext, msg, R.string.DECRYPT_ERROR);
                    break;
                case 100008:
                    // With a connection this is logged as a server error. Without one the settings
                    // screen is opened using mActivity, which stays null until onCreateView has
                    // run.
                    if (AndroidUtility.coninternet(BaseFragment.mContext)) {
                        AndroidUtility.writeLog(BaseFragment.mContext, msg, R.string.SERVER_ERROR);
                        break;
                    }
                    // no network connection: open the system settings
                    AndroidUtility.startSetting(mActivity);
                    break;
                case 100010:
                    AndroidUtility.writeLog(BaseFragment.mContext, msg, R.string.RQ_FORMATTER_ERROR);
                    break;
                case 100013:
                    AndroidUtility.writeLog(BaseFragment.mContext, msg, R.string.SERVER_ERROR);
                    break;
                case 100014:
                    AndroidUtility.writeLog(BaseFragment.mContext, msg, R.string.FORMATTER_ERROR);
                    break;
                case 100017:
                    // This is the only code that shows a Toast; a message whose obj is not an
                    // ErrorInfo is dropped silently.
                    if (msg.obj instanceof ErrorInfo) {
                        ErrorInfo errorInfo = (ErrorInfo) msg.obj;
                        Toast.makeText(BaseFragment.mContext, errorInfo.getErrorInfo(), Toast.LENGTH_LONG).show();
                    }
                    break;
                default:
                    // Unknown codes are logged only when they carry an ErrorInfo, using its
                    // toString through the one-argument writeLog; any other message is ignored.
                    if (msg.obj instanceof ErrorInfo) {
                        AndroidUtility.writeLog(((ErrorInfo) msg.obj).toString());
                    }
                    break;
            }
        }

    };

    /**
     * Bound in onCreateView, one view per CardInfoSign field, in the same order they are filled.
     */
    TextView tvAmountval, tvAuthorizationCodeval, tvFromAccountval, tvToAccountval;

    ProgressDialog mPD;

    String userid = "";
    String sn = "";
    int type;
    String function;

    NavigationBar nb;
    SqlcipherDBOp db = null;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtils.loge(TAG, "[TranResultFragment.onCreateView]");
        super.onCreateView(inflater, container, savedInstanceState);


        fragment_layoutView =
            inflater.inflate(R.layout.is_fragment_tran_result, container, false);
        // The view was inflated with attachToRoot false; if it still has a parent it is detached,
        // because the framework cannot add a view that already has a parent.
        ViewGroup parent = (ViewGroup) fragment_layoutView.getParent();
        if (parent != null) {
            parent.removeView(fragment_layoutView);
        }
        // Captured here for mHandler's no-network case, which needs an Activity for
        // AndroidUtility.startSetting.
        mActivity = getActivity();
        handlerErrorImp = new HandlerErrorImp();
        nb = (NavigationBar) fragment_layoutView.findViewById(R.id.navigationBar1);

        tvFromAccountval = (TextView) fragment_layoutView.findViewById(R.id.etFromAccountval);
        tvToAccountval = (TextView) fragment_layoutView.findViewById(R.id.etToAccountval);
        tvAmountval = (TextView) fragment_layoutView.findViewById(R.id.etAmountval);
        tvAuthorizationCodeval = (TextView) fragment_layoutView.findViewById(R.id.tvAuthorizationCodeval);

        // getArguments must be non-null, since every later read calls a method on args; a fragment
        // built without arguments fails here with a NullPointerException.
        Bundle args = getArguments();
        String fromaccount = args.getString("fromaccount");
        String toaccount = args.getString("toaccount");
        String amount = args.getString("amount");
        String authorizationcode = args.getString("authorizationcode");

        // A missing "type" key gives 0.
        type = args.getInt("type", 0);

        // Each value is copied only when present, so a missing key keeps the holder's earlier
        // value (null on first creation) and no setter call is logged for it.
        if (fromaccount != null) {
            mCardInfo.setFromaccount(fromaccount.toString());
        }
        if (toaccount != null) {
            mCardInfo.setToaccount(toaccount.toString());
        }
        if (amount != null) {
            mCardInfo.setAmount(amount.toString());
        }
        if (authorizationcode != null) {
            mCardInfo.setAuthorizationcode(authorizationcode.toString());
        }

        // The values are read back through the getters rather than the local strings, so each
        // setText also produces a log entry.
        tvFromAccountval.setText(mCardInfo.getFromaccount());
        tvToAccountval.setText(mCardInfo.getToaccount());
        tvAmountval.setText(mCardInfo.getAmount());
        tvAuthorizationCodeval.setText(mCardInfo.getAuthorizationcode());

        setHead();

        return fragment_layoutView;
    }

    /**
     * Neither argument is stored or shown; the method logs and passes strFunction to
     * StringUtils.isEmpty without using the result.
     */
    public void setString(String strFunction, String strRQ) {
        LogUtils.loge(TAG, "[TranResultFragment.setString]");
        StringUtils.isEmpty(strFunction);
    }

    public void setHead() {
        LogUtils.loge(TAG, "[TranResultFragment.setHead]");
    }


}
