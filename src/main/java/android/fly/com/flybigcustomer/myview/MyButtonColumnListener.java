/*
 * Callback that receives the index of the tab the user tapped in MyButtonColumn.
 */
package android.fly.com.flybigcustomer.myview;

public interface MyButtonColumnListener {
    void itemClick(int index);
}
