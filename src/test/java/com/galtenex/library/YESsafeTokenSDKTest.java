/*
 * Drives the token core with a fixed device id, password and iteration count. Seeds are encrypted
 * into column4 under a PBKDF2 key, then the OTPs drawn from them are checked against RFC or
 * independently computed values. Server messages round-trip under AES and SM4, and the tests also
 * check them against keys the server side derives. Token packages are zipped, unpacked and
 * activated with the right and wrong codes, and re-encrypting a seed for a new password must keep
 * its OTP.
 */
package com.galtenex.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galtenex.calnoro.algorithm.AES256Concrete;
import com.galtenex.calnoro.algorithm.Base64;
import com.galtenex.calnoro.algorithm.SM4Utils;
import com.galtenex.calnoro.bean.ErrorInfo;

import flexjson.JSONDeserializer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.Security;

import cn.wind.smjce.jce.provider.SMProvider;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The token core as the app drives it: seeds stored under the app password (column4), OTPs from
 * them, server-message encryption, token packages and password changes.
 */
public class YESsafeTokenSDKTest {
    static final String UDID = "0123456789abcdef";
    static final String PASSWORD = "abc123";
    static final int ITER = 27692;
    /** RFC 4226/6238/6287 20-byte key "12345678901234567890", hex. */
    static final String SEED = "3132333435363738393031323334353637383930";
    /**
     * OCRA seed JSON for the RFC 6287 suite with an 8-digit numeric question; the package,
     * activation and password-change tests reuse it.
     */
    static final String OCRA_SEED = "{\"OCRA\":{\"suite\":\"OCRA-1:HOTP-SHA1-6:QN08\",\"type\":\"3\",\"seed\":\"" + SEED + "\"}}";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** SM3 comes from the JCA provider named "SM", which the app registers at start. */
    @BeforeClass
    public static void smProvider() {
        // Registering only when absent keeps a second test class from adding the provider twice.
        if (Security.getProvider("SM") == null) {
            Security.addProvider(new SMProvider());
        }
    }

    /** PASSWORD_ENCYPYT as the login screens make it. */
    static String passwordKey(String password) throws Exception {
        // The password is AES-encoded with the UDID bytes as key, then Base64-encoded;
        // generateOTPByEncryptSeed receives this string rather than the plain password.
        return new String(Base64.encode(AES256Concrete.encode(password.getBytes(), UDID.getBytes())));
    }

    /** The seed key as UrlHandleUtils.getKey derives it. */
    static byte[] seedKey(String password) throws Exception {
        // PBKDF2-HMAC-SHA1 over the password, with the UDID bytes as salt and ITER rounds, gives
        // the 256-bit key that guards column4.
        return new AES256Concrete(256).getEncryptedPassword(password, UDID.getBytes(), "PBKDF2WithHmacSHA1", ITER);
    }

    static String column4(String seedJson) throws Exception {
        // Stored seed form: Base64 of the seed JSON AES-encoded under seedKey(PASSWORD).
        return new String(Base64.encode(AES256Concrete.encode(seedJson.getBytes(), seedKey(PASSWORD))));
    }

    @Test
    public void totpFromEncryptedSeedIsRfc6238Totp() throws Exception {
        String c4 = column4("{\"TOTP\":{\"interval\":\"30\",\"length\":\"8\",\"type\":\"2\",\"seed\":\"" + SEED + "\"}}");
        // The expected TOTP is computed after the call. If a 30-second boundary passes in between
        // (step 1 at 59 s, step 2 at 60 s), the loop retries rather than compare codes of
        // different steps.
        while (true) {
            long step = System.currentTimeMillis() / 30000;
            String otp = YESsafeTokenSDK.generateOTPByEncryptSeed(c4, passwordKey(PASSWORD), UDID, ITER, 256, "",
                    "TOTP", 0, false);
            if (step == System.currentTimeMillis() / 30000) {
                Mac mac = Mac.getInstance("HmacSHA1");
                mac.init(new SecretKeySpec("12345678901234567890".getBytes(), "HmacSHA1"));
                byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
                // RFC 4226 dynamic truncation: the low four bits of the last HMAC byte pick the
                // offset of four big-endian bytes. The sign bit is masked off before eight digits
                // are taken.
                int bin = ByteBuffer.wrap(h, h[19] & 15, 4).getInt() & 0x7fffffff;
                assertEquals(String.format("%08d", bin % 100000000), otp);
                return;
            }
        }
    }

