package com.galtenex.server;

import static org.junit.Assert.assertEquals;

import com.galtenex.calnoro.algorithm.AES256Concrete;
import com.galtenex.calnoro.algorithm.Base64;
import com.galtenex.library.YESsafeTokenSDK;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;

/**
 * S3 (first-use confirmation): the server accepts only the OTP of the token it issued, as the app's
 * SDK computes it from the package downloaded over S2 and activated with the activation code.
 */
public class TokenServerTest {

    private static final String UDID = "0123456789abcdef";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private TokenServer server;

    @Before
    public void start() throws Exception {
        server = TokenServer.start();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void firstUseConfirmationRejectsAWrongOtpAndAcceptsTheTokensOwn() throws Exception {
        Issued t = server.issueToken("alice");
        File zip = tmp.newFile("cardinfo.zip");
        Files.write(zip.toPath(), read(server.qrPlainDownload(t) + "&udid=" + UDID));
        File dir = tmp.newFolder("yessafeID");
        YESsafeTokenSDK.unPackageToken(zip.getPath(), dir.getPath());
        byte[] dat = Files.readAllBytes(new File(dir, "VirtualCard.dat").toPath());
        String key = new String(Base64.encode(AES256Concrete.encode("pass1234".getBytes(), UDID.getBytes())));
        Map<String, Object> row = YESsafeTokenSDK.activateTokenByEncryptedFile(dat, t.actCode, key, UDID, 1, 0,
                false, 27692);
        JSONObject card = new JSONObject((String) row.get("column6"));
        String otp = YESsafeTokenSDK.generateOTPByEncryptSeed((String) row.get("column4"), key, UDID, 27692, 256, "",
                "TOTP", 0, false);
        String wrong = (char) ('0' + (otp.charAt(0) - '0' + 5) % 10) + otp.substring(1);
        String active = card.getString("activeUrl") + "?uuid=" + card.getString("uuid") + "&sn=" + t.sn + "&otp=";

        assertEquals("1", code(active + wrong));
        assertEquals("0", code(active + otp));
        assertEquals("3", code(card.getString("activeUrl") + "?uuid=other&sn=" + t.sn + "&otp=" + otp));
    }

    private static String code(String url) throws Exception {
        return new JSONObject(new String(read(url), "UTF-8")).getString("code");
    }

    private static byte[] read(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        try {
            return in.readAllBytes();
        } finally {
            in.close();
        }
    }
}
