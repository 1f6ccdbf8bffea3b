/*
 * Tests the library's jobs and the app's background jobs. Enclosed runs each nested class with its
 * own runner: Plain under plain JUnit, OnAndroid under Robolectric with a fresh application for
 * each test. Tests in OnAndroid that talk over HTTP either start a local receiver, which queues
 * each request as "path body" for the test to poll with a timeout, or use TokenServer. Scanner,
 * keyboard and activation tests share the show, press/tap and activate helpers at the end of the
 * class.
 */
package com.galtenex.plus.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import app.crypto.sm.OtpGenerator;
import app.strings.NativeHelper;

import cn.wind.smjce.jce.provider.SMProvider;

import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;

import com.galtenex.calnoro.algorithm.AES256Concrete;
import com.galtenex.calnoro.algorithm.Base32;
import com.galtenex.calnoro.algorithm.Base64;
import com.galtenex.calnoro.algorithm.SM4Utils;
import com.galtenex.calnoro.bean.CardInfo;
import com.galtenex.calnoro.utils.Utility;
import com.galtenex.library.Transaction;
import com.galtenex.plus.QrCamera;
import com.galtenex.plus.R;
import com.galtenex.plus.app.CrashExceptionHandler;
import com.galtenex.plus.model.bean.DBSInfoBean;
import com.galtenex.plus.module.activity.base.BaseActivity;
import com.galtenex.plus.module.activity.login.TextLoginActivity;
import com.galtenex.plus.module.activity.main.UserListActivity;
import com.galtenex.plus.module.activity.push.HandleRPCActivity;
import com.galtenex.plus.opencv.FragileQRFragmentActivity;
import com.galtenex.plus.sql.SqlcipherDBOp;
import com.galtenex.plus.utils.ActivityUtils;
import com.galtenex.plus.utils.DefaultAsyncDecodeHandler;
import com.galtenex.plus.utils.pki.CreateKeyFile;
import com.galtenex.plus.utils.pki.PkiController;
import com.galtenex.plus.utils.pki.ReadKey;
import com.galtenex.pulseanalytics.YESsafeAppPulseAnalytics;
import com.galtenex.scan.FragileQRActivity;
import com.galtenex.scan.QRCodeParam;
import com.galtenex.server.Issued;
import com.galtenex.server.TokenServer;
import com.galtenex.widget.securekeyboard.ConfirmDialog;
import com.galtenex.widget.securekeyboard.MainActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.Security;
import java.security.interfaces.RSAPublicKey;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The library and background jobs, one test a job, each
 * through the code as a caller or the app joins it.
 */
@RunWith(Enclosed.class)
public class LibraryJobsTest {

    /** Jobs that need no Android runtime. */
    public static class Plain {

        /** Transaction text and its 24-character challenge (MD5, Base64). */
        @Test
        public void transactionTextAndItsChallenge() throws Exception {
            // The expected string shows what toTransaction does: keys FROM and amount become frm
            // and amt, the space before 5.00 is dropped, the field order is kept, and every field
            // ends with '|', the last one included.
            Transaction tx = new Transaction().toTransaction("FROM=A-100|to=B-200|amount= 5.00|memo=rent");
            assertEquals("frm=A-100|to=B-200|amt=5.00|memo=rent|", tx.toString());
            // The challenge is the Base64 of the 16-byte MD5 of toString() in UTF-8: 16 bytes make
            // six 4-character groups, so 24 characters, the last two '=' padding.
            byte[] md5 = MessageDigest.getInstance("MD5").digest(tx.toString().getBytes("UTF-8"));
            assertEquals(java.util.Base64.getEncoder().encodeToString(md5), tx.to24String());
            assertEquals(24, tx.to24String().length());
        }

