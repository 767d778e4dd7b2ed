/*
 * Callbacks a select view makes: whether an item button may be tapped, its popup's show and hide
 * stages, and a selection change.
 */
package android.fly.com.flybigcustomer.myview;

import android.fly.com.flybigcustomer.myui.MyButton;

public interface SelectViewListener {
    boolean selectViewItemAllowClick(MyButton btn);
    void selectViewPopViewWillShow();
    void selectViewPopViewDidShow();
    void selectViewPopViewWillHidden();
    void selectViewPopViewDidHidden();
    void selectViewItemSelectedChange();
}
