package com.galtenex.plus.module.fragment.tokeninfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.galtenex.plus.R;
import com.galtenex.plus.model.bean.FileBean;
import com.galtenex.plus.model.bean.SeedInfoBean;
import com.galtenex.plus.model.bean.SerializableMap;
import com.galtenex.plus.module.activity.base.BaseFragment;
import com.galtenex.plus.module.activity.pki.PkiHardDeviceListActivity;
import com.galtenex.plus.sql.SqlcipherDBOp;
import com.galtenex.plus.utils.ActivityUtils;
import com.galtenex.plus.utils.AndroidUtility;
import com.galtenex.plus.utils.LogUtils;
import com.galtenex.plus.utils.UrlHandleUtils;
import com.galtenex.plus.widget.NavigationBar;
import com.galtenex.plus.widget.RedToast;

import flexjson.JSONSerializer;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Map;

/**
 * 查看PKI证书信息
 * The certificate page of a PKI card: a soft-PKI card (type 6, certificate in the SIGN part of
 * the card's seed), or a card on the K5 device after HardPKIFragment has read its certificate
 * (broadcast hard_pki_info, certificate in the pkiHardCert argument). Signing for these cards is
 * done by the scan path (UrlHandleUtils.kpiDeal) with the key in the seed. The drawer offers
 * re-authentication and delete.
 */
