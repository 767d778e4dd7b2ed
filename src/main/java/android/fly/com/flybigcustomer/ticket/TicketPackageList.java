/*
 * A fragment that shows four column tabs, each with its own pull-to-refresh list of ticket
 * packages, and loads the lists page by page from a server API. reloadColumnView sets up the tab
 * strip, and drawMainPageScrollView gives the pager a listener that builds each column's view on
 * demand through drawColumnSonView. loadList sends a request, and the response arrives in
 * loadListCall. Four HashMaps keyed by columnSign(tag) hold each column's view, data list and
 * adapter, so one tag reaches the same entries everywhere. columnIndex is the shown column, and a
 * running loadingView stops loadList from sending a second request.
 */
package android.fly.com.flybigcustomer.ticket;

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

// 票务广场 - 列表
public class TicketPackageList extends MyFragment{
    /**
     * Index of the column on screen; changeToPage keeps it in step with the pager, and it is the
     * pager's default page and the column reloaded on return or login.
     */
    protected Integer columnIndex = 0;
    protected PageScrollView mainPageScrollView;
    protected MyButtonColumn columnButtonColumn;
    private ArrayList<String> columnNameArr;//栏目名称
    private HashMap<String, PullRefreshView> pullRefreshViewHashMap = null;
    /**
     * Cache of each column's list view, reused whenever the pager asks for that page; it holds the
     * same PullRefreshView objects that drawColumnSonView puts in pullRefreshViewHashMap.
     */
    private HashMap<String, PullRefreshView> columnSonViewDic;
    /**
     * The exact list instances each adapter was built with; loadListCall clears and fills them in
     * place.
     */
    private HashMap<String, List<ContentValues>> dataListHashMap = null;
    private HashMap<String, TicketPackageListAdapter> adapterHashMap = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        return inflater.inflate(R.layout.ticket_package_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The column names, maps, login check and broadcast registration are set up once; on later
        // calls the cached views and data are kept, while the lookups below run every time because
        // onCreateView inflates a fresh layout.
        if (isFirstStart) {
            //初始栏目
            columnNameArr = new ArrayList<>();
            columnNameArr.add("全部");
            columnNameArr.add("飞龙雨");
            columnNameArr.add("山知水心");
            columnNameArr.add("小飞龙");

            columnSonViewDic = new HashMap<>();
            pullRefreshViewHashMap = new HashMap<>();
            dataListHashMap = new HashMap<>();
            adapterHashMap = new HashMap<>();
            user.checkLogin(fragmentManager);
            registerBroadcast();
        }

        setNavigationTitle("商城");
        // Both widgets are looked up again here because the layout may have been re-inflated since
        // the last call.
        columnButtonColumn = (MyButtonColumn) findViewById(R.id.ColumnButtonColumn);
        mainPageScrollView = (PageScrollView) findViewById(R.id.PageScrollView);
        //栏目选择
        reloadColumnView();
        //内容容器里滚动视图
        drawMainPageScrollView();
        //加载列表
        loadList(columnIndex,1);
    }

