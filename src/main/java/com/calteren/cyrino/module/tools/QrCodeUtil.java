/*
 * Turns a text or URL into a QR code and returns it as a Base64 string of PNG bytes, or null when
 * the input is invalid or encoding fails. generate first renders a Bitmap from the ZXing bit
 * matrix, then compresses that bitmap to PNG and encodes it; the bitmap never leaves this class.
 */
package com.calteren.cyrino.module.tools;

import android.graphics.Bitmap;
import android.util.Base64;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.calteren.jm.base.utils.JMLog;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 二维码生成工具
 *
 * 使用 ZXing 生成二维码，输出 Base64 PNG。
 */
public final class QrCodeUtil {

    private static final String TAG = "QrCodeUtil";

    private QrCodeUtil() {}

    /**
     * Returns null, never an empty string, on bad input or encoder failure.
     */
    public static String generate(String url, int size) {
        Bitmap bitmap = generateBitmap(url, size);
        if (bitmap == null) {
            return null;
        }
        return toBase64Png(bitmap);
    }

    private static Bitmap generateBitmap(String url, int size) {
        if (url == null || url.isEmpty() || size <= 0) {
            JMLog.w(TAG, "generateBitmap: invalid url or size");
            return null;
        }

        try {
            Map<EncodeHintType, Object> hints = new HashMap<>();
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
            // A margin of one module keeps a thin white border inside the requested size.
            hints.put(EncodeHintType.MARGIN, 1);

            QRCodeWriter writer = new QRCodeWriter();
            BitMatrix matrix = writer.encode(url, BarcodeFormat.QR_CODE, size, size, hints);

            // Dimensions come from the matrix rather than from size, because the matrix decides
            // how many pixels are filled.
            int w = matrix.getWidth();
            int h = matrix.getHeight();
            int[] pixels = new int[w * h];

            for (int y = 0; y < h; y++) {
                int offset = y * w;
                for (int x = 0; x < w; x++) {
                    // Row-major fill: set modules become opaque black and others opaque white;
                    // with w = 300, pixel (5, 2) lands at index 2 * 300 + 5 = 605.
                    pixels[offset + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
                }
            }

            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
            return bitmap;
        } catch (Exception e) {
            JMLog.e(TAG, "generateBitmap failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * 将 Bitmap 转换为 Base64 PNG 字符串
     */
    private static String toBase64Png(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] bytes = baos.toByteArray();
        // The bitmap is recycled once its bytes are copied, so it must not be used again; generate
        // is its only caller and drops it right after.
        bitmap.recycle();

        // NO_WRAP yields one unbroken line with no embedded newlines.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
