/*
 * Data source and callback for PageScrollView, which calls only totalPage, viewForPage,
 * defaultPage and changeToPage.
 */
package android.fly.com.flybigcustomer.myview;

import android.view.View;

public interface PageScrollViewListener {
    View viewForPage(int page);
    int totalPage();
    boolean showPageControll();
    int defaultPage();
    int autoScrollSeconds();
    void changeViewTag(View view, int fromPage, int toPage);
    void changeToPage(int page);
}
