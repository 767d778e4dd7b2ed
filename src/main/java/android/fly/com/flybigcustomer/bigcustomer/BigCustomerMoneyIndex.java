/*
 * Builds the big-customer funds screen: a ListView of menu rows fed by
 * BigCustomerMoneyIndexAdapter, with pull-to-refresh and a delayed refresh of the logged-in user's
 * record from the server. initDataList fills the shared dataList from the user's login state and
 * role. refreshUserInfo posts a request whose reply, in refreshUserInfoCall, stores the new member
 * record and then redraws the list so the top cell shows the current balance. Broadcasts for
 * login, recharge and message replies, and returns to this fragment, each trigger a rebuild, a
 * refresh or a redraw.
 */
package android.fly.com.flybigcustomer.bigcustomer;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.fly.com.flybigcustomer.R;
import android.fly.com.flybigcustomer.myui.MyFragment;
import android.fly.com.flybigcustomer.myview.PullRefreshView;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BigCustomerMoneyIndex extends MyFragment{
    private ListView listView;
    private List<ContentValues> dataList;
    PullRefreshView pullRefreshView = null;
    private BigCustomerMoneyIndexAdapter adapter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bigcustomer_money_index, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // The list, the adapter and the broadcast registration are made only on first start; when
        // the view is recreated, the same adapter is attached to the new ListView, so rows survive
        // without a rebuild.
        if (isFirstStart == true){
            dataList = new ArrayList<ContentValues>();
            adapter = new BigCustomerMoneyIndexAdapter(myContext, dataList);
            adapter.callObject = this;
            registerBroadcast();
        }
        // Title
        setNavigationTitle("我的资金");
        setBackButtonDefault();
        listView = (ListView)findViewById(R.id.ListView);
        listView.setAdapter(adapter);
        pullRefreshView = (PullRefreshView)findViewById(R.id.PullRefreshView);
        pullRefreshView.setRefreshListener(new PullRefreshView.RefreshListener(){
            @Override
            public void onRefresh(PullRefreshView view){
                // Pulling triggers a server refresh after 200 ms; the spinner is stopped later in
                // refreshUserInfoCall, not here.
                myHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshUserInfo();
                    }
                }, 200);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView /* The AdapterView where the click happened */,
                                    View view /* The view within the AdapterView that was clicked */,
                                    int position /* The position of the view in the adapter */,
                                    long id /* The row id of the item that was clicked */)
            {
                // Rows open money screens only for a logged-in user; otherwise taps are ignored.
                if(user.isLogin()){
                    listBtnClick(position);
                }
            }
        });
        if (isFirstStart == true){
            initDataList();
        }
        // Every activation, not just the first, refreshes the user record 500 ms later so the
        // balance in the top cell is current.
        myHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshUserInfo();
            }
        }, 500);
    }
    @Override
    protected void receiveBroadcastBigCustomerRecharge(Context context, Intent intent) {
        super.receiveBroadcastBigCustomerRecharge(context, intent);
        refreshUserInfo();
    }

    /**
     * Dispatches on the row's Name text, so these literals must match the names set in
     * initDataList. The top row's Name matches none of them, so tapping it does nothing here; its
     * detail button is wired by the adapter instead.
     */
    public void listBtnClick(int rowNum){
        final ContentValues rowValues = (ContentValues) adapter.getItem(rowNum);
        if(rowValues.containsKey("Name")==true && rowValues.getAsString("Name").equals("充值")==true){
            startFragment(new BigCustomerRecharge());
        }
        if(rowValues.containsKey("Name")==true && rowValues.getAsString("Name").equals("提现到银行")==true){
            startFragment(new BigCustomerCash());
        }
        if(rowValues.containsKey("Name")==true && rowValues.getAsString("Name").equals("提现到微信")==true){
            // A user with an empty OpenID gets the hint screen instead of the WeChat withdrawal
            // screen.
            if(user.detail().getAsString("OpenID").length()==0){
                startFragment(new BigCustomerWeChatPayHint());
            }else{
                startFragment(new BigCustomerWeChatPay());
            }
        }
    }
    /**
     * Reached from the adapter's top cell, which calls it by name, so renaming it breaks that
     * button.
     */
    public void moneyDetailButtonClick(View view){
        startFragment(new BigCustomerMoneyList());
    }

    // 接收全局广播
    @Override
    protected void receiveBroadcastUserLogin(Context context, Intent intent) {
        super.receiveBroadcastUserLogin(context, intent);
        initDataList();
    }
    @Override
    protected void receiveBroadcastBigCustomerMessageReply(Context context, Intent intent) {
        super.receiveBroadcastBigCustomerMessageReply(context, intent);
        adapter.notifyDataSetChanged();
    }

    // 返回后
    @Override
    public void onFragmentManagerBackStackChanged(){
        super.onFragmentManagerBackStackChanged();
        // When this fragment is visible again after the back stack changes, any refresh spinner is
        // stopped and the rows are redrawn, picking up changes made on the screen just left.
        if(isTrueVisible()==true){
            myHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    pullRefreshView.finishRefresh();
                    adapter.notifyDataSetChanged();
                }
            }, 500);
        }
    }

    /**
     * Rebuilds the rows in place. The top row must come first because the adapter always draws
     * position 0 as the balance cell. A logged-in user gets the top row and the recharge row; role
     * "BigCustomer" adds the two withdrawal rows, giving four. If checkLogin fails, the list is
     * left empty. If an exception occurs, it is printed and any rows already added stay.
     */
    public void initDataList(){
        try{
            dataList.clear();
            if(user.checkLogin(fragmentManager)==true){
                final ContentValues rowUser = user.detail();
                ContentValues topRow = new ContentValues();
                topRow.put("Name", "顶部行");
                dataList.add(topRow);
                ContentValues rechargeRow = new ContentValues();
                rechargeRow.put("Name", "充值");
                rechargeRow.put("Icon", R.drawable.money_icon_recharge);
                dataList.add(rechargeRow);
                if(rowUser.getAsString("Role").equals("BigCustomer")==true){
                    ContentValues bankCashRow = new ContentValues();
                    bankCashRow.put("Name", "提现到银行");
                    bankCashRow.put("Hint", "(7-15个工作日到账)");
                    bankCashRow.put("Icon", R.drawable.money_icon_cash);
                    dataList.add(bankCashRow);
                    ContentValues weChatCashRow = new ContentValues();
                    weChatCashRow.put("Name", "提现到微信");
                    weChatCashRow.put("Hint", "(实时到账)");
                    weChatCashRow.put("Icon", R.drawable.money_icon_cash_wechat);
                    dataList.add(weChatCashRow);

                }
            }
            adapter.setList(dataList);
            adapter.notifyDataSetChanged();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
    /**
     * Does nothing when logged out. The callback is named by the string "refreshUserInfoCall", so
     * keep it in step with that method's name. Any exception while building or sending the request
     * is ignored.
     */
    public void refreshUserInfo(){
        if(user.isLogin()==true){
            try {
                ContentValues requestDataDic = new ContentValues();
                requestDataDic.put("MainUrl", "https://203.0.113.10/");
                requestDataDic.put("LessUrl", "https://api.service.example/");
                requestDataDic.put("ScriptPath", "api/member/Refresh.php");
                requestDataDic.put("Token", user.loginToken());
                apiRequest.post(requestDataDic, "refreshUserInfoCall");
                // The loading animation started here is stopped in refreshUserInfoCall.
                loadingView.startAnimation();
            } catch (Exception ex) {
            }
        }
    }
    /**
     * Runs its work through myHandler so the view updates happen in the handler's context. Result
     * 1 stores RowMember, if present, and redraws after 500 ms. Result -1 clears the stored user
     * and re-runs the login check. Any other Result shows the server's Message. An empty reply or
     * unparseable JSON shows a network failure. A reply without Result only stops the spinner and
     * the animation.
     */
    public void refreshUserInfoCall(ContentValues requestDataDic, final String returnText){
        myHandler.post(new Runnable() {
            @Override
            public void run() {
                pullRefreshView.finishRefresh();
                loadingView.stopAnimation();
                if (returnText.length() != 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(returnText);
                        if (jsonObject.has("Result") == true) {
                            if (jsonObject.getInt("Result") == 1) {
                                if (jsonObject.has("RowMember")) {
                                    JSONObject rowUser = jsonObject.getJSONObject("RowMember");
                                    user.writeUserDic(rowUser);
                                }
                                // The delayed redraw lets the top cell re-read the balance from
                                // the user record just written.
                                myHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter.notifyDataSetChanged();
                                    }
                                }, 500);
                            } else if (jsonObject.getInt("Result") == -1) {
                                user.clearUserDic();
                                user.checkLogin(fragmentManager);
                            } else {
                                dropHUD.showFailText(jsonObject.getString("Message"));
                            }
                        }
                    } catch (JSONException e) {
                        dropHUD.showNetworkFail();
                    }
                } else {
                    dropHUD.showNetworkFail();
                }
            }
        });
    }
}
