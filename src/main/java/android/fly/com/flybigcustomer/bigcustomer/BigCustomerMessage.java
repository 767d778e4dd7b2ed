/*
 * Shows the customer's messages as a paged list, with pull-to-refresh, load-more on scroll, and a
 * tap that opens the message's detail page. Every load goes through loadMessage, which sends a GET
 * request whose reply is routed to loadMessageCall. That callback runs on myHandler, replaces
 * dataList for page 1 or appends rows with unseen IDs for later pages, and stores the server's
 * paging data in the adapter. loadingView.isStarting is checked before sending, so only one
 * request runs while the animation is on. Pull-to-refresh and a reply broadcast both restart from
 * page 1.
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的消息
 * 
 */
public class BigCustomerMessage extends MyFragment {

    PullRefreshView pullRefreshView = null;   // 列表框
    private List<ContentValues> dataList = null;   //  列表数据数组
    private BigCustomerMessageAdapter adapter = null;   //  列表适配器

    /*
    * 创建视图方法
    * */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bigcustomer_message, container, false);
    }

    /*
    * 方法只会在 Activity 完成其自身的 onCreate() 方法之后调用。
    * */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The list, the adapter and the broadcast registration are set up only on first start;
        // later passes rebind the existing adapter.
        if(this.isFirstStart) {
            dataList = new ArrayList<ContentValues>();
            adapter = new BigCustomerMessageAdapter(myContext, dataList);
            registerBroadcast();
        }
        setNavigationTitle("我的消息");
        setBackButtonDefault();

        // 列表框
        pullRefreshView = (PullRefreshView)findViewById(R.id.PullRefreshView);
        ListView listView = (ListView)pullRefreshView.findViewById(R.id.ListView);
        listView.setAdapter(adapter);
        // 滚动时触发
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            // 滚动状态改变时触发
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            // 正在滚动时回调 firstVisibleItem：第一个可见项的索引 VisibleItemCount：可见的项数 totalItemCount：项的总数
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires when the last row is visible and the list holds more than one row; for
                // example, firstVisibleItem 4 plus 6 visible reaches a total of 10. onScroll fires
                // many times while scrolling, but loadMessage sends nothing while a load is
                // animating.
                if ((totalItemCount > 1) && (firstVisibleItem + visibleItemCount >= totalItemCount)) {
                    if(adapter.hasNextPage()) {
                        loadNextPage();
                    }
                }
            }
        });
        // 点击项时触发
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The row's ID is passed to BigCustomerMessageShow under the key
                // BigCustomerMessageID.
                ContentValues rowContentValues = adapter.getItem(position);
                if(rowContentValues != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("BigCustomerMessageID", rowContentValues.getAsString("ID"));
                    startFragment(new BigCustomerMessageShow(), bundle);
                }
            }
        });

        pullRefreshView.setRefreshListener(new PullRefreshView.RefreshListener() {
            @Override
            public void onRefresh(PullRefreshView view) {
                myHandler.postDelayed(new Runnable() {     // 方法在运行于 UI 线程的Handler的消息队列中放入一个Runnable对象
                    public void run() {
                        refreshMessage();      // 刷新信息
                    }
                }, 200);
            }
        });

        // The first page is requested 500 ms after setup, on every pass through onActivityCreated
        // and not only on first start.
        myHandler.postDelayed(new Runnable() {     // 方法在运行于 UI 线程的Handler的消息队列中放入一个Runnable对象
            public void run() {
                loadMessage(1);      // 加载消息
            }
        }, 500);
    }

    /*
    * 回退栈变化时刷新列表
    * */
    @Override
    public void onFragmentManagerBackStackChanged() {
        super.onFragmentManagerBackStackChanged();

        // Only redraws the current rows and sends no request; an empty list is left as it is.
        if(isTrueVisible() && dataList.size() > 0) {
            adapter.notifyDataSetChanged();
        }
    }

    /*
    * 接收指定的Action（回复）
    * */
    @Override
    protected void receiveBroadcastBigCustomerMessageReply(Context context, Intent intent) {
        super.receiveBroadcastBigCustomerMessageReply(context, intent);

        refreshMessage();
    }

    /*
    * 刷新列表（假如没网络，则提示无网络；有网络提供当前加载列表）
    * */
    public void refreshMessage() {
        try {
            // Without a network, the pull indicator has to be closed here, because loadMessage
            // does not finish it on that path.
            if(!myFunc.isEnableInternet(myContext)) {
                dropHUD.showNoNetworkFail();
                if(pullRefreshView != null) {
                    pullRefreshView.finishRefresh();
                }
            }
            else {
                loadMessage(1);
            }
        }
        catch (Exception e) {}
    }

    /*
    * 加载下一页
    * */
    public void loadNextPage() {
        try {
            if(adapter.hasNextPage()) {
                loadMessage(adapter.getNextPage());
            }
        }
        catch (Exception e) {}
    }

    /*
    * 加载消息列表
    * */
    public void loadMessage(int page) {
        if(!myFunc.isEnableInternet(myContext)) {
            dropHUD.showNoNetworkFail();
        }
        else {
            // Sends page and PageSize 10 only when no load is animating. Otherwise the
            // pull-to-refresh indicator is closed so that it does not keep spinning.
            if(!loadingView.isStarting) {
                ContentValues requestDataDic = new ContentValues();
                requestDataDic.put("MainUrl", "https://203.0.113.10/");
                requestDataDic.put("LessUrl", "https://api.example/");
                requestDataDic.put("ScriptPath", "api/bigcustomer/MessageList.php");
                requestDataDic.put("Token", user.loginToken());
                requestDataDic.put("Page", page);
                requestDataDic.put("PageSize", 10);
                apiRequest.get(requestDataDic, "loadMessageCall");
                loadingView.startAnimation();
            }
            else if(pullRefreshView != null) {
                pullRefreshView.finishRefresh();
            }
        }
    }

    /*
    * 加载消息列表回调
    * */
    public void loadMessageCall(final ContentValues requestDataDic, final String returnText) {
        // All parsing and list changes are posted to myHandler, so the adapter and views are
        // updated on that handler's thread.
        myHandler.post(new Runnable() {
            public void run() {
                try {
                    if(returnText.length() != 0) {
                        JSONObject jsonObject = new JSONObject(returnText);
                        if(jsonObject.has("Result")){
                            // Result 1 means success. Result -1 clears the stored user and calls
                            // checkLogin. Any other value shows the server's Message. A reply
                            // without Result changes nothing, but the indicators are still closed
                            // below.
                            if(jsonObject.getInt("Result") == 1) {

                                // 用户
                                if(jsonObject.has("RowMember")) {
                                    JSONObject rowUser = jsonObject.getJSONObject("RowMember");
                                    user.writeUserDic(rowUser);
                                }

                                JSONArray jsonArray = jsonObject.getJSONArray("ResultArr");   //  结果数组
                                // PageArr is stored before getThisPage is read, so the page
                                // compared is the one this reply reports.
                                adapter.pageArr = myFunc.jsonObjectToContentValues(jsonObject.getJSONObject("PageArr"));   //  页面数据

                                // Page 1 replaces the whole list, dropping earlier rows. Later
                                // pages go through checkAndWriteToArr, so a row already in the
                                // list is not added twice.
                                if(adapter.getThisPage() == 1) {
                                    dataList.clear();
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        dataList.add(myFunc.jsonObjectToContentValues(jsonArray.getJSONObject(i)));    // 数据集写入数据
                                    }
                                }
                                else {
                                    for (int i = 0; i < jsonArray.length(); i++) {     // 判断并写入列表
                                        checkAndWriteToArr(dataList, myFunc.jsonObjectToContentValues(jsonArray.getJSONObject(i)));   //  循环数据添加至列表
                                    }
                                }

                                adapter.setList(dataList);
                                adapter.notifyDataSetChanged();     //  通知适配器列表改变
                            }
                            else if(jsonObject.getInt("Result") == -1) {
                                user.clearUserDic();
                                user.checkLogin(fragmentManager);
                            }
                            else {
                                dropHUD.showFailText(jsonObject.getString("Message"));
                            }
                        }
                    }
                    else {
                        dropHUD.showNetworkFail();
                    }
                }
                catch (Exception e) {
                    System.out.println("loadMessageCall Exception A:" + e);
                }
                finally {
                    // Runs whatever the outcome: it closes the pull indicator and stops the
                    // loading animation that loadMessage checks before sending.
                    pullRefreshView.finishRefresh();     // 完成刷新

                    if(loadingView.isStarting) {
                        loadingView.stopAnimation();
                    }
                }
            }
        });
    }

    /*
    * 判断并写入列表
    * */
    public void checkAndWriteToArr(List<ContentValues> arr, ContentValues dic) {
        // Linear scan by integer ID: a row whose ID is already present is dropped, so appending a
        // page of 10 to 50 rows makes up to 500 comparisons. If a comparison throws, the exception
        // is printed and the row is not added.
        try {
            for (int i = 0; i < arr.size(); i++) {
                ContentValues checkDic = arr.get(i);
                if(checkDic.getAsInteger("ID").equals(dic.getAsInteger("ID"))) {
                    return;
                }
            }
            arr.add(dic);
        }
        catch (Exception e) {
            System.out.println("checkAndWriteToArr Exception:" + e);
        }
    }

}
