/*
 * Shows one OTP token's details screen: it reads the token's attributes from a serialized map in
 * the fragment arguments, derives the OTP variant, title, serial and re-authentication URL, and
 * hands the map to a PageOtpView that runs the code display from onResume. A right-hand drawer
 * lists settings actions (re-authentication when a URL is present, and token style), and a delete
 * row asks for confirmation before removing the card row from the database. Several flows run
 * through broadcasts that this fragment both sends and receives: the receiver registered in
 * onCreate and removed in onDestroy opens re-authentication, returns to the user list after a
 * delete, or shows a transaction message. Card style is re-read from the database on every resume,
 * so changes made in TokenStyleActivity apply when the user comes back.
 */
package com.galtenex.plus.module.fragment.tokeninfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.alibaba.sdk.android.ams.common.util.StringUtil;
import com.galtenex.plus.R;
import com.galtenex.plus.model.bean.FileBean;
import com.galtenex.plus.model.bean.SerializableMap;
import com.galtenex.plus.module.activity.base.BaseFragment;
import com.galtenex.plus.module.activity.setting.TokenStyleActivity;
import com.galtenex.plus.sql.SqlcipherDBOp;
import com.galtenex.plus.utils.ActivityUtils;
import com.galtenex.plus.utils.AndroidUtility;
import com.galtenex.plus.utils.LogUtils;
import com.galtenex.plus.widget.NavigationBar;
import com.galtenex.plus.widget.PageOtpView;
import com.galtenex.plus.widget.RedToast;

import flexjson.JSONSerializer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.strings.NativeHelper;

public class TokenInfoFragment extends BaseFragment implements View.OnClickListener{

    public static final String TAG = "TokenInfoFragment";

    /**
     * Card key read from the "userlistindex" argument; used as the Cards column0 value when
     * reading the display style and passed as "id" to TokenStyleActivity.
     */
    private String mID;
    /**
     * Taken from the map's "index" entry and used as the column0 value of the row deleted in
     * delcard.
     */
    private String index;

    /*toast class*/
    RedToast redToast;

    private NavigationBar mNavigationBar;

    private TextView ulitemtitle;
    private TextView ulitemendtime;
    private PageOtpView page_otpview;

    private TextView ulitemsn;
    /**
     * Starts from the "algorithmType" argument but initUI resets it to 0, or 1 when the map's
     * "algorithm" is "sm"; it is then sent to re-authentication.
     */
    private int algorithmType;
    /**
     * OTP variant passed to PageOtpView.startWrok; onCreateView may replace the argument value
     * based on the map's algorithm entries.
     */
    private int otpType;
    private int cardType;
    private String sn;
    /**
     * JSON form of a FileBean built from the map, forwarded to re-authentication as "tokenstring".
     */
    private String tokenstring;

    /**
     * Re-authentication URL; it holds the raw "column6" text when that text is not JSON with a
     * "reaUrl" key.
     */
    private String reaurl;
    private View view;

    private DrawerLayout drawer_layout;
    private ListView lv_tokeninfo_settting;
    private TextView tv_back;

    /**
     * Token attributes from the "map" argument; every UI field and the OTP view are filled from
     * it.
     */
    private Map<String, Object> map;

    /**
     * Pattern comes from NativeHelper.decode(1403); it parses the map's "endtime" text in initUI.
     */
    SimpleDateFormat sdf = new SimpleDateFormat(NativeHelper.decode(1403));

    private RelativeLayout layout_delete_token;
    private RelativeLayout page_otpview_layout;

        /**
         * Static, so the duplicate-broadcast filter in the receiver is shared by every instance in
         * the process; holds the last handled action.
         */
        public static String oldAct="";

        /**
         * Numeric "time" extra of the last handled broadcast, compared against the next one to
         * drop repeats.
         */
        public static long current;

    /**
     * Progress dialog for re-authentication; the receiver recreates it and onActivityResult
     * dismisses any that remains.
     */
    ProgressDialog mPD = null;

    RelativeLayout layout_bottom;

    RadioButton rb_camera;

