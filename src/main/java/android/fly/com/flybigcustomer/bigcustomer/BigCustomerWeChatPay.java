/*
 * Screen for withdrawing money to WeChat, with two swipeable pages: a form at index 0 and a list
 * of past withdrawals at index 1. The form shows the WeChat photo and nickname, the account name,
 * the available balance and an amount field. MySegColumn tabs and PageScrollView pages are kept in
 * step: a tab click moves the pager, and the pager's changeToPage selects the tab, stores
 * columnIndex and then either loads the first record page or refreshes the form. Page views are
 * built once, cached in columnSonViewDic under columnSign keys, and moved between wrapper layouts.
 * Requests go through apiRequest with a callback name, and each callback posts to myHandler, reads
 * Result (1 success, -1 clears the user and asks for login, any other value shows Message) and
 * stops loadingView.
 */
package android.fly.com.flybigcustomer.bigcustomer;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.fly.com.flybigcustomer.R;
import android.fly.com.flybigcustomer.imageloader.ImageLoader;
import android.fly.com.flybigcustomer.inc.MyFunction;
import android.fly.com.flybigcustomer.myui.MyDialog;
import android.fly.com.flybigcustomer.myui.MyFragment;
import android.fly.com.flybigcustomer.myui.RoundImageView;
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

public class BigCustomerWeChatPay extends MyFragment{

    private MySegColumn mySegColumn = null;
    private PageScrollView pageScrollView = null;
    /**
     * Cache of each page's content view, keyed by columnSign. Switching pages reuses the same view
     * and the field references taken from it, instead of inflating the page again.
     */
    private HashMap<String, View> columnSonViewDic = null;
    /**
     * Index of the page currently shown. It is set to 0 only on first start and is returned as
     * defaultPage, so a recreated view opens on the page last selected.
     */
    private Integer columnIndex;
    private ArrayList<String> columnNameArr;

    //微信的信息
    private ContentValues weChatInfo = new ContentValues();

    //提现数据
    private RoundImageView userPhotoImageView = null;
    /**
     * These form views are assigned only when drawColumnSonView builds page 0. Until then they are
     * null, which is why showCashInfo tests nameTextView first and hiddenKeyboard tests
     * amountEditText.
     */
    private TextView nickNameTextView = null;
    private TextView nameTextView = null;
    private TextView totalLeftTextView = null;
    private MyNumEditText amountEditText = null;
    private Button submitButton = null;

    /**
     * Record-page view, its backing list and its adapter, all created together when
     * drawColumnSonView builds page 1. loadListCall writes into this same dataList instance, which
     * the adapter displays.
     */
    PullRefreshView pullRefreshView = null;
    private List<ContentValues> dataList = null;
    private BigCustomerWeChatPayAdapter adapter = null;

    private ImageLoader imageLoader;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bigcustomer_wechat_pay, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The one-time state (tab names, page-view cache, selected page, image loader) is built
        // only on first start. A later view recreation keeps it, and the cached views are
        // re-parented into the new pager.
        if(isFirstStart){
            columnIndex = 0;
            columnNameArr = new ArrayList();
            columnNameArr.add("我要提现");
            columnNameArr.add("提现记录");

            columnSonViewDic = new HashMap<>();
            imageLoader = myFunc.getImageLoader(myContext);
        }

        mySegColumn = (MySegColumn) findViewById(R.id.MySegColumn);
        mySegColumn.setMySegColumnListener(new MySegColumnListener() {
            @Override
            public void itemClick(int index) {
                mySegColumnItemClick(index);
            }
        });

        setNavigationTitle("提现到微信");
        setBackButtonDefault();

