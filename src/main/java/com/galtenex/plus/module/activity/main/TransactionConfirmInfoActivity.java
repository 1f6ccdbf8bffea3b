/*
 * Gives the transaction fragment its arguments and listens for its result. onCreate registers a
 * non-exported receiver for "TRANSACTIONCON_SUCCESSFUL" on every create. On a first create only,
 * it copies the launch extras, adds the card row from loadCard under "map", and installs the
 * fragment. onDestroy unregisters the receiver. loadCard reads the Cards table through
 * SqlcipherDBOp, taking the sn extra as the key, or column1 of the FileBean parsed from tokenStr.
 */
package com.galtenex.plus.module.activity.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Window;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.galtenex.plus.R;
import com.galtenex.plus.model.bean.FileBean;
import com.galtenex.plus.model.bean.SerializableMap;
import com.galtenex.plus.module.fragment.tokeninfo.TransactionConfirmInfoFragment;
import com.galtenex.plus.sql.SqlcipherDBOp;
import com.galtenex.plus.utils.ActivityUtils;
import com.galtenex.plus.utils.LogUtils;

import flexjson.JSONDeserializer;

import java.util.HashMap;
import java.util.Map;

/**
 * Confirms a pushed or scanned transaction: shows TransactionConfirmInfoFragment with the extras
 * ActivityUtils.startTransactionConfirm gives, plus the card's row (found by sn, or by the SN in
 * tokenStr) as "map", the way TokenFragmentActivity hands it to its fragments. When the fragment
 * reports a confirmed transaction (broadcast TRANSACTIONCON_SUCCESSFUL), the message is shown by
 * TransactionConfirmInfoSuccessfulActivity and this screen ends; Back ends it with RESULT_CANCELED.
 */
public class TransactionConfirmInfoActivity extends FragmentActivity {
    public static final String TAG = "TransactionConfirmInfoActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtils.loge(TAG, "[TransactionConfirmInfoActivity.onCreate]");
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView sets the content.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_transaction_confirm_info);
        // Registered before the saved-state return, so a recreated screen still hears the
        // broadcast; onDestroy unregisters it on every destroy.
        ContextCompat.registerReceiver(this, mBroadcast, new IntentFilter("TRANSACTIONCON_SUCCESSFUL"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        // After recreation the fragment manager restores the fragment with its arguments, so
        // adding another would stack a second copy.
        if (savedInstanceState != null) {
            return;
        }
        // Without extras an empty Bundle is used, so the fragment still gets a "map" entry, empty
        // in that case.
        Bundle bundle = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        SerializableMap sMap = new SerializableMap();
        sMap.setMap(loadCard(bundle));
        bundle.putSerializable("map", sMap);
        TransactionConfirmInfoFragment fragment = new TransactionConfirmInfoFragment();
        fragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.layout_transaction_confirm_info, fragment, "transactionConfirmInfoFragment")
                .commit();
    }

    private BroadcastReceiver mBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.loge(TAG, "[TransactionConfirmInfoActivity.onReceive]");
            // The broadcast's extras are forwarded unchanged, or an empty Bundle if there are
            // none, and then this screen closes.
            ActivityUtils.startTransactionConfirmInfoSuccessfulActivity(TransactionConfirmInfoActivity.this,
                    intent.getExtras() != null ? intent.getExtras() : new Bundle());
            finish();
        }
    };

    @Override
    protected void onDestroy() {
        LogUtils.loge(TAG, "[TransactionConfirmInfoActivity.onDestroy]");
        super.onDestroy();
        unregisterReceiver(mBroadcast);
    }

    /**
     * Returns an empty map when no sn is found, tokenStr fails to parse, the query fails before
     * the put calls, or no row matches. Otherwise it holds index (column0 as int), column1 to
     * column10 as strings, and SN.
     */
    private Map<String, Object> loadCard(Bundle bundle) {
        Map<String, Object> map = new HashMap<String, Object>();
        String sn = bundle.getString("sn");
        // An sn extra wins; tokenStr is parsed only when sn is absent, and its column1 is taken as
        // the SN.
        if (sn == null && bundle.getString("tokenStr") != null) {
            try {
                sn = new JSONDeserializer<FileBean>().deserialize(bundle.getString("tokenStr"), FileBean.class).getColumn1();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (sn == null) {
            return map;
        }
        Cursor cursor = null;
        try {
            // sn is bound as a query argument, and only the first matching row is read.
            cursor = SqlcipherDBOp.getInstance(getApplicationContext()).query("select * from Cards where column1=?", new String[]{sn});
            if (cursor.moveToFirst()) {
                map.put("index", cursor.getInt(cursor.getColumnIndex("column0")));
                for (int i = 1; i <= 10; i++) {
                    map.put("column" + i, cursor.getString(cursor.getColumnIndex("column" + i)));
                }
                map.put("SN", sn);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closed in finally, so a failed read does not leave the cursor open.
            if (cursor != null) {
                cursor.close();
            }
        }
        return map;
    }
}
