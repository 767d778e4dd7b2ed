/*
 * Shows the user's orders in four tabs (all, pending, delivering and completed), with a tab bar
 * and a swipe pager kept on the same index. drawColumnSonView builds each tab's page once, as a
 * pull-to-refresh list, and its view, row list and adapter are kept in three maps under the key
 * from columnSign. loadList sends the tab index as Kind along with a page number. loadListCall
 * uses that echoed Kind to write the rows into the right tab, replacing them on page 1 and merging
 * later pages. Only one request runs at a time, guarded by loadingView.isStarting; a tab opened
 * while another was loading is fetched once that request finishes.
 */
package android.fly.com.flybigcustomer.order;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.fly.com.flybigcustomer.R;
import android.fly.com.flybigcustomer.inc.MyFunction;
import android.fly.com.flybigcustomer.myui.MyFragment;
import android.fly.com.flybigcustomer.myview.MyButtonColumn;
import android.fly.com.flybigcustomer.myview.MyButtonColumnListener;
import android.fly.com.flybigcustomer.myview.PageScrollView;
import android.fly.com.flybigcustomer.myview.PageScrollViewListener;
import android.fly.com.flybigcustomer.myview.PullRefreshView;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的订单页
 */

public class MemberOrderList extends MyFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.member_order_list, container, false);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Tab titles, the maps and the broadcast registration are set up only on the first start,
        // so the cached pages and rows survive a later view recreation.
        if (this.isFirstStart) {
            this.columnNameArr = new ArrayList<String>();
            this.columnNameArr.add("全部");
            this.columnNameArr.add("待处理");
            this.columnNameArr.add("配送中");
            this.columnNameArr.add("已完成");

            this.columnSonViewDic = new HashMap<String, PullRefreshView>();
            this.pullRefreshViewHashMap = new HashMap<String, PullRefreshView>();
            this.dataListHashMap = new HashMap<String, List<ContentValues>>();
            this.adapterHashMap = new HashMap<String, MemberOrderListAdapter>();
            this.user.checkLogin(fragmentManager);
            //====================================================
            //注册消息
            this.registerBroadcast();
        }
        //================================================
        this.setNavigationTitle("我的订单");
        //
        this.columnButtonColumn = (MyButtonColumn) this.findViewById(R.id.ColumnButtonColumn);
        this.mainPageScrollView = (PageScrollView) this.findViewById(R.id.PageScrollView);

        // The tab bar and pager are set up before the first request, so that the current tab's
        // adapter and list are already in the maps when loadListCall looks them up.
        this.reloadColumnView();
        this.drawMainPageScrollView();
        this.loadList(this.columnIndex,1);
    }
    @Override
    public void onFragmentManagerBackStackChanged() {
        super.onFragmentManagerBackStackChanged();
        if(this.isTrueVisible()){
            this.myHandler.postDelayed(new Runnable(){
                @Override
                public void run(){
                    try{
                        // This runs 500 ms after the change. The tab's pull indicator and the
                        // loading animation are stopped first, because loadList returns early
                        // while loadingView.isStarting is true. Then page 1 of the current tab is
                        // reloaded and the flag is cleared. Errors, such as the tab's view not yet
                        // being in the map, are swallowed.
                        if(isNeedToRefresh){
                            String columnSign = columnSign(columnIndex);
                            PullRefreshView pullRefreshView = pullRefreshViewHashMap.get(columnSign);
                            pullRefreshView.finishRefresh();
                            if(loadingView.isStarting){
                                loadingView.stopAnimation();
                            }
                            loadList(columnIndex,1);
                            isNeedToRefresh = false;
                        }
                    }catch(Exception ne){

                    }
                    // The back button is shown only when fromFragment is set.
                    if(fromFragment != null){
                        setBackButtonDefault();
                    }
                }
            },500);
        }
    }
    //===================================================================
    //接收登录通知
    @Override
    protected void receiveBroadcastUserLogin(Context context, Intent intent){
        super.receiveBroadcastUserLogin(context,intent);
        //其他栏目在显示时重新读取
        for (MemberOrderListAdapter adapter : this.adapterHashMap.values()) {
            adapter.pageArr = null;
        }
        this.refreshList(this.columnIndex);
    }
    /*==【组件】===============================================================================================*/
    protected MyButtonColumn columnButtonColumn;
    protected PageScrollView mainPageScrollView;
    /*==【变量】===============================================================================================*/
    protected Integer columnIndex = 0;
    /**
     * Tab titles. Their count sets the pager's page count, and each tab's index is also the Kind
     * sent to the server.
     */
    private ArrayList<String> columnNameArr;
    /**
     * Holds the same PullRefreshView objects as pullRefreshViewHashMap, one per tab. It is filled
     * lazily by viewForPage and changeViewTag, and the pager moves these cached views between its
     * page wrappers.
     */
    private HashMap<String, PullRefreshView> columnSonViewDic; //二级视图字典
    private HashMap<String, PullRefreshView> pullRefreshViewHashMap = null;
    /**
     * Row list per tab. The same list object is held by that tab's adapter, so edits made in
     * loadListCall show up in the list.
     */
    private HashMap<String, List<ContentValues>> dataListHashMap = null;
    private HashMap<String, MemberOrderListAdapter> adapterHashMap = null;

    /*==【方法】===============================================================================================*/
    //列表栏目
    public void reloadColumnView() {
        // The selected button is taken from columnIndex, so the bar starts on the same tab as the
        // pager's defaultPage.
        this.columnButtonColumn.itemSelectedIndex = this.columnIndex;
        this.columnButtonColumn.itemTitleArr = this.columnNameArr;
        this.columnButtonColumn.setDefault(2);
        // Each button gets a quarter of the screen width to match the four tabs, e.g. 270 px on a
        // screen 1080 px wide.
        this.columnButtonColumn.itemWidth = MyFunction.screenWidth / 4;
        this.columnButtonColumn.itemSpace = 0;
        this.columnButtonColumn.itemMoveImage = R.drawable.column_selected_line;
        this.columnButtonColumn.reloadData();
        // The listener is set only once. On a click, the pager moves only when it is not already
        // on that page, and changeToPage likewise selects the button only when it differs, so the
        // two never call each other in a loop.
        if (this.columnButtonColumn.myButtonColumnListener == null) {
            this.columnButtonColumn.setMyButtonColumnListener(new MyButtonColumnListener() {
                @Override
                public void itemClick(int pos) {
                    if (mainPageScrollView.nowPage != columnButtonColumn.itemSelectedIndex) {
                        mainPageScrollView.selectPage(columnButtonColumn.itemSelectedIndex);
                    }
                }
            });
        }
    }
    //内容滚动列表
    public void drawMainPageScrollView() {
        this.mainPageScrollView = (PageScrollView) this.findViewById(R.id.PageScrollView);
        this.mainPageScrollView.setPageScrollViewListener(new PageScrollViewListener() {
            //取每页View对象
            @Override
            public View viewForPage(int page) {
                String columnSign = MemberOrderList.this.columnSign(page);
                if (MemberOrderList.this.columnSonViewDic.containsKey(columnSign) == false) {
                    // Each tab's list is built the first time its page is asked for, and is reused
                    // after that.
                    MemberOrderList.this.columnSonViewDic.put(columnSign, drawColumnSonView(page));
                }
                LinearLayout pageLinearLayout = (LinearLayout) mInflater.inflate(R.layout.public_linearlayout, null, false);
                LinearLayout parentLayout = (LinearLayout) MemberOrderList.this.columnSonViewDic.get(columnSign).getParent();
                // An Android view can have only one parent, so the cached list is detached from
                // the wrapper it was last in before it is added to the new one.
                if (parentLayout != null) {
                    parentLayout.removeView(MemberOrderList.this.columnSonViewDic.get(columnSign));
                }
                pageLinearLayout.addView(MemberOrderList.this.columnSonViewDic.get(columnSign));
                return pageLinearLayout;
            }
            //滚动总页数
            @Override
            public int totalPage() {
                return MemberOrderList.this.columnNameArr.size();
            }
            //是否显示指示点
            @Override
            public boolean showPageControll() {
                return false;
            }
            //默认页
            @Override
            public int defaultPage() {
                return MemberOrderList.this.columnIndex;
            }
            //自动滚动间隔
            @Override
            public int autoScrollSeconds() {
                return 0;
            }
            //上页View变化
            @Override
            public void changeViewTag(View v, int oldPage, int page) {
                try {
                    String columnSign = MemberOrderList.this.columnSign(page);
                    if (MemberOrderList.this.columnSonViewDic.containsKey(columnSign) == false) {
                        MemberOrderList.this.columnSonViewDic.put(columnSign, drawColumnSonView(page));
                    }
                    LinearLayout pageLinearLayout = (LinearLayout) v;
                    // Reuses the pager's existing wrapper for the new page: the wrapper is emptied
                    // and the target tab's cached list is moved into it.
                    pageLinearLayout.removeAllViews();
                    //从父视图中移出
                    LinearLayout parentLayout = (LinearLayout) MemberOrderList.this.columnSonViewDic.get(columnSign).getParent();
                    if (parentLayout != null) {
                        parentLayout.removeView(MemberOrderList.this.columnSonViewDic.get(columnSign));
                    }
                    pageLinearLayout.addView(MemberOrderList.this.columnSonViewDic.get(columnSign));

                } catch (Exception e) {
                    System.out.println(e);
                }
            }
            //切换页事件
            @Override
            public void changeToPage(int toPage) {
                if (MemberOrderList.this.columnButtonColumn.itemSelectedIndex != toPage) {
                    MemberOrderList.this.columnButtonColumn.selectItem(toPage);
                }
                // columnIndex tracks the tab being shown; loadListCall compares against it to
                // fetch a tab that was opened during another request.
                MemberOrderList.this.columnIndex = toPage;
                String columnSign;
                MemberOrderListAdapter adapter;
                try {
                    columnSign = columnSign(toPage);
                    adapter = adapterHashMap.get(columnSign);
                    // Loads page 1 only when the tab's adapter exists and reports isFirstLoad, so
                    // switching back to a tab that already has rows does not request it again.
                    if (adapter != null && adapter.isFirstLoad()) {
                        MemberOrderList.this.loadList(columnIndex, 1);
                    }
                } catch (Exception e) {

                }
            }
        });
        this.mainPageScrollView.reloadData();
    }
    //绘制columnSonView
    public PullRefreshView drawColumnSonView(int tag) {

        String columnSign = this.columnSign(tag);

        // tag is the tab index. It is stored on the view and on the adapter, and is later sent as
        // Kind.
        PullRefreshView pullRefreshView = (PullRefreshView) mInflater.inflate(R.layout.public_pullrefreshview, null, false);
        pullRefreshView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        pullRefreshView.setTag(tag);

        List<ContentValues> dataList = new ArrayList<ContentValues>();
        // This adapter and dataListHashMap share dataList by reference.
        final MemberOrderListAdapter adapter = new MemberOrderListAdapter(myContext, dataList);
        adapter.tag = tag;
        adapter.callObject = this;
        adapter.hasBlankCell = true;
        ListView listView = (ListView) pullRefreshView.findViewById(R.id.ListView);
        listView.setAdapter(adapter);

        this.dataListHashMap.put(columnSign, dataList);
        this.adapterHashMap.put(columnSign, adapter);
        this.pullRefreshViewHashMap.put(columnSign, pullRefreshView);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                // Fires when the last row is visible and there is more than one row. For example,
                // with 6 rows and rows 2 to 5 shown, 2 + 4 >= 6. onScroll can fire many times at
                // the bottom, and loadList drops the repeats while a request is running.
                if (totalItemCount > 1 && (firstVisibleItem + visibleItemCount >= totalItemCount)) {
                    if(adapter.hasNextPage()){
                        //下页
                        loadNextPage(tag);
                    }
                }
            }
        });
        //下拉刷新
        pullRefreshView.setRefreshListener(new PullRefreshView.RefreshListener() {
            @Override
            public void onRefresh(PullRefreshView pullRefreshView) {
                // The refresh runs 200 ms after the pull.
                myHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshList(tag);
                    }
                }, 200);
            }
        });
        //点击事件
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // Opening an order needs a logged-in user; otherwise the tap is ignored.
                if (MemberOrderList.this.user.isLogin()) {
                    MemberOrderList.this.listBtnClick(adapter,pos);
                }
            }
        });
        return pullRefreshView;
    }
    public String columnSign(int tag) {
        // Key for the per-tab maps; for example, tab 2 gives "MemberOrderList_2".
        return "MemberOrderList_" + tag;
    }
    //点击列表项
    public void listBtnClick(MemberOrderListAdapter adapter, int position) {
        try {
            ContentValues rowValues = adapter.getItem(position);
            if (rowValues != null) {
                Bundle bundle = new Bundle();
                // The ID is passed as a string because MemberOrderInfo reads it with getString and
                // parses it. A row without an integer ID throws, and the error is only printed.
                bundle.putString("MemberOrderID",rowValues.getAsInteger("ID").toString());
                this.startFragment(new MemberOrderInfo(), bundle);
            }
        } catch (Exception e) {
            System.out.println(e);
        }
    }
    //点击收货详细
    public void receiveInfoBtnClick(View v){
        // Expects the clicked view's tag to hold the order ID, which is passed on without parsing.
        String memberOrderID = v.getTag().toString();
        Bundle bundle = new Bundle();
        bundle.putString("MemberOrderID",memberOrderID);
        this.startFragment(new MemberOrderReceiveInfo(),bundle);
    }
    //点击配送信息
    public void distributionInfoBtnClick(View v){
        // Uses the same tag contract as receiveInfoBtnClick, but opens
        // MemberOrderDistributionInfo.
        String memberOrderID = v.getTag().toString();
        Bundle bundle = new Bundle();
        bundle.putString("MemberOrderID",memberOrderID);
        this.startFragment(new MemberOrderDistributionInfo(),bundle);
    }
    //========================================================================================
    //刷新列表
    public void refreshList(int tag) {
        try {
            // When offline, this tab's pull indicator is finished here, because loadList's offline
            // branch does not do that.
            if (myFunc.isEnableInternet(myContext) == false) {
                dropHUD.showNoNetworkFail();
                String columnSign = MemberOrderList.this.columnSign(tag);
                PullRefreshView pullRefreshView = this.pullRefreshViewHashMap.get(columnSign);
                if(pullRefreshView != null){
                    pullRefreshView.finishRefresh();
                }
                return;
            }
            this.loadList(tag, 1);
        } catch (Exception e) {

        }
    }
    //下一页
    public void loadNextPage(int tag) {
        try {
            String columnSign = this.columnSign(tag);
            MemberOrderListAdapter adapter = this.adapterHashMap.get(columnSign);
            // The next page number comes from the adapter's page state, which the last reply
            // filled.
            if (adapter != null && adapter.hasNextPage()) {
                //下页
                this.loadList(tag, adapter.getNextPage());
            }
        } catch (Exception e) {

        }
    }
    //加载列表数据
    public void loadList(int tag, int pageNum) {
        if (this.myFunc.isEnableInternet(this.myContext) == false) {
            this.dropHUD.showNoNetworkFail();
            return;
        }
        // Only one list request runs at a time across all tabs. While the loading animation runs,
        // a new request is dropped and only this tab's pull indicator is closed. A dropped request
        // for another tab is made up later in loadListCall's finally block.
        if (this.loadingView.isStarting) {
            this.pullRefreshViewHashMap.get(this.columnSign(tag)).finishRefresh();
            return;
        }
        ContentValues requestDataDic = new ContentValues();
        requestDataDic.put("MainUrl","https://203.0.113.10/");
        requestDataDic.put("LessUrl","https://api.shop.example/");
        requestDataDic.put("ScriptPath","api/bigcustomer/MemberOrderList.php");
        requestDataDic.put("Token",this.user.loginToken());
        // Kind is the tab index, 0 to 3, and rows come in pages of 5.
        requestDataDic.put("Kind", tag);
        requestDataDic.put("Page",pageNum);
        requestDataDic.put("PageSize",5);
        this.apiRequest.get(requestDataDic, "loadListCall");
        // The animation starts after the request is handed off, and it also serves as the busy
        // flag checked above.
        this.loadingView.startAnimation();
    }
    public void loadListCall(final ContentValues requestDataDic, final String returnText){
        this.myHandler.post(new Runnable(){
            @Override
            public void run() {
                PullRefreshView pullRefreshView;
                MemberOrderListAdapter adapter;
                List<ContentValues> dataList;
                try{
                    // The tab comes from the echoed request's Kind rather than from columnIndex,
                    // so a reply lands in the tab that asked for it even if the user has since
                    // switched tabs.
                    String columnSign = MemberOrderList.this.columnSign(requestDataDic.getAsInteger("Kind"));
                    pullRefreshView = MemberOrderList.this.pullRefreshViewHashMap.get(columnSign);
                    adapter = adapterHashMap.get(columnSign);
                    dataList = dataListHashMap.get(columnSign);
                    try{
                        // Early returns still run the finally block below, which closes the pull
                        // indicator and stops the animation.
                        if(returnText.length() == 0){
                            dropHUD.showNetworkFail();
                            return;
                        }
                        JSONObject returnObj = new JSONObject(returnText);
                        if(returnObj.has("Result") == false){
                            return;
                        }
                        if(returnObj.getInt("Result") == 1){
                            JSONArray jsonArray = returnObj.getJSONArray("ResultArr");
                            // pageArr is stored before getThisPage is read, and that page number
                            // decides whether the rows are replaced or merged.
                            adapter.pageArr = myFunc.jsonObjectToContentValues(returnObj.getJSONObject("PageArr"));
                            //当前页
                            if(adapter.getThisPage() == 1){
                                //第一页
                                dataList.clear();
                                // Page 1 replaces all of the tab's rows.
                                for(int i=0;i<jsonArray.length();i++){
                                    dataList.add(myFunc.jsonObjectToContentValues(jsonArray.getJSONObject(i)));
                                }
                            }else{
                                //其他页
                                for(int i=0;i<jsonArray.length();i++){
                                    // Later pages are added row by row through checkAndWriteToArr,
                                    // not by a plain add.
                                    adapter.checkAndWriteToArr(dataList,myFunc.jsonObjectToContentValues(jsonArray.getJSONObject(i)));
                                }
                            }
                            dataListHashMap.put(columnSign,dataList);
                            adapter.setList(dataList);
                            adapter.notifyDataSetChanged();
                            return;
                        }else if(returnObj.getInt("Result") == -1){
                            // -1 clears the stored user and hands over to checkLogin.
                            user.clearUserDic();
                            user.checkLogin(fragmentManager);
                            return;
                        }else{
                            dropHUD.showFailText(returnObj.getString("Message"));
                        }
                    }catch(Exception e){
                        System.out.println("loadListCall Exception A:"+e);
                    }finally {
                        pullRefreshView.finishRefresh();
                        if(loadingView.isStarting){
                            loadingView.stopAnimation();
                        }
                        //加载中切换到的栏目
                        if(requestDataDic.getAsInteger("Kind").intValue() != columnIndex && adapterHashMap.get(MemberOrderList.this.columnSign(columnIndex)).isFirstLoad()){
                            loadList(columnIndex, 1);
                        }
                    }
                }catch(Exception e){
                    // Errors outside the inner block, such as a tab missing from the maps, end
                    // here and are only printed.
                    System.out.println("loadListCall Exception B:"+e);
                }
            }
        });
    }
}
