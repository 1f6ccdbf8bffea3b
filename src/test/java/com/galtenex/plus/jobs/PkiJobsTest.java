package com.galtenex.plus.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.galtenex.library.YESsafeTokenSDK;
import com.galtenex.plus.R;
import com.galtenex.plus.Screens;
import com.galtenex.plus.model.bean.SerializableMap;
import com.galtenex.plus.module.activity.main.DownloadCardActivity;
import com.galtenex.plus.module.activity.main.UserListActivity;
import com.galtenex.plus.module.activity.pki.PkiHardCertListActivity;
import com.galtenex.plus.module.activity.pki.PkiHardDeviceListActivity;
import com.galtenex.plus.module.activity.setting.PkiKeyBoardActivity;
import com.galtenex.plus.module.activity.setting.PkiModifyPinActivity;
import com.galtenex.plus.module.fragment.tokeninfo.TokenFragmentActivity;
import com.galtenex.plus.utils.pki.CreateKeyFile;
import com.galtenex.plus.utils.pki.ReadKey;
import com.galtenex.server.Issued;
import com.talbevel.mtoken.k5.device.K5KeyDevice;
import com.talbevel.mtoken.k5.device.K5KeyRadio;
import com.talbevel.mtoken.k5.sof.SOF_K5DeviceLib;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * PKI jobs: the soft certificate, and the Bluetooth key (K5KeyDevice on K5KeyRadio).
 * The key's replies never reach the app: BleMessageStack finds a frame by its start marker, a
 * hidden string (NativeHelper.getString(2181)), so the key jobs run up to the first command sent
 * to the key, which is answered but comes back to the app as three timeouts (about 15 s).
 */
@RunWith(RobolectricTestRunner.class)
public class PkiJobsTest {

    private static final String KEY = "K5-0001";
    private static final String KEY_PIN = "2468";

    private TokenJobSupport app;
    private K5KeyRadio key;

