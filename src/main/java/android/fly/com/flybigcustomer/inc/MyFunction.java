/*
 * Collects shared helpers used across the app: hashing, JSON and list conversion, network and
 * storage checks, unit conversion, QR code rendering, asset reading, and small text and time
 * formatting. Static fields hold app-wide state such as the user record, screen width, location
 * and one ImageLoader shared by every instance. Several helpers catch failures, print them, and
 * return an empty string or null instead of throwing.
 */
package android.fly.com.flybigcustomer.inc;

import android.content.ContentValues;
import android.content.Context;
import android.fly.com.flybigcustomer.imageloader.ImageLoader;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyFunction {

    /**
     * Static, so every instance and caller reads and writes the same values.
     */
    public static ContentValues userDic = new ContentValues();
    public static int screenWidth = 0;
    public static IWXAPI wechatAPI = null;
    public static boolean isShowEnter = false;
    public static double latitude = 0;
    public static double longitude = 0;
    private static ImageLoader imageLoader = null;

    public MyFunction() {
    }

    public String md5(String text) {
        try {
            // Each byte is masked to 0..255 and written as two lowercase hex digits, giving a
            // 32-character string; any failure yields "".
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (Exception ex) {
            System.out.println("md5 Exception:" + ex);
            return "";
        }
    }

    public ContentValues jsonObjectToContentValues(JSONObject jsonObject) {
        ContentValues contentValues = new ContentValues();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = jsonObject.opt(key);
            // Integer, Long, Double and Boolean keep their types. Everything else, including
            // nested objects, arrays and JSONObject.NULL, is stored as its string form, so a JSON
            // null becomes the text "null".
            if (value instanceof Integer) {
                contentValues.put(key, (Integer) value);
            } else if (value instanceof Long) {
                contentValues.put(key, (Long) value);
            } else if (value instanceof Double) {
                contentValues.put(key, (Double) value);
            } else if (value instanceof Boolean) {
                contentValues.put(key, (Boolean) value);
            } else {
                contentValues.put(key, String.valueOf(value));
            }
        }
        return contentValues;
    }

    public List<String> jsonArrToList(JSONArray jsonArray) {
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < jsonArray.length(); i++) {
            // optString turns non-string elements into their text form.
            list.add(jsonArray.optString(i));
        }
        return list;
    }

    public JSONArray listToJSONArr(List<String> list) {
        JSONArray jsonArray = new JSONArray();
        for (String item : list) {
            jsonArray.put(item);
        }
        return jsonArray;
    }

    public List<String> strArrToList(String[] arr) {
        return new ArrayList<String>(Arrays.asList(arr));
    }

    public String joinArr(List<String> list, String separator) {
        return TextUtils.join(separator, list);
    }

    public boolean isEnableInternet(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public ImageLoader getImageLoader(Context context) {
        // Only the first caller's context reaches the ImageLoader; later contexts are ignored, so
        // every caller shares one cache and thread pool.
        if (imageLoader == null) {
            imageLoader = new ImageLoader(context);
        }
        return imageLoader;
    }

    public void callMethod(Object target, String methodName, View view) {
        try {
            // Looks up a public method, inherited ones included, that takes a single View. A
            // missing method or an exception thrown inside it is printed, not rethrown.
            target.getClass().getMethod(methodName, View.class).invoke(target, view);
        } catch (Exception ex) {
            System.out.println("callMethod " + methodName + " Exception:" + ex);
        }
    }

    public int dip2px(Context context, float dpValue) {
        // Adding 0.5 before truncation rounds to nearest: 15dp at density 1.5 gives 22.5 + 0.5 =
        // 23px.
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public boolean hasSdcard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value has no effect; NO_WRAP keeps the Base64 text on
        // one line.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        return Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
    }

    public Bitmap qrEncode(Context context, String content, int width, int height) {
        try {
            Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            // A margin of one module keeps only a narrow quiet zone around the code.
            hints.put(EncodeHintType.MARGIN, 1);
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Pixels are laid out row by row: with width 200, the module at x=3, y=2 lands
                    // at index 2*200+3 = 403.
                    pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        } catch (Exception ex) {
            System.out.println("qrEncode Exception:" + ex);
            return null;
        }
    }

    public Bitmap addLogo(Bitmap qrBitmap, Bitmap logoBitmap) {
        if (qrBitmap == null || logoBitmap == null) {
            return qrBitmap;
        }
        // Draws on a mutable copy, so the input bitmap is left unchanged.
        Bitmap bitmap = qrBitmap.copy(Bitmap.Config.ARGB_8888, true);
        // The logo is scaled into a centred square one fifth of the width: for a 500px code, size
        // is 100 and left is (500-100)/2 = 200.
        int size = bitmap.getWidth() / 5;
        int left = (bitmap.getWidth() - size) / 2;
        int top = (bitmap.getHeight() - size) / 2;
        new Canvas(bitmap).drawBitmap(logoBitmap, null, new Rect(left, top, left + size, top + size), null);
        return bitmap;
    }

    public String getMarkText(String mark) {
        if (mark == null || mark.length() == 0) {
            return "无";
        }
        return mark;
    }

    public String timeToDate(String time) {
        if (time == null) {
            return "";
        }
        int index = time.indexOf(" ");
        // Keeps the text before the first space; with no space, or a space at the very start, the
        // input comes back unchanged.
        return index > 0 ? time.substring(0, index) : time;
    }

    public String getAsset(Context context, String path) {
        try {
            return readText(context.getAssets().open(path));
        } catch (Exception ex) {
            System.out.println("getAsset Exception:" + ex);
            return "";
        }
    }

    /**
     * 读取全部文本（UTF-8）并关闭
     */
    public static String readText(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int length;
        // Loops until read reports -1, so data that arrives in chunks is fully collected before
        // decoding.
        while ((length = input.read(buffer)) != -1) {
            output.write(buffer, 0, length);
        }
        // The stream is closed here, so callers must not reuse it.
        input.close();
        return output.toString("UTF-8");
    }

    public String formatNumTo2W(int num) {
        // Pads to at least two digits: 5 becomes "05", while 123 stays "123".
        return String.format("%02d", num);
    }

    public ContentValues getNowTime() {
        Calendar calendar = Calendar.getInstance();
        ContentValues nowTime = new ContentValues();
        nowTime.put("year", calendar.get(Calendar.YEAR));
        // Calendar months start at 0, so one is added to give 1 to 12; the hour is the 24-hour
        // value.
        nowTime.put("month", calendar.get(Calendar.MONTH) + 1);
        nowTime.put("day", calendar.get(Calendar.DAY_OF_MONTH));
        nowTime.put("hour", calendar.get(Calendar.HOUR_OF_DAY));
        return nowTime;
    }
}
