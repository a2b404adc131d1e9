/*
 * Calls the tools module through the game bridge as the game does, and checks each answer against
 * the Robolectric device or against an independent reader. Each test calls init() first, so the
 * module is set up before any call. The QR test decodes the returned Base64 PNG with ImageIO and
 * reads it back with ZXing. The battery test sends sticky battery broadcasts and compares
 * Host.mark() values before and after, treating an unchanged mark as no callback delivered.
 */
package com.calteren.cyrino.module.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.BatteryManager;
import android.util.Base64;

import com.calteren.cyrino.bridge.GameTest;
import com.calteren.cyrino.bridge.Host;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

/** Job 22: the tools module's device queries, language, QR code and battery monitor, called as the game calls them. */
public class ToolsTest extends GameTest {

    @Test
    public void deviceQueriesAnswerFromTheDevice() {
        init();
        // The id must be 32 lower-case hex characters, and the next assertion requires a second
        // call to return the same value.
        String id = game().callString("tools", "getDeviceId", "{}");
        assertTrue(id, id.matches("[0-9a-f]{32}"));
        assertEquals(id, game().callString("tools", "getDeviceId", "{}"));
        // These four values are fixed by the app under test and its Robolectric SDK level, so they
        // change whenever the build does.
        assertEquals(2, game().callInt("tools", "getVersionCode", "{}"));
        assertEquals("0.6.4", game().callString("tools", "getVersionName", "{}"));
        assertEquals("com.bralatix.kof.sea.official", game().callString("tools", "getBundleID", "{}"));
        assertEquals("35", game().callString("tools", "getSystemVersion", "{}"));
        // The ratio is two digit runs joined by a literal asterisk, for example "1080*1920".
        assertTrue(game().callString("tools", "getRatio", "{}").matches("\\d+\\*\\d+"));
        assertFalse(game().callString("tools", "getDeviceBrand", "{}").isEmpty());
        assertFalse(game().callString("tools", "getModel", "{}").isEmpty());
        String net = game().callString("tools", "getNetworkState", "{}");
        // The two queries must agree: connected exactly when the state is anything but "NONE".
        assertEquals(game().callBool("tools", "isNetworkConnected", "{}"), !"NONE".equals(net));
    }

    @Test
    public void languageIsKeptAndUnknownCodesAreRefused() {
        init();
        game().call("tools", "setLang", "{\"lang\":\"th\"}");
        assertEquals("th", game().callString("tools", "getLang", "{}"));
        // The upper-case "TH" must not change the kept language: the next getLang still answers
        // "th".
        game().call("tools", "setLang", "{\"lang\":\"TH\"}");
        assertEquals("th", game().callString("tools", "getLang", "{}"));
    }

    @Test
    public void qrCodeIsAPngThatReadsBackAsTheUrl() throws Exception {
        init();
        // Asks for a 200-pixel code, so the decoded image must be 200 pixels wide.
        String png = game().callString("tools", "generateQrCode", "{\"url\":\"https://localhost/x\",\"size\":200}");
        // ImageIO.read returns null for bytes it cannot read as an image, which the assertNotNull
        // reports as "not a PNG".
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.decode(png, Base64.DEFAULT)));
        assertNotNull("not a PNG", image);
        assertEquals(200, image.getWidth());
        // getRGB fills one ARGB int per pixel in row order, which is the layout RGBLuminanceSource
        // expects.
        int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
        RGBLuminanceSource source = new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels);
        // HybridBinarizer turns the luminance into black and white, and the QR reader must return
        // exactly the URL that was encoded.
        assertEquals("https://localhost/x", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText());
        // A size of 2001 yields an empty string instead of an image, while 200 above was accepted.
        assertEquals("", game().callString("tools", "generateQrCode", "{\"url\":\"https://localhost/x\",\"size\":2001}"));
    }

    @Test
    public void batteryChangesReachTheGameOnce() throws Exception {
        init();
        // Marks the point before registration, so awaitCallback only considers callbacks that come
        // after it.
        int from = Host.mark();
        game().call("tools", "registerBatteryMonitor", "{}");
        // Level 45 of scale 50 is 45 * 100 / 50 = 90 percent, and the charging status is reported
        // as isCharging 1.
        battery(45, 50, BatteryManager.BATTERY_STATUS_CHARGING);
        JSONObject first = awaitCallback(from, "tools", "onBatteryStateChanged");
        assertNotNull(first);
        assertEquals(0, first.getInt("code"));
        // The callback's data is itself a JSON string inside the callback object, so it is parsed
        // a second time.
        JSONObject data = new JSONObject(first.getString("data"));
        assertEquals(90, data.getInt("level"));
        assertEquals(1, data.getInt("isCharging"));
        assertEquals(90, game().callInt("tools", "batteryLevel", "{}"));

        int again = Host.mark();
        // Same 90 percent, and a full status still counts as charging, so the monitor must not
        // report again.
        battery(45, 50, BatteryManager.BATTERY_STATUS_FULL);
        host.idle(300);
        assertEquals("same level, still charging: no callback", again, Host.mark());
        game().call("tools", "unregisterBatteryMonitor", "{}");
        // After unregistering, even a drop to 10 percent while discharging must leave the mark
        // unchanged.
        battery(10, 100, BatteryManager.BATTERY_STATUS_DISCHARGING);
        host.idle(300);
        assertEquals(again, Host.mark());
    }

    private void battery(int level, int scale, int status) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale)
                .putExtra(BatteryManager.EXTRA_STATUS, status);
        // A sticky broadcast is also handed to receivers registered after it was sent. The idle
        // then lets the main looper deliver it.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(intent);
        host.idle(100);
    }
}