    @Override
    public void onAttach(Activity activity) {
            LogUtils.loge(TAG, "[TokenInfoFragment.onAttach]");
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
            LogUtils.loge(TAG, "[TokenInfoFragment.onCreate]");
        super.onCreate(savedInstanceState);
        LogUtils.logd(TAG, "onCreate------");
        // mContext is set here, before the receiver is registered, because onReceive and later
        // methods use it.
        mContext = getActivity();

        registerBroadCast(getActivity());

        // These look up views in the host activity, not in this fragment's layout, which is not
        // inflated yet.
        rb_camera = (RadioButton)getActivity().findViewById(R.id.rb_camera);

        layout_bottom = (RelativeLayout)getActivity().findViewById(R.id.layout_bottom);
        // Arguments must be present; getArguments() is dereferenced without a null check here and
        // in onCreateView.
        boolean showEndToast = getArguments().getBoolean("showEndToast", false);
        long endTime = getArguments().getLong("endTime", 0);
        if (endTime != 0&&showEndToast){

            // Without the activity's bottom layout to anchor the toast, no expiry notice is shown.
            if (layout_bottom == null) {return;}

            long daltime = endTime - System.currentTimeMillis();
            // Five days is 432,000,000 ms. Example: endTime three days ahead gives daltime
            // 259,200,000, so the expiry-soon toast shows; a past endTime gives daltime at or
            // below 0 and the expired toast; more than five days shows nothing.
            if (daltime < 5 * 24 * 60 * 60 * 1000L&&daltime > 0) {
                redToast = new RedToast(getActivity(),getActivity().getString(R.string.expirenotice),layout_bottom);
                redToast.show(Toast.LENGTH_LONG);
            } else if (daltime <= 0) {
                redToast = new RedToast(getActivity(),getActivity().getString(R.string.token_expired),layout_bottom);
                redToast.show(Toast.LENGTH_LONG);
            }
        }

    }

    @Override
    public void onResume() {
            LogUtils.loge(TAG, "[TokenInfoFragment.onResume]");
        super.onResume();

        // page_otpview is assigned in initUI from onCreateView, which the lifecycle runs before
        // onResume.
        page_otpview.startWrok(map, otpType);

        Intent in_7 = new Intent("STAR_TTOKENINFOFRAGMENT");
        mContext.sendBroadcast(in_7);

        // Re-reads the style on each resume, so a change saved in TokenStyleActivity (started with
        // request code 1) takes effect on return.
        setCardShowType();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
            LogUtils.loge(TAG, "[TokenInfoFragment.onActivityResult]");
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for every request code, clearing any re-authentication progress dialog left open
        // when the started activity returns.
        if (mPD != null && mPD.isShowing()) {
            mPD.dismiss();
            mPD = null;
        }
    }

