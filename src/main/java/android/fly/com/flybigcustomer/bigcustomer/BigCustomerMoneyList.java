/*
 * Shows a money-detail screen with four tabs, each holding its own pull-to-refresh list that pages
 * in rows fetched from the server. The tab bar and the horizontal page scroller mirror each
 * other's selection. Each tab's list view is built lazily the first time its page is needed. When
 * built, it registers the tab's data list, adapter and refresh view in three maps keyed by
 * columnSign(index). Loading goes through loadList, which sends one request at a time while the
 * loading animation runs. loadListCall fills the tab named by the request's Kind and then loads
 * the current tab if it was switched to during the request. Tapping a row opens a dialog with that
 * row's full detail.
 */
package android.fly.com.flybigcustomer.bigcustomer;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.fly.com.flybigcustomer.R;
import android.fly.com.flybigcustomer.inc.MyFunction;
import android.fly.com.flybigcustomer.myui.MyDialog;
import android.fly.com.flybigcustomer.myui.MyFragment;
import android.fly.com.flybigcustomer.myview.MyColorString;
import android.fly.com.flybigcustomer.myview.MySegColumn;
import android.fly.com.flybigcustomer.myview.MySegColumnListener;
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
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Per-tab state lives in maps keyed by columnSign, so the index of a tab, its page in
 * pageScrollView and its segment in mySegColumn must stay aligned.
 */
public class BigCustomerMoneyList extends MyFragment {

    private MySegColumn mySegColumn = null;

    private PageScrollView pageScrollView = null;

    /**
     * Index of the tab that is currently shown. changeToPage updates it, and the deferred loads
     * compare against it to decide whether to fetch.
     */
    private Integer columnIndex;

    /**
     * Tab titles, in page order; its size sets both the page count and each segment's width.
     */
    private ArrayList<String> columnNameArr;

    /**
     * The list view for each tab, created once and then moved between the wrapper layouts that
     * pageScrollView hands out.
     */
    private HashMap<String,PullRefreshView> columnSonViewDic = null;

    /**
     * Holds the same PullRefreshView objects as columnSonViewDic. The load and refresh paths use
     * it to stop the refresh spinner of a given tab.
     */
    private HashMap<String,PullRefreshView> pullRefreshViewHashMap = null;

    /**
     * The row list that backs each tab's adapter. Page 1 replaces its contents and later pages are
     * merged into it.
     */
    private HashMap<String,List<ContentValues>> dataListHashMap = null;

    private HashMap<String,BigCustomerMoneyListAdapter> adapterHashMap = null;

