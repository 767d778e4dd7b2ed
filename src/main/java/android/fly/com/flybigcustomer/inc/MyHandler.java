/*
 * A Handler that ignores every sent Message, while Runnables posted to it still run on its Looper.
 */
package android.fly.com.flybigcustomer.inc;

import android.os.Handler;
import android.os.Message;

public class MyHandler extends Handler {

    @Override
    public void handleMessage(Message message){
    }
}
