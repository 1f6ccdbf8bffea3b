/*
 * Holds a connected K5 device session for one action. onCreate reads sn, action and code from the
 * launching intent and wires the PIN field and container list. Done calls login, which does all
 * device work on a new thread: it logs in, posts the container names, then dispatches on action to
 * download, delete or sign. The worker reaches the UI only through messages to handler. Handler
 * shows or hides the spinner, fills the list, shows a wrong-PIN prompt or an error dialog, or sets
 * the result and finishes. This screen disconnects on cancel, delete and a successful sign, but
 * not on download.
 */
package com.galtenex.plus.module.activity.pki;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galtenex.plus.R;
import com.galtenex.plus.module.activity.base.IsprintActivity;
import com.galtenex.plus.utils.AndroidUtility;
import com.galtenex.plus.utils.LogUtils;
import com.galtenex.plus.utils.pki.PkiController;
import com.galtenex.plus.widget.NavigationBar;
import com.rt.BASE64Encoder;
import com.talbevel.mtoken.k5.sof.SOF_K5AppLib;
import com.talbevel.mtoken.k5.sof.SOF_K5DeviceLib;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import java.io.ByteArrayOutputStream;
import java.security.PublicKey;
import java.util.ArrayList;

import javax.security.cert.X509Certificate;

/**
 * PKI证书列表页面
 * Started by PkiHardDeviceListActivity once it has connected the K5 device (extras sn, action,
 * pkiDeviceName, and code or index/position). After the device PIN is accepted it lists the
 * containers on the device and does the action on the container named sn:
 * download - creates an RSA key pair there and returns its PKCS#10 request as pkiHardCert
 * (base64 DER) with the launching extras. The device stays connected, because ContentValuesMain
 * imports the issued certificate into the same container later.
 * login / trans - signs code with the container key and returns pkiHardCert (the certificate),
 * publicKeyStr and signedData, all base64.
 * delete - deletes the container and returns index and position with result code 18.
 * Back disconnects the device and returns RESULT_CANCELED.
 */
public class PkiHardCertListActivity extends IsprintActivity {

    public static final String TAG = "PkiHardCertList";
    public static final String APP_NAME = "K5RSA";
    /**
     * PkiHardDeviceListActivity passes this code on; HardPKIFragment removes the card on it.
     */
    public static final int RESULT_DELETED = 18;
    /**
     * Algorithm id of SOF_DigestData and SOF_SignData, as the other signing screens use it.
     */
    private static final int DIGEST_ALG = 4;
    /**
     * Key algorithm id of SOF_GenKeyPair for RSA.
     */
    private static final int RSA_ALG = 65536;
    /**
     * Key size in bits passed to SOF_GenKeyPair.
     */
    private static final int RSA_BITS = 2048;

    /**
     * Message codes from the worker to handler. MSG_LOADING with a null obj hides the spinner, and
     * with text shows that text. MSG_RESULT carries the result code in arg1 and the Intent in obj.
     */
    private static final int MSG_ERROR = 1;
    private static final int MSG_LIST = 2;
    private static final int MSG_WRONG_PIN = 3;
    private static final int MSG_LOADING = 4;
    private static final int MSG_RESULT = 5;

    private Context mContext;
    private NavigationBar mNavigationBar;
    private TextView tv_prompt;
    private EditText edit_pin;
    /**
     * Backs the adapter; changed only in handler, on the UI thread.
     */
    private ArrayList<String> containers = new ArrayList<String>();
    private ArrayAdapter<String> adapter;
    private ProgressDialog pd;