    @Test
    public void ocraFromEncryptedSeedIsRfc6287Ocra() throws Exception {
        // RFC 6287 appendix C, OCRA-1:HOTP-SHA1-6:QN08.
        String c4 = column4(OCRA_SEED);
        assertEquals("237653", YESsafeTokenSDK.generateOTPByEncryptSeed(c4, passwordKey(PASSWORD), UDID, ITER, 256,
                "00000000", "OCRA", 0, false));
        assertEquals("243178", YESsafeTokenSDK.generateOTPByEncryptSeed(c4, passwordKey(PASSWORD), UDID, ITER, 256,
                "11111111", "OCRA", 0, false));
    }

    @Test
    public void serverMessagesUseTheTokenKeyWithAesOrSm4() throws Exception {
        String token = "{\"column1\":\"SN0001\",\"keyIter\":\"1000\"}";
        byte[] msg = "o=write&otp=123456".getBytes("UTF-8");

        // Selector 0 gives AES, under a key from the token's SN and keyIter with the UDID, as the
        // server side derives it below.
        byte[] aes = YESsafeTokenSDK.encryptBySymmetric(msg, token, UDID, 1000, 256, 0, false);
        assertArrayEquals(msg, YESsafeTokenSDK.decryptBySymmetric(aes, token, UDID, 1000, 256, 0, false));
        // The server side's key: PBKDF2(udid, salt SN, keyIter).
        byte[] serverKey = new AES256Concrete(256).getEncryptedPassword(UDID, "SN0001".getBytes("UTF-8"), 1000);
        assertArrayEquals(msg, AES256Concrete.decode(aes, serverKey));

        byte[] sm4 = YESsafeTokenSDK.encryptBySymmetric(msg, token, UDID, 1000, 256, 1, false);
        assertArrayEquals(msg, YESsafeTokenSDK.decryptBySymmetric(sm4, token, UDID, 1000, 256, 1, false));
        // Selector 1 gives SM4, which the server decrypts with a key built from the UDID and SN
        // alone.
        assertArrayEquals(msg, SM4Utils.decryptSm4EcbNoPadding(SM4Utils.getCipherKey(UDID, "SN0001"), sm4));

        // A different UDID derives a different key, so decryption must throw; any exception
        // passes.
        try {
            YESsafeTokenSDK.decryptBySymmetric(aes, token, "fedcba9876543210", 1000, 256, 0, false);
            fail("another device's key decrypted the message");
        } catch (Exception expected) {
        }
    }

    @Test
    public void packageActivatesWithItsCodeAndFailsWithAnother() throws Exception {
        File zip = tokenPackage("482913", "{\"SN\":\"SN0001\",\"userid\":\"u1\",\"cert\":\"server.cer\"}", OCRA_SEED);
        File dir = tmp.newFolder("yessafeID");
        // Unpacking writes both zip entries into the folder, which the certificate check below
        // relies on.
        YESsafeTokenSDK.unPackageToken(zip.getPath(), dir.getPath() + "/");
        assertTrue(new File(dir, "server.cer").isFile());
        byte[] dat = Files.readAllBytes(new File(dir, "VirtualCard.dat").toPath());

        // Activation decrypts VirtualCard.dat with a key from the activation code and returns the
        // card bean, whose column4 then works with the password key for OTP generation.
        Map<String, Object> bean = YESsafeTokenSDK.activateTokenByEncryptedFile(dat, "482913", passwordKey(PASSWORD),
                UDID, 1, 0, false, ITER);
        assertEquals("SN0001", bean.get("column1"));
        assertEquals("{\"SN\":\"SN0001\",\"userid\":\"u1\",\"cert\":\"server.cer\"}", bean.get("column6"));
        assertEquals(String.valueOf(ITER), bean.get("keyIter"));
        assertEquals("243178", YESsafeTokenSDK.generateOTPByEncryptSeed((String) bean.get("column4"),
                passwordKey(PASSWORD), UDID, ITER, 256, "11111111", "OCRA", 0, false));

        try {
            // Changing the last digit of the code changes the derived key, so activation fails;
            // the exception's message is ErrorInfo JSON whose code the test checks.
            YESsafeTokenSDK.activateTokenByEncryptedFile(dat, "482914", passwordKey(PASSWORD), UDID, 1, 0, false, ITER);
            fail("a wrong activation code activated the package");
        } catch (Exception e) {
            assertEquals(10009, new JSONDeserializer<ErrorInfo>().deserialize(e.getMessage(), ErrorInfo.class).getCode());
        }
    }

