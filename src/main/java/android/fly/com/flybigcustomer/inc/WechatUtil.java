/*
 * Encodes a bitmap as PNG bytes for WeChat thumbnails, optionally recycling the source afterwards.
 */
package android.fly.com.flybigcustomer.inc;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class WechatUtil {

    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG无损，手机忽略质量参数；Robolectric中0为最大压缩，缩略图不超过微信的64KB
        bmp.compress(Bitmap.CompressFormat.PNG, 0, output);
        if (needRecycle) {
            // Recycled only after encoding; when needRecycle is true the caller must not touch bmp
            // again.
            bmp.recycle();
        }
        return output.toByteArray();
    }
}