    /**
     * Container name that every device call in this screen targets.
     */
    String sn;
    String action;
    /**
     * Data signed for the login and trans actions; null is signed as an empty string.
     */
    String code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtils.loge(TAG, "[PkiHardCertListActivity.onCreate]");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pki_hard_cert_list);
        mContext = this;
        sn = getIntent().getStringExtra("sn");
        action = getIntent().getStringExtra("action");
        code = getIntent().getStringExtra("code");

        mNavigationBar = (NavigationBar) findViewById(R.id.navigationBar1);
        tv_prompt = (TextView) findViewById(R.id.yessafe_tv);
        edit_pin = (EditText) findViewById(R.id.pki_input);
        ListView listView = (ListView) findViewById(R.id.listView);
        // Rows reuse the device-list item layout, with the name in R.id.name.
        adapter = new ArrayAdapter<String>(this, R.layout.is_activity_pki_hard_device_item, R.id.name, containers);
        listView.setAdapter(adapter);
        setHead();

        // Done is enabled only while the PIN has at least 4 characters, as in the other PIN dialogs.
        edit_pin.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                setDoneEnabled(s.length() >= 4);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The field starts empty, so Done starts disabled until the watcher sees 4 characters.
        setDoneEnabled(false);
    }

    public void setHead() {
        LogUtils.loge(TAG, "[PkiHardCertListActivity.setHead]");
        mNavigationBar.setImageLeftLayout(R.drawable.ic_left_red_arrow);
        mNavigationBar.setBarTitle(getString(R.string.pki_cert_list_title));
        mNavigationBar.setTitleRightLayout(getString(R.string.done));
        mNavigationBar.setNavigationBarListener(new NavigationBar.NavigationBarListener() {
            @Override
            public void OnNavigationButtonClick(int which) {
                LogUtils.loge(TAG, "[PkiHardCertListActivity.OnNavigationButtonClick]");
                switch (which) {
                    case 0:
                        cancel();
                        break;
                    case 1:
                        // Checked here too, so tapping a disabled Done never starts a login.
                        if (mNavigationBar.getRightTextView().isEnabled()) {
                            login(edit_pin.getText().toString());
                        }
                        break;
                }
            }
        });
    }

    private void setDoneEnabled(boolean enabled) {
        mNavigationBar.getRightTextView().setEnabled(enabled);
        mNavigationBar.getRightTextView().setTextColor(enabled ? Color.rgb(88, 13, 45) : Color.GRAY);
    }

    @Override
    public void onBackPressed() {
        LogUtils.loge(TAG, "[PkiHardCertListActivity.onBackPressed]");
        cancel();
    }

    private void cancel() {
        // Disconnects before returning, so the launching screen gets the device back released.
        SOF_K5DeviceLib.SOF_Disconnect();
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Logs in with the PIN on a worker thread, lists the containers and then runs the action.
     */
    private void login(final String pin) {
        LogUtils.loge(TAG, "[PkiHardCertListActivity.login]");
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edit_pin.getWindowToken(), 0);
        showLoading(getString(R.string.login_pki_device));
        new Thread(new Runnable() {
            @Override
            public void run() {
                LogUtils.loge(TAG, "[PkiHardCertListActivity.run]");
                // A null app instance is reported with the container-creation failure text; the
                // screen stays, so Done can retry.
                SOF_K5AppLib appLib = SOF_K5DeviceLib.SOF_GetInstance(APP_NAME);
                if (appLib == null) {
                    sendMsg(MSG_ERROR, getString(R.string.create_container_fail));
                    return;
                }
                // One-element out array that SOF_Login fills with the tries left; with 3 left,
                // error_pin is formatted with 3.
                int[] retryCount = new int[1];
                if (appLib.SOF_Login(pin, retryCount) != 0) {
                    // A wrong PIN keeps the connection and the screen, so the user can enter the
                    // PIN again.
                    sendMsg(MSG_WRONG_PIN, String.format(getString(R.string.error_pin), retryCount[0]));
                    return;
                }
                ArrayList<String> names = new ArrayList<String>();
                appLib.SOF_EnumContainers(names);
                // Names are posted before the action runs, so the list shows while the spinner is
                // up.
                sendMsg(MSG_LIST, names);
                if ("download".equals(action)) {
                    download(appLib, names);
                } else if ("delete".equals(action)) {
                    delete(appLib);
                } else if ("login".equals(action) || "trans".equals(action)) {
                    sign(appLib);
                } else {
                    // An unrecognised action only hides the spinner; the screen waits with the
                    // list shown.
                    sendMsg(MSG_LOADING, null);
                }
            }
        }).start();
    }

    private void download(SOF_K5AppLib appLib, ArrayList<String> names) {
        LogUtils.loge(TAG, "[PkiHardCertListActivity.download]");
        sendMsg(MSG_LOADING, getString(R.string.pki_create_key_pair));
        // Still on the worker thread; a null request means some device or encoding step failed.
        String request = createRequest(appLib, sn, names);
        if (request == null) {
            sendMsg(MSG_ERROR, getString(R.string.pki_create_key_pair_fail));
            return;
        }
        // Reuses the launching intent, so sn, action and pkiDeviceName come back with the request.
        Intent intent = getIntent();
        intent.putExtra("pkiHardCert", request);
        // RESULT_OK travels in arg1 and is passed to setResult by handler.
        sendMsg(MSG_RESULT, RESULT_OK, intent);
    }

    /**
     * Makes an RSA key pair in the container, creating the container first when it is not on the
     * device, and returns a PKCS#10 request for it signed on the device, base64-encoded; null when
     * a device step fails.
     */
    private String createRequest(SOF_K5AppLib appLib, String containerName, ArrayList<String> names) {
        LogUtils.loge(TAG, "[PkiHardCertListActivity.createRequest]");
        // A missing or empty container name gives null, shown as a key-pair failure.
        if (containerName == null || "".equals(containerName)) {
            return null;
        }
        // The container is created only when it is not among the enumerated names; an existing one
        // is reused for the new key pair.
        if (!names.contains(containerName) && appLib.SOF_CreateContainer(containerName) != 0) {
            return null;
        }
        // Fixed buffer for the key blob; blobLen receives the real length, and toByteArray keeps
        // only that many bytes.
        byte[] blob = new byte[2048];
        int[] blobLen = new int[1];
        if (appLib.SOF_GenKeyPair(containerName, 1, RSA_ALG, RSA_BITS, blob, blobLen) != 0) {
            return null;
        }
        PublicKey publicKey = PkiController.getPublicKey(AndroidUtility.toByteArray(blob, blobLen));
        if (publicKey == null) {
            return null;
        }
        try {
            // The subject is a single CN equal to the container name, and the request carries no
            // attributes (empty DERSet).
            X500Name subject = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, containerName).build();
            CertificationRequestInfo info = new CertificationRequestInfo(subject,
                    SubjectPublicKeyInfo.getInstance(publicKey.getEncoded()), new DERSet());
            // The DER bytes of the request info are what PKCS#10 signs; they are digested, then
            // the digest is signed with the new key on the device.
            byte[] infoBytes = info.getEncoded(ASN1Encoding.DER);
            byte[] digest = new byte[128];
            int[] digestLen = new int[1];
            if (appLib.SOF_DigestData(DIGEST_ALG, infoBytes, infoBytes.length, digest, digestLen) != 0) {
                return null;
            }
            byte[] signature = new byte[2048];
            int[] signatureLen = new int[1];
            if (appLib.SOF_SignData(containerName, 1, DIGEST_ALG, digest, digestLen[0], signature, signatureLen) != 0) {
                return null;
            }
            // The request is assembled from the info, the signature algorithm identifier with NULL
            // parameters, and the device signature as a bit string.
            CertificationRequest request = new CertificationRequest(info,
                    new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE),
                    new DERBitString(AndroidUtility.toByteArray(signature, signatureLen)));
            return new BASE64Encoder().encode(request.getEncoded(ASN1Encoding.DER));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private void delete(SOF_K5AppLib appLib) {
        LogUtils.loge(TAG, "[PkiHardCertListActivity.delete]");
        sendMsg(MSG_LOADING, getString(R.string.delete_pki_container));
        // As on the other delete paths, the card is removed whatever the device answers.
        appLib.SOF_DeleteContainer(sn);
        // Disconnected before returning, because the card for this container is being removed.
        SOF_K5DeviceLib.SOF_Disconnect();
        Intent intent = new Intent();
        // The launcher's index and position are echoed back, 0 when absent, to identify the card
        // to remove.
        intent.putExtra("index", getIntent().getIntExtra("index", 0));
        intent.putExtra("position", getIntent().getIntExtra("position", 0));
        sendMsg(MSG_RESULT, RESULT_DELETED, intent);
    }

    private void sign(SOF_K5AppLib appLib) {
        LogUtils.loge(TAG, "[PkiHardCertListActivity.sign]");
        sendMsg(MSG_LOADING, getString(R.string.pki_sign_data));
        // The order is public key, signature, then certificate. Any failure shows the
        // failed_get_cert dialog and leaves the device connected.
        String publicKeyStr = exportPublickey(appLib, sn);
        if ("".equals(publicKeyStr)) {
            sendMsg(MSG_ERROR, getString(R.string.failed_get_cert));
            return;
        }
        String signedData = signcert(appLib, sn);
        if ("".equals(signedData)) {
            sendMsg(MSG_ERROR, getString(R.string.failed_get_cert));
            return;
        }
        sendMsg(MSG_LOADING, getString(R.string.export_pki_cert));
        // Certificate buffer of 4096 bytes; certLen receives the real length.
        byte[] certBuffer = new byte[4096];
        int[] certLen = new int[1];
        if (appLib.SOF_ExportUserCert(sn, 1, certBuffer, certLen) != 0) {
            sendMsg(MSG_ERROR, getString(R.string.failed_get_cert));
            return;
        }
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Only the first certLen bytes are copied, so the buffer's zero padding is dropped.
            baos.write(certBuffer, 0, certLen[0]);
            // Parsing with javax.security.cert makes bad bytes throw into the catch before
            // anything is returned.
            X509Certificate cert = X509Certificate.getInstance(baos.toByteArray());
            // Disconnects only after the certificate parsed; on an exception the device stays
            // connected.
            SOF_K5DeviceLib.SOF_Disconnect();
            // Reuses the launching intent, so sn, action and code return alongside the new extras.
            Intent intent = getIntent();
            intent.putExtra("pkiHardCert", new BASE64Encoder().encode(cert.getEncoded()));
            intent.putExtra("publicKeyStr", publicKeyStr);
            intent.putExtra("signedData", signedData);
            sendMsg(MSG_RESULT, RESULT_OK, intent);
        } catch (Exception e) {
            e.printStackTrace();
            sendMsg(MSG_ERROR, getString(R.string.failed_get_cert));
        }
    }

    /**
     * Returns the container's public key in base64 X.509 form, or "" when the export fails.
     */
    private String exportPublickey(SOF_K5AppLib appLib, String containerName) {
        LogUtils.loge(TAG, "[PkiHardCertListActivity.exportPublickey]");
        byte[] blob = new byte[2048];
        int[] blobLen = new int[1];
        if (appLib.SOF_ExportPublicKeyBlob(containerName, 1, blob, blobLen) != 0) {
            return "";
        }
        PublicKey publicKey = PkiController.getPublicKey(AndroidUtility.toByteArray(blob, blobLen));
        // The blob becomes a PublicKey through PkiController; a failed conversion gives "", as a
        // failed export does.
        return publicKey == null ? "" : new BASE64Encoder().encode(publicKey.getEncoded());
    }

    /**
     * Digests the UTF-8 bytes of code on the device, signs the digest with the container key and
     * returns the signature in base64; "" when a step fails.
     */
    private String signcert(SOF_K5AppLib appLib, String containerName) {
        LogUtils.loge(TAG, "[PkiHardCertListActivity.signcert]");
        String signbase64 = "";
        try {
            // A null code is signed as an empty byte array.
            byte[] data = (code == null ? "" : code).getBytes("UTF-8");
            byte[] digest = new byte[128];
            int[] digestLen = new int[1];
            // signbase64 stays "" unless both the digest and the sign calls return 0; the
            // signature is encoded with commons-codec Base64.
            if (appLib.SOF_DigestData(DIGEST_ALG, data, data.length, digest, digestLen) == 0) {
                byte[] signature = new byte[2048];
                int[] signatureLen = new int[1];
                if (appLib.SOF_SignData(containerName, 1, DIGEST_ALG, digest, digestLen[0], signature, signatureLen) == 0) {
                    signbase64 = new String(Base64.encodeBase64(AndroidUtility.toByteArray(signature, signatureLen)), "UTF-8");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return signbase64;
    }

    private void sendMsg(int what, Object obj) {
        // The text or the names list travels in obj.
        Message msg = handler.obtainMessage(what, obj);
        handler.sendMessage(msg);
    }

    private void sendMsg(int what, int resultCode, Intent data) {
        // The result code travels in arg1 and the Intent in obj.
        Message msg = handler.obtainMessage(what, resultCode, 0, data);
        handler.sendMessage(msg);
    }

    /**
     * Built on the main thread, so the worker's results are shown on the UI thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            LogUtils.loge(TAG, "[PkiHardCertListActivity.handleMessage]");
            switch (msg.what) {
                case MSG_LOADING:
                    if (msg.obj == null) {
                        dismissLoading();
                    } else {
                        showLoading((String) msg.obj);
                    }
                    break;
                case MSG_LIST:
                    // Replaces the whole list instead of appending, so a repeated login does not
                    // duplicate names.
                    containers.clear();
                    containers.addAll((ArrayList<String>) msg.obj);
                    adapter.notifyDataSetChanged();
                    break;
                case MSG_WRONG_PIN:
                    dismissLoading();
                    // Clearing the field disables Done again through the watcher; the prompt turns
                    // red and shows the tries left.
                    edit_pin.setText("");
                    tv_prompt.setTextColor(Color.RED);
                    tv_prompt.setText((String) msg.obj);
                    break;
                case MSG_ERROR:
                    dismissLoading();
                    // OK only dismisses the dialog; the screen stays open for another try or Back.
                    new AlertDialog.Builder(mContext)
                            .setTitle(R.string.Message)
                            .setMessage((String) msg.obj)
                            .setPositiveButton(R.string.OK, null)
                            .create()
                            .show();
                    break;
                case MSG_RESULT:
                    dismissLoading();
                    setResult(msg.arg1, (Intent) msg.obj);
                    finish();
                    break;
            }
        }
    };

    private void showLoading(String message) {
        // One dialog is created and reused, with only its message changed; it cannot be cancelled,
        // so it stays up until handler dismisses it.
        if (pd == null) {
            pd = new ProgressDialog(this);
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setTitle(null);
            pd.setCanceledOnTouchOutside(false);
            pd.setCancelable(false);
        }
        pd.setMessage(message);
        pd.show();
    }

    private void dismissLoading() {
        // Dismissed only while showing, so a message arriving with no spinner up does nothing.
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
    }
}
