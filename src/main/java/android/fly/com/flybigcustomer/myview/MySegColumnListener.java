/*
 * Callback that receives the index of the segment the user tapped in MySegColumn.
 */
package android.fly.com.flybigcustomer.myview;

public interface MySegColumnListener {
    void itemClick(int index);
}
