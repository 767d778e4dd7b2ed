/*
 * Shows the receiving details of one member order. onActivityCreated reads the order ID from the
 * arguments, finds four text views and calls loadData, which sends a GET request naming
 * loadDataCall as its answer. loadDataCall posts its work to myHandler and parses Result: it
 * stores rowReceive and fills the views through initDataList, clears the user on -1, or shows an
 * error. The views must be found before loadData runs because initDataList writes into them. A
 * back-stack change reloads the data when the fragment is visible and flagged for refresh.
 */
package android.fly.com.flybigcustomer.order;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.fly.com.flybigcustomer.R;
import android.fly.com.flybigcustomer.myui.MyFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;

public class MemberOrderReceiveInfo extends MyFragment {
    //==============================================================================================fragment基础定义

    public Integer memberOrderID = 0;
    /**
     * Holds the last successfully loaded record. It stays null until a response with Result 1
     * arrives, and initDataList does nothing while it is null.
     */
    private ContentValues rowReceive = null;
    private TextView orderNumTextView = null;
    private TextView receiverTextView = null;
    private TextView receiveAddressTextView = null;
    private TextView markTextView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.member_order_receive_info, container, false);
    }

    @Override
    @SuppressLint("RtlHardcoded")
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setNavigationTitle("收货信息");
        setBackButtonDefault();

        Bundle bundle = this.getArguments();
        // The fragment must be started with an arguments Bundle, since it is used without a null
        // check. MemberOrderID arrives as a string, so "42" gives 42. A non-numeric value throws,
        // and a missing key leaves the request ID at 0.
        if (bundle.containsKey("MemberOrderID"))
        {
            memberOrderID = Integer.parseInt(bundle.getString("MemberOrderID"));
        }

        orderNumTextView = (TextView)findViewById(R.id.OrderNum);
        receiverTextView = (TextView)findViewById(R.id.Receiver);
        receiveAddressTextView = (TextView)findViewById(R.id.ReceiveAddress);
        markTextView = (TextView)findViewById(R.id.Mark);

        loadData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onFragmentManagerBackStackChanged() {
        super.onFragmentManagerBackStackChanged();
        // Reloads only when the fragment is truly visible and flagged for refresh, after a 500 ms
        // delay on myHandler.
        if (isTrueVisible() && isNeedToRefresh) {
            myHandler.postDelayed(new Runnable()
            {
                @Override
                public void run() {
                    loadData();
                }
            }, 500);
        }
    }

    public void initDataList()
    {
        try
        {
            // Nothing is filled unless user.checkLogin(fragmentManager) returns true.
            if(!user.checkLogin(fragmentManager)) {return;}

            if(rowReceive == null) { return; }
            orderNumTextView.setText(rowReceive.getAsString("ID"));
            receiverTextView.setText(rowReceive.getAsString("MemberName") + "，" + rowReceive.getAsString("MemberMobile"));
            // The four address parts are joined with no separator: Province "A", City "B",
            // District "C", Address "D" gives "ABCD".
            receiveAddressTextView.setText(rowReceive.getAsString("Province") + rowReceive.getAsString("City") + rowReceive.getAsString("District") + rowReceive.getAsString("Address"));
            markTextView.setText(rowReceive.getAsString("Info"));

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void loadData() {
        loadingView.startAnimation();
        ContentValues requestDataDic = new ContentValues();
        // The request carries two base addresses, the script path, the login token and the order
        // ID. The string "loadDataCall" tells apiRequest which method receives the answer.
        requestDataDic.put("MainUrl", "https://203.0.113.10/");
        requestDataDic.put("LessUrl", "https://api.orders.example/");
        requestDataDic.put("ScriptPath", "api/bigcustomer/MemberOrderReceiveInfo.php");
        requestDataDic.put("Token", user.loginToken());
        requestDataDic.put("ID", memberOrderID);
        apiRequest.get(requestDataDic, "loadDataCall");
    }

    public void loadDataCall(final ContentValues requestDataDic, final String returnText) {
        myHandler.post(new Runnable() {
            public void run() {
                try {
                    // An empty reply, text that is not JSON, or JSON without Result all end the
                    // same way: the animation stops and the network-failure message is shown.
                    if (returnText.length() != 0) {
                        final JSONObject jsonObject = new JSONObject(returnText);
                        if(jsonObject.has("Result")) {
                            if (jsonObject.getInt("Result") == 1) {
                                // On Result 1 the RowMemberOrder object is converted to
                                // ContentValues. The animation stops before the views are filled.
                                rowReceive = myFunc.jsonObjectToContentValues(jsonObject.getJSONObject("RowMemberOrder"));
                                loadingView.stopAnimation();
                                initDataList();
                            }
                            else if (jsonObject.getInt("Result") == -1) {
                                loadingView.stopAnimation();
                                // On Result -1 the stored user data is cleared first, so the
                                // following checkLogin sees no login.
                                user.clearUserDic();
                                user.checkLogin(fragmentManager);
                            }
                            else{
                                // Any other Result shows the server's own Message text.
                                dropHUD.showFailText(jsonObject.getString("Message"));
                                loadingView.stopAnimation();
                            }
                        } else {
                            loadingView.stopAnimation();
                            dropHUD.showNetworkFail();
                        }
                    } else {
                        loadingView.stopAnimation();
                        dropHUD.showNetworkFail();
                    }
                } catch (Exception e) {
                    // A Result 1 reply without RowMemberOrder, or another failure reply without
                    // Message, throws a JSONException and also lands here.
                    System.out.println("loadDataCall:" + e);
                    loadingView.stopAnimation();
                    dropHUD.showNetworkFail();
                }
            }
        });
    }
}