        /** OCRA (RFC 6287 vectors, numeric and alphanumeric questions), PBKDF2-AES, SM4, Base32, root check. */
        @Test
        public void calnoroUtilities() throws Exception {
            // The suite sets an 8-digit SHA-256 HOTP answer to a question; the counter here is
            // zero and the question is the 16-character text passed beside it.
            CardInfo card = new CardInfo();
            card.setOcrasuite("OCRA-1:HOTP-SHA256-8:QA08");
            card.setOcraseed("3132333435363738393031323334353637383930313233343536373839303132");
            assertEquals("28247970", Utility.generateOtp(card, BigInteger.ZERO, "CLI22220SRV11110", 0));

            // PBKDF2 with 1000 rounds and 256 bits gives a 32-byte key, so this is AES-256; plain
            // "AES" takes the provider's default mode and padding, and decodeUrlBase64 must derive
            // the same key from the same password, salt and count to get "payload" back.
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(new PBEKeySpec("pw".toCharArray(), "salt".getBytes(), 1000, 256)).getEncoded();
            Cipher aes = Cipher.getInstance("AES");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            // The app's own Base64 encoder, whose text decodeUrlBase64 must accept.
            String sealed = new String(Base64.encode(aes.doFinal("payload".getBytes())));
            assertEquals("payload",
                    new String(Utility.decodeUrlBase64(new AES256Concrete(256), sealed, "pw", "salt", 1000)));

            // One 16-byte value serves as key and plaintext; with NoPadding the input must be a
            // whole number of 16-byte blocks, and this is exactly one.
            byte[] k = OtpGenerator.hexToBytes("0123456789abcdeffedcba9876543210");
            byte[] sm4 = SM4Utils.encryptSm4EcbNoPadding(k, k);
            // Only the first block is compared; BigInteger drops leading zero digits, which this
            // expected value has none of, so it stays 32 hex digits.
            assertEquals("681edf34d206965e86b3e94f536e4246",
                    new BigInteger(1, Arrays.copyOf(sm4, 16)).toString(16));
            assertTrue(Arrays.equals(k, SM4Utils.decryptSm4EcbNoPadding(k, sm4)));
            // The provider list is JVM-wide and outlives the test, so the SM provider is added
            // only when no provider of that name is registered yet.
            if (Security.getProvider("SM") == null) {
                Security.addProvider(new SMProvider());
            }
            // SM3("abc") = 66c7f0f4 62eeedd9 d1f2d46b dc10e4e2 4167c487 ...; the key is bytes 3..18
            assertEquals("f462eeedd9d1f2d46bdc10e4e24167c4",
                    new BigInteger(1, SM4Utils.getCipherKey("a", "bc")).toString(16));

            assertEquals("Hello!\u00de\u00ad\u00be\u00ef", new String(Base32.decode("JBFHX9CSUMMI2IFV"), "ISO-8859-1"));

            // systemRootState is static and getRootAuth answers from it; the test sets each state
            // in turn and puts back the unknown state at the end so later tests in the same JVM
            // see it unset.
            Utility.systemRootState = Utility.kSystemRootStateUnknow;
            assertFalse(Utility.getRootAuth());
            Utility.systemRootState = Utility.kSystemRootStateEnable;
            assertTrue(Utility.getRootAuth());
            Utility.systemRootState = Utility.kSystemRootStateUnknow;
        }
    }

    /** Jobs on the Android runtime. */
    @RunWith(RobolectricTestRunner.class)
    public static class OnAndroid {
        /**
         * Set as ANDROID_ID before login and activation; activation stores it as the XMPP user
         * name, and the download URL sends it as udid and pushid.
         */
        private static final String UDID = "0123456789abcdef";

        private final Application app = RuntimeEnvironment.getApplication();

