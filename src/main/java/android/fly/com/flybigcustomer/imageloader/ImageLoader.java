/*
 * Loads images for ImageViews by URL. Decoded bitmaps are served from a size-bounded memory cache;
 * on a miss the view shows a placeholder while one of three worker threads downloads and decodes
 * the image. Finished downloads are posted back to the main thread, cached, and shown only if the
 * view still wants that URL, since it may have been reused for another URL meanwhile. The viewUrls
 * map records the last URL requested for each view and is the state both paths consult under its
 * own lock.
 */
package android.fly.com.flybigcustomer.imageloader;

import android.content.Context;
import android.fly.com.flybigcustomer.mode.APIRequest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 异步图片加载：内存缓存，子线程下载，主线程显示
 */
public class ImageLoader implements OnImageLoadListener {

    /**
     * Bounds the cache by bitmap bytes rather than entry count: 8 MB holds, for example, eight
     * 512x512 ARGB_8888 bitmaps of 1 MB each.
     */
    private final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    };
    /**
     * Weak keys let views that have been garbage-collected drop out without explicit removal.
     */
    private final Map<ImageView, String> viewUrls = new WeakHashMap<ImageView, String>();
    private final ExecutorService executor = Executors.newFixedThreadPool(3);

    public ImageLoader(Context context) {
    }

    public void displayImage(final ImageView imageView, final String url, int defaultResId) {
        synchronized (viewUrls) {
            // Recorded before the cache check, so a pending download for an older URL on this view
            // sees the mismatch and does not overwrite it.
            viewUrls.put(imageView, url);
        }
        Bitmap bitmap = memoryCache.get(url);
        if (bitmap != null) {
            OnImageLoadMemoryFinish(imageView, url, bitmap);
            return;
        }
        imageView.setImageResource(defaultResId);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = download(url);
                // A failed download leaves the placeholder in place and caches nothing, so the
                // next display call retries.
                if (bitmap != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            OnImageLoadUrlFinish(imageView, url, bitmap);
                        }
                    });
                }
            }
        });
    }

    private Bitmap download(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(APIRequest.serverUrl(url)).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            InputStream input = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close();
            return bitmap;
        } catch (Exception ex) {
            System.out.println("ImageLoader " + url + " Exception:" + ex);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public void OnImageLoadMemoryFinish(ImageView imageView, String url, Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }

    @Override
    public void OnImageLoadUrlFinish(ImageView imageView, String url, Bitmap bitmap) {
        // Cached even when the view has moved on, so the next request for this URL is served from
        // memory.
        memoryCache.put(url, bitmap);
        synchronized (viewUrls) {
            if (!url.equals(viewUrls.get(imageView))) {
                return;
            }
        }
        imageView.setImageBitmap(bitmap);
    }
}