    /**
     * One detail layout, inflated on first tap and reused by every later detail dialog.
     */
    private LinearLayout bigcustomerMoneyDetailLayout = null;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bigcustomer_money_list, container, false);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // State is created only on the first start. A later onActivityCreated reuses the existing
        // maps, so tabs that are already loaded keep their rows and their selected index.
        if (isFirstStart){
            columnIndex = 0;
            columnNameArr = new ArrayList<String>();
            columnNameArr.add("全部");
            columnNameArr.add("收入");
            columnNameArr.add("支出");
            columnNameArr.add("处理中");
            columnSonViewDic = new HashMap<String,PullRefreshView>();
            pullRefreshViewHashMap = new HashMap<String,PullRefreshView>();
            dataListHashMap = new HashMap<String,List<ContentValues>>();
            adapterHashMap = new HashMap<String,BigCustomerMoneyListAdapter>();
        }

        mySegColumn = (MySegColumn)findViewById(R.id.MySegColumn);
        mySegColumn.setMySegColumnListener(new MySegColumnListener() {
            @Override
            public void itemClick(int itemIndex) {
                mySegColumnItemClick(itemIndex);
            }
        });

        setNavigationTitle("资金明细");
        setBackButtonDefault();

        drawTopView();
        drawPageScrollView();

    }


    /**
     * When the back stack changes and this fragment is truly visible again, it redraws the current
     * tab after 500 ms. It also clears any refresh or loading indicator left running while another
     * screen was on top.
     */
    @Override
    public void onFragmentManagerBackStackChanged() {
        super.onFragmentManagerBackStackChanged();
        if (isTrueVisible() == true) {
            myHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Any exception is swallowed here, for example a null adapter when the current
                    // tab's view has not been built yet.
                    try{
                        String ThisColumnSign = columnSign(columnIndex);
                        BigCustomerMoneyListAdapter ThisAdapter = adapterHashMap.get(ThisColumnSign);
                        PullRefreshView ThisPullRefreshView = pullRefreshViewHashMap.get(ThisColumnSign);
                        ThisAdapter.notifyDataSetChanged();
                        ThisPullRefreshView.finishRefresh();
                        if (loadingView.isStarting){
                            loadingView.stopAnimation();
                        }
                    }catch (Exception e){

                    }
                }
            },500);
        }
    }


    public void drawTopView(){

        mySegColumn.setDefault(2);
        mySegColumn.itemTitleArr = columnNameArr;
        mySegColumn.itemSelectedIndex = columnIndex;
        // The 40 pixels are shared out evenly across the tabs: with screenWidth 1080 and four
        // titles, each segment is (1080-40)/4 = 260 wide.
        mySegColumn.itemWidth = (MyFunction.screenWidth-40)/columnNameArr.size();
        mySegColumn.reloadData();

    }


    /**
     * A tap on the tab bar only scrolls the pager. The change of columnIndex and any first load
     * happen in changeToPage when the pager reports the new page.
     */
    public void mySegColumnItemClick(int itemIndex){

        if (pageScrollView.nowPage != mySegColumn.itemSelectedIndex){
            pageScrollView.selectPage(mySegColumn.itemSelectedIndex);
        }

    }


    /**
     * The pager asks this listener for views. viewForPage creates a new wrapper, while
     * changeViewTag refills a wrapper that is being reused. Both make sure the tab's list view
     * exists first, and building it is what fills the three per-tab maps.
     */
    public void drawPageScrollView(){

        pageScrollView = (PageScrollView)findViewById(R.id.PageScrollView);
        pageScrollView.setPageScrollViewListener(new PageScrollViewListener() {
            @Override
            public View viewForPage(int index) {

                String ThisColumnSign = columnSign(index);

                if (columnSonViewDic.containsKey(ThisColumnSign) == false){
                    PullRefreshView addView = drawColumnSonView(index);
                    columnSonViewDic.put(ThisColumnSign,addView);
                }

                // Each page gets a fresh wrapper layout, and the cached list view is moved into
                // it.
                LinearLayout addLinearLayout = (LinearLayout)mInflater.inflate(R.layout.public_linearlayout, null, false);

                // A view can have only one parent, so the cached list view is detached from its
                // previous wrapper before addView. Otherwise Android throws an
                // IllegalStateException.
                LinearLayout oldLinearLayout = (LinearLayout)(columnSonViewDic.get(ThisColumnSign).getParent());
                if (oldLinearLayout != null){
                    oldLinearLayout.removeView(columnSonViewDic.get(ThisColumnSign));
                }
                addLinearLayout.addView(columnSonViewDic.get(ThisColumnSign));

                return addLinearLayout;
            }

            @Override
            public int totalPage() {
                return columnNameArr.size();
            }

            @Override
            public boolean showPageControll() {
                return false;// 不显示分页指示
            }

            @Override
            public int autoScrollSeconds() {
                return 0;// 不做自动滚动
            }

            @Override
            public int defaultPage() {
                return columnIndex;// 默认显示当前栏目
            }

            // Called when the pager reuses an existing wrapper to show toPage. The wrapper is
            // emptied and then receives that page's list view, detached from wherever it was
            // before.
            @Override
            public void changeViewTag(View changeView,int fromPage,int toPage) {
                try{
                    String ThisColumnSign = columnSign(toPage);
                    if (columnSonViewDic.containsKey(ThisColumnSign) == false){
                        PullRefreshView addView = drawColumnSonView(toPage);
                        columnSonViewDic.put(ThisColumnSign,addView);
                    }

                    LinearLayout addLinearLayout = (LinearLayout) changeView;
                    addLinearLayout.removeAllViews();

                    LinearLayout oldLinearLayout = (LinearLayout)(columnSonViewDic.get(ThisColumnSign).getParent());
                    if (oldLinearLayout != null){
                        oldLinearLayout.removeView(columnSonViewDic.get(ThisColumnSign));
                    }
                    addLinearLayout.addView(columnSonViewDic.get(ThisColumnSign));

                }catch (Exception e){
                    System.out.println(e);
                }
            }

            // Keeps the tab bar in step after a swipe. The check avoids re-selecting the segment
            // that was already chosen by a tap.
            @Override
            public void changeToPage(int index) {
                if (mySegColumn.itemSelectedIndex != index){
                    mySegColumn.selectItem(index);
                }

                columnIndex = index;

                String ThisColumnSign = columnSign(index);
                // The adapter is assumed to exist because the page's view was built before it was
                // shown. Only a tab that has never loaded fetches page 1 here, so switching back
                // to a loaded tab keeps its rows.
                BigCustomerMoneyListAdapter ThisAdapter = adapterHashMap.get(ThisColumnSign);
                if (ThisAdapter.isFirstLoad()){
                    loadList(index,1);
                }

            }
        });
        pageScrollView.reloadData();

    }


    /**
     * Builds one tab's list and registers its data list, adapter and refresh view under the tab's
     * sign. These map entries are what loadList, loadListCall and the back-stack handler look up
     * later, so they must be written before any load finishes.
     */
    @SuppressLint("InflateParams")
    public PullRefreshView drawColumnSonView(int index){

        String ThisColumnSign = columnSign(index);
        PullRefreshView ThisPullRefreshView = (PullRefreshView)mInflater.inflate(R.layout.public_pullrefreshview, null, false);
        ThisPullRefreshView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
        // The tab index is stored as the view's tag.
        ThisPullRefreshView.setTag(index);

        List<ContentValues> dataList = new ArrayList<ContentValues>();
        final BigCustomerMoneyListAdapter adapter = new BigCustomerMoneyListAdapter(myContext,dataList);
        ListView contentListView = (ListView)ThisPullRefreshView.findViewById(R.id.ListView);
        contentListView.setAdapter(adapter);

        dataListHashMap.put(ThisColumnSign,dataList);
        adapterHashMap.put(ThisColumnSign,adapter);
        pullRefreshViewHashMap.put(ThisColumnSign,ThisPullRefreshView);

        contentListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Requests the next page when the last row comes into view. For example, first
                // visible 5 plus 6 visible reaches a total of 11. The check needs more than one
                // item and a further page reported by the adapter.
                if ((totalItemCount > 1) && ((firstVisibleItem + visibleItemCount)>= totalItemCount) && (adapter.hasNextPage())){
                    loadNextPage(index);
                }
            }
        });

        ThisPullRefreshView.setRefreshListener(new PullRefreshView.RefreshListener() {
            @Override
            public void onRefresh(PullRefreshView pullRefreshView) {
                // The refresh is delayed by 200 ms and then goes through refreshList, which checks
                // the network before loading page 1.
                int timeOut = 200;
                myHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshList(index);
                    }
                },timeOut);
            }
        });

        contentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Details open only for a logged-in user; otherwise the tap does nothing.
                if (user.isLogin() == true){
                    listBtnClick(adapter,position);
                }
            }
        });

        // Tabs are built ahead of being shown, so after 500 ms only the tab that is still current
        // fetches page 1. Other tabs wait until changeToPage finds their adapter unloaded.
        int timeOut = 500;
        myHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (index == columnIndex) {
                    loadList(columnIndex, 1);
                }
            }
        },timeOut);

        return ThisPullRefreshView;

    }


    /**
     * Key for all per-tab maps, for example index 2 gives "BigCustomerMoneyList_2".
     */
    public String columnSign(int index){

        return "BigCustomerMoneyList_" + index;

    }


    /**
     * Fills the shared detail layout from the tapped row and shows it in a dialog with a close
     * button. Any exception, such as a missing TotalAmount, is printed and no dialog appears.
     */
    public void listBtnClick(BigCustomerMoneyListAdapter adapter,int position){

        try{
            ContentValues rowContentValues = adapter.getItem(position);
            // The layout is inflated only once. The previous dialog may still be its parent, so
            // that parent is emptied before the layout goes into a new dialog.
            if (bigcustomerMoneyDetailLayout == null){
                bigcustomerMoneyDetailLayout = (LinearLayout)mInflater.inflate(R.layout.bigcustomer_money_list_detail, null, false);
            }
            if (bigcustomerMoneyDetailLayout.getParent()!=null){
                ((ViewGroup) (bigcustomerMoneyDetailLayout.getParent())).removeAllViews();// 报异常：被addView到新的视图时，一定要detach一次
            }

            ((TextView)bigcustomerMoneyDetailLayout.findViewById(R.id.CellOrderNum)).setText(rowContentValues.getAsString("OrderNum"));
            ((TextView)bigcustomerMoneyDetailLayout.findViewById(R.id.CellKindName)).setText(rowContentValues.getAsString("KindName"));
            ((TextView)bigcustomerMoneyDetailLayout.findViewById(R.id.CellInfo)).setText(rowContentValues.getAsString("Info"));
            MyColorString amountColorString = new MyColorString();
            // The amount is drawn in the red color and followed by an uncolored unit suffix.
            amountColorString.append(rowContentValues.getAsDouble("TotalAmount")+"",myContext.getResources().getColor(R.color.redColor));
            amountColorString.append(" 元");
            ((TextView)bigcustomerMoneyDetailLayout.findViewById(R.id.CellAmount)).setText(amountColorString.getString());
            ((TextView)bigcustomerMoneyDetailLayout.findViewById(R.id.CellMark)).setText(myFunc.getMarkText(rowContentValues.getAsString("Mark")));
            ((TextView)bigcustomerMoneyDetailLayout.findViewById(R.id.CellInputer)).setText(rowContentValues.getAsString("Inputer"));
            ((TextView)bigcustomerMoneyDetailLayout.findViewById(R.id.CellAddTime)).setText(rowContentValues.getAsString("AddTime"));
            LinearLayout linearLayoutCompleteTime = (LinearLayout)bigcustomerMoneyDetailLayout.findViewById(R.id.LinearLayoutCompleteTime);
            // The completion-time row is shown only when the row has a CompleteTime key, so
            // entries without one hide the whole line.
            if (rowContentValues.containsKey("CompleteTime")){
                linearLayoutCompleteTime.setVisibility(View.VISIBLE);
                ((TextView)bigcustomerMoneyDetailLayout.findViewById(R.id.CellCompleteTime)).setText(rowContentValues.getAsString("CompleteTime"));
            }else {
                linearLayoutCompleteTime.setVisibility(View.GONE);
            }

            new MyDialog.Builder(myContext)
                    .setContentView(bigcustomerMoneyDetailLayout)
                    .setPositiveButton("关闭",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                        }
                    })
                    .create()
                    .show();
        }catch (Exception e){
            System.out.println(e);
        }

    }


    /**
     * When the network is off, the tab's refresh spinner is stopped here. Without this, a
     * pull-to-refresh would spin with no request behind it.
     */
    public void refreshList(int refreshIndex){

        try{
            if (myFunc.isEnableInternet(myContext) == false){

                dropHUD.showNoNetworkFail();
                String ThisColumnSign = columnSign(refreshIndex);
                PullRefreshView ThisPullRefreshView = pullRefreshViewHashMap.get(ThisColumnSign);
                if (ThisPullRefreshView != null){
                    ThisPullRefreshView.finishRefresh();
                }

            }else {

                loadList(refreshIndex,1);

            }
        }catch (Exception e){

        }

    }


    /**
     * Asks the tab's adapter which page comes next and loads it. Nothing happens when the tab has
     * no adapter yet or no further page.
     */
    public void loadNextPage(int index){

        try{
            String ThisColumnSign = columnSign(index);
            BigCustomerMoneyListAdapter ThisAdapter = adapterHashMap.get(ThisColumnSign);
            if (ThisAdapter != null){
                if (ThisAdapter.hasNextPage() == true){
                    int LoadThisPage = ThisAdapter.getNextPage();
                    loadList(index,LoadThisPage);
                }
            }
        }catch (Exception e){

        }

    }


    /**
     * Sends at most one request at a time. While the loading animation runs, a new call only stops
     * that tab's refresh spinner and drops the request. loadListCall later loads the current tab
     * if it was skipped this way.
     */
    public void loadList(int index,int LoadThisPage){

        if (myFunc.isEnableInternet(myContext) == false){

            dropHUD.showNoNetworkFail();

        }else {

            if (loadingView.isStarting == false){

                ContentValues requestDataDic = new ContentValues();
                requestDataDic.put("MainUrl","https://203.0.113.10/");
                requestDataDic.put("LessUrl","https://api.example/");
                requestDataDic.put("ScriptPath","api/bigcustomer/MoneyList.php");
                requestDataDic.put("Token",user.loginToken());
                // The tab index travels in the request as Kind. loadListCall reads it back to find
                // which tab the response belongs to, which matters when the user switched tabs
                // during the request.
                requestDataDic.put("Kind",index);
                requestDataDic.put("Page",LoadThisPage);
                requestDataDic.put("PageSize",10);

                apiRequest.get(requestDataDic,"loadListCall");
                loadingView.startAnimation();

            } else if (pullRefreshViewHashMap.get(columnSign(index)) != null) {
                pullRefreshViewHashMap.get(columnSign(index)).finishRefresh();
            }

        }

    }


    /**
     * 加载资金明细列表回调
     * @param returnText 响应字符串
     */
    public void loadListCall(final ContentValues requestDataDic,final String returnText){
        // The response is handled through myHandler so that the adapters and views are updated on
        // the handler's thread.
        myHandler.post(new Runnable() {
            @Override
            public void run() {

                try{
                    int Kind = requestDataDic.getAsInteger("Kind");
                    String ThisColumnSign = columnSign(Kind);
                    PullRefreshView ThisPullRefreshView = pullRefreshViewHashMap.get(ThisColumnSign);
                    BigCustomerMoneyListAdapter ThisAdapter = adapterHashMap.get(ThisColumnSign);
                    List<ContentValues> dataList = dataListHashMap.get(ThisColumnSign);
                    try{
                        if (returnText.length() != 0) {// 加载成功
                            JSONObject returnJson = new JSONObject(returnText);
                            if (returnJson.has("Result")){
                                if (returnJson.getInt("Result") == 1) {// 执行成功
                                    if (returnJson.has("RowMember")){// 更新当前登录会员数据
                                        JSONObject rowUser = returnJson.getJSONObject("RowMember");
                                        user.writeUserDic(rowUser);
                                    }

                                    JSONArray ResultArr = returnJson.getJSONArray("ResultArr");
                                    // The paging info from the response is stored first.
                                    // getThisPage then reflects the page the server returned, and
                                    // that decides between replace and merge.
                                    ThisAdapter.pageArr = myFunc.jsonObjectToContentValues(returnJson.getJSONObject("PageArr"));
                                    // Page 1 replaces the tab's rows, so a refresh drops stale
                                    // entries. Later pages are appended through
                                    // checkAndWriteToArr, which skips rows whose ID is already
                                    // listed, so repeated scroll triggers do not duplicate rows.
                                    if (ThisAdapter.getThisPage() == 1){
                                        dataList.clear();
                                        for (int I = 0; I < ResultArr.length(); I++) {
                                            JSONObject dataDic = ResultArr.getJSONObject(I);
                                            dataList.add(myFunc.jsonObjectToContentValues(dataDic));
                                        }
                                    }else{
                                        for (int I = 0; I < ResultArr.length(); I++) {
                                            JSONObject dataDic = ResultArr.getJSONObject(I);
                                            checkAndWriteToArr(dataList,myFunc.jsonObjectToContentValues(dataDic));
                                        }
                                    }

                                    dataListHashMap.put(ThisColumnSign,dataList);
                                    ThisAdapter.setList(dataList);
                                    ThisAdapter.notifyDataSetChanged();

                                } else if (returnJson.getInt("Result") == -1){
                                    user.clearUserDic();// 会员身份已过期
                                    user.checkLogin(fragmentManager);// 调转到登录界面
                                } else {
                                    dropHUD.showFailText(returnJson.getString("Message"));// 提示错误原因
                                }
                            }
                        } else {
                            dropHUD.showNetworkFail();
                        }
                    } catch (Exception e){
                        System.out.println("loadListCall Exception B:" + e);
                        dropHUD.showNetworkFail();
                    } finally {

                        // Runs for every outcome, so the spinner and loading animation never stay
                        // on after a response.
                        ThisPullRefreshView.finishRefresh();
                        if (loadingView.isStarting){
                            loadingView.stopAnimation();
                        }
                        // 加载中切换到的栏目
                        if (Kind != columnIndex && adapterHashMap.get(columnSign(columnIndex)).isFirstLoad()){
                            loadList(columnIndex,1);
                        }

                    }
                }catch (Exception e){
                    System.out.println("loadListCall Exception A:" + e);
                }

            }
        });
    }


    /**
     * Appends dataDic unless a row with the same ID is already in the list; the check is a linear
     * scan. If an existing row has no ID, the comparison throws, the exception is printed and the
     * new row is not added.
     */
    public void checkAndWriteToArr(List<ContentValues> dataList,ContentValues dataDic){

        try{
            boolean canWrite = true;
            for (int I = 0; I < dataList.size(); I++) {
                ContentValues existingRow = dataList.get(I);
                if (existingRow.getAsInteger("ID").equals(dataDic.getAsInteger("ID"))){
                    canWrite = false;
                    break;
                }
            }
            if (canWrite){
                dataList.add(dataDic);
            }
        }catch (Exception e){
            System.out.println("checkAndWriteToArr Exception:" + e);
        }

    }


}