public class PKIInfoFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG = "PKIInfoFragment";
    private static final int MSG_CERT_INFO = 1;
    /**
     * Card type of a card on the K5 device; deleting it also deletes its container there.
     */
    private static final int TYPE_HARD_PKI = 8;
    private static final int REQUEST_PKI_HARDWARE_DELETE = 17;

    Activity mContext;
    private View view;
    private DrawerLayout drawer_layout;
    private NavigationBar mNB;
    private TextView tv_cert_info;
    private RedToast redToast;
    private Map<String, Object> map;
    private String sn;
    private String index;
    private String tokenstring;
    private String reaurl;
    /**算法标识 0：RSA，1：SM2*/
    private int algorithmType = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogUtils.loge(TAG, "[PKIInfoFragment.onCreate]");
        super.onCreate(savedInstanceState);
        registerReceiver();
        RelativeLayout layout_bottom = (RelativeLayout) getActivity().findViewById(R.id.layout_bottom);
        boolean showEndToast = getArguments().getBoolean("showEndToast", false);
        long endTime = getArguments().getLong("endTime", 0L);
        // Same notice as the other card pages: under five days left, or already expired.
        if (showEndToast && endTime != 0 && layout_bottom != null) {
            long mintime = endTime - System.currentTimeMillis();
            if (mintime < 432000000L && mintime > 0) {
                redToast = new RedToast(getActivity(), getString(R.string.expirenotice), layout_bottom);
                redToast.show(1);
            } else if (mintime <= 0) {
                redToast = new RedToast(getActivity(), getString(R.string.token_expired), layout_bottom);
                redToast.show(1);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtils.loge(TAG, "[PKIInfoFragment.onCreateView]");
        view = inflater.inflate(R.layout.fragment_pki_info, container, false);
        mContext = getActivity();
        algorithmType = getArguments().getInt("algorithmType", 0);
        SerializableMap sm = (SerializableMap) getArguments().get("map");
        map = sm.getMap();
        index = map.get("index") + "";
        sn = (String) map.get("SN");

        // tokenstring is the JSON of the card columns that re-authentication needs.
        FileBean fileBean = new FileBean();
        fileBean.setColumn1(map.get("column1") + "");
        fileBean.setColumn4(map.get("column4") + "");
        fileBean.setColumn5(map.get("column5") + "");
        fileBean.setKeyIter(map.get("keyIter") + "");
        tokenstring = new JSONSerializer().exclude("*.class").deepSerialize(fileBean);
        try {
            reaurl = new JSONObject(map.get("column6") + "").getString("reaUrl");
        } catch (Exception e) {
            reaurl = null;
        }

        mNB = (NavigationBar) view.findViewById(R.id.navigationBar1);
        tv_cert_info = (TextView) view.findViewById(R.id.tv_cert_info);
        drawer_layout = (DrawerLayout) view.findViewById(R.id.drawer_layout);
        view.findViewById(R.id.tv_back).setOnClickListener(this);
        view.findViewById(R.id.layout_delete_token).setOnClickListener(this);
        ListView lv_tokeninfo_settting = (ListView) view.findViewById(R.id.lv_tokeninfo_settting);
        // The re-authentication entry exists only when the card names a re-authentication server.
        if (reaurl != null && reaurl.contains("http")) {
            String[] items = {getString(R.string.reauthen)};
            lv_tokeninfo_settting.setAdapter(new ArrayAdapter<String>(mContext,
                    R.layout.is_item_listview, R.id.tv_items, items));
            lv_tokeninfo_settting.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    hideDrawerLayout();
                    mContext.sendBroadcast(new Intent("showprogreszsToReAuthen"));
                }
            });
        }
        setHead();
        loadCertInfo();
        return view;
    }

    public void setHead() {
        LogUtils.loge(TAG, "[PKIInfoFragment.setHead]");
        mNB.setBarTitle(map.get("cardtitle") + "");
        mNB.setImageLeftLayout(R.drawable.ic_left_red_arrow);
        mNB.setImageRightLayout(R.drawable.ic_right_menu);
        mNB.setNavigationBarListener(new NavigationBar.NavigationBarListener() {
            @Override
            public void OnNavigationButtonClick(int which) {
                LogUtils.loge(TAG, "[PKIInfoFragment.OnNavigationButtonClick]");
                switch (which) {
                    case 0:
                        getActivity().finish();
                        break;
                    case 1:
                        drawer_layout.openDrawer(Gravity.RIGHT);
                        break;
                }
            }
        });
    }

    /**
     * Reads the certificate on a worker thread (the seed key derivation is slow) and shows its
     * fields.
     */
    private void loadCertInfo() {
        LogUtils.loge(TAG, "[PKIInfoFragment.loadCertInfo]");
        final String hardCert = getArguments().getString("pkiHardCert");
        new Thread(new Runnable() {
            @Override
            public void run() {
                String certText = hardCert;
                if (certText == null) {
                    try {
                        SeedInfoBean seedInfo = UrlHandleUtils.loadSnTokeData(mContext, sn);
                        if (seedInfo.getKpiInfo() != null) {
                            certText = seedInfo.getKpiInfo().getPublicKeyStr();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                handler.obtainMessage(MSG_CERT_INFO, certText).sendToTarget();
            }
        }).start();
    }

    /**
     * Lists the fields of a PEM or base64 DER certificate, or the read-failure text when it is
     * missing or not a certificate.
     */
    private String describeCert(String certText) {
        if (certText == null) {
            return getString(R.string.failed_get_cert);
        }
        try {
            String body = certText.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(Base64.decodeBase64(body)));
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return getString(R.string.cert_subject) + "\n" + cert.getSubjectX500Principal().getName() + "\n\n"
                    + getString(R.string.cert_issuer) + "\n" + cert.getIssuerX500Principal().getName() + "\n\n"
                    + getString(R.string.cert_serial_number) + "\n" + cert.getSerialNumber().toString(16).toUpperCase() + "\n\n"
                    + getString(R.string.cert_valid_from) + "\n" + format.format(cert.getNotBefore()) + "\n\n"
                    + getString(R.string.cert_valid_to) + "\n" + format.format(cert.getNotAfter()) + "\n\n"
                    + getString(R.string.cert_sig_alg) + "\n" + cert.getSigAlgName();
        } catch (Exception e) {
            e.printStackTrace();
            return getString(R.string.failed_get_cert);
        }
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            LogUtils.loge(TAG, "[PKIInfoFragment.handleMessage]");
            // The fields are read here, on the UI thread, and only while the page is still shown.
            if (msg.what == MSG_CERT_INFO && tv_cert_info != null && getActivity() != null) {
                tv_cert_info.setText(describeCert((String) msg.obj));
            }
        }
    };

    public void hideDrawerLayout() {
        if (drawer_layout != null) {
            drawer_layout.closeDrawer(Gravity.RIGHT);
        }
    }

    /**
     * A card on the K5 device is deleted through the device list (result code 18 then removes the
     * row); a soft card is removed at once.
     */
    public void deleteCard(String title, String msg) {
        LogUtils.loge(TAG, "[PKIInfoFragment.deleteCard]");
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                hideDrawerLayout();
                if (getArguments().getInt("type", 0) == TYPE_HARD_PKI) {
                    Intent intent = new Intent(mContext, PkiHardDeviceListActivity.class);
                    intent.putExtra("action", "delete");
                    intent.putExtra("sn", sn);
                    startActivityForResult(intent, REQUEST_PKI_HARDWARE_DELETE);
                } else {
                    delcard(index);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                hideDrawerLayout();
                dialog.dismiss();
            }
        });
        builder.show().setCancelable(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtils.loge(TAG, "[PKIInfoFragment.onActivityResult]");
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PKI_HARDWARE_DELETE && resultCode == 18) {
            delcard(index);
        }
    }

    /**
     * Removes the Cards row whose column0 equals index, then broadcasts the data change and
     * START_USERLISTACTIVITY, which returns to the token list.
     */
    private void delcard(String index) {
        LogUtils.loge(TAG, "[PKIInfoFragment.delcard]");
        SqlcipherDBOp db = null;
        try {
            db = SqlcipherDBOp.getInstance(getActivity().getApplicationContext());
            if (db != null) {
                db.delete("Cards", "column0=?", new String[]{index});
                db.close();
                getActivity().sendBroadcast(new Intent("com.galtenex.calnoro.UserDataChange"));
                getActivity().sendBroadcast(new Intent("START_USERLISTACTIVITY"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    @Override
    public void onClick(View v) {
        LogUtils.loge(TAG, "[PKIInfoFragment.onClick]");
        switch (v.getId()) {
            case R.id.layout_delete_token:
                deleteCard(getString(R.string.Message), getString(R.string.isdel));
                break;
            case R.id.tv_back:
                hideDrawerLayout();
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        LogUtils.loge(TAG, "[PKIInfoFragment.onResume]");
        super.onResume();
        mContext.sendBroadcast(new Intent("STAR_TTOKENINFOFRAGMENT"));
    }

    @Override
    public void onPause() {
        LogUtils.loge(TAG, "[PKIInfoFragment.onPause]");
        super.onPause();
        if (redToast != null) {
            redToast.cancel();
        }
    }

    @Override
    public void onDestroy() {
        LogUtils.loge(TAG, "[PKIInfoFragment.onDestroy]");
        super.onDestroy();
        getActivity().unregisterReceiver(mBroadcast);
    }

    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("showprogreszsToReAuthen");
        intentFilter.addAction("START_USERLISTACTIVITY");
        intentFilter.addAction("TRANSACTIONCON_SUCCESSFUL");
        ContextCompat.registerReceiver(getActivity(), mBroadcast, intentFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private BroadcastReceiver mBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.loge(TAG, "[PKIInfoFragment.onReceive]");
            String action = intent.getAction();
            if ("showprogreszsToReAuthen".equals(action)) {
                Bundle bundle = new Bundle();
                bundle.putString("reaurl", reaurl);
                bundle.putInt("algorithmtype", algorithmType);
                bundle.putString("sn", sn);
                bundle.putString("tokenstring", tokenstring);
                // Without a connection re-authentication is not started.
                if (AndroidUtility.coninternet(context)) {
                    ActivityUtils.startReAuthenticationActivity(mContext, bundle);
                }
            } else if ("START_USERLISTACTIVITY".equals(action)) {
                getActivity().finish();
                ActivityUtils.startUserListActivity(mContext);
            } else if ("TRANSACTIONCON_SUCCESSFUL".equals(action)) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.Message)
                        .setMessage(intent.getStringExtra("TRANSACTION_SUCCESSFUL_MSG"))
                        .setPositiveButton(R.string.OK, null)
                        .create()
                        .show();
            }
        }
    };
}
