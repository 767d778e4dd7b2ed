/*
 * Shows ticket groups in two swipeable columns, each a pull-to-refresh list backed by its own
 * TicketGroupListAdapter. drawColumnSonView builds each column's view, row list and adapter on
 * first use and stores them in maps keyed by columnSign, so other methods find a column's state
 * from its index. Data flows from loadList, which sends a paged request and starts the shared
 * loading view, to loadListCall, which fills the column named in the request. While that loading
 * view runs, further loads are skipped. columnIndex and the listeners keep the tab bar and the
 * page scroller in step.
 */
package android.fly.com.flybigcustomer.ticket;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.fly.com.flybigcustomer.R;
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

public class TicketGroupList extends MyFragment{
    /**
     * Index of the column on screen, 0 or 1, matching the position in columnNameArr; it is also
     * sent as the request Kind.
     */
    protected Integer columnIndex = 0;
    protected MyButtonColumn columnButtonColumn;
    protected PageScrollView mainPageScrollView;
    /**
     * Cache of each column's root view, built once and handed back to the page scroller whenever
     * it asks for that page again.
     */
    private HashMap<String,PullRefreshView> columnSonViewDic;
    /**
     * Holds the same views as columnSonViewDic and is filled inside drawColumnSonView; it is used
     * to end a column's pull animation after a load.
     */
    private HashMap<String,PullRefreshView> pullRefreshViewHashMap = null;
    /**
     * Each column's row list; the same list instance is given to that column's adapter, so
     * loadListCall edits what the adapter shows.
     */
    private HashMap<String,List<ContentValues>> dataListHashMap = null;
    /**
     * Besides binding rows, each adapter keeps its column's paging state (pageArr), which is read
     * for next-page and first-load checks.
     */
    private HashMap<String,TicketGroupListAdapter> adapterHashMap = null;
    private ArrayList<String> columnNameArr;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ticket_group_list, container, false);
    }

    /**
     * The titles, maps, login check and broadcast registration are set up only on first start, so
     * rows already loaded survive a return to this fragment. The views are looked up again on
     * every call, and the call ends by loading page 1 of the current column.
     */
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        if (isFirstStart){
            this.columnNameArr = new ArrayList<String>();
            this.columnNameArr.add("未使用");
            this.columnNameArr.add("已使用");
            this.columnSonViewDic = new HashMap<String,PullRefreshView>();
            this.pullRefreshViewHashMap = new HashMap<String,PullRefreshView>();
            this.dataListHashMap = new HashMap<String,List<ContentValues>>();
            this.adapterHashMap = new HashMap<String,TicketGroupListAdapter>();
            this.user.checkLogin(fragmentManager);
            this.registerBroadcast();
        }
        setNavigationTitle("我的水票");
        setBackButtonDefault();
        this.columnButtonColumn =  (MyButtonColumn) findViewById(R.id.ColumnButtonColumn);
        this.mainPageScrollView = (PageScrollView) findViewById(R.id.PageScrollView);
        this.reloadColumnView();
        this.drawMainPageScrollView();
        this.loadList(this.columnIndex,1);
    }

    public void onFragmentManagerBackStackChanged(){
        super.onFragmentManagerBackStackChanged();
        if (this.isTrueVisible()){
            // After a back-stack change leaves this fragment visible, waits 500 ms and, if
            // isNeedToRefresh is set, reloads page 1 of the current column. Exceptions such as a
            // column not yet built are ignored.
            myHandler.postDelayed(new Runnable(){
                @Override
                public void run(){
                    try{
                        if (isNeedToRefresh){
                            String columnSign = columnSign(columnIndex);
                            final PullRefreshView pullRefreshView = pullRefreshViewHashMap.get(columnSign);
                            pullRefreshView.finishRefresh();
                            // The loading view must be stopped first, because loadList drops its
                            // request while loadingView.isStarting is true.
                            if (loadingView.isStarting){
                                loadingView.stopAnimation();
                            }
                            loadList(columnIndex,1);
                            isNeedToRefresh = false;
                        }
                    }catch (Exception e){}
                }
            },500);
        }
    }

    //登录状态改变后触发
    protected void receiveBroadcastUserLogin(Context context, Intent intent){
        super.receiveBroadcastUserLogin(context,intent);
        // Only the visible column is reloaded; the other keeps its rows until it is refreshed or
        // reloaded.
        this.refreshList(this.columnIndex);
    }

    public void reloadColumnView(){
        // Sets up two equal tabs with no gap, selecting columnIndex; for example, a 1080 px wide
        // screen gives each tab 540 px.
        this.columnButtonColumn.itemSelectedIndex = this.columnIndex;
        this.columnButtonColumn.itemTitleArr = this.columnNameArr;			//Tab选项卡标签数组
        this.columnButtonColumn.setDefault(2);						//选项卡个数
        this.columnButtonColumn.itemWidth = myFunc.screenWidth / 2;	//选项卡宽度
        this.columnButtonColumn.itemSpace = 0;						//选项卡间隔
        this.columnButtonColumn.itemMoveImage = R.drawable.column_selected_line;	//动画Image名称
        this.columnButtonColumn.reloadData();
        // The listener is attached only once, so repeated calls do not stack listeners. A tab
        // click moves the page scroller only when it is not already on the selected page.
        if (this.columnButtonColumn.myButtonColumnListener == null){
            this.columnButtonColumn.setMyButtonColumnListener(new MyButtonColumnListener(){
                public void itemClick(int itemIndex) {		//监听按钮点击
                    if (mainPageScrollView.nowPage != columnButtonColumn.itemSelectedIndex){	//切换页面
                        mainPageScrollView.selectPage(columnButtonColumn.itemSelectedIndex);
                    }
                }
            });

        }
    }

    public void drawMainPageScrollView(){
        this.mainPageScrollView = (PageScrollView) findViewById(R.id.PageScrollView);
        // One page per entry in columnNameArr, opening at columnIndex, with no page indicator and
        // no auto-scroll.
        this.mainPageScrollView.setPageScrollViewListener(new PageScrollViewListener() {

            @Override
            public int totalPage() {
                return columnNameArr.size();
            }

            @Override
            public View viewForPage(int page) {
                String columnSign = columnSign(page);
                // Column views are built on first request and cached, so each page keeps its list,
                // adapter and loaded rows.
                if (!columnSonViewDic.containsKey(columnSign)){
                    columnSonViewDic.put(columnSign,drawColumnSonView(page));
                }
                LinearLayout pageLinearLayout = (LinearLayout) mInflater.inflate(R.layout.public_linearlayout, null, false);
                // A view can have only one parent, so the cached column view is detached from its
                // old page wrapper before it is added to the new one.
                LinearLayout parentLayout = (LinearLayout) columnSonViewDic.get(columnSign).getParent();
                if (parentLayout != null){
                    parentLayout.removeView(columnSonViewDic.get(columnSign));
                }
                pageLinearLayout.addView(columnSonViewDic.get(columnSign));
                return pageLinearLayout;
            }

            public boolean showPageControll(){
                return false;
            }

            @Override
            public int defaultPage() {
                return columnIndex;
            }

            @Override
            public int autoScrollSeconds() {
                return 0;
            }

            @Override
            public void changeViewTag(View cellView,int oldPage,int newPage){
                // Reuses a page wrapper for another page: the wrapper is emptied and the new
                // page's cached column view is moved into it, building that view first if needed.
                try	{
                    String columnSign = columnSign(newPage);
                    if (!columnSonViewDic.containsKey(columnSign)){
                        columnSonViewDic.put(columnSign,drawColumnSonView(newPage));
                    }
                    LinearLayout linearLayout = (LinearLayout) cellView;
                    linearLayout.removeAllViews();
                    LinearLayout parentLayout = (LinearLayout) columnSonViewDic.get(columnSign).getParent();
                    if (parentLayout != null){
                        parentLayout.removeView(columnSonViewDic.get(columnSign));
                    }
                    linearLayout.addView(columnSonViewDic.get(columnSign));
                }catch (Exception e) {
                    System.out.println(e);
                }
            }

            public void changeToPage(int page){
                // Keeps the tab bar, columnIndex and data in step when the user swipes. A column
                // whose adapter still reports isFirstLoad gets page 1 requested. If a load is
                // already running, loadList skips it, and loadListCall picks the column up when it
                // finishes.
                if (columnButtonColumn.itemSelectedIndex != page){
                    columnButtonColumn.selectItem(page);
                }
                columnIndex = page;
                try	{
                    String columnSign = columnSign(page);
                    TicketGroupListAdapter adapter = adapterHashMap.get(columnSign);
                    if (adapter != null && adapter.isFirstLoad()){
                        loadList(columnIndex,1);
                    }
                }catch (Exception e) {}
            }


        });
        this.mainPageScrollView.reloadData();
    }

    public PullRefreshView drawColumnSonView(final int tag){
        // Builds one column: a pull-to-refresh view whose ListView adapter shares a fresh row
        // list, registered in all three maps under columnSign(tag). tag is the column index and is
        // also given to the adapter, which picks its row layout from it.
        final String columnSign = columnSign(tag);
        final PullRefreshView pullRefreshView = (PullRefreshView) mInflater.inflate(R.layout.public_pullrefreshview, null, false);
        pullRefreshView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        pullRefreshView.setTag(tag);
        List<ContentValues> dataList = new ArrayList<ContentValues>();
        final TicketGroupListAdapter adapter = new TicketGroupListAdapter(myContext,dataList);
        adapter.tag = tag;
        adapter.callObject = this;
        // Only column 0's adapter has a blank cell.
        if (tag == 0){
            adapter.hasBlankCell = true;
        }else{
            adapter.hasBlankCell = false;
        }
        ListView listView = pullRefreshView.findViewById(R.id.ListView);
        listView.setAdapter(adapter);
        dataListHashMap.put(columnSign,dataList);
        adapterHashMap.put(columnSign,adapter);
        pullRefreshViewHashMap.put(columnSign,pullRefreshView);

        listView.setOnScrollListener(new AbsListView.OnScrollListener(){
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState){
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount){
                // Infinite scroll: once the last item is visible and the adapter says more pages
                // exist, the next page is requested. Lists with at most one item are skipped.
                // onScroll fires repeatedly, but loadList ignores calls while the loading view
                // runs.
                if (totalItemCount > 1){
                    if (firstVisibleItem + visibleItemCount >= totalItemCount){
                        if (adapter.hasNextPage()){
                            loadList(tag,adapter.getNextPage());
                        }
                    }
                }
            }
        });

        pullRefreshView.setRefreshListener(new PullRefreshView.RefreshListener(){
            public void onRefresh(PullRefreshView view){
                // The refresh is deferred by 200 ms and goes through refreshList, which checks the
                // network first.
                myHandler.postDelayed(new Runnable(){
                    @Override
                    public void run(){
                        refreshList(tag);
                    }
                },200);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row taps are ignored while logged out.
                if (user.isLogin()){
                    listBtnClick(adapter,position);
                }
            }
        });
        return pullRefreshView;
    }

    //生成用于字典的Key值
    public String columnSign(int index){
        // Key shared by all per-column maps; for example, columnSign(1) gives "TicketGroupList_1".
        return "TicketGroupList_" + index;
    }


    //cell按钮按下
    public void listBtnClick(TicketGroupListAdapter adapter,int position){
        // Only rows tapped while column 1 is current open a detail page, passing the row's GoodsID
        // and GoodsName to TicketUsedRecordList. The column is taken from columnIndex, not from
        // the adapter passed in, and taps in column 0 do nothing.
        try	{
            ContentValues rowValues = adapter.getItem(position);
            if (rowValues != null){
                if (this.columnIndex == 1){
                    TicketUsedRecordList ticketUsedRecordList = new TicketUsedRecordList();
                    ticketUsedRecordList.goodsID = rowValues.getAsInteger("GoodsID");
                    ticketUsedRecordList.goodsName = rowValues.getAsString("GoodsName");
                    this.startFragment(ticketUsedRecordList);
                }
            }
        }catch (Exception e) {
            System.out.println(e);
        }
    }

    //刷新
    public void refreshList(int tag){
        // When offline, no request is made to end the pull animation, so this ends it directly
        // after showing the no-network message. When online, it reloads page 1 through loadList.
        try {
            if (!myFunc.isEnableInternet(myContext)){
                dropHUD.showNoNetworkFail();
                String columnSign = columnSign(tag);
                PullRefreshView pullRefreshView = pullRefreshViewHashMap.get(columnSign);
                if (pullRefreshView != null){
                    pullRefreshView.finishRefresh();
                }
            }else{
                loadList(tag,1);
            }
        }catch (Exception e){}
    }

    //读取列表
    public void loadList(int tag,int page){
        // Requests page `page` of column `tag`, 15 rows per page. Kind carries the column index so
        // that loadListCall can route the reply, which is delivered to that method by name. While
        // a load is running, the request is dropped and only the column's pull animation is ended.
        if (!myFunc.isEnableInternet(myContext)){
            this.dropHUD.showNoNetworkFail();
        }else if (!this.loadingView.isStarting){
            ContentValues requestDataDic = new ContentValues();
            requestDataDic.put("MainUrl", "https://203.0.113.10/");
            requestDataDic.put("LessUrl", "https://api.shop.example/");
            requestDataDic.put("ScriptPath", "api/bigcustomer/TicketGroupList.php");
            requestDataDic.put("Token", this.user.loginToken());
            requestDataDic.put("Kind", tag);
            requestDataDic.put("Page", page);
            requestDataDic.put("PageSize", 15);
            apiRequest.get(requestDataDic,"loadListCall");
            loadingView.startAnimation();
        }else if (pullRefreshViewHashMap.get(columnSign(tag)) != null){
            pullRefreshViewHashMap.get(columnSign(tag)).finishRefresh();
        }
    }
    public void loadListCall(final ContentValues requestDataDic, final String returnText){
        // The reply is handled on myHandler, and its column is found from the request's Kind, not
        // from columnIndex, since the user may have switched columns meanwhile. Result 1 fills the
        // list, Result -1 clears the user and asks for login again, and any other result shows
        // Message. An empty reply is reported as a network failure.
        myHandler.post(new Runnable(){
            @Override
            public void run(){
                try{
                    final String columnSign = columnSign(requestDataDic.getAsInteger("Kind"));
                    final PullRefreshView pullRefreshView = pullRefreshViewHashMap.get(columnSign);
                    final TicketGroupListAdapter adapter = adapterHashMap.get(columnSign);
                    final List<ContentValues> dataList = dataListHashMap.get(columnSign);
                    try {
                        if (returnText.length() != 0){
                            JSONObject jsonObject = new JSONObject(returnText);
                            if (jsonObject.has("Result")){
                                if (jsonObject.getInt("Result") == 1){	//获取成功
                                    JSONArray jArray = jsonObject.getJSONArray("ResultArr");
                                    System.out.println(jsonObject.getJSONObject("RowMember"));
                                    adapter.pageArr = myFunc.jsonObjectToContentValues(jsonObject.getJSONObject("PageArr"));
                                    // getThisPage reads the pageArr just stored. A page-1 reply,
                                    // as after a pull refresh, therefore replaces all rows, while
                                    // a page-2 reply merges its rows in through
                                    // checkAndWriteToArr.
                                    if (adapter.getThisPage() == 1){
                                        dataList.clear();
                                        for (int i=0; i<jArray.length(); i++) {
                                            dataList.add(myFunc.jsonObjectToContentValues(jArray.getJSONObject(i)));
                                        }
                                    }else{
                                        for (int i=0; i<jArray.length(); i++) {
                                            adapter.checkAndWriteToArr(dataList,myFunc.jsonObjectToContentValues(jArray.getJSONObject(i)));
                                        }
                                    }
                                    dataListHashMap.put(columnSign,dataList);
                                    adapter.setList(dataList);
                                    adapter.notifyDataSetChanged();
                                }else if (jsonObject.getInt("Result") == -1){
                                    user.clearUserDic();
                                    user.checkLogin(fragmentManager);
                                }else{
                                    dropHUD.showFailText(jsonObject.getString("Message"));
                                }
                            }
                        }else{
                            dropHUD.showNetworkFail();
                        }
                    }catch (Exception e){
                        System.out.println("loadListCall Exception A:" + e);
                    }finally {
                        // This runs after a failed parse too, so the pull animation and the
                        // loading view still end; a loading view left running would block later
                        // loads.
                        pullRefreshView.finishRefresh();
                        if (loadingView.isStarting){
                            loadingView.stopAnimation();
                        }
                        //加载中切换到的栏目
                        if (requestDataDic.getAsInteger("Kind").intValue() != columnIndex && adapterHashMap.get(columnSign(columnIndex)).isFirstLoad()){
                            loadList(columnIndex,1);
                        }
                    }
                }catch (Exception e){
                    System.out.println("loadListCall Exception B:" + e);
                }
            }
        });
    }

}