    @Test
    public void softPkiActivationKeepsTheDevicePrivateKey() throws Exception {
        File zip = tokenPackage(YESsafeTokenSDK.SOFT_PKI_ACT_CODE, "{\"SN\":\"SN0002\"}",
                "{\"SIGN\":{\"cert\":\"MIIB\"}}");
        YESsafeTokenSDK.unPackageToken(zip.getPath(), tmp.getRoot().getPath());
        // The device private key is a static field that activation puts into the seed; resetting
        // it in finally keeps it out of other tests.
        YESsafeTokenSDK.privateKey = "MIIEvQ";
        Map<String, Object> bean;
        try {
            bean = YESsafeTokenSDK.activateTokenByEncryptedFile(
                    Files.readAllBytes(new File(tmp.getRoot(), "VirtualCard.dat").toPath()),
                    YESsafeTokenSDK.SOFT_PKI_ACT_CODE, passwordKey(PASSWORD), UDID, 1, 0, false, ITER);
        } finally {
            YESsafeTokenSDK.privateKey = null;
        }
        // Decrypting column4 with the seed key shows that the SIGN entry now holds the device key
        // next to the package's certificate.
        JSONObject seed = new JSONObject(new String(AES256Concrete.decode(Base64.decode((String) bean.get("column4")),
                seedKey(PASSWORD))));
        assertEquals("MIIEvQ", seed.getJSONObject("SIGN").getString("prikey"));
        assertEquals("MIIB", seed.getJSONObject("SIGN").getString("cert"));
    }

    @Test
    public void reEncryptedSeedGivesTheSameOtpUnderTheNewPassword() throws Exception {
        // The seed is decrypted with the old password's key and encrypted with the new one, so the
        // OCRA answer for question 11111111 stays 243178.
        String newSeed = YESsafeTokenSDK.getNewEncryptedSeed(seedKey(PASSWORD), seedKey("xyz789"), column4(OCRA_SEED),
                0, false);
        assertEquals("243178", YESsafeTokenSDK.generateOTPByEncryptSeed(newSeed, passwordKey("xyz789"), UDID, ITER,
                256, "11111111", "OCRA", 0, false));
    }

    /** A package as the server builds it (see YESsafeTokenSDK): zip of the AES token file and a cert. */
    File tokenPackage(String code, String cardJson, String seedJson) throws Exception {
        // column4 carries the plain seed JSON here; activation is what encrypts it under the
        // user's password.
        JSONObject token = new JSONObject();
        token.put("version", "1");
        token.put("column1", new JSONObject(cardJson).getString("SN"));
        token.put("column2", "");
        token.put("column3", "u1");
        token.put("column4", seedJson);
        token.put("column5", "20");
        token.put("column6", cardJson);
        token.put("column7", "");
        token.put("column8", "");
        // The package key is PBKDF2 with the activation code as both password and salt, which is
        // why a wrong code cannot open the file.
        byte[] key = new AES256Concrete(256).getEncryptedPassword(code, code.getBytes("UTF-8"), ITER);
        byte[] dat = AES256Concrete.encode(token.toString().getBytes("UTF-8"), key);

        File zip = tmp.newFile();
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        out.putNextEntry(new ZipEntry("VirtualCard.dat"));
        out.write(dat);
        out.putNextEntry(new ZipEntry("server.cer"));
        out.write("cert".getBytes());
        out.close();
        return zip;
    }
}
