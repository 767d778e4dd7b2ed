/*
 * Callbacks that receive a loaded bitmap with its target view and URL, split by whether it came
 * from memory or from the URL.
 */
package android.fly.com.flybigcustomer.imageloader;

import android.graphics.Bitmap;
import android.widget.ImageView;

public interface OnImageLoadListener{
    void OnImageLoadMemoryFinish(ImageView imageView,String url,Bitmap bitmap);
    void OnImageLoadUrlFinish(ImageView imageView,String url,Bitmap bitmap);
}