    //使用其他Fragment选项卡按钮，再次打开本选项卡，会执行
    @Override
    public void onFragmentManagerBackStackChanged() {
        super.onFragmentManagerBackStackChanged();
        //正在显示的那个实体
        if (isTrueVisible()) {
            //延迟执行
            myHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Runs 500 ms after the back stack change; any exception, such as a null
                    // PullRefreshView for a column whose view was never built, is ignored.
                    try
                    {
                        if (isNeedToRefresh) {
                            //结束下拉刷新
                            String columnSign = columnSign(columnIndex);
                            PullRefreshView pullRefreshView = pullRefreshViewHashMap.get(columnSign);
                            pullRefreshView.finishRefresh();
                            //停止loadingView
                            if (loadingView.isStarting){
                                loadingView.stopAnimation();
                            }
                            loadList(columnIndex,1);
                            // The flag is cleared only after the reload has been requested, so an
                            // exception above leaves it set for the next return to this tab.
                            isNeedToRefresh = false;
                        }
                    }
                    catch (Exception ignored){}
                }
            },500);
        }
    }

    //用户登录后刷新当前列表，其他栏目在显示时重新读取
    @Override
    protected void receiveBroadcastUserLogin(Context context, Intent intent) {
        super.receiveBroadcastUserLogin(context, intent);
        // Only the current column is reloaded now; the others get pageArr cleared so that
        // changeToPage, which reloads a column whose adapter reports isFirstLoad, fetches them
        // again when they are shown.
        for (TicketPackageListAdapter adapter : adapterHashMap.values()) {
            adapter.pageArr = null;
        }
        refreshList(columnIndex);
    }

    //重绘栏标题
    public void reloadColumnView() {
        /// 选中的项
        columnButtonColumn.itemSelectedIndex = columnIndex;
        /// 标题数据
        columnButtonColumn.itemTitleArr = columnNameArr;
        /// 栏样式
        columnButtonColumn.setDefault(2);
        /// 宽度：四个栏
        columnButtonColumn.itemWidth = MyFunction.screenWidth / 4;
        /// 间距
        columnButtonColumn.itemSpace = 0;
        /// 栏目底部滚动线
        columnButtonColumn.itemMoveImage = R.drawable.column_selected_line;
        // reloadData applies the fields set above, so they must all be assigned before this call.
        columnButtonColumn.reloadData();
        // reloadColumnView runs on every onActivityCreated, so the listener is attached only the
        // first time.
        if (columnButtonColumn.myButtonColumnListener == null) {
            columnButtonColumn.setMyButtonColumnListener(new MyButtonColumnListener() {
                // Reads itemSelectedIndex rather than the index argument; the pager moves only
                // when its nowPage differs, so tapping the column already shown does nothing.
                @Override
                public void itemClick(int index) {
                    //选中的也不再执行
                    if (mainPageScrollView.nowPage != columnButtonColumn.itemSelectedIndex) {
                        //列表滚动到点击位置
                        mainPageScrollView.selectPage(columnButtonColumn.itemSelectedIndex);
                    }
                }
            });
        }
    }

    // 设置内容容器里滚动视图
    public void drawMainPageScrollView(){
        mainPageScrollView  = (PageScrollView) findViewById(R.id.PageScrollView);
        mainPageScrollView.setPageScrollViewListener(new PageScrollViewListener() {
            @Override
            public int totalPage() {
                // One page per column name, which makes four pages.
                return columnNameArr.size();
            }

            @Override
            public View viewForPage(int page){
                // Each column's PullRefreshView is built once and then reused, so its data and
                // scroll position survive page changes.
                String columnSign = columnSign(page);
                if (!columnSonViewDic.containsKey(columnSign)) {
                    columnSonViewDic.put(columnSign, drawColumnSonView(page));
                }
                //外层容器
                LinearLayout linearLayout = (LinearLayout)mInflater.inflate(R.layout.public_linearlayout,null,false);
                //按照key值，如果已经有旧的父容器PullRefreshView，先从父容器剥离开
                LinearLayout dadLayout = (LinearLayout) columnSonViewDic.get(columnSign).getParent();
                // An Android View can have only one parent, and adding one that still has a parent
                // throws IllegalStateException, so the cached view is detached from its old
                // wrapper first.
                if (dadLayout != null) {
                    dadLayout.removeView(columnSonViewDic.get(columnSign));
                }
                // Each call wraps the cached view in a newly inflated LinearLayout, and
                // changeViewTag later relies on that wrapper type.
                linearLayout.addView(columnSonViewDic.get(columnSign));
                return linearLayout;
            }

            @Override
            public boolean showPageControll() {
                // Returning false hides the pager's page indicator, since the tab strip already
                // shows the position.
                return false;
            }

            @Override
            public int defaultPage() {
                // The pager opens on columnIndex, so a re-created view returns to the column the
                // user last had.
                return columnIndex;
            }

            @Override
            public int autoScrollSeconds() {
                return 0;
            }

            //换栏标签的时候，把对应的列表视图放入容器
            @Override
            public void changeViewTag(View oldView, int oldTag,int newTag) {
                // The pager hands back a container that showed oldTag so it can show newTag; its
                // content is cleared and the cached view for newTag is moved into it.
                try {
                    String columnSign = columnSign(newTag);
                    if (!columnSonViewDic.containsKey(columnSign)) {
                        columnSonViewDic.put(columnSign, drawColumnSonView(newTag));
                    }
                    // The cast holds because every page container comes from viewForPage as a
                    // LinearLayout.
                    LinearLayout linearLayout = (LinearLayout) oldView;
                    linearLayout.removeAllViews();
                    //按照key值，如果已经有旧的父容器PullRefreshView，先从父容器剥离开
                    LinearLayout dadLayout = (LinearLayout) columnSonViewDic.get(columnSign).getParent();
                    if (dadLayout != null) {
                        dadLayout.removeView(columnSonViewDic.get(columnSign));
                    }
                    linearLayout.addView(columnSonViewDic.get(columnSign));
                } catch (Exception e) {
                    System.out.println(e);
                }
            }

            //滚动到标签进度改变
            @Override
            public void changeToPage(int toPage) {
                // 绑定
                if (columnButtonColumn.itemSelectedIndex != toPage) {
                    // selectItem is called only when the tab strip is not already on toPage, which
                    // avoids a redundant update when the change started from a tab click.
                    columnButtonColumn.selectItem(toPage);
                }
                columnIndex = toPage;
                try {
                    String columnSign = columnSign(toPage);
                    TicketPackageListAdapter adapter = adapterHashMap.get(columnSign);
                    // A column is loaded only when its adapter exists and has not loaded yet; a
                    // null adapter skips loading here.
                    if(adapter != null && adapter.isFirstLoad()){
                        loadList(columnIndex,1);
                    }
                } catch (Exception ignored) {
                }
            }
        });
        // reloadData asks the listener above for the page count and views, so the listener must be
        // set before this call.
        mainPageScrollView.reloadData();
    }

    /**
     * Builds one column's list: a fresh data list and adapter are registered under columnSign(tag)
     * in all three maps, and then the scroll, pull and click listeners are attached, each
     * capturing this tag.
     */
    public PullRefreshView drawColumnSonView(int tag){
        String columnSign = columnSign(tag);
        //分类下的列表内容模块的容器view
        PullRefreshView pullRefreshView = (PullRefreshView)mInflater.inflate(R.layout.public_pullrefreshview,null,false);
        pullRefreshView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        pullRefreshView.setTag(tag);
        List<ContentValues> dataList = new ArrayList<>();
        TicketPackageListAdapter adapter = new TicketPackageListAdapter(myContext, dataList);
        adapter.tag  = tag;
        adapter.callObject = this;
        ListView listView = (ListView) pullRefreshView.findViewById(R.id.ListView);
        listView.setAdapter(adapter);
        // The map keeps the same list object the adapter wraps, so changes made in loadListCall
        // reach the adapter without copying.
        dataListHashMap.put(columnSign, dataList);
        adapterHashMap.put(columnSign, adapter);
        pullRefreshViewHashMap.put(columnSign,pullRefreshView);
        //滑动监听
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires once the last row is visible; for example, 10 rows with the first visible
                // at 4 and 6 visible gives 4 + 6 >= 10. The totalItemCount > 1 check keeps an
                // empty or one-row list from paging, and repeated scroll events cause no duplicate
                // requests because loadList is skipped while loadingView runs.
                if (totalItemCount > 1 && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    if (adapter.hasNextPage()) {
                        loadNextPage(tag);
                    }
                }
            }
        });
        //下拉刷新
        pullRefreshView.setRefreshListener(new PullRefreshView.RefreshListener() {
            @Override
            public void onRefresh(PullRefreshView sender) {
                // The refresh starts 200 ms after the pull, and refreshList gets this view's own
                // tag, not columnIndex.
                myHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshList(tag);
                    }
                }, 200);
            }
        });
        //列表点击
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Taps are ignored when no user is logged in.
                if (user.isLogin()) {
                    listBtnClick(adapter, position);
                }
            }
        });
        return pullRefreshView;
    }

    //获取对应列表分类的一个标识字符串
    public String columnSign(int tag){
        // For example, tag 2 gives "TicketPackageList_2", the key used in every map.
        return "TicketPackageList_" + tag;
    }

    //列表点击事件
    public void listBtnClick(TicketPackageListAdapter adapter,int position){
        try {
            // Opens the detail fragment for the tapped row's ID; a missing row does nothing, and
            // exceptions are only printed.
            ContentValues rowValues = adapter.getItem(position);
            if (rowValues != null) {
                TicketPackageShow ticketPackageShow = new TicketPackageShow();
                ticketPackageShow.ID = rowValues.getAsInteger("ID");
                startFragment(ticketPackageShow);
            }
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    //刷新列表
    public void refreshList(int tag){
        try {
            // When offline, the pull-to-refresh spinner is ended here, because no response will
            // come to end it; otherwise page 1 is requested.
            if (!myFunc.isEnableInternet(myContext)) {
                dropHUD.showNoNetworkFail();
                String columnSign = columnSign(tag);
                PullRefreshView pullRefreshView = pullRefreshViewHashMap.get(columnSign);
                if (pullRefreshView != null) {
                    pullRefreshView.finishRefresh();
                }
            }
            else{
                loadList(tag,1);
            }
        }
        catch (Exception ignored){}
    }

    // 加载下一页
    public void loadNextPage(int tag) {
        try {
            String columnSign = columnSign(tag);
            TicketPackageListAdapter adapter = adapterHashMap.get(columnSign);
            // The adapter is missing when the column's view has not been built, and then nothing
            // loads.
            if (adapter != null) {
                if (adapter.hasNextPage()) {
                    loadList(tag, adapter.getNextPage());
                }
            }
        } catch (Exception ignored) {
        }
    }

    // 获取列表数据
    public void loadList(int tag, int page) {
        // There are three outcomes: offline shows a failure, an idle loader sends the request, and
        // a busy loader drops the request and only ends the pull-to-refresh spinner.
        if (!myFunc.isEnableInternet(myContext)) {
            dropHUD.showNoNetworkFail();
        }
        else if (!loadingView.isStarting) {
            // Kind carries the column tag, and loadListCall reads it back to find which column's
            // maps to update.
            ContentValues requestDataDic = new ContentValues();

            //服务器地址
            requestDataDic.put("MainUrl", "https://203.0.113.10/");
            //api 服务器地址
            requestDataDic.put("LessUrl", "https://api.ticket-shop.example/");

            //脚本路径
            requestDataDic.put("ScriptPath", "api/bigcustomer/TicketPackageList.php");
            //用户登录时Token
            requestDataDic.put("Token", user.loginToken());

            //列表类别，即栏目序号
            requestDataDic.put("Kind", tag);
            //当前页码
            requestDataDic.put("Page",page);
            //每页条数
            requestDataDic.put("PageSize",10);

            //用户归属地
            ContentValues rowUser = user.detail();
            ContentValues rowUserSub =  user.subDetail();
            // The location fields come from the user record for the BigCustomer role, from the
            // sub-account record for BigCustomerSub, and are left out for any other role.
            if(rowUser.getAsString("Role").equals("BigCustomer")){
                requestDataDic.put("Province",rowUser.getAsString("Province"));
                requestDataDic.put("City",rowUser.getAsString("City"));
                requestDataDic.put("District",rowUser.getAsString("District"));
            }
            else if(rowUser.getAsString("Role").equals("BigCustomerSub")){
                requestDataDic.put("Province",rowUserSub.getAsString("Province"));
                requestDataDic.put("City",rowUserSub.getAsString("City"));
                requestDataDic.put("District",rowUserSub.getAsString("District"));
            }
            // The callback is given by method name, and loadListCall receives this same
            // requestDataDic together with the response text.
            apiRequest.get(requestDataDic, "loadListCall");
            //启动loadingView
            loadingView.startAnimation();
        }
        else if (pullRefreshViewHashMap.get(columnSign(tag)) != null) {
            // The dropped request is not queued; loadListCall later reloads the current column if
            // it is still unloaded.
            pullRefreshViewHashMap.get(columnSign(tag)).finishRefresh();
        }
    }

    public void loadListCall(final ContentValues requestDataDic, final String returnText) {
        // The response is handled inside a Runnable posted to myHandler, and all list and view
        // updates happen there.
        myHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Kind from the request, not columnIndex, picks the column, so a response is
                    // written to the column that asked for it even when the user has since
                    // switched columns.
                    String columnSign = columnSign(requestDataDic.getAsInteger("Kind"));
                    PullRefreshView pullRefreshView = pullRefreshViewHashMap.get(columnSign);
                    TicketPackageListAdapter adapter = adapterHashMap.get(columnSign);
                    List<ContentValues> dataList = dataListHashMap.get(columnSign);
                    try {
                        if (!returnText.equals("")) {
                            JSONObject json = new JSONObject(returnText);
                            if (json.has("Result")) {
                                //数据加载成功
                                if (json.getInt("Result") == 1) {
                                    JSONArray resultArr = json.getJSONArray("ResultArr");
                                    // pageArr is replaced from the response before getThisPage is
                                    // read below.
                                    adapter.pageArr = myFunc.jsonObjectToContentValues(json.getJSONObject("PageArr"));
                                    //列表设置
                                    if (adapter.getThisPage() == 1) {
                                        //先清空
                                        dataList.clear();
                                        // Page 1 replaces the whole list, while later pages are
                                        // merged row by row through checkAndWriteToArr.
                                        for (int i = 0; i < resultArr.length(); i++) {
                                            dataList.add(myFunc.jsonObjectToContentValues(resultArr.getJSONObject(i)));
                                        }
                                    }
                                    else{
                                        for (int i = 0; i < resultArr.length(); i++) {
                                            adapter.checkAndWriteToArr(dataList,myFunc.jsonObjectToContentValues(resultArr.getJSONObject(i)));
                                        }
                                    }
                                    dataListHashMap.put(columnSign, dataList);
                                    // setList is given the same list the adapter was built with,
                                    // and notifyDataSetChanged redraws the rows.
                                    adapter.setList(dataList);
                                    adapter.notifyDataSetChanged();
                                }
                                //身份过期
                                else if (json.getInt("Result") == -1) {
                                    // Result -1 clears the stored user and shows login; any other
                                    // non-1 value shows the server's Message, and a response
                                    // without Result shows nothing.
                                    user.clearUserDic();
                                    user.checkLogin(fragmentManager);
                                }
                                //逻辑错误
                                else {
                                    dropHUD.showFailText(json.getString("Message"));
                                }
                            }
                        }
                        //无返回内容
                        else {
                            // An empty response text counts as a network failure.
                            dropHUD.showNetworkFail();
                        }
                    } catch (Exception e) {
                        System.out.println("loadListCall Exception A:" + e);
                    } finally {
                        // The finally block runs on success, parse errors and server errors alike,
                        // so the spinner and loading view always stop and loadList can send again.
                        pullRefreshView.finishRefresh();
                        //停止loadingView
                        if (loadingView.isStarting){
                            loadingView.stopAnimation();
                        }
                        //加载中切换到的栏目
                        if (requestDataDic.getAsInteger("Kind").intValue() != columnIndex && adapterHashMap.get(columnSign(columnIndex)).isFirstLoad()) {
                            // If the user switched columns during the load, the new column's own
                            // loadList was skipped. For example, while Kind 0 loads the user
                            // swipes to column 2; here Kind 0 differs from 2 and column 2 has not
                            // loaded yet, so page 1 of column 2 is fetched.
                            loadList(columnIndex, 1);
                        }
                    }
                } catch (Exception e) {
                    System.out.println("loadListCall Exception B:" + e);
                }
            }
        });
    }
}