        // Order matters here. drawTopView needs columnNameArr and mySegColumn, and
        // drawPageScrollView builds pages using columnIndex. initWeChatInfo then fetches the photo
        // and nickname that showCashInfo puts into page 0.
        drawTopView();
        drawPageScrollView();
        initWeChatInfo();
    }

    //在destroy之前
    @Override
    public void onDestroy() {
        // Hides the soft keyboard attached to the amount field before the fragment is torn down.
        // This does nothing if page 0 was never built.
        hiddenKeyboard();
        super.onDestroy();
    }

    //回到本页时刷新提现信息
    @Override
    public void onFragmentManagerBackStackChanged() {
        super.onFragmentManagerBackStackChanged();

        // Refreshes only when isTrueVisible reports true, for example after returning from the
        // AddressEdit screen opened by the name edit button, so the changed name and the balance
        // are shown again.
        if(isTrueVisible()){
            showCashInfo();
        }
    }



    public void drawTopView(){
        // setDefault(2) runs before the fields are assigned, and reloadData applies them. Each tab
        // gets an equal share of the screen width less 40: on a 1080-pixel screen with two tabs,
        // each tab is (1080-40)/2 = 520.
        mySegColumn.setDefault(2);
        mySegColumn.itemTitleArr = columnNameArr;
        mySegColumn.itemSelectedIndex = columnIndex;
        mySegColumn.itemWidth = (MyFunction.screenWidth-40)/columnNameArr.size();
        mySegColumn.reloadData();
    }

    public void mySegColumnItemClick(int index){
        // Reads the segment's own itemSelectedIndex rather than the index argument. The pager
        // moves only when its nowPage differs, which avoids reselecting the page already shown.
        if(pageScrollView.nowPage!= mySegColumn.itemSelectedIndex){
            pageScrollView.selectPage(mySegColumn.itemSelectedIndex);
        }
    }

    public void drawPageScrollView(){
        pageScrollView = (PageScrollView) findViewById(R.id.PageScrollView);
        pageScrollView.setPageScrollViewListener(new PageScrollViewListener() {
            @Override
            public View viewForPage(int index) {
                // On the first request for a page, the page view is built and cached. The cached
                // view is then detached from any earlier wrapper before being added to a fresh
                // LinearLayout, because an Android view can have only one parent and addView
                // throws if it already has one.
                String sign = columnSign(index);

                if(!columnSonViewDic.containsKey(sign)){
                    columnSonViewDic.put(sign, drawColumnSonView(index));
                }

                LinearLayout tempLinearLayout = (LinearLayout) mInflater.inflate(R.layout.public_linearlayout, null, false);

                LinearLayout parentLayout = (LinearLayout)columnSonViewDic.get(sign).getParent();
                if(parentLayout!=null){
                    parentLayout.removeView(columnSonViewDic.get(sign));
                }
                tempLinearLayout.addView(columnSonViewDic.get(sign));
                return tempLinearLayout;
            }

            @Override
            public int totalPage() {
                return columnNameArr.size();
            }

            @Override
            public boolean showPageControll() {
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
            public void changeViewTag(View view, int lastTag, int newTag) {
                // Called when the pager reuses a wrapper for another page index (newTag). The
                // wrapper is emptied and the cached view for newTag is moved in, built first if
                // needed. Any exception is only printed.
                try{
                    String sign = columnSign(newTag);
                    if(!columnSonViewDic.containsKey(sign)){
                        columnSonViewDic.put(sign, drawColumnSonView(newTag));
                    }

                    LinearLayout tempLinearLayout = (LinearLayout) view;
                    tempLinearLayout.removeAllViews();
                    LinearLayout parentLayout = (LinearLayout)columnSonViewDic.get(sign).getParent();
                    if(parentLayout!=null){
                        parentLayout.removeView(columnSonViewDic.get(sign));
                    }
                    tempLinearLayout.addView(columnSonViewDic.get(sign));
                }catch(Exception e){
                    System.out.println(e);
                }
            }

            @Override
            public void changeToPage(int index) {
                // Keeps the tab in step with a swipe. Page 1 then fetches its first page of
                // records while adapter.isFirstLoad() is true; every other case refreshes the
                // form's name, balance and WeChat info.
                if(mySegColumn.itemSelectedIndex!=index){
                    mySegColumn.selectItem(index);
                }
                columnIndex = index;

                if(index==1 && adapter.isFirstLoad()){
                    loadList(1);
                }else{
                    showCashInfo();
                }
            }
        });
        // Triggers the listener above, which builds the default page through viewForPage.
        pageScrollView.reloadData();
    }

    /**
     * Index 0 builds the withdrawal form and stores its field references on the fragment; any
     * other index builds the record list and a new adapter. Building the same index twice would
     * replace those references, which is why both pager callbacks check columnSonViewDic first.
     */
    public View drawColumnSonView(int index){
        View result = null;
        if(index==0){
            ScrollView tempScrollView = (ScrollView) mInflater.inflate(R.layout.bigcustomer_wechat_pay_submit, null, false);
            tempScrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
            tempScrollView.setTag(index);

            userPhotoImageView = (RoundImageView) tempScrollView.findViewById(R.id.CellUserPhoto);
            nickNameTextView = (TextView) tempScrollView.findViewById(R.id.CellNickName);
            nameTextView = (TextView) tempScrollView.findViewById(R.id.CellName);
            totalLeftTextView = (TextView)tempScrollView.findViewById(R.id.CellTotalLeft);
            amountEditText = (MyNumEditText)tempScrollView.findViewById(R.id.CellAmount);
            // The amount field uses the fragment's numeric keyboard. Its keyboard type and an
            // input limit of 11 are set before init() is called.
            amountEditText.myNumKeyboard = myNumKeyboard;
            amountEditText.myNumKeyboardFHType = 2;
            amountEditText.setInputLimit(11);
            amountEditText.init();

            submitButton = (Button)tempScrollView.findViewById(R.id.SubmitButton);
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    submitButtonClick();
                }
            });

            Button cellEditNameBtn = (Button)tempScrollView.findViewById(R.id.CellEditNameBtn);
            cellEditNameBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the name editing screen. When it is closed,
                    // onFragmentManagerBackStackChanged refreshes the displayed name.
                    startFragment(new AddressEdit());
                }
            });

            // Fills the new fields at once. If the WeChat info has not arrived yet, only the name
            // and balance appear, and initWeChatInfoCall fills the rest later.
            showCashInfo();
            result = tempScrollView;
        }else{
            pullRefreshView = (PullRefreshView) mInflater.inflate(R.layout.public_pullrefreshview, null, false);
            pullRefreshView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
            pullRefreshView.setTag(index);

            dataList = new ArrayList<>();
            adapter = new BigCustomerWeChatPayAdapter(myContext, dataList);

            //绑定列表
            ListView listView  = (ListView) pullRefreshView.findViewById(R.id.ListView);
            listView.setAdapter(adapter);
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Triggers paging only once the last row is in view and the list holds more
                    // than one row. Repeated scroll events during a fetch do not start extra
                    // requests, because loadList skips new requests while loadingView.isStarting
                    // is true.
                    if(totalItemCount>1){
                        if((firstVisibleItem+visibleItemCount)>=totalItemCount){
                            if(adapter.hasNextPage()){
                                loadNextPage();
                            }
                        }
                    }
                }
            });

            //设置刷新监听器
            pullRefreshView.setRefreshListener(new PullRefreshView.RefreshListener() {
                @Override
                public void onRefresh(PullRefreshView pullRefreshView) {
                    //延时200毫秒，然后再刷新
                    myHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshList();
                        }
                    }, 200);
                }
            });

            result = pullRefreshView;
        }

        return result;
    }

    public String columnSign(int index){
        // Cache key for a page; for example, index 1 gives "BigCustomerWeChatPay_1".
        return "BigCustomerWeChatPay_"+index;
    }


    //键盘管理
    public void hiddenKeyboard(){
        InputMethodManager im = (InputMethodManager) myContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        if(amountEditText!=null){
            im.hideSoftInputFromWindow(amountEditText.getWindowToken(), 0);
            amountEditText.clearFocus();
        }
    }

    public void clearInput(){
        // Expects page 0 to have been built, since amountEditText is set only there.
        amountEditText.setText("");
    }

    //提现
    public void showCashInfo(){
        // Does nothing until page 0 exists. The photo and nickname are set only when their keys
        // are present; the name comes from user.detail() and the TotalLeft balance from
        // user.moneyArr(). Any exception is swallowed, so a failed refresh leaves the previous
        // text in place.
        try{
            if(nameTextView!=null){
                ContentValues rowUser=  user.detail();
                ContentValues rowBigCustomerMoneyArr=  user.moneyArr();

                if(weChatInfo.containsKey("PhotoUrl")){
                    imageLoader.displayImage(userPhotoImageView, weChatInfo.getAsString("PhotoUrl"), R.drawable.image_default);
                }

                if(weChatInfo.containsKey("NickName")){
                    nickNameTextView.setText(weChatInfo.getAsString("NickName"));
                }

                nameTextView.setText(rowUser.getAsString("Name"));
                totalLeftTextView.setText(rowBigCustomerMoneyArr.getAsString("TotalLeft"));
            }
        }catch(Exception e){}
    }

    public void submitButtonClick(){
        try {
            // Checks run in this order: empty input, then the 1 to 20000 range, then the available
            // balance. Each failure shows a message, refocuses the field and returns. For example,
            // 500 against a TotalLeft of 300 passes the first two checks and fails the third.
            if(amountEditText.getText().length() == 0){
                dropHUD.showFailText("请输入提现金额！");
                amountEditText.requestFocus();
                return;
            }

            ContentValues rowBigCustomerMoneyArr = user.moneyArr();
            // Both ends of the range are allowed: exactly 1 or exactly 20000 passes. Text that is
            // not a number makes parseDouble throw, and the catch at the end shows the general
            // invalid-amount message.
            if(Double.parseDouble(amountEditText.getText().toString())<1||Double.parseDouble(amountEditText.getText().toString())>20000) {
                dropHUD.showFailText("请输入大于1~20000的金额！");
                amountEditText.requestFocus();
                return;
            }

            if(Double.parseDouble(amountEditText.getText().toString())>rowBigCustomerMoneyArr.getAsDouble("TotalLeft")) {
                dropHUD.showFailText("可用资金不足，申请失败！");
                amountEditText.requestFocus();
                return;
            }

            hiddenKeyboard();
            // Nothing is sent until the user confirms in this dialog; cancelling only dismisses
            // it.
            new MyDialog.Builder(myContext)
                    .setTitle("操作提示")
                    .setMessage("确认提现吗？")
                    .setNegativeButton("取消",  new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).setPositiveButton("确定",  new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            //准备公共要提交的参数
                            ContentValues requestDataDic = new ContentValues();
                            // MainUrl, LessUrl, ScriptPath and Token are the shared parameters
                            // sent with every request on this screen. Action selects the server
                            // operation: Create here, WeChatInfo and List elsewhere.
                            requestDataDic.put("MainUrl", "https://203.0.113.10/");
                            requestDataDic.put("LessUrl", "https://api.platform.example/");
                            requestDataDic.put("ScriptPath", "api/bigcustomer/WeChatPay.php");
                            requestDataDic.put("Token", user.loginToken());

                            requestDataDic.put("Action", "Create");
                            requestDataDic.put("PayAmount", amountEditText.getText().toString());

                            loadingView.startAnimation();
                            // The name passed here matches the submitCall method below, which
                            // handles the reply.
                            apiRequest.post(requestDataDic, "submitCall");
                        }
                    }).create().show();
        } catch (Exception e) {
            dropHUD.showFailText("请输入正确的提现金额！");
        }
    }

    public void submitCall(final ContentValues requestDataDic, final String returnText){
        myHandler.post(new Runnable() {
            @Override
            public void run() {
                loadingView.stopAnimation();

                // An empty reply is treated as a network failure. A reply without Result only
                // stops the animation, and a JSON parse error is ignored.
                if (returnText.length() != 0) {
                    try {
                        JSONObject returnJSONObject = new JSONObject(returnText);
                        if (returnJSONObject.has("Result")) {
                            if (returnJSONObject.getInt("Result") == 1) {

                                //会员表更新
                                if (returnJSONObject.has("RowMember")) {
                                    JSONObject rowMemberJSONObject = returnJSONObject.getJSONObject("RowMember");
                                    user.writeUserDic(rowMemberJSONObject);
                                }

                                // On success, the member record from the reply is stored before
                                // showCashInfo runs, so the balance shown comes from the updated
                                // record. Then adapter.pageArr is cleared and the record tab and
                                // page are selected, and changeToPage there checks
                                // adapter.isFirstLoad to decide whether to fetch page 1.
                                dropHUD.showSuccessText(returnJSONObject.getString("Message"));

                                clearInput();
                                showCashInfo();

                                //更新列表
                                adapter.pageArr = null;
                                mySegColumn.selectItem(1);
                                pageScrollView.selectPage(1);
                            }else if(returnJSONObject.getInt("Result") == -1){
                                // Result -1 discards the stored user data and hands control to the
                                // login check.
                                user.clearUserDic();
                                user.checkLogin(fragmentManager);
                            } else {
                                dropHUD.showFailText(returnJSONObject.getString("Message"));
                            }
                        }
                    } catch (JSONException e) {}
                } else {
                    dropHUD.showNetworkFail();
                }
            }
        });
    }


    //初始化微信的信息
    public void initWeChatInfo(){
        // Without a network connection, only a message is shown. While loadingView.isStarting is
        // true the request is not sent; the callback's finally block stops the animation.
        if(!myFunc.isEnableInternet(myContext)){
            dropHUD.showNoNetworkFail();
        }else{
            if(!loadingView.isStarting){
                //准备公共要提交的参数
                ContentValues requestDataDic = new ContentValues();
                requestDataDic.put("MainUrl", "https://203.0.113.10/");
                requestDataDic.put("LessUrl", "https://api.platform.example/");
                requestDataDic.put("ScriptPath", "api/bigcustomer/WeChatPay.php");
                requestDataDic.put("Token", user.loginToken());
                requestDataDic.put("Action", "WeChatInfo");

                apiRequest.get(requestDataDic, "initWeChatInfoCall");
                loadingView.startAnimation();
            }
        }
    }

    public void initWeChatInfoCall(final ContentValues requestDataDic, final String returnText){
        myHandler.post(new Runnable() {
            @Override
            public void run() {
                // Photo and nickname are both read from the nested WeChatInfo object. If
                // headimgurl is missing, the JSONException also skips nickname and showCashInfo;
                // it is only printed. The finally block stops the animation on every outcome.
                try{
                    if (returnText.length() != 0) {
                        JSONObject returnJSONObject = new JSONObject(returnText);
                        if(returnJSONObject.has("Result")){
                            if(returnJSONObject.getInt("Result")==1){
                                //头像
                                weChatInfo.put("PhotoUrl", returnJSONObject.getJSONObject("WeChatInfo").getString("headimgurl"));
                                weChatInfo.put("NickName", returnJSONObject.getJSONObject("WeChatInfo").getString("nickname"));
                                showCashInfo();
                            }else if(returnJSONObject.getInt("Result")==-1){
                                user.clearUserDic();
                                user.checkLogin(fragmentManager);
                            }else{
                                dropHUD.showFailText(returnJSONObject.getString("Message"));
                            }
                        }
                    } else {
                        dropHUD.showNetworkFail();
                    }
                }catch(Exception e){
                    System.out.println("initWeChatInfoCall Exception A:"+e);
                }finally{
                    if(loadingView.isStarting){
                        loadingView.stopAnimation();
                    }
                }
            }
        });
    }

    //下拉刷新
    public void refreshList(){
        try{
            // With no connection, the pull indicator is ended here so it does not keep spinning.
            // Otherwise the list is reloaded from page 1.
            if(!myFunc.isEnableInternet(myContext)){
                dropHUD.showNoNetworkFail();
                if(pullRefreshView!=null){
                    pullRefreshView.finishRefresh();
                }
                return;
            }
            loadList(1);
        }catch (Exception e) {}
    }

    //上拉加载
    public void loadNextPage(){
        try{
            // The page number comes from the adapter, which works it out from the PageArr stored
            // by loadListCall.
            if(adapter.hasNextPage()){
                loadList(adapter.getNextPage());
            }
        }catch (Exception e) {}
    }

    //读取提现记录
    public void loadList(int loadPage){
        // If a request is already running, this one is dropped rather than queued, and only the
        // pull-refresh indicator is ended.
        if(!myFunc.isEnableInternet(myContext)){
            dropHUD.showNoNetworkFail();
        }else{
            if(!loadingView.isStarting){
                //准备公共要提交的参数
                ContentValues requestDataDic = new ContentValues();
                requestDataDic.put("MainUrl", "https://203.0.113.10/");
                requestDataDic.put("LessUrl", "https://api.platform.example/");
                requestDataDic.put("ScriptPath", "api/bigcustomer/WeChatPay.php");
                requestDataDic.put("Token", user.loginToken());

                // Pages are numbered from 1 and hold 10 rows. loadListCall rebuilds the list when
                // this page is 1 and passes later pages to checkAndWriteToArr.
                requestDataDic.put("Page", loadPage);
                requestDataDic.put("PageSize", 10);
                requestDataDic.put("Action", "List");

                apiRequest.get(requestDataDic, "loadListCall");

                loadingView.startAnimation();
            } else if (pullRefreshView != null) {
                pullRefreshView.finishRefresh();
            }
        }
    }

    public void loadListCall(final ContentValues requestDataDic, final String returnText){
        myHandler.post(new Runnable() {
            @Override
            public void run() {
                try{
                    if (returnText.length() != 0) {
                        JSONObject jsonObject = new JSONObject(returnText);
                        if(jsonObject.has("Result")){
                            if(jsonObject.getInt("Result")==1){
                                //会员表更新
                                if (jsonObject.has("RowMember")) {
                                    JSONObject rowMemberJSONObject = jsonObject.getJSONObject("RowMember");
                                    user.writeUserDic(rowMemberJSONObject);
                                }

                                // The reply's PageArr becomes adapter.pageArr, which getThisPage,
                                // hasNextPage and getNextPage read. On page 1, dataList is cleared
                                // and refilled. On later pages, each row goes through
                                // checkAndWriteToArr against the rows already held. For example, a
                                // pull refresh returning 3 rows leaves exactly those 3, while page
                                // 2 is written next to the 10 rows of page 1.
                                JSONArray returnJSONArray = jsonObject.getJSONArray("ResultArr");

                                adapter.pageArr = myFunc.jsonObjectToContentValues(jsonObject.getJSONObject("PageArr"));
                                if(adapter.getThisPage()==1){
                                    dataList.clear();
                                    for (int i=0; i<returnJSONArray.length(); i++){
                                        dataList.add(myFunc.jsonObjectToContentValues(returnJSONArray.getJSONObject(i)));
                                    }
                                }else{
                                    for (int i=0; i<returnJSONArray.length(); i++){
                                        adapter.checkAndWriteToArr(dataList, myFunc.jsonObjectToContentValues(returnJSONArray.getJSONObject(i)));
                                    }
                                }

                                adapter.setList(dataList);
                                adapter.notifyDataSetChanged();
                            }else if(jsonObject.getInt("Result")==-1){
                                user.clearUserDic();
                                user.checkLogin(fragmentManager);
                            }else{
                                dropHUD.showFailText(jsonObject.getString("Message"));
                            }
                        }
                    } else {
                        dropHUD.showNetworkFail();
                    }
                }catch(Exception e){
                    System.out.println("loadListCall Exception A:"+e);
                }finally{
                    // Runs after success, an error reply or an exception alike, ending the pull
                    // refresh and stopping the loading animation.
                    pullRefreshView.finishRefresh();
                    if(loadingView.isStarting){
                        loadingView.stopAnimation();
                    }
                }
            }
        });
    }
}