    @Override
    public void onDestroy() {
            LogUtils.loge(TAG, "[TokenInfoFragment.onDestroy]");
        super.onDestroy();
        // Pairs with registerBroadCast in onCreate; the same receiver instance must be used for
        // unregistering.
        getActivity().unregisterReceiver(TokenInfoBroadcastReceiver);
        if (drawer_layout!=null) {
            drawer_layout.removeAllViews();
            drawer_layout = null;
        }
    }
    @Override
    public void onPause() {
            LogUtils.loge(TAG, "[TokenInfoFragment.onPause]");
        super.onPause();
        if (redToast!=null) {
            redToast.cancel();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
            LogUtils.loge(TAG, "[TokenInfoFragment.onCreateView]");
        view = inflater.inflate(R.layout.is_fragment_tokeninfo, container, false);
        ViewGroup p = (ViewGroup) view.getParent();
        if (p != null) {
            p.removeView(view);
        }
        mID = getArguments().getString("userlistindex");
        algorithmType = getArguments().getInt("algorithmType", 0);
        otpType = getArguments().getInt("otpType", 0);
        cardType = getArguments().getInt("type", 0);
        // The "map" argument must be a SerializableMap; a missing entry makes getMap throw on
        // null.
        SerializableMap serializableMap = (SerializableMap) getArguments().get("map");
        map = serializableMap.getMap();
        String otpAlg = (String) map.get("algorithm");
        String otpAlg2 = (String) map.get("otpAlg");
        // Algorithm mapping: "algorithm" equal to "sm" gives 1, then "otpAlg" overrides it with
        // sm3 as 2, sm4 as 3, sm as 1, SHA256 as 4. Example: algorithm "sm" with otpAlg "sm4" ends
        // as 3; with no otpAlg the argument or 1 stays.
        if ("sm".equals(otpAlg)) {
            otpType = 1;
        }
        if (otpAlg2 != null && otpAlg2.equals("sm3")) {
            otpType = 2;
        } else if (otpAlg2 != null && otpAlg2.equals("sm4")) {
            otpType = 3;
        } else if (otpAlg2 != null && otpAlg2.equals("sm")) {
            otpType = 1;
        } else if (otpAlg2 != null && otpAlg2.equals("SHA256")) {
            otpType = 4;
        }
        // Concatenating with "" turns a missing entry into the text "null" here and for the bean
        // fields below.
        index = map.get("index") + "";
        FileBean bean = new FileBean();
        bean.setColumn1(map.get("column1") + "");
        bean.setColumn4(map.get("column4") + "");
        bean.setColumn5(map.get("column5") + "");
        bean.setKeyIter(map.get("keyIter") + "");
        reaurl = map.get("column6") + "";
        // When column6 is not JSON or lacks "reaUrl", the exception is logged and reaurl keeps the
        // raw column6 text.
        try {
            reaurl = new JSONObject(reaurl).getString("reaUrl");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtils.loge(TAG, reaurl);
        // Flexjson deep-serializes the bean while leaving out the class-name property.
        tokenstring = new JSONSerializer().exclude("*.class").deepSerialize(bean);

        // setHead runs before initUI, and its listener opens drawer_layout, which initUI assigns.
        setHead(view);
        initUI(view);

        LogUtils.logd(TAG, "onCreateView-------");
        return view;
    }

    void setHead(View v) {
        mNavigationBar = (NavigationBar) v.findViewById(R.id.navigation_layout);
        mNavigationBar.setImageRightLayout(R.drawable.ic_right_menu);
        mNavigationBar.setImageLeftLayout(R.drawable.ic_left_red_arrow);
        mNavigationBar.setBarTitle(map.get("cardtitle") + "");
        // Only card types 2 and 7 get the parsed title; other types keep the raw "cardtitle" text
        // set above.
        if (cardType == 2 || cardType == 7) {
            String cardtitle = "";
            if (map.get("cardtitle") != null) {
                cardtitle = map.get("cardtitle").toString();
            }
            // Example: "otpauth:bob|123" splits on '|' to "otpauth:bob", then on ':' to
            // ["otpauth", "bob"], so the title becomes "bob". If there is no second part the
            // earlier title stays.
            if (cardtitle.length() > 7 && cardtitle.substring(0, 7).toString().equals("otpauth")) {
                String[] split = cardtitle.split("\\|");
                if (split[0] != null) {
                    String[] splitt = split[0].split("\\:");
                    if (splitt.length > 1 && splitt[1] != null) {
                        String name = splitt[1].toString();
                        mNavigationBar.setBarTitle(name);
                    }
                }
            } else {
                mNavigationBar.setBarTitle(cardtitle);
            }
        }

        NavigationBar.NavigationBarListener NavigationListener = new NavigationBar.NavigationBarListener() {
            @Override
            public void OnNavigationButtonClick(int which) {
                LogUtils.loge(NativeHelper.decode(1434), "[TokenInfoFragment.OnNavigationButtonClick]");
                // Index 0 is the left arrow and closes the host activity; index 1 is the right
                // menu and opens the settings drawer.
                switch (which) {
                    case 0:
                        getActivity().finish();
                        break;
                    case 1:
                        drawer_layout.openDrawer(Gravity.RIGHT);
                        break;
                    default:
                        break;
                }
            }
        };
        mNavigationBar.setNavigationBarListener(NavigationListener);
    }

    void initUI(View view) {
        drawer_layout = (DrawerLayout) view.findViewById(R.id.drawer_layout);
        drawer_layout.setOnClickListener(this);
        lv_tokeninfo_settting = (ListView) view.findViewById(R.id.lv_tokeninfo_settting);
        layout_delete_token = (RelativeLayout) view.findViewById(R.id.layout_delete_token);
        page_otpview_layout = (RelativeLayout) view.findViewById(R.id.page_otpview_layout);
        tv_back = (TextView) view.findViewById(R.id.tv_back);
        tv_back.setOnClickListener(this);
        layout_delete_token.setOnClickListener(this);
        String[] fs;
        // The re-authentication entry is offered only when reaurl contains "http", so the list
        // holds either two entries or just the style entry.
        if (reaurl != null && reaurl.contains("http")) {
                fs = new String[]{getString(R.string.reauthen),getString(R.string.title_token_style)};
        } else {
                fs = new String[]{getString(R.string.title_token_style)};
        }

        ArrayAdapter adapter = new ArrayAdapter<String>(getContext().getApplicationContext(), R.layout.is_item_listview,R.id.tv_items, fs);
        lv_tokeninfo_settting.setAdapter(adapter);
        lv_tokeninfo_settting.setOnItemClickListener(mItemClickListener);

        ulitemtitle = (TextView) view.findViewById(R.id.ulitemtitle);
        String cardtitle = "";
        if (map.get("cardtitle") == null) {
            cardtitle = "";
        } else {
            cardtitle = map.get("cardtitle").toString();
        }
        // Same otpauth title parsing as setHead, but applied for every card type; a title not
        // starting with "otpauth" is shown as is.
        if (cardtitle.length() > 7 && cardtitle.substring(0, 7).toString().equals("otpauth")) {
            String[] split = cardtitle.split("\\|");
            if (split[0] != null) {
                String[] splitt = split[0].split("\\:");
                if (splitt.length > 1 && splitt[1] != null) {
                    String name = splitt[1].toString();
                    ulitemtitle.setText(name);
                }
            }
        } else {
            ulitemtitle.setText(cardtitle);

        }
        ulitemendtime = (TextView) view.findViewById(R.id.ulitemendtime);
        String et = (String) map.get("endtime");
        if (et != null) {
            et = String.format(mContext.getString(R.string.otp_endtime), et);
            ulitemendtime.setText(et);
        }

        try {
            // An empty or missing end time hides the field; a parse failure is only logged and
            // leaves the field as it was.
            if (map.get("endtime") != null && !"".equals((String) map.get("endtime"))) {
                long eTime = (sdf.parse((String) map.get("endtime")).getTime() - System.currentTimeMillis());
                // Also true for an end time already past, since eTime is then negative.
                if (eTime < 432000000)// fewer than five days left
                {
                    if (ulitemendtime.getVisibility() == View.GONE) ulitemendtime.setVisibility(View.VISIBLE);
                    ulitemendtime.setTextColor(Color.RED);
                } else {
                    ulitemendtime.setTextColor(Color.BLACK);
                }
            } else {
                ulitemendtime.setVisibility(View.GONE);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Runs after the branches above, so the end-time field ends up hidden in every case.
        ulitemendtime.setVisibility(View.GONE);

        ulitemsn = (TextView) view.findViewById(R.id.ulitemsn);
        ulitemsn.setTextSize(25);
        // A missing "column1" entry shows as "SN:null".
        ulitemsn.setText("SN:" + map.get("column1"));

        page_otpview = (PageOtpView) view.findViewById(R.id.page_otpview);

        // Drops the "algorithmType" argument read in onCreateView; only "algorithm" equal to "sm"
        // yields 1 here.
        algorithmType = 0;
        String otpAlg = (String) map.get("algorithm");
        sn = (String) map.get("SN");
        if ("sm".equals(otpAlg)) {
            algorithmType = 1;
        }
    }

    private void setCardShowType() {
            LogUtils.loge(TAG, "[TokenInfoFragment.setCardShowType]");
        // Style "1" gives white 36-size text, progress width 13 and the card background; any other
        // value, including "" when no row is found, gives black 50-size text with no background.
        if ("1".equals(getCardShowType())) {
            page_otpview.setTextColor(Color.WHITE);
            page_otpview.setTextSize(36);
            page_otpview.setProgressWidth(13);
            page_otpview_layout.setBackgroundResource(R.drawable.otp_bg);
        } else {
            page_otpview.setProgressWidth(10);
            page_otpview.setTextSize(50);
            page_otpview.setTextColor(Color.BLACK);
            page_otpview_layout.setBackgroundDrawable(null);
        }

    }

    AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            LogUtils.loge(NativeHelper.decode(1405), "[TokenInfoFragment.onItemClick]");
            // Items are matched by their label text rather than position because the list may or
            // may not contain the re-authentication entry.
            TextView tv_items = (TextView) parent.getChildAt(position).findViewById(R.id.tv_items);

            if (getString(R.string.reauthen).toString().equals(tv_items.getText().toString())) {
                hideDrawerLayout();
                Intent in = new Intent("showprogreszsToReAuthen");
                // This broadcast is handled by this fragment's own receiver, which starts
                // re-authentication.
                mContext.sendBroadcast(in);

            }else if (getString(R.string.title_token_style).toString().equals(tv_items.getText().toString())){

                hideDrawerLayout();

                Intent intent_2 = new Intent(mContext, TokenStyleActivity.class);
                intent_2.putExtra("id",mID);
                startActivityForResult(intent_2,1);
            }
        }

    };
    public void hideDrawerLayout() {
        if (drawer_layout != null) {
            if (drawer_layout.isDrawerOpen(Gravity.RIGHT)) {
                // The background thread only posts the close back to the UI thread, so the drawer
                // closes after this method returns.
                new Thread(
                        new Runnable() {
                            @Override
                            public void run() {
                                LogUtils.loge(NativeHelper.decode(1396), "[TokenInfoFragment.run]");
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        LogUtils.loge(NativeHelper.decode(958), "[TokenInfoFragment.run]");
                                        drawer_layout.closeDrawer(Gravity.RIGHT);
                                    }
                                });
                            }
                        }
                ).start();
            }
        }
    }

    /**
     * Deletion waits for the positive button; cancel just dismisses the dialog.
     */
    public void deleteCard(String title, String msg) {
            LogUtils.loge(TAG, "[TokenInfoFragment.deleteCard]");
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.OK, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LogUtils.loge(NativeHelper.decode(1442), "[TokenInfoFragment.onClick]");
                delcard(index);
            }
        });
        builder.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LogUtils.loge(NativeHelper.decode(1417), "[TokenInfoFragment.onClick]");
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        builder.show().setCancelable(true);
    }

    void registerBroadCast(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("showprogreszsToReAuthen");
        filter.addAction("START_USERLISTACTIVITY");
        filter.addAction("TRANSACTIONCON_SUCCESSFUL");
        // Not exported, so broadcasts from other apps do not reach this receiver.
        ContextCompat.registerReceiver(context, TokenInfoBroadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

    }

    private BroadcastReceiver TokenInfoBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String tag = NativeHelper.decode(1387);
            LogUtils.loge(tag, "[TokenInfoFragment.onReceive]");
            /*防止重复数据*/
            if (!StringUtil.isEmpty(intent.getStringExtra("time"))){
                long tcurrent = Long.parseLong(intent.getStringExtra("time"));
                if(tcurrent-current<300&&oldAct.equals(intent.getAction())){
                    current=tcurrent;
                    oldAct=intent.getAction();
                    return;
                }
                current=tcurrent;
                oldAct=intent.getAction();
            }
            LogUtils.loge(tag, "[TokenInfoFragment.onReceive]"+intent.getStringExtra("time")+":"+intent.getAction());
            if (intent != null) {
                String action = intent.getAction();

                if (mContext instanceof Activity) {
                    // Nothing is handled while the host activity is finishing.
                    if (((Activity) mContext).isFinishing()) {
                        return;
                    }
                }
                if (action.equals("showprogreszsToReAuthen")) {// 二次认证
                    // Any existing dialog is dismissed and replaced, so at most one progress
                    // dialog is held in mPD.
                    if (mPD == null) {
                        mPD = new ProgressDialog(getActivity());
                        mPD.setProgressStyle(mPD.STYLE_SPINNER);
                        mPD.setTitle(null);
                        mPD.setMessage(mContext.getResources().getString(R.string.loadingonlymsg));
                        mPD.setCanceledOnTouchOutside(false);
                        mPD.show();
                    } else {
                        mPD.dismiss();
                        mPD = null;
                        mPD = new ProgressDialog(getActivity());
                        mPD.setProgressStyle(mPD.STYLE_SPINNER);
                        mPD.setTitle(null);
                        mPD.setMessage(mContext.getResources().getString(R.string.loadingonlymsg));
                        mPD.setCanceledOnTouchOutside(false);
                        mPD.show();
                    }
                    Bundle bundle = new Bundle();
                    bundle.putString("reaurl", reaurl);
                    bundle.putInt("algorithmtype", algorithmType);
                    bundle.putString("sn", sn);
                    bundle.putString("tokenstring", tokenstring);
                    LogUtils.loge(tag, "二次认证： algorithmtype：" + algorithmType + " sn: " + sn);
                    // The dialog is dismissed before the activity starts; re-authentication starts
                    // only when AndroidUtility.coninternet reports a connection.
                    if (mPD != null && mPD.isShowing()) {
                        mPD.dismiss();
                        mPD = null;
                    }
                    if (AndroidUtility.coninternet(context)) {
                        ActivityUtils.startReAuthenticationActivity(getActivity(), bundle);
                    }
                } else if ("START_USERLISTACTIVITY".equals(action)) {
                    // Sent by delcard after a deletion: closes this screen and opens the user
                    // list.
                    getActivity().finish();
                    ActivityUtils.startUserListActivity(mContext);

                } else if ("TRANSACTIONCON_SUCCESSFUL".equals(action)) {

                    String msg = intent.getStringExtra("TRANSACTION_SUCCESSFUL_MSG");
                    showRemindDialog(getActivity(), msg);
                }
            }
        }
    };

    public String getCardShowType() {
            LogUtils.loge(TAG, "[TokenInfoFragment.getCardShowType]");
        SqlcipherDBOp mSqlcipherDBOp = SqlcipherDBOp.getInstance(getActivity());
        String type = "";
        Cursor cursor = null;
        try {
            String sql = "select column14 from Cards where column0 = ?";
            cursor = mSqlcipherDBOp.query(sql, new String[]{String.valueOf(mID)});
            // The loop keeps the last matching row's value; a null column becomes the text "null".
            // Any exception is logged and the value read so far is returned.
            while (cursor.moveToNext()) {
                type = "" + cursor.getString(cursor.getColumnIndex("column14"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return type;
    }


    private void showRemindDialog(Context context, String body) {
            LogUtils.loge(TAG, "[TokenInfoFragment.showRemindDialog]");
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.Message);
        builder.setMessage(body);
        // A null listener still lets the OK button close the dialog.
        builder.setPositiveButton(R.string.OK, null);
        Dialog dialog = builder.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                LogUtils.loge(NativeHelper.decode(1427), "[TokenInfoFragment.onDismiss]");
                dialog.dismiss();
            }
        });
        if (!dialog.isShowing())
            dialog.show();

    }

    /**
     * Removes the Cards row whose column0 equals index, then broadcasts a user-data change and
     * START_USERLISTACTIVITY, which this fragment's receiver turns into finishing the screen.
     */
    private void delcard(String index) {
            LogUtils.loge(TAG, "[TokenInfoFragment.delcard]");
        SqlcipherDBOp mSqlcipherDBOp = null;
        String table = "Cards";
        try {
            mSqlcipherDBOp = SqlcipherDBOp.getInstance(getActivity().getApplicationContext());
            if (mSqlcipherDBOp != null) {
                String whereClause = "column0=?";
                mSqlcipherDBOp.delete(table, whereClause, new String[]{index});
                mSqlcipherDBOp.close();
                Intent in1 = new Intent("com.galtenex.calnoro.UserDataChange");
                getActivity().sendBroadcast(in1);
                Intent in = new Intent("START_USERLISTACTIVITY");
                getActivity().sendBroadcast(in);
            }
        } catch (Exception e) {
            // A failure is only logged; the broadcasts are skipped and the screen stays open.
            e.printStackTrace();
        } finally {
            // Closing in finally also covers a failure thrown after the helper was obtained.
            if (mSqlcipherDBOp != null) {
                mSqlcipherDBOp.close();
            }
        }
    }

    @Override
    public void onClick(View v) {
            LogUtils.loge(TAG, "[TokenInfoFragment.onClick]");
        // The drawer layout also uses this listener, but its id matches no case, so clicks on it
        // do nothing.
        switch (v.getId()) {

            case R.id.layout_delete_token:
                deleteCard(getString(R.string.Message), getString(R.string.isdel));
                break;
            case R.id.tv_back:

                hideDrawerLayout();

                break;
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Pops the fragment back stack after the base class handles back.
        getFragmentManager().popBackStack();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
