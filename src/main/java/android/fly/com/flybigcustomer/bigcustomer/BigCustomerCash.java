/*
 * A two-page fragment for withdrawing money to a bank. Page 0 is a form that shows the user's bank
 * details and available balance, with an amount field and a submit button. Page 1 is a paged,
 * pull-to-refresh list of past withdrawals. A segmented header and a PageScrollView are kept in
 * step: tapping a segment selects the page, and changeToPage selects the segment and records
 * columnIndex. Each page's content is built once by drawColumnSonView, cached under columnSign,
 * and moved into whatever container the scroll view supplies. Submits go through submitCall and
 * list loads through loadListCall; both run their UI work via myHandler.
 */
package android.fly.com.flybigcustomer.bigcustomer;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.fly.com.flybigcustomer.R;
import android.fly.com.flybigcustomer.inc.MyFunction;
import android.fly.com.flybigcustomer.myui.MyDialog;
import android.fly.com.flybigcustomer.myui.MyFragment;
import android.fly.com.flybigcustomer.myview.MyNumEditText;
import android.fly.com.flybigcustomer.myview.MySegColumn;
import android.fly.com.flybigcustomer.myview.MySegColumnListener;
import android.fly.com.flybigcustomer.myview.PageScrollView;
import android.fly.com.flybigcustomer.myview.PageScrollViewListener;
import android.fly.com.flybigcustomer.myview.PullRefreshView;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BigCustomerCash extends MyFragment {

    private MySegColumn mySegColumn = null;
    private PageScrollView pageScrollView = null;
    /**
     * Cache of each page's content view, keyed by columnSign(index), so the form and the list
     * survive the scroll view swapping its containers.
     */
    private HashMap<String,View> columnSonViewDic = null;

    private TextView bankNameTextView = null;
    private TextView userNameTextView = null;
    private TextView bankNumTextView = null;
    private TextView totalLeftTextView = null;
    private MyNumEditText amountEditText = null;
    private Button submitButton = null;

    PullRefreshView pullRefreshView = null;
    /**
     * The same list object is handed to the adapter; loadListCall fills it in place and then
     * passes it back through setList.
     */
    private List<ContentValues> dataList = null;
    private BigCustomerCashAdapter adapter = null;
    private ArrayList<String> columnNameArr;
    /**
     * Index of the page currently shown; defaultPage returns it when the scroll view is rebuilt.
     */
    private Integer columnIndex;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bigcustomer_cash, container, false);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // These fields are set up only when isFirstStart is true, so a later onActivityCreated on
        // the same instance keeps the chosen page and the cached views.
        if (isFirstStart){
            columnIndex = 0;
            columnNameArr = new ArrayList<String>();
            columnNameArr.add("我要提现");
            columnNameArr.add("提现记录");
            columnSonViewDic = new HashMap<String,View>();
        }
        mySegColumn = (MySegColumn) findViewById(R.id.MySegColumn);
        mySegColumn.setMySegColumnListener(new MySegColumnListener() {
            @Override public void itemClick(int itemIndex) {
                mySegColumnItemClick(itemIndex);
            }
        });
        setNavigationTitle("提现到银行");
        setBackButtonDefault();

        drawTopView();
        drawPageScrollView();
    }
    public void onDestroy() {
        // Closes the soft keyboard bound to the amount field before the fragment goes away.
        hiddenKeyboard();
        super.onDestroy();
    }
    public void onFragmentManagerBackStackChanged(){
        super.onFragmentManagerBackStackChanged();
        //判断是否可见状态
        if (isTrueVisible()){
            // Re-reads the balance and bank details whenever this fragment becomes visible again
            // after a back-stack change.
            showCashInfo();
        }
    }
    public void drawTopView(){
        mySegColumn.setDefault(2);
        mySegColumn.itemTitleArr = columnNameArr;
        mySegColumn.itemSelectedIndex = columnIndex;
        // Splits the screen width minus 40 evenly across the columns, e.g. a 1080-wide screen with
        // two titles gives (1080 - 40) / 2 = 520.
        mySegColumn.itemWidth = (MyFunction.screenWidth - 40) / columnNameArr.size();
        mySegColumn.reloadData();
    }
    public void mySegColumnItemClick(int itemIndex){
        // Only moves the pager when the tapped segment differs from the visible page, which avoids
        // a redundant page change.
        if (pageScrollView.nowPage != mySegColumn.itemSelectedIndex){
            pageScrollView.selectPage(mySegColumn.itemSelectedIndex);
        }
    }

    public void drawPageScrollView(){
        pageScrollView = (PageScrollView) findViewById(R.id.PageScrollView);
        pageScrollView.setPageScrollViewListener(new PageScrollViewListener() {
            // Wraps the cached view in a freshly inflated LinearLayout. An Android view can have
            // only one parent, so it is detached from any old container first; otherwise addView
            // would throw IllegalStateException.
            public View viewForPage(int pageIndex){
                String columnSign = columnSign(pageIndex);
                if (!columnSonViewDic.containsKey(columnSign)){
                    columnSonViewDic.put(columnSign,drawColumnSonView(pageIndex));
                }
                LinearLayout linearLayout = (LinearLayout) mInflater.inflate(R.layout.public_linearlayout,null,false);
                LinearLayout parentViewGroup = (LinearLayout) columnSonViewDic.get(columnSign).getParent();
                if (parentViewGroup != null){
                    parentViewGroup.removeView(columnSonViewDic.get(columnSign));
                }
                linearLayout.addView(columnSonViewDic.get(columnSign));
                return linearLayout;
            }
            public int autoScrollSeconds(){
                return 0;
            }
            public boolean showPageControll(){
                return false;
            }
            public int totalPage(){
                return columnNameArr.size();
            }
            public int defaultPage(){
                return columnIndex;
            }
            // Reuses an existing container for page tag: empties it, detaches the cached view from
            // wherever it is, and attaches it here. Errors are printed, not rethrown.
            public void changeViewTag(View view,int frontTag,int tag){
                try {
                    String columnSign = columnSign(tag);
                    if (!columnSonViewDic.containsKey(columnSign)) {
                        columnSonViewDic.put(columnSign, drawColumnSonView(tag));
                    }
                    LinearLayout linearLayout = (LinearLayout) view;
                    linearLayout.removeAllViews();
                    LinearLayout parentViewGroup = (LinearLayout) columnSonViewDic.get(columnSign).getParent();
                    if (parentViewGroup != null) {
                        parentViewGroup.removeView(columnSonViewDic.get(columnSign));
                    }
                    linearLayout.addView(columnSonViewDic.get(columnSign));
                }
                catch(Exception ex){
                    System.out.println(ex);
                }
            }
            // Keeps the header in step with swipes. The first visit to the records page, while the
            // adapter reports its first load, fetches page 1; every other case refreshes the cash
            // info.
            public void changeToPage(int index){
                if (mySegColumn.itemSelectedIndex != index) {
                    mySegColumn.selectItem(index);
                }
                columnIndex = index;
                if (index == 1 && adapter.isFirstLoad()){
                    loadList(1);
                }
                else {
                    showCashInfo();
                }
            }
        });
        // Builds the pages through the listener above, starting at defaultPage.
        pageScrollView.reloadData();
    }

    /**
     * Index 0 builds the withdrawal form and any other index builds the records list. Both
     * branches assign fields of this fragment, so each index should be built only once, which the
     * columnSonViewDic cache ensures.
     */
    public View drawColumnSonView(int index){
        View view = null;
        if (index == 0){
            ScrollView scrollView = (ScrollView) mInflater.inflate(R.layout.bigcustomer_cash_submit, null, false);
            view = scrollView;
            scrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
            scrollView.setTag(index);

            bankNameTextView = (TextView) scrollView.findViewById(R.id.CellBankName);
            userNameTextView = (TextView) scrollView.findViewById(R.id.CellUserName);
            bankNumTextView = (TextView) scrollView.findViewById(R.id.CellBankNum);
            totalLeftTextView = (TextView) scrollView.findViewById(R.id.CellTotalLeft);
            amountEditText = (MyNumEditText) scrollView.findViewById(R.id.CellAmount);
            // Links the field to the fragment's own numeric keyboard and passes a limit of 11;
            // init() runs last, after these settings are in place.
            amountEditText.myNumKeyboard = myNumKeyboard;
            amountEditText.myNumKeyboardFHType = 2;
            amountEditText.setInputLimit(11);
            amountEditText.init();
            submitButton = (Button) scrollView.findViewById(R.id.SubmitButton);
            submitButton.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v){
                    submitButtonClick();
                }
            });
            // showCashInfo does nothing while bankNameTextView is null, so it is called here,
            // right after the form's views exist.
            showCashInfo();
        }
        else {
            pullRefreshView = (PullRefreshView) mInflater.inflate(R.layout.public_pullrefreshview, null, false);
            view = pullRefreshView;
            pullRefreshView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
            pullRefreshView.setTag(index);
            // The list and adapter exist only once page 1 has been built, so loadList and the
            // paging calls depend on that page having been drawn.
            dataList = new ArrayList<ContentValues>();
            adapter = new BigCustomerCashAdapter(myContext, dataList);
            ListView listView = (ListView)pullRefreshView.findViewById(R.id.ListView);
            listView.setAdapter(adapter);
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override public void onScrollStateChanged(AbsListView view, int scrollState) {
                }
                @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Detects scrolling to the bottom: with firstVisibleItem 5 and
                    // visibleItemCount 6, lastItemIndex is 11, which is at least a totalItemCount
                    // of 11, so the next page loads. Lists of one item or fewer never trigger it.
                    int lastItemIndex = firstVisibleItem + visibleItemCount;
                    if (totalItemCount > 1 && lastItemIndex >= totalItemCount) {
                        if (adapter.hasNextPage())
                        {
                            //自动加载下一页
                            loadNextPage();
                        }
                    }
                }
            });
            pullRefreshView.setRefreshListener(new PullRefreshView.RefreshListener() {
                public void onRefresh(PullRefreshView view) {
                    // 刷新处理，例如重新执行获取数据线程
                    myHandler.postDelayed(new Runnable(){
                        public void run(){
                            refreshList();
                        }
                    },200);
                }
            });
        }
        return view;
    }
    /**
     * Builds the cache key for a page, e.g. index 1 gives "BigCustomerCash_1".
     */
    public String columnSign(int index){
        return "BigCustomerCash_" + index;
    }


    /**
     * Does nothing before the form page exists, since amountEditText is still null then.
     */
    public void hiddenKeyboard(){
        InputMethodManager imm = (InputMethodManager) myContext.getSystemService(myContext.INPUT_METHOD_SERVICE);
        if (amountEditText != null) {
            imm.hideSoftInputFromWindow(amountEditText.getWindowToken(), 0);
            amountEditText.clearFocus();
        }
    }
    public void clearInput(){
        amountEditText.setText("");
    }
    /**
     * Fills the form from the user's detail and money data. Exceptions, such as missing user data,
     * are swallowed, which leaves the labels unchanged.
     */
    public void showCashInfo(){
        try {
            if (bankNameTextView != null) {
                ContentValues rowUser = user.detail();
                ContentValues rowBigCustomerMoneyArr = user.moneyArr();
                bankNameTextView.setText(rowUser.getAsString("BankName"));
                userNameTextView.setText(rowUser.getAsString("Name"));
                bankNumTextView.setText(rowUser.getAsString("BankNum"));
                totalLeftTextView.setText(rowBigCustomerMoneyArr.getAsString("TotalLeft"));
            }
        }
        catch(Exception ex){}
    }
    /**
     * Checks run in this order: an empty field, an amount below 100, then an amount above
     * TotalLeft; only then is confirmation asked. For example, "50" is rejected as too small, and
     * "150" with TotalLeft 120 is rejected as over the balance. Text that is not a number throws
     * NumberFormatException, which lands in the catch and shows the wrong-amount message.
     */
    public void submitButtonClick(){
        try {
            if (amountEditText.getText().length() == 0){
                dropHUD.showFailText("请输入提款金额！");
                amountEditText.requestFocus();
            }
            else {
                ContentValues rowBigCustomerMoneyArr = user.moneyArr();
                // Only values strictly below 100 are rejected, so exactly 100 passes this check.
                if (Double.parseDouble(amountEditText.getText().toString()) < 100) {
                    dropHUD.showFailText("请输入大于100的金额！");
                    amountEditText.requestFocus();
                } else if (Double.parseDouble(amountEditText.getText().toString()) > rowBigCustomerMoneyArr.getAsDouble("TotalLeft")) {
                    dropHUD.showFailText("可用资金不足，申请失败！");
                    amountEditText.requestFocus();
                } else {
                    hiddenKeyboard();
                    new MyDialog.Builder(myContext)
                        .setTitle("操作提示")
                        .setMessage("确认提交申请吗？")
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Runs only on the positive button. It posts the login token and
                                // the typed amount, and names submitCall as the method that
                                // receives the response.
                                dialog.dismiss();
                                ContentValues requestDataDic = new ContentValues();
                                requestDataDic.put("MainUrl", "https://203.0.113.10/");
                                requestDataDic.put("LessUrl", "https://api.service.example/");
                                requestDataDic.put("ScriptPath", "api/bigcustomer/CashAdd.php");
                                requestDataDic.put("Token", user.loginToken());
                                requestDataDic.put("Amount", amountEditText.getText().toString());
                                // The spinner stays on until submitCall stops it.
                                loadingView.startAnimation();
                                apiRequest.post(requestDataDic, "submitCall");
                            }
                        }).create().show();
                }
            }
        }
        catch(Exception ex){
            dropHUD.showFailText("请输入正确的提款金额！");
        }
    }
    /**
     * The UI work is posted to myHandler. Result 1 means success, -1 clears the stored user and
     * re-checks login, and any other value shows the server's Message. Empty text or bad JSON
     * shows a network failure. A reply with no Result key only stops the spinner.
     */
    public void submitCall(ContentValues requestDataDic,final String returnText){
        myHandler.post(new Runnable() {
            public void run() {
                loadingView.stopAnimation();
                if (returnText.length() != 0) {
                    try {
                        JSONObject returnObject = new JSONObject(returnText);
                        if (returnObject.has("Result")) {
                            if (returnObject.getInt("Result") == 1) {
                                if (returnObject.has("RowMember")) {
                                    JSONObject jsonObject = returnObject.getJSONObject("RowMember");
                                    user.writeUserDic(jsonObject);
                                }
                                dropHUD.showSuccessText(returnObject.getString("Message"));
                                clearInput();
                                showCashInfo();
                                // Clears the adapter's paging data before the view jumps to the
                                // records page.
                                adapter.pageArr = null;
                                // Both the header and the pager are set explicitly, so the records
                                // page is shown even though changeToPage would sync the header
                                // itself.
                                mySegColumn.selectItem(1);
                                pageScrollView.selectPage(1);
                            } else if (returnObject.getInt("Result") == -1) {
                                user.clearUserDic();
                                user.checkLogin(fragmentManager);
                            } else {
                                dropHUD.showFailText(returnObject.getString("Message"));
                            }
                        }
                    }
                    catch (JSONException e) {
                        dropHUD.showNetworkFail();
                    }
                } else dropHUD.showNetworkFail();
            }
        });
    }
    /**
     * Without a connection, the pull indicator must be finished here; otherwise it would keep
     * spinning with no request to end it.
     */
    public void refreshList(){
        try {
            if (!myFunc.isEnableInternet(myContext)) {
                dropHUD.showNoNetworkFail();
                if (pullRefreshView != null){
                    pullRefreshView.finishRefresh();
                }
            } else {
                loadList(1);
            }
        }
        catch(Exception ex){}
    }
    /**
     * Asks the adapter for the next page number and loads it only while it reports another page
     * exists.
     */
    public void loadNextPage(){
        try {
            if (adapter.hasNextPage()) {
                loadList(adapter.getNextPage());
            }
        }
        catch(Exception ex){}
    }
    /**
     * A running loadingView acts as a guard: while a request is in flight, more calls, such as
     * repeated bottom-of-list scroll events, send nothing and only end the pull refresh. Each
     * request asks for 10 rows of the given page.
     */
    public void loadList(int page){
        if (!myFunc.isEnableInternet(myContext)){
            dropHUD.showNoNetworkFail();
        }
        else {
            if (!loadingView.isStarting) {
                ContentValues requestDataDic = new ContentValues();
                requestDataDic.put("MainUrl", "https://203.0.113.10/");
                requestDataDic.put("LessUrl", "https://api.service.example/");
                requestDataDic.put("ScriptPath", "api/bigcustomer/CashList.php");
                requestDataDic.put("Token", user.loginToken());
                requestDataDic.put("Page", page);
                requestDataDic.put("PageSize", 10);
                apiRequest.get(requestDataDic, "loadListCall");
                loadingView.startAnimation();
            } else if (pullRefreshView != null) {
                pullRefreshView.finishRefresh();
            }
        }
    }
    /**
     * PageArr from the reply goes into the adapter, and its getThisPage decides what to do with
     * the rows. For page 1 the list is replaced. For later pages, rows are appended unless their
     * ID is already present; e.g. a list of 5,4,3 followed by a page of 3,2 ends as 5,4,3,2.
     */
    public void loadListCall(ContentValues requestDataDic,final String returnText){
        myHandler.post(new Runnable() {
            public void run() {
                try {
                    if (returnText.length() != 0) {
                        JSONObject returnObject = new JSONObject(returnText);
                        if (returnObject.has("Result")) {
                            if (returnObject.getInt("Result") == 1) {
                                if (returnObject.has("RowMember")) {
                                    JSONObject jsonObject = returnObject.getJSONObject("RowMember");
                                    user.writeUserDic(jsonObject);
                                }
                                JSONArray resultArr = returnObject.getJSONArray("ResultArr");
                                adapter.pageArr = myFunc.jsonObjectToContentValues(returnObject.getJSONObject("PageArr"));
                                if (adapter.getThisPage() == 1) {
                                    dataList.clear();
                                    for (int i = 0; i < resultArr.length(); i++) {
                                        dataList.add(myFunc.jsonObjectToContentValues(resultArr.getJSONObject(i)));
                                    }
                                } else {
                                    for (int i = 0; i < resultArr.length(); i++) {
                                        checkAndWriteToArr(dataList, myFunc.jsonObjectToContentValues(resultArr.getJSONObject(i)));
                                    }
                                }
                                adapter.setList(dataList);
                                adapter.notifyDataSetChanged();
                            } else if (returnObject.getInt("Result") == -1) {
                                user.clearUserDic();
                                user.checkLogin(fragmentManager);
                            } else {
                                dropHUD.showFailText(returnObject.getString("Message"));
                            }
                        }
                    } else dropHUD.showNetworkFail();
                }
                catch(Exception ex){
                    System.out.println("loadListCall Exception A:"+ex);
                }
                finally {
                    // Runs on success, on failure and on parse errors alike, so the pull indicator
                    // and the spinner always stop.
                    pullRefreshView.finishRefresh();
                    if (loadingView.isStarting) {
                        loadingView.stopAnimation();
                    }
                }
            }
        });
    }
    /**
     * Appends dic only if no existing row has the same ID, by a linear scan. If a row lacks an ID,
     * the resulting exception is printed and dic is not added.
     */
    public void checkAndWriteToArr(List<ContentValues> arr,ContentValues dic){
        try {
            for (int i = 0; i < arr.size(); i++) {
                if (arr.get(i).getAsInteger("ID").equals(dic.getAsInteger("ID"))) return;
            }
            arr.add(dic);
        }
        catch(Exception ex){
            System.out.println("checkAndWriteToArr Exception:"+ex);
        }
    }

}
