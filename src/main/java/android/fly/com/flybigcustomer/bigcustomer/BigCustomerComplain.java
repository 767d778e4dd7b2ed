/*
 * Shows a two-page feedback screen: a segmented header switches between a submit form and a paged
 * list of the user's past feedback with any replies. The segment control and the PageScrollView
 * mirror each other's selection. Each page's content is built once by drawColumnSonView, cached in
 * columnSonViewDic, and moved into whichever wrapper the scroller asks for. A successful submit
 * clears the form and jumps to the list page so the list reloads. The list fetches ten rows per
 * request: page 1 replaces the rows and later pages are merged by ID, driven by pull-to-refresh
 * and by scrolling to the end.
 */
package android.fly.com.flybigcustomer.bigcustomer;

import android.content.ContentValues;
import android.content.Context;
import android.fly.com.flybigcustomer.R;
import android.fly.com.flybigcustomer.inc.MyFunction;
import android.fly.com.flybigcustomer.myui.MyButton;
import android.fly.com.flybigcustomer.myui.MyFragment;
import android.fly.com.flybigcustomer.myview.MySegColumn;
import android.fly.com.flybigcustomer.myview.MySegColumnListener;
import android.fly.com.flybigcustomer.myview.PageScrollView;
import android.fly.com.flybigcustomer.myview.PageScrollViewListener;
import android.fly.com.flybigcustomer.myview.PopView;
import android.fly.com.flybigcustomer.myview.PullRefreshView;
import android.fly.com.flybigcustomer.myview.SelectView;
import android.fly.com.flybigcustomer.myview.SelectViewListener;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BigCustomerComplain extends MyFragment {

    private MySegColumn mySegColumn = null;
    private PageScrollView pageScrollView = null;
    /**
     * Page content views keyed by columnSign, so each page is built once and survives later
     * onActivityCreated calls that skip the first-start setup.
     */
    private HashMap<String, View> columnSonViewDic = null;

    private ArrayList<String> columnNameArr;
    /**
     * Index of the visible page; defaultPage hands it back to the scroller and changeToPage
     * updates it.
     */
    private Integer columnIndex;

    private SelectView kindSelectView = null;
    private EditText contentEditText = null;
    private Button submitButton = null;

    /**
     * The list view, its rows and its adapter exist only after page 1 has been drawn.
     */
    PullRefreshView pullRefreshView = null;
    /**
     * Shared with the adapter; loadListCall changes this same list in place before calling
     * setList.
     */
    private List<ContentValues> dataList = null;
    private BigCustomerComplainAdapter adapter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bigcustomer_complain, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Titles, selected index and page cache are set only on first start, so a later call keeps
        // the last page and the pages already built.
        if(isFirstStart){

            columnIndex = 0;

            columnNameArr = new ArrayList<String>();
            columnNameArr.add("我要反馈");
            columnNameArr.add("我的回复");

            columnSonViewDic = new HashMap<String, View>();

        }

        // Views are looked up again on every call because onCreateView inflates a new layout each
        // time.
        mySegColumn = (MySegColumn)findViewById(R.id.MySegColumn);
        mySegColumn.setMySegColumnListener(new MySegColumnListener() {
            @Override
            public void itemClick(int pos) {
                mySegColumnItemClick(pos);
            }
        });

        setNavigationTitle("意见反馈");
        setBackButtonDefault();

        drawTopView();
        drawPageScrollView();

    }

    @Override
    public void onDestroy() {
        // Hides the soft keyboard while contentEditText still has a window token.
        hiddenKeyboard();
        super.onDestroy();
    }

    public void drawTopView() {

        mySegColumn.setDefault(2);
        mySegColumn.itemTitleArr = columnNameArr;
        mySegColumn.itemSelectedIndex = columnIndex;
        // Splits the screen width less 40 evenly across the titles; for example, a 1080 wide
        // screen with two titles gives (1080-40)/2 = 520 per item.
        mySegColumn.itemWidth = (MyFunction.screenWidth-40)/columnNameArr.size();
        mySegColumn.reloadData();

    }

    public void mySegColumnItemClick(int pos) {

        // Uses the segment's itemSelectedIndex rather than pos, and only moves the pager when it
        // is on another page, so the two controls can notify each other without reselecting the
        // same page.
        if (pageScrollView.nowPage != mySegColumn.itemSelectedIndex) {
            pageScrollView.selectPage(mySegColumn.itemSelectedIndex);
        }

    }

    public void drawPageScrollView() {

        pageScrollView = (PageScrollView)findViewById(R.id.PageScrollView);
        pageScrollView.setPageScrollViewListener(new PageScrollViewListener() {
            @Override
            public View viewForPage(int pageIndex) {

                // Builds the page content on its first request and reuses the cached view
                // afterwards.
                String columnSign = columnSign(pageIndex);
                if(!columnSonViewDic.containsKey(columnSign)){
                    columnSonViewDic.put(columnSign, drawColumnSonView(pageIndex));
                }

                // A new wrapper is returned each time. The cached content is first detached from
                // its previous parent because Android throws IllegalStateException when a view
                // that already has a parent is added.
                LinearLayout linearLayout = (LinearLayout)mInflater.inflate(R.layout.public_linearlayout, null, false);
                LinearLayout parentLayout = (LinearLayout)columnSonViewDic.get(columnSign).getParent();
                if (parentLayout != null) {
                    parentLayout.removeView(columnSonViewDic.get(columnSign));
                }
                linearLayout.addView(columnSonViewDic.get(columnSign));

                return linearLayout;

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
            public void changeViewTag(View currentView, int currentPage, int newPageIndex) {

                // Runs when the scroller reuses a wrapper for another page: the wrapper is emptied
                // and filled with that page's cached content, and any failure is only printed.
                try{

                    String columnSign = columnSign(newPageIndex);

                    if(!columnSonViewDic.containsKey(columnSign)){
                        columnSonViewDic.put(columnSign, drawColumnSonView(newPageIndex));
                    }

                    LinearLayout linearLayout = (LinearLayout)currentView;
                    linearLayout.removeAllViews();
                    LinearLayout parentLayout = (LinearLayout)columnSonViewDic.get(columnSign).getParent();
                    if (parentLayout != null) {
                        parentLayout.removeView(columnSonViewDic.get(columnSign));
                    }
                    linearLayout.addView(columnSonViewDic.get(columnSign));

                }catch (Exception e){
                    System.out.println(e);
                }

            }

            @Override
            public void changeToPage(int pageIndex) {

                // The guard stops the segment from being reselected when it already shows this
                // page.
                if (mySegColumn.itemSelectedIndex != pageIndex) {
                    mySegColumn.selectItem(pageIndex);
                }
                columnIndex = pageIndex;

                // The list loads page 1 when the reply page opens, but only while the adapter
                // reports a first load, so switching back and forth does not fetch it again.
                if(pageIndex == 1 && adapter.isFirstLoad()){
                    loadList(1);
                }
            }

            @Override
            public int autoScrollSeconds() {
                return 0;
            }

        });

        pageScrollView.reloadData();

    }

    public View drawColumnSonView(int pageIndex) {

        ViewGroup viewGroup;

        // Index 0 builds the submit form. Any other index builds the reply list and creates a new
        // dataList and adapter.
        if(pageIndex==0){

            viewGroup = (ScrollView) mInflater.inflate(R.layout.bigcustomer_complain_submit, null, false);
            viewGroup.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            viewGroup.setTag(pageIndex);

            kindSelectView = (SelectView)viewGroup.findViewById(R.id.KindSelectView);
            kindSelectView.itemTitleArr = myFunc.strArrToList(new String[]{"功能建议", "性能问题", "服务问题", "其它"});
            kindSelectView.itemPopTitle = "请选择反馈类型";
            kindSelectView.itemPerRowBtnCount = 1;
            kindSelectView.itemTitleMinWidth = 100;
            // PopView is taken from the fragment's layout, not from the inflated page.
            kindSelectView.itemPopView = (PopView)findViewById(R.id.PopView);
            kindSelectView.setSingleSelect();
            kindSelectView.reloadData();
            kindSelectView.itemTitleLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            kindSelectView.setSelectViewListener(new SelectViewListener() {
                @Override
                public boolean selectViewItemAllowClick(MyButton myButton) {
                    return true;
                }

                @Override
                public void selectViewPopViewWillShow() {
                    // Closes the keyboard as the type picker opens.
                    hiddenKeyboard();
                }

                @Override
                public void selectViewPopViewDidShow() {

                }

                @Override
                public void selectViewPopViewWillHidden() {

                }

                @Override
                public void selectViewPopViewDidHidden() {

                }

                @Override
                public void selectViewItemSelectedChange() {

                }
            });

            contentEditText = (EditText)viewGroup.findViewById(R.id.Content);

            submitButton = (Button)viewGroup.findViewById(R.id.SubmitButton);
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submitButtonClick();
                }
            });

        }else{

            pullRefreshView = (PullRefreshView)mInflater.inflate(R.layout.public_pullrefreshview, null, false);
            pullRefreshView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            pullRefreshView.setTag(pageIndex);

            // The adapter and the load callbacks work on this same list object.
            dataList = new ArrayList<ContentValues>();
            adapter = new BigCustomerComplainAdapter(myContext, dataList);

            ListView listView = (ListView)pullRefreshView.findViewById(R.id.ListView);
            listView.setAdapter(adapter);

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView absListView, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                    // Fires when the last row becomes visible. For example, first 3 with 7 visible
                    // and 10 in total gives 10 >= 10, so the next page loads if there is one.
                    if(totalItemCount > 1 && (firstVisibleItem+visibleItemCount) >= totalItemCount){
                        if(adapter.hasNextPage()){
                            loadNextPage();
                        }
                    }

                }
            });

            pullRefreshView.setRefreshListener(new PullRefreshView.RefreshListener() {
                @Override
                public void onRefresh(PullRefreshView pullRefreshView) {
                    // The reload runs 200 ms after the pull gesture, through myHandler.
                    myHandler.postDelayed(new Runnable() {
                        public void run() {
                            refreshList();
                        }
                    }, 200);
                }
            });

            viewGroup = pullRefreshView;

        }

        return viewGroup;

    }

    /**
     * Builds the key for columnSonViewDic; for example, index 1 gives BigCustomerComplain_1.
     */
    public String columnSign(int index) {
        return "BigCustomerComplain_"+index;
    }

    public void hiddenKeyboard(){
        InputMethodManager imm = (InputMethodManager) myContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Does nothing until the form page exists, because contentEditText stays null until page 0
        // is drawn.
        if(contentEditText != null){
            imm.hideSoftInputFromWindow(contentEditText.getWindowToken(), 0);
            contentEditText.clearFocus();
        }
    }

    public void clearInput(){
        this.contentEditText.setText("");
    }

    public void submitButtonClick(){

        try{

            // Empty content shows an error and refocuses the field. The feedback kind is not
            // checked here.
            if(this.contentEditText.getText().length() == 0){
                this.dropHUD.showFailText("请输入投诉内容！");
                this.contentEditText.requestFocus();
            }else{

                hiddenKeyboard();

                ContentValues requestDataDic = new ContentValues();
                requestDataDic.put("MainUrl", "https://203.0.113.10/");
                requestDataDic.put("LessUrl", "https://api.example/");
                requestDataDic.put("ScriptPath", "api/bigcustomer/ComplainAdd.php");
                requestDataDic.put("Token", user.loginToken());
                // Sends the first selected kind title. Any exception while the request is built or
                // posted is swallowed by the empty catch below.
                requestDataDic.put("Kind", this.kindSelectView.itemSelectedTitleArr().get(0));
                requestDataDic.put("Content", this.contentEditText.getText().toString());

                this.loadingView.startAnimation();
                // The reply is handled by submitCall, which is named here only as a string, so
                // this string and the method name must stay in step.
                this.apiRequest.post(requestDataDic, "submitCall");

            }

        }catch (Exception e){
        }

    }

    /**
     * Handles the submit reply. An empty returnText counts as a network failure.
     */
    public void submitCall(final ContentValues requestDataDic, final String returnText){

        BigCustomerComplain.this.myHandler.post(new Runnable() {
            @Override
            public void run() {

                // The loading animation stops before the outcome is handled, so it also stops on
                // failure.
                BigCustomerComplain.this.loadingView.stopAnimation();

                if(returnText.length() == 0){
                    dropHUD.showNetworkFail();
                    return;
                }

                try {

                    JSONObject jsonObject = new JSONObject(returnText);

                    if(jsonObject.has("Result")){

                        // Result 1 means success and -1 clears the stored user and asks for login
                        // again. Any other value shows the server's Message, and a reply without
                        // Result is ignored.
                        if(jsonObject.getInt("Result") == 1){

                            if(jsonObject.has("RowMember")){
                                JSONObject rowUser = jsonObject.getJSONObject("RowMember");
                                // When the server sends RowMember, the stored user is updated from
                                // it.
                                user.writeUserDic(rowUser);
                            }

                            dropHUD.showSuccessText(jsonObject.getString("Message"));

                            clearInput();
                            // Resets the adapter's paging state before switching to the reply
                            // page. That page's changeToPage reloads page 1 when
                            // adapter.isFirstLoad() reports true.
                            adapter.pageArr = null;
                            mySegColumn.selectItem(1);
                            pageScrollView.selectPage(1);


                        }else if(jsonObject.getInt("Result") == -1){
                            user.clearUserDic();
                            user.checkLogin(fragmentManager);
                        }else{
                            dropHUD.showFailText(jsonObject.getString("Message"));
                        }

                    }

                } catch (JSONException e) {
                    // Unparseable JSON, or a missing Message, also ends here.
                    dropHUD.showNetworkFail();
                }

            }
        });

    }

    /**
     * Entry point for pull-to-refresh. With no network the spinner is closed here, because
     * loadList returns early without touching it.
     */
    public void refreshList(){

        try {

            if(!myFunc.isEnableInternet(myContext)){
                dropHUD.showNoNetworkFail();
                if(pullRefreshView != null){
                    pullRefreshView.finishRefresh();
                }
                return;
            }

            loadList(1);

        } catch (Exception e) {
        }

    }

    public void loadNextPage(){

        try {

            if (adapter.hasNextPage()) {
                // Asks the adapter which page comes next and fetches it.
                loadList(adapter.getNextPage());
            }

        } catch (Exception e) {
        }

    }

    public void loadList(int page){

        if(!myFunc.isEnableInternet(myContext)){
            dropHUD.showNoNetworkFail();
            return;
        }
        // While a request is running, a new one is dropped. The pull spinner is closed so that a
        // refresh gesture made during loading does not stay open.
        if(loadingView.isStarting){
            if(pullRefreshView != null){
                pullRefreshView.finishRefresh();
            }
            return;
        }

        ContentValues requestDataDic = new ContentValues();
        requestDataDic.put("MainUrl", "https://203.0.113.10/");
        requestDataDic.put("LessUrl", "https://api.example/");
        requestDataDic.put("ScriptPath", "api/bigcustomer/ComplainList.php");
        requestDataDic.put("Token", user.loginToken());
        requestDataDic.put("Page", page);
        // Each request asks for ten rows.
        requestDataDic.put("PageSize", 10);

        // The reply comes back to loadListCall, which is named only by this string.
        this.apiRequest.get(requestDataDic, "loadListCall");
        this.loadingView.startAnimation();

    }

    /**
     * Handles a list reply on myHandler.
     */
    public void loadListCall(final ContentValues requestDataDic, final String returnText){

        myHandler.post(new Runnable() {
            @Override
            public void run() {

                try {

                    if(returnText.length() == 0){
                        dropHUD.showNetworkFail();
                        return;
                    }

                    JSONObject jsonObject = new JSONObject(returnText);

                    // A reply without Result changes nothing but still reaches the finally block.
                    if(jsonObject.has("Result")){

                        if(jsonObject.getInt("Result") == 1){

                            if(jsonObject.has("RowMember")){
                                JSONObject rowUser = jsonObject.getJSONObject("RowMember");
                                user.writeUserDic(rowUser);
                            }

                            JSONArray jsonArray = jsonObject.getJSONArray("ResultArr");

                            // PageArr is stored on the adapter before getThisPage is asked which
                            // page arrived.
                            adapter.pageArr = myFunc.jsonObjectToContentValues(jsonObject.getJSONObject("PageArr"));

                            // Page 1 replaces all rows. Later pages go through checkAndWriteToArr,
                            // so rows already shown are not added twice.
                            if(adapter.getThisPage() == 1){
                                dataList.clear();
                                for(int i=0;i<jsonArray.length();i++){
                                    dataList.add(myFunc.jsonObjectToContentValues(jsonArray.getJSONObject(i)));
                                }
                            }else{
                                for(int i=0;i<jsonArray.length();i++){
                                    checkAndWriteToArr(dataList, myFunc.jsonObjectToContentValues(jsonArray.getJSONObject(i)));
                                }
                            }

                            adapter.setList(dataList);
                            adapter.notifyDataSetChanged();

                        }else if(jsonObject.getInt("Result") == -1){
                            user.clearUserDic();
                            user.checkLogin(fragmentManager);
                        }else{
                            dropHUD.showFailText(jsonObject.getString("Message"));
                        }

                    }

                }  catch (Exception e) {
                    System.out.println("loadListCall Exception A:"+e);
                } finally {
                    pullRefreshView.finishRefresh();
                    if(loadingView.isStarting) {
                        loadingView.stopAnimation();
                    }
                }

            }
        });

    }

    /**
     * Appends dic unless a row with the same ID is already listed, checking each row in turn. For
     * example, with IDs 5 and 6 listed, 6 is skipped and 7 is appended. If a listed row lacks an
     * ID, comparing its null ID throws; the exception is printed and dic is not added.
     */
    public void checkAndWriteToArr(List<ContentValues> arrList, ContentValues dic){
        try{
            // skip records whose ID is already in the list
            for (int i = 0; i < arrList.size(); i++) {
                if (arrList.get(i).getAsInteger("ID").equals(dic.getAsInteger("ID"))) {
                    return;
                }
            }
            arrList.add(dic);
        }catch (Exception e){
            System.out.println("checkAndWriteToArr Exception:"+e);
        }
    }

}
