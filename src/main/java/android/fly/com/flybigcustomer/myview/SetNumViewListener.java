/*
 * Callbacks from SetNumView: its field gained focus, or its text changed.
 */
package android.fly.com.flybigcustomer.myview;

public interface SetNumViewListener {
    void setNumDidBeginEditing();
    void setNumChange();
}