        /** A CSR the server can check, the key-blob public key, signatures and the key strings. */
        @Test
        public void csrAndKeyHelpers() throws Exception {
            // The PEM header and footer lines are cut away by the regex and the MIME decoder skips
            // the line breaks; verify() then checks the request's signature with the public key it
            // carries.
            KeyPair keys = ReadKey.genClientKeyPair();
            String pem = CreateKeyFile.getRequestCertification(keys);
            PKCS10CertificationRequest csr = new PKCS10CertificationRequest(java.util.Base64.getMimeDecoder()
                    .decode(pem.replaceAll("-----[A-Z ]+-----", "")));
            assertTrue(csr.verify());
            assertEquals(keys.getPublic(), csr.getPublicKey());
            assertTrue(csr.getCertificationRequestInfo().getSubject().toString().contains("OU=YESsafe"));

            byte[] sig = CreateKeyFile.sign("data".getBytes(), keys.getPrivate());
            assertTrue(CreateKeyFile.verify("data".getBytes(), keys.getPublic(), sig));
            // The private key must survive the trip to its string form and back.
            assertEquals(keys.getPrivate(), ReadKey.readPrivateKeyForString(ReadKey.getPrivateKeyString(keys)));

            // RSA public-key blob as the K5 key exports it: 00 00 01 00, bit length (little endian),
            // modulus (256 bytes), exponent at offset 264.
            RSAPublicKey pub = (RSAPublicKey) keys.getPublic();
            // 268 bytes = 8 header bytes + 256 modulus bytes + 4 exponent bytes; blob[5] = 8 makes
            // the little-endian length 0x0800, 2048 bits, so this layout holds only for a 2048-bit
            // key.
            byte[] blob = new byte[268];
            blob[2] = 1;
            blob[5] = 8;
            // toByteArray can put a zero sign byte in front (257 bytes), so only the last 256
            // bytes are copied.
            byte[] n = pub.getModulus().toByteArray();
            System.arraycopy(n, n.length - 256, blob, 8, 256);
            // The exponent goes right-aligned into the last four bytes; 65537, for one, is three
            // bytes and fills offsets 265 to 267.
            byte[] e = pub.getPublicExponent().toByteArray();
            System.arraycopy(e, 0, blob, 268 - e.length, e.length);
            assertEquals(pub, PkiController.getPublicKey(blob));
        }

        /** The agent reads its asset config, reports the launch, then the screens it saw, to its baseUrl. */
        @Test
        public void analyticsAgentReportsToItsBaseUrl() throws Exception {
            // The receiver's thread adds to this queue and the test thread polls it, each poll
            // waiting at most 10 seconds.
            BlockingQueue<String> got = new LinkedBlockingQueue<>();
            HttpServer receiver = receiver(got, 200);
            // Kept so the finally block can put it back, as the agent replaces it.
            Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
            try {
                // the config asset (its name is the hidden string the agent opens) in a test-only asset path
                File apk = File.createTempFile("analytics", ".zip");
                try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(apk))) {
                    z.putNextEntry(new ZipEntry("assets/" + NativeHelper.a(800)));
                    z.write(("{\"baseUrl\":\"http://127.0.0.1:" + receiver.getAddress().getPort()
                            + "\",\"apiKey\":\"k1\",\"frequency\":300}").getBytes("UTF-8"));
                }
                AssetManager.class.getMethod("addAssetPath", String.class).invoke(app.getAssets(), apk.getPath());

                // Starting the agent sends the launch report, whose body must carry the apiKey
                // from the config.
                YESsafeAppPulseAnalytics.start(app);
                String launch = got.poll(10, TimeUnit.SECONDS);
                assertTrue(launch, launch.startsWith("/launch ") && launch.contains("\"apiKey\":\"k1\""));