    @Before
    public void start() throws Exception {
        app = new TokenJobSupport();
        shadowOf(((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
    }

    @After
    public void stop() {
        // the key SDK keeps its link in static state, which outlives a test
        SOF_K5DeviceLib.SOF_Disconnect();
        if (key != null) {
            key.switchOff();
        }
        app.stop();
    }

    /** The card's type is stored with a hidden suffix (ContentValuesMain:38), so it opens as a plain token. */
    @Test
    public void softPkiCertificateIsEnrolledAndItsCardOpens() throws Exception {
        Issued t = enrolSoftPki();
        GridView cards = (GridView) app.front().findViewById(R.id.usergrid);
        assertTrue("the download lowers its own thread, not the screen's",
                Process.getThreadPriority(Process.myTid()) < Process.THREAD_PRIORITY_BACKGROUND);

        byte[] data = "login".getBytes("UTF-8");
        byte[] signature = CreateKeyFile.sign(data, ReadKey.readPrivateKeyForString(YESsafeTokenSDK.privateKey));
        assertTrue("the certificate is for the key pair the app made",
                CreateKeyFile.verify(data, t.userCert.getPublicKey(), signature));
        int p = TokenJobSupport.position(cards, t.sn);
        assertEquals("60", ((UserListActivity.ListDataItem) cards.getAdapter().getItem(p)).mapObj.get("column2"));

        cards.performItemClick(cards.getAdapter().getView(p, null, cards), p, p);
        app.settle();
        assertEquals(TokenFragmentActivity.class, app.front().getClass());
        assertEquals(t.sn, ((SerializableMap) app.front().getIntent().getSerializableExtra("map")).getMap().get("SN"));
    }

    /** The soft certificate from the token list: the PKI download QR, its code; the card shows in the list. */
    private Issued enrolSoftPki() {
        Issued t = app.server.issuePkiToken("alice", "60");
        app.login();
        app.scan(R.id.right_layout, app.server.qrDownload(t));
        app.waitUntil("the download code screen", () -> app.front() instanceof DownloadCardActivity);
        app.type(R.id.download_code, t.downloadCode);
        app.click(R.id.btntracon);
        app.waitUntil("the token list", () -> app.front() instanceof UserListActivity);
        GridView cards = (GridView) app.front().findViewById(R.id.usergrid);
        app.waitUntil("the card in the list", () -> TokenJobSupport.position(cards, t.sn) >= 0);
        return t;
    }

    /** A type-61 QR leads to the key list; the key is found, connected and its PIN sent for. */
    @Test
    public void bluetoothKeyIsFoundAndConnectedForEnrolment() throws Exception {
        key = K5KeyRadio.switchOn(new K5KeyDevice(KEY, "00:11:22:33:44:55", KEY_PIN, 10));
        Issued t = app.server.issuePkiToken("bob", "61");
        app.login();
        app.scan(R.id.right_layout, app.server.qrDownload(t));
        app.waitUntil("the download code screen", () -> app.front() instanceof DownloadCardActivity);
        app.type(R.id.download_code, t.downloadCode);
        app.click(R.id.btntracon);
        app.waitUntil("the key list", () -> app.front() instanceof PkiHardDeviceListActivity);
        assertEquals(t.sn, app.front().getIntent().getStringExtra("sn"));

        Screens.first(app.front().getWindow().getDecorView(), Button.class).performClick();
        ListView keys = (ListView) app.front().findViewById(R.id.listView);
        app.waitUntil("the key in the list", () -> keys.getAdapter().getCount() > 0);
        clickRow(keys, KEY);
        assertEquals(PkiHardCertListActivity.class, app.front().getClass());
        assertEquals(3, SOF_K5DeviceLib.SOF_GetDevState());

        app.type(R.id.pki_input, KEY_PIN);
        app.click(R.id.right_layout);
        awaitLong("the key's answer", () -> message() != null);
        assertEquals(app.front().getString(R.string.create_container_fail), message());
        assertTrue(app.server.requests("S1").isEmpty());
    }

    /** Settings, key search, the key's PIN pad; the typed PIN gets an answer on the pad. */
    @Test
    public void keyPinChangeFindsTheKeyAndAnswersTheTypedPin() throws Exception {
        key = K5KeyRadio.switchOn(new K5KeyDevice(KEY, "00:11:22:33:44:56", KEY_PIN, 10));
        UserListActivity list = (UserListActivity) app.login();
        list.findViewById(R.id.layout_navigation).findViewById(R.id.left_layout).performClick();
        app.settle();
        ListView menu = (ListView) app.view(R.id.lv_settting);
        clickRow(menu, list.getString(R.string.settings));
        app.click(R.id.layout_modifypkipin);
        assertEquals(PkiModifyPinActivity.class, app.front().getClass());

        ((CompoundButton) app.view(R.id.switch_search_pki)).setChecked(true);
        ListView keys = (ListView) app.front().findViewById(R.id.lv_pki_search);
        app.waitUntil("the key in the list", () -> keys.getAdapter().getCount() > 0);
        clickRow(keys, KEY);
        assertEquals(PkiKeyBoardActivity.class, app.front().getClass());

        String prompt = prompt();
        typePin();
        app.click(R.id.right_layout);
        awaitLong("the key's answer", () -> !prompt.equals(prompt()));
        // the key's answer is not read (hidden frame marker): the app reports the PIN as refused
        assertEquals(String.format(app.front().getString(R.string.error_pin), 0), prompt());
    }

    /** SOF error path: the key found by the search is out of reach when it is connected. */
    @Test
    public void keyOutOfReachIsReportedAsConnectionFailure() throws Exception {
        key = K5KeyRadio.switchOn(new K5KeyDevice(KEY, "00:11:22:33:44:57", KEY_PIN, 10));
        app.login();
        app.open(new Intent(RuntimeEnvironment.getApplication(), PkiModifyPinActivity.class));
        ((CompoundButton) app.view(R.id.switch_search_pki)).setChecked(true);
        ListView keys = (ListView) app.front().findViewById(R.id.lv_pki_search);
        app.waitUntil("the key in the list", () -> keys.getAdapter().getCount() > 0);
        key.switchOff();
        clickRow(keys, KEY);
        typePin();
        app.click(R.id.right_layout);
        awaitLong("the error", () -> message() != null);
        assertEquals(app.front().getString(R.string.connection_device_failed), message());
        assertEquals(-3, SOF_K5DeviceLib.SOF_GetLastError());
    }

    /** The key jobs wait for the key's answer three times 5 s. */
    private void awaitLong(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            app.settle();
        }
        assertTrue("waited in vain for " + what, done.getAsBoolean());
    }

    /** The message of the alert (not a progress dialog) the front screen shows, or null. */
    private String message() {
        Dialog d = app.dialog();
        return d instanceof AlertDialog && !(d instanceof ProgressDialog)
                ? String.valueOf(shadowOf((AlertDialog) d).getMessage()) : null;
    }

    private String prompt() {
        return ((TextView) app.front().findViewById(R.id.yessafe_tv)).getText().toString();
    }

    /** Types the key's PIN on the PIN pad's digit keys. */
    private void typePin() {
        int[] digits = {R.id.num_0, R.id.num_1, R.id.num_2, R.id.num_3, R.id.num_4, R.id.num_5, R.id.num_6,
                R.id.num_7, R.id.num_8, R.id.num_9};
        for (char c : KEY_PIN.toCharArray()) {
            app.click(digits[c - '0']);
        }
    }

    private void clickRow(AdapterView<?> rows, String text) {
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            if (hasText(row, text)) {
                rows.performItemClick(rows.getChildAt(i) != null ? rows.getChildAt(i) : row, i, i);
                app.settle();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static boolean hasText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (hasText(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
