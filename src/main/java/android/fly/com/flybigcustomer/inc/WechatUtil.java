package android.fly.com.flybigcustomer.inc;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class WechatUtil {

    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so a phone ignores the quality; Robolectric's encoder reads 0 as full deflate (100 stores it raw, past WeChat's 64 KB thumbnail limit)
        bmp.compress(Bitmap.CompressFormat.PNG, 0, output);
        if (needRecycle) {
            bmp.recycle();
        }
        return output.toByteArray();
    }
}