                // Building and pausing a screen gives the agent a visit to report; moving the main
                // looper's clock on by 300 seconds, the config's frequency, makes the periodic
                // report go out.
                Robolectric.buildActivity(MainActivity.class).setup().pause();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(300));
                String report = got.poll(10, TimeUnit.SECONDS);
                assertTrue(report, report.startsWith("/report ") && report.contains("\"name\":\"MainActivity\""));
            } finally {
                Thread.setDefaultUncaughtExceptionHandler(before); // the agent installed its crash reporter
                receiver.stop(0);
            }
        }

        /** The app's scanner, started as the app starts it, returns the text of the QR the camera shows. */
        @Test
        public void appScannerReturnsTheQrText() throws Exception {
            // A bare activity stands in as the caller; its shadow records the intent
            // startCaptureActivityPortrait starts with request code 1, and the scanner is built
            // from that intent so it gets the same extras.
            Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
            ActivityUtils.startCaptureActivityPortrait(caller, 1, null);
            Activity scanner = Robolectric.buildActivity(FragileQRFragmentActivity.class,
                    shadowOf(caller).getNextStartedActivity()).setup().get();

            show(scanner, "otpauth://totp/T:1?secret=JBSWY3DP");
            // The scanner finishes with RESULT_OK and gives the text under the extra "qrtext".
            assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
            assertEquals("otpauth://totp/T:1?secret=JBSWY3DP", shadowOf(scanner).getResultIntent().getStringExtra("qrtext"));
        }

        /** The library's scanner asks the server its caller configured about the code it read. */
        @Test
        public void libraryScannerAsksTheConfiguredServer() throws Exception {
            BlockingQueue<String> got = new LinkedBlockingQueue<>();
            // The receiver answers 503, yet the scanner still finishes, with 998 under "qrresult"
            // and the text it read.
            HttpServer receiver = receiver(got, 503);
            try {
                // The IP and port point the scanner at the local receiver; the scanner gets them
                // as the "qrCodeParam" extra.
                QRCodeParam param = new QRCodeParam();
                param.setIp("127.0.0.1");
                param.setPort(String.valueOf(receiver.getAddress().getPort()));
                Activity scanner = Robolectric.buildActivity(FragileQRActivity.class,
                        new Intent(app, FragileQRActivity.class).putExtra("qrCodeParam", param)).setup().get();

                show(scanner, "http://qr.example/q?u=42");
                String asked = got.poll(10, TimeUnit.SECONDS);
                // The request goes to this path with a form body that holds the read code under
                // param= and a &key= field.
                assertTrue(asked, asked.startsWith("/apiSqr/sqrDataAnalyze/getData param=") && asked.contains("&key="));
                Intent result = shadowOf(scanner).getResultIntent();
                assertEquals(998, result.getIntExtra("qrresult", -1));
                assertEquals("http://qr.example/q?u=42", result.getStringExtra("qrtext"));
            } finally {
                receiver.stop(0);
            }
        }

        /** Typing on the secure keyboard of the demo screen and of the PIN dialog. */
        @Test
        public void secureKeyboardTypesIntoFieldAndPinDialog() {
            // Tapping inside the field brings up the secure keyboard; "Del" removes the "b" before
            // "c", so the field ends as "ac".
            Activity demo = Robolectric.buildActivity(MainActivity.class).setup().get();
            EditText field = demo.findViewById(R.id.etChar1);
            tap(field, 1, 1);
            press("a", "b", "Del", "c");
            assertEquals("ac", field.getText().toString());

            // Idling after show() lets the dialog's posted work run before its field is looked up;
            // the listener is set before any key is pressed.
            final ConfirmDialog dialog = new ConfirmDialog(demo, "PIN", R.string.OK, R.string.cancel);
            dialog.show();
            shadowOf(Looper.getMainLooper()).idle();
            final EditText pin = dialog.getView().findViewById(R.id.pin_edit);
            final StringBuilder confirmed = new StringBuilder();
            dialog.setClicklistener(new ConfirmDialog.ClickListenerInterface() {
                @Override
                public void doConfirm() {
                    confirmed.append(pin.getText());
                    dialog.dismiss();
                }

                @Override
                public void doCancel() {
                }
            });
            tap(pin, 1, 1);
            press("2", "4", "6", "8");
            // Confirm calls doConfirm, which copies the PIN and closes the dialog.
            dialog.getTvConfirm().performClick();
            assertEquals("2468", confirmed.toString());
            assertFalse(dialog.isShowing());
        }

        /** An uncaught exception is kept, passed on, and moved into the crash log on the next start. */
        @Test
        public void crashIsKeptAndMovedToItsLogOnTheNextStart() throws Exception {
            // The replacement handler records what the crash handler passes on; the finally block
            // puts back the JVM's handler so later tests keep it.
            Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
            final List<Throwable> passedOn = new ArrayList<>();
            try {
                Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
                CrashExceptionHandler.getInstance().init(app);
                Thread crashing = new Thread(() -> {
                    throw new IllegalStateException("crash-4711");
                });
                // The exception ends a separate thread so it reaches the default handler; join
                // waits at most 10 seconds.
                crashing.start();
                crashing.join(10000);
                // One exception passed on and its text kept in preferences shows the crash was
                // both kept and handed to the earlier handler.
                assertEquals(1, passedOn.size());
                SharedPreferences kept = app.getSharedPreferences("CrashExceptionPreference", 0);
                assertTrue(kept.getString("KeyCrashException", "").contains("crash-4711"));

                // Running init again, as on the next start, moves the kept text into one file
                // under crashLogs and removes the preference key.
                Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
                CrashExceptionHandler.getInstance().init(app); // what Global.onCreate does on the next start
                File[] logs = new File(app.getExternalFilesDir(null), "crashLogs").listFiles();
                assertEquals(1, logs.length);
                assertTrue(new String(Files.readAllBytes(logs[0].toPath()), "UTF-8").contains("crash-4711"));
                assertFalse(kept.contains("KeyCrashException"));
            } finally {
                Thread.setDefaultUncaughtExceptionHandler(before);
            }
        }

        /** Start-up registers for push and keeps the id; a push pending at login opens its screen after login. */
        @Test
        public void pushIdIsStoredAndAPendingPushIsHandedOverAfterLogin() {
            // Application start-up under Robolectric has already registered for push; the stored
            // id must equal the push service's device id and not be empty.
            String id = app.getSharedPreferences("client_preferences", 0).getString("ALIYUN_PUSH_ID", "");
            assertEquals(PushServiceFactory.getCloudPushService().getDeviceId(), id);
            assertFalse(id.isEmpty());

            // The login screen is started with a pending push in NOTIFICATION_MESSAGE, as a tap on
            // a notification would start it.
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, UDID);
            Activity login = Robolectric.buildActivity(TextLoginActivity.class,
                    new Intent(app, TextLoginActivity.class).putExtra("NOTIFICATION_MESSAGE", "pushed-qr")).setup().get();
            ((EditText) login.findViewById(R.id.password)).setText("abc12345");
            ((EditText) login.findViewById(R.id.comfirmpassword)).setText("abc12345");
            // Password and confirmation match, so verifyPwd logs in; idling runs its posted work,
            // and the fingerprint offer is confirmed only if it is showing.
            login.findViewById(R.id.verifyPwd).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            android.app.Dialog offer = ShadowDialog.getLatestDialog(); // fingerprint offer
            if (offer != null && offer.isShowing()) {
                offer.findViewById(R.id.tv_comfirm).performClick();
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Login starts the user list; building it with that very intent hands the pending push
            // on, and idling lets it start the push screen.
            Intent list = shadowOf(app).getNextStartedActivity();
            assertEquals(UserListActivity.class.getName(), list.getComponent().getClassName());
            Robolectric.buildActivity(UserListActivity.class, list).setup();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(HandleRPCActivity.class.getName(),
                    shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }

        /** Activating a token whose card names a push server stores that server's settings. */
        @Test
        public void activationStoresThePushServerSettings() throws Exception {
            TokenServer server = TokenServer.start();
            try {
                // "push.example:6000" is stored split into host and int port; the user name is the
                // UDID, and the app key and sPort are stored as given, with a broadcast to start
                // the push service.
                SharedPreferences prefs = activate(server, "push.example:6000");
                assertEquals("push.example", prefs.getString("XMPP_HOST", null));
                assertEquals(6000, prefs.getInt("XMPP_PORT", 0));
                assertEquals(UDID, prefs.getString("XMPP_USERNAME", null));
                assertEquals("app-key-1", prefs.getString("MX_PUSH_APPKEY_SHAREDPREFS", null));
                assertEquals("6001", prefs.getString("MX_PUSH_REGISTER_SPORT_SHAREDPREFS", null));
                assertTrue(shadowOf(app).getBroadcastIntents().stream()
                        .anyMatch(i -> "MX_PUSH_START_SERVICE_BROADCAST".equals(i.getAction())));
            } finally {
                server.stop();
            }
        }

        /** A second activation reads the push settings the first one stored and replaces them. */
        @Test
        public void secondActivationMovesThePushServer() throws Exception {
            TokenServer server = TokenServer.start();
            try {
                // The second call waits until the host changes to push2.example, so the assertions
                // read the replaced settings.
                activate(server, "push.example:6000");
                SharedPreferences prefs = activate(server, "push2.example:6002");
                assertEquals("push2.example", prefs.getString("XMPP_HOST", null));
                assertEquals(6002, prefs.getInt("XMPP_PORT", 0));
            } finally {
                server.stop();
            }
        }

        /** An otpauth code whose last parameter is empty, such as "issuer=", still gives its secret. */
        @Test
        public void otpauthWithAnEmptyParameterIsRead() throws Exception {
            // The empty issuer= at the end must not stop the secret from being read.
            DBSInfoBean code = new DBSInfoBean("otpauth://totp/Bank:SN1?secret=JBFHX9CSUMMI2IFV&issuer=");
            assertEquals("JBFHX9CSUMMI2IFV", code.getmSecret());
        }

        /** Downloads a token whose package names that push server and activates it. */
        private SharedPreferences activate(TokenServer server, String pushIp) throws Exception {
            // The download and the push user name both use this id, so it is set before the token
            // is issued.
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, UDID);
            Issued t = new Issued();
            t.function = "12345";
            t.pushIp = pushIp;
            t.pushAppKey = "app-key-1";
            t.sPort = "6001";
            server.issue(t);
            // The package is saved as files/yessafeID/cardinfo.zip; REPLACE_EXISTING lets a second
            // activation overwrite the first one's package.
            File dir = new File(app.getFilesDir(), "yessafeID");
            dir.mkdirs();
            try (InputStream in = new URL(server.qrPlainDownload(t) + "&udid=" + UDID + "&pushid=" + UDID).openStream()) {
                Files.copy(in, new File(dir, "cardinfo.zip").toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            // the app password as login leaves it (TextLoginActivity.PwdOperate)
            BaseActivity.PASSWORD_ENCYPYT = new String(Base64.encode(AES256Concrete.encode("pass1234".getBytes(), UDID.getBytes())));

            // The decode handler is given the activation code and a main-looper Handler, so its
            // results arrive as main-looper work that the loop below runs.
            new DefaultAsyncDecodeHandler(SqlcipherDBOp.getInstance(app), app, new Handler(Looper.getMainLooper()), t.actCode);
            SharedPreferences prefs = app.getSharedPreferences("client_preferences", 0);
            // The part before the colon: "push2.example:6002" gives "push2.example".
            String host = pushIp.split(":")[0];
            // Waits up to 200 × 50 ms = 10 s, idling the main looper each time so posted results
            // run; it stops early once the host is stored and returns the preferences even on
            // timeout so the assertions show what is missing.
            for (int i = 0; i < 200 && !host.equals(prefs.getString("XMPP_HOST", null)); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            return prefs;
        }

        private static HttpServer receiver(final BlockingQueue<String> got, final int status) throws Exception {
            // Port 0 takes a free port, read back by callers through getAddress().
            HttpServer receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // The "/" context takes every path; each request is queued as its path, a space and
            // its body in UTF-8, then answered with the given status and no body (length -1).
            receiver.createContext("/", ex -> {
                got.add(ex.getRequestURI().getPath() + " " + new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
                ex.sendResponseHeaders(status, -1);
                ex.close();
            });
            receiver.start();
            return receiver;
        }

        /** Holds text as a QR code before the scanner's camera until the scanner finishes (at most 10 s). */
        private static void show(Activity scanner, String text) throws Exception {
            // The QR text stays before the camera for at most 10 seconds; the scanner must have
            // finished by then.
            QrCamera.show(scanner, QrCamera.of(scanner), text, 10);
            assertTrue("scanner still open", scanner.isFinishing());
        }

        /** Presses the keys with these labels on the secure keyboard that is showing. */
        private void press(String... labels) {
            // Idling first lets the tap's posted work show the keyboard popup, whose content is
            // the KeyboardView.
            shadowOf(Looper.getMainLooper()).idle();
            KeyboardView kv = (KeyboardView) shadowOf(app).getLatestPopupWindow().getContentView();
            for (String label : labels) {
                Keyboard.Key key = null;
                // The loop has no break, so if two keys share a label the last one is pressed; a
                // key without a label compares as "null".
                for (Keyboard.Key k : kv.getKeyboard().getKeys()) {
                    if (label.equals(String.valueOf(k.label))) {
                        key = k;
                    }
                }
                if (key == null) {
                    fail("no key " + label);
                }
                // Key coordinates start inside the view's padding, so the padding is added to hit
                // the key's centre.
                tap(kv, key.x + key.width / 2 + kv.getPaddingLeft(), key.y + key.height / 2 + kv.getPaddingTop());
                shadowOf(Looper.getMainLooper()).idle();
            }
        }

        /**
         * A tap is a DOWN and an UP at the same point 10 ms apart, both with the same down time.
         */
        private static void tap(View v, int x, int y) {
            long t = SystemClock.uptimeMillis();
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
        }
    }
}
