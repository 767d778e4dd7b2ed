/*
 * Shows one customer message on two swipeable pages: page 0 is a web view that renders the message
 * through an HTML template, and page 1 is either a reply form or the reply already given. onResume
 * calls loadMessage, whose server callback loadMessageCall stores the message row and an optional
 * reply row, then fills both pages through showMessage and showMessageReply. The segmented title
 * bar and the page scroll view keep each other in step through columnIndex and the bar's
 * itemSelectedIndex. Each page view is built once and cached under its columnSign key. A submitted
 * reply is confirmed first, stored by submitCall and broadcast, while leaving an unreplied message
 * either asks for confirmation or posts an automatic reply, depending on whether the message
 * offers choices.
 */
package android.fly.com.flybigcustomer.bigcustomer;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.fly.com.flybigcustomer.R;
import android.fly.com.flybigcustomer.inc.MyFunction;
import android.fly.com.flybigcustomer.myui.MyButton;
import android.fly.com.flybigcustomer.myui.MyDialog;
import android.fly.com.flybigcustomer.myui.MyFragment;
import android.fly.com.flybigcustomer.myui.MyWebView;
import android.fly.com.flybigcustomer.myview.MySegColumn;
import android.fly.com.flybigcustomer.myview.MySegColumnListener;
import android.fly.com.flybigcustomer.myview.PageScrollView;
import android.fly.com.flybigcustomer.myview.PageScrollViewListener;
import android.fly.com.flybigcustomer.myview.PopView;
import android.fly.com.flybigcustomer.myview.SelectView;
import android.fly.com.flybigcustomer.myview.SelectViewListener;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BigCustomerMessageShow extends MyFragment {

    /**
     * Title bar with one item per entry in columnNameArr; mySegColumnItemClick reads its
     * itemSelectedIndex to decide which page to show.
     */
    private MySegColumn mySegColumn = null;

    /**
     * Pager whose pages, page count and start page all come from the listener set in
     * drawPageScrollView.
     */
    private PageScrollView pageScrollView = null;

    /**
     * Cache of each page's content view, keyed by columnSign(page), so a page is built once and
     * afterwards only moved between wrapper layouts. Like columnIndex and columnNameArr, it is
     * created only on first start.
     */
    private HashMap<String, View> columnSonViewDic = null;

    /**
     * Page currently shown: 0 for the message, 1 for the reply. It starts at 0 and is updated by
     * changeToPage, so a rebuilt view reopens on the last page.
     */
    private Integer columnIndex;

    /**
     * The two column titles; their count sets both the pager's page count and each title's width.
     */
    private ArrayList<String> columnNameArr;

    /**
     * Choice picker on the reply page. It stays null until page 1 is built, and showMessageReply
     * checks it before it touches any reply view.
     */
    private SelectView kindSelectView = null;

    private EditText contentEditText = null;

    private Button submitButton = null;

    /**
     * Shown while no reply row exists; it holds the picker, the text field and the submit button.
     */
    private LinearLayout bigcustomerMessageNoReplyLayout = null;

    /**
     * Shown once a reply row exists; it holds the chosen options, the reply time and the reply
     * text.
     */
    private LinearLayout bigcustomerMessageHasReplyLayout = null;

    /**
     * Web view of page 0, assigned in drawColumnSonView for any tag other than 1; showMessage
     * renders into it.
     */
    private MyWebView webView = null;

    /**
     * Id of the message to show. It comes from the fragment arguments or from openByLinkUrl, and
     * stays 0 if neither supplies it.
     */
    private int bigcustomerMessageID = 0;

    /**
     * Message row from the server, null until the first successful load. When its AskList string
     * contains "[", the message is treated as one that needs a choice in the reply.
     */
    private JSONObject rowBigCustomerMessage = null;

    /**
     * Reply row. Non-null means the message has been answered; it is set by loadMessageCall when
     * HasReply is 1, or by submitCall after a successful submit.
     */
    private JSONObject rowBigCustomerMessageReply = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bigcustomer_message_show, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // State is initialised only on first start, so the page index, titles and cached page
        // views kept in fields survive a later call to onActivityCreated.
        if(isFirstStart == true){
            columnIndex = 0;
            columnNameArr = new ArrayList<String>();
            columnNameArr.add("消息内容");
            columnNameArr.add("消息回复");
            columnSonViewDic = new HashMap<String, View>();
        }

        //标题内容
        mySegColumn = (MySegColumn)findViewById(R.id.MySegColumn);
        // Title taps go to mySegColumnItemClick, which moves the pager.
        mySegColumn.setMySegColumnListener(new MySegColumnListener() {
            @Override
            public void itemClick(int itemIndex) {
                mySegColumnItemClick(itemIndex);
            }
        });
        //顶部导航栏
        setNavigationTitle("消息阅读");

        //顶部返回按钮
        Button backBtn = (Button)findViewById(R.id.PageLeftBtn);
        backBtn.setVisibility(View.VISIBLE);
        // The on-screen back button and onBackPressed both go through checkBack, so both get the
        // same unreplied-message check.
        backBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                checkBack();
            }
        });
        //读取传入参数
        Bundle bundle = this.getArguments();
        // The id arrives as a string argument and is parsed, so a non-numeric value makes parseInt
        // throw NumberFormatException.
        if(bundle.containsKey("BigCustomerMessageID") == true){
            bigcustomerMessageID = Integer.parseInt(bundle.getString("BigCustomerMessageID"));
        }

        //绘制内容
        drawTopView();
        //内容滚动事件
        drawPageScrollView();
    }

    @Override
    public void onDestroy() {
        hiddenKeyboard();
        // An automatic reply is sent only when the message has loaded, has no reply yet and its
        // AskList has no "[". Messages with choices are never answered this way; checkBack asks
        // the user about those instead.
        if(rowBigCustomerMessage != null && rowBigCustomerMessageReply == null){
            try {
                if (rowBigCustomerMessage.getString("AskList").contains("[") == false) {
                    //无需选择的消息，离开时自动回复
                    ContentValues requestDataDic = new ContentValues();
                    requestDataDic.put("MainUrl", "https://203.0.113.10/");
                    requestDataDic.put("LessUrl", "https://api.server.example/");
                    requestDataDic.put("ScriptPath", "api/bigcustomer/MessageReplyAdd.php");
                    requestDataDic.put("Token", user.loginToken());
                    requestDataDic.put("BigCustomerMessageID", bigcustomerMessageID);
                    requestDataDic.put("Reply", "自动回复");
                    loadingView.startAnimation();
                    // The callback name passed is noCall, which is not a method of this class,
                    // unlike submitCall.
                    apiRequest.post(requestDataDic, "noCall");
                    //延时发送回复广播
                    myHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent();
                            intent.setAction("android.fly.com.flybigcustomer.BigCustomerMessageReply");
                            intent.putExtra("Result", "Success");
                            sendBroadcast(intent);
                        }
                    }, 500);
                }
            }
            catch (JSONException e){
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The message is reloaded on every resume, so the first display and every return to this
        // screen both show fresh server data.
        loadMessage();
    }

    //返回
    @Override
    public boolean onBackPressed() {
        // checkBack handles closing itself, so the return value here is always false.
        checkBack();
        return(false);
    }

    public void checkBack(){
        // Cases: if the message has not loaded or already has a reply, the fragment closes at
        // once. If it is unreplied and has choices, a dialog offers to go to the reply page or to
        // leave. If it is unreplied without choices, the fragment closes and onDestroy sends the
        // automatic reply. If AskList is missing, the exception is printed and the fragment stays
        // open.
        if(rowBigCustomerMessage != null && rowBigCustomerMessageReply == null){
            try {
                if (rowBigCustomerMessage.getString("AskList").contains("[")) {
                    //需要回复，未回复
                    new MyDialog.Builder(myContext).setTitle("操作提示").setMessage("您尚未回复该消息，确认返回吗？")
                            .setNegativeButton("回复", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Page 1 is the reply form. Through changeToPage, the pager
                                    // then moves the title bar as well.
                                    pageScrollView.selectPage(1);
                                }
                            })
                            .setPositiveButton("返回", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    closeFragment();
                                }
                            })
                            .create().show();
                }
                else {
                    closeFragment();
                }
            }
            catch (JSONException e){
                e.printStackTrace();
            }
        }
        else{
            closeFragment();
        }
    }

    public void onFragmentManagerBackStackChanged() {
        super.onFragmentManagerBackStackChanged();
    }

    public void drawTopView() {
        //默认选项
        mySegColumn.setDefault(2);
        //标题列表
        mySegColumn.itemTitleArr =columnNameArr;
        //标题选中下标
        mySegColumn.itemSelectedIndex = columnIndex;
        //标题宽
        mySegColumn.itemWidth = (MyFunction.screenWidth - 40) / columnNameArr.size();
        //重新绘制
        mySegColumn.reloadData();
    }

    public void mySegColumnItemClick(int itemIndex){
        // Reads the bar's itemSelectedIndex rather than itemIndex, and switches only when the
        // pager is on a different page, so a tap on the current title does nothing.
        if(pageScrollView.nowPage != mySegColumn.itemSelectedIndex){
            pageScrollView.selectPage(mySegColumn.itemSelectedIndex);
        }
    }

    //内容分页
    public void drawPageScrollView() {
        pageScrollView = (PageScrollView)findViewById(R.id.PageScrollView);
        pageScrollView.setPageScrollViewListener(new PageScrollViewListener() {
            //页面加载
            @Override
            public View viewForPage(final int page) {
                // Builds the page content on first request, then wraps the cached view in a fresh
                // linear layout each time the pager asks for the page.
                String columnSign = columnSign(page);
                if (columnSonViewDic.containsKey(columnSign) == false) {
                    columnSonViewDic.put(columnSign,drawColumnSonView(page));
                }
                View view = mInflater.inflate(R.layout.public_linearlayout, null, false);
                //从原父布局中移除
                LinearLayout parentLayout = (LinearLayout) columnSonViewDic.get(columnSign).getParent();
                if(parentLayout != null){
                    parentLayout.removeView(columnSonViewDic.get(columnSign));
                }
                ((LinearLayout)view).addView(columnSonViewDic.get(columnSign));
                return view;
            }

            //总页数
            @Override
            public int totalPage() {
                // Two pages, one per column title.
                return columnNameArr.size();
            }

            //是否显示dot
            @Override
            public boolean showPageControll() {
                return false;
            }

            //初始默认第几页
            @Override
            public int defaultPage() {
                // Starts on columnIndex, so a rebuilt view returns to the page last shown.
                return columnIndex;
            }

            //循环换页
            @Override
            public int autoScrollSeconds() {
                return 0;
            }

            //即将换页，view表示上一页面
            @Override
            public void changeViewTag(View view, int fromTag, int toTag) {
                try {
                    // Before a page change, the outgoing wrapper is reused for the target page: it
                    // is emptied, and the cached target view is detached from its old parent and
                    // added. Any exception is only printed.
                    String columnSign = columnSign(toTag);
                    if (columnSonViewDic.containsKey(columnSign) == false) {
                        columnSonViewDic.put(columnSign,drawColumnSonView(toTag));
                    }
                    LinearLayout linearLayout = (LinearLayout) view;
                    linearLayout.removeAllViews();
                    //从原父布局中移除
                    LinearLayout parentLayout = (LinearLayout) columnSonViewDic.get(columnSign).getParent();
                    if(parentLayout != null){
                        parentLayout.removeView(columnSonViewDic.get(columnSign));
                    }
                    ((LinearLayout)view).addView(columnSonViewDic.get(columnSign));
                }
                catch (Exception e){
                    System.out.println(e);
                }
            }

            //已经换页，page表示新页面
            @Override
            public void changeToPage(int page) {
                // The bar is moved only when it differs from the new page. columnIndex then
                // records the page for defaultPage.
                if(mySegColumn.itemSelectedIndex != page){
                    mySegColumn.selectItem(page);
                }
                columnIndex = page;
            }

        });
        pageScrollView.reloadData();
    }
    //绘制模块内容
    @SuppressLint("SetJavaScriptEnabled")
    public View drawColumnSonView(final int tag){
        // Tag 1 builds the reply form; any other tag builds the message web view.
        if(tag == 1){
            ScrollView view = (ScrollView) mInflater.inflate(R.layout.bigcustomer_message_show_submit, null, false);
            view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            view.setTag(tag);

            bigcustomerMessageNoReplyLayout = (LinearLayout)view.findViewById(R.id.BigCustomerMessageNoReplyLayout);
            bigcustomerMessageHasReplyLayout = (LinearLayout)view.findViewById(R.id.BigCustomerMessageHasReplyLayout);

            //消息选项
            kindSelectView = (SelectView) view.findViewById(R.id.KindSelectView);
            // Starts with one blank item until showMessageReply replaces the items with those from
            // AskList.
            kindSelectView.itemTitleArr = myFunc.strArrToList(new String[]{ "" });
            kindSelectView.itemPopTitle = "请选择";
            kindSelectView.itemPerRowBtnCount = 1;
            kindSelectView.itemTitleMinWidth = 100;
            // The popup is looked up in the fragment's own layout, not in the inflated page, so
            // the picker's popup can cover the whole screen.
            kindSelectView.itemPopView = (PopView) findViewById(R.id.PopView);
            kindSelectView.setSingleSelect();
            kindSelectView.reloadData();
            kindSelectView.itemTitleLabel.setGravity(Gravity.LEFT|Gravity.CENTER);
            kindSelectView.setSelectViewListener(new SelectViewListener() {
                @Override
                public boolean selectViewItemAllowClick(MyButton btn){

                    return true;
                }

                @Override
                public void selectViewPopViewWillShow(){
                    // Hides the keyboard before the popup opens, so the two do not overlap.
                    hiddenKeyboard();
                }

                @Override
                public void selectViewPopViewDidShow(){

                }

                @Override
                public void selectViewItemSelectedChange(){

                }

                @Override
                public void selectViewPopViewWillHidden(){

                }

                @Override
                public void selectViewPopViewDidHidden(){

                }

            });

            //Content
            contentEditText = (EditText)view.findViewById(R.id.Content);

            //提交按钮
            submitButton = (Button)view.findViewById(R.id.SubmitButton);
            submitButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    submitButtonClick();
                }
            });
            return view;
        }
        else{
            //webview
            webView = (MyWebView)mInflater.inflate(R.layout.public_mywebview, null, false);
            webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            webView.setTag(tag);
            webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            WebSettings webSettings = webView.getSettings();
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
            webSettings.setBuiltInZoomControls(true);//显示放大缩小 controler
            webSettings.setUseWideViewPort(true);//可任意比例缩放
            webSettings.setJavaScriptEnabled(true); //启用Javascript
            webSettings.setSupportZoom(true);//支持缩放
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);//让js可以开启新的窗口

            //隐藏缩放按钮
            webView.setZoomControlHidden();
            // Every link the page tries to open goes to openLinkUrl. Returning true stops the web
            // view from loading the link itself.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    openLinkUrl(url);
                    return (true);
                }
            });
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    super.onProgressChanged(view,newProgress);
                    // Stops the loading animation that loadMessage started. On success,
                    // loadMessageCall leaves the animation running and relies on this point, when
                    // the rendered message reaches 100 percent.
                    if(newProgress==100){
                        loadingView.stopAnimation();
                    }
                }
            });
            // The tag ends as 0 for the web view, whatever non-1 tag was passed.
            webView.setTag(0);
            return webView;
        }
    }

    /**
     * Cache key for a page; page 1 gives "BigCustomerMessageShow_1".
     */
    public String columnSign(int index){
        return "BigCustomerMessageShow_"+index;
    }

    //隐藏软键盘
    public void hiddenKeyboard(){
        //隐藏软键盘
        InputMethodManager inputMethodManager =(InputMethodManager) myContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The text field exists only after page 1 is built. Before that, hiding the keyboard does
        // nothing.
        if(contentEditText != null){
            inputMethodManager.hideSoftInputFromWindow(contentEditText.getWindowToken(),0);
            contentEditText.clearFocus();
        }
    }

    //清空输入框
    public void clearInput(){
        // Uses contentEditText without a null check. It is called only after a successful submit,
        // which needs the reply form to exist.
        contentEditText.setText("");
    }

    //提交按钮点击
    public void submitButtonClick(){
        try {
            hiddenKeyboard();
            // The reply cannot be changed after submission, so the user must confirm. Any
            // exception while building the dialog is swallowed.
            new MyDialog.Builder(myContext).setTitle("操作提示").setMessage("消息回复很重要，提交后不可更改，请问您确认填写好了并要提交吗？")
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            //提交到服务器
                            ContentValues requestDataDic = new ContentValues();
                            requestDataDic.put("MainUrl", "https://203.0.113.10/");
                            requestDataDic.put("LessUrl", "https://api.server.example/");
                            requestDataDic.put("ScriptPath", "api/bigcustomer/MessageReplyAdd.php");
                            requestDataDic.put("Token", user.loginToken());
                            requestDataDic.put("BigCustomerMessageID", bigcustomerMessageID);
                            try {
                                // AskChoose is sent only for a message with choices, as a JSON
                                // array string of the selected titles. The reply text is always
                                // sent, even if it is empty.
                                if (rowBigCustomerMessage.getString("AskList").contains("[")) {
                                    //有选择
                                    requestDataDic.put("AskChoose", myFunc.listToJSONArr(kindSelectView.itemSelectedTitleArr()).toString());
                                }
                            }
                            catch (JSONException e){
                                e.printStackTrace();
                            }
                            requestDataDic.put("Reply", contentEditText.getText().toString());
                            loadingView.startAnimation();
                            //call：回掉函数：子线程处理
                            apiRequest.post(requestDataDic, "submitCall");
                        }
                    })
                    .create().show();
        }
        catch (Exception e){

        }
    }

    public void submitCall(final ContentValues requestDataDic, final String returnText) {
        // Result codes: 1 means success, -1 means the login is no longer valid and the user is
        // sent back to login, and any other value shows the server's Message. An empty response is
        // shown as a network failure. JSON without a Result key only stops the animation.
        myHandler.post(new Runnable() {
            public void run() {
                loadingView.stopAnimation();
                if (returnText.length() != 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(returnText);
                        if (jsonObject.has("Result")) {
                            if (jsonObject.getInt("Result") == 1) {
                                //更新用户Token、或数据
                                if (jsonObject.has("RowMember")) {
                                    JSONObject rowUser = jsonObject.getJSONObject("RowMember");
                                    // When present, RowMember replaces the stored user data, for
                                    // example a refreshed token.
                                    user.writeUserDic(rowUser);
                                }
                                // Setting the reply row marks the message as answered, so
                                // checkBack and onDestroy no longer prompt or auto-reply.
                                rowBigCustomerMessageReply = jsonObject.getJSONObject("RowBigCustomerMessageReply");
                                //成功后提示
                                dropHUD.showSuccessText(jsonObject.getString("Message"));
                                //清空输入框
                                clearInput();
                                // Switches page 1 from the form to the has-reply layout using the
                                // stored reply row.
                                showMessageReply();
                                //通知列表页刷新
                                Intent intent = new Intent();
                                intent.setAction("android.fly.com.flybigcustomer.BigCustomerMessageReply");
                                intent.putExtra("Result", "Success");
                                sendBroadcast(intent);
                            } else if (jsonObject.getInt("Result") == -1) {
                                //清空用户信息
                                user.clearUserDic();
                                user.checkLogin(fragmentManager);
                            }
                            else{
                                //其他原因导致失败
                                dropHUD.showFailText(jsonObject.getString("Message"));
                            }
                        }
                    } catch (JSONException e) {

                    }
                } else {
                    dropHUD.showNetworkFail();
                }
            }
        });
    }

    public void loadMessage(){
        // The animation started here is stopped either by the web view reaching 100 percent
        // progress or by an error branch of loadMessageCall.
        loadingView.startAnimation();
        //call：回掉函数：子线程处理
        ContentValues requestDataDic = new ContentValues();
        requestDataDic.put("MainUrl", "https://203.0.113.10/");
        requestDataDic.put("LessUrl", "https://api.server.example/");
        requestDataDic.put("ScriptPath", "api/bigcustomer/MessageShow.php");
        requestDataDic.put("Token", user.loginToken());
        requestDataDic.put("BigCustomerMessageID", bigcustomerMessageID);
        // A GET request to MessageShow.php with the token and message id; the response goes to
        // loadMessageCall off the main thread.
        apiRequest.get(requestDataDic, "loadMessageCall");
    }
    public void loadMessageCall(final ContentValues requestDataDic, final String returnText) {
        myHandler.post(new Runnable() {
            public void run() {
                try {
                    if (returnText.length() != 0) {
                        JSONObject jsonObject = new JSONObject(returnText);
                        if (jsonObject.has("Result")) {
                            if (jsonObject.getInt("Result") == 1) {
                                // The reply row is replaced only when HasReply is 1; otherwise any
                                // earlier value is kept. Both pages are then refreshed, and the
                                // animation is left for the web view to stop.
                                rowBigCustomerMessage = jsonObject.getJSONObject("RowBigCustomerMessage");
                                if (jsonObject.getInt("HasReply") == 1) {
                                    rowBigCustomerMessageReply = jsonObject.getJSONObject("RowBigCustomerMessageReply");
                                }
                                //加载消息内容
                                showMessage();
                                //加载消息回复内容
                                showMessageReply();
                            } else if (jsonObject.getInt("Result") == -1) {
                                loadingView.stopAnimation();
                                //清空用户信息
                                user.clearUserDic();
                                user.checkLogin(fragmentManager);
                            }
                            else {
                                dropHUD.showFailText(jsonObject.getString("Message"));
                                loadingView.stopAnimation();
                            }
                        }
                    } else {
                        loadingView.stopAnimation();
                        dropHUD.showNetworkFail();
                    }
                }
                catch(Exception e) {
                    // Any exception, JSON or otherwise, is only printed, and the loading animation
                    // keeps running.
                    System.out.println("loadMessageCall:"+e);
                }
            }
        });
    }

    //webview只能在主线程中处理
    public void showMessage(){
        try {
            // Fills an HTML template from the app's assets. Font size 16 gets a 26px line height
            // and any other size gets 24px. For example, 18 gives "#Content{font-size:18px;
            // line-height:24px;}". The lazy pattern replaces everything from "#Content{font-size"
            // up to the first closing brace.
            String templeteHTML = myFunc.getAsset(myContext, "Doc/MessageShow.html");
            ContentValues rowConfig = config.detail();
            //大小自适应
            if (rowConfig.getAsInteger("FontSize") == 16) {
                String fontSizeReg = "#Content\\{font-size[^\\}]*?\\}";
                templeteHTML = templeteHTML.replaceAll(fontSizeReg, "#Content{font-size:" + rowConfig.getAsInteger("FontSize") + "px; line-height:26px;}");
            } else {
                String fontSizeReg = "#Content\\{font-size[^\\}]*?\\}";
                templeteHTML = templeteHTML.replaceAll(fontSizeReg, "#Content{font-size:" + rowConfig.getAsInteger("FontSize") + "px; line-height:24px;}");
            }
            //手机：MaxImageWidth
            templeteHTML = templeteHTML.replace("<!--MaxImageWidth-->", MyFunction.screenWidth * 0.95 + "");

            //消息标题
            templeteHTML = templeteHTML.replace("<!--Title-->", TextUtils.htmlEncode(rowBigCustomerMessage.getString("Title")));

            //消息发送人
            templeteHTML = templeteHTML.replace("<!--Inputer-->", TextUtils.htmlEncode(rowBigCustomerMessage.getString("Inputer")));

            //消息发送时间
            templeteHTML = templeteHTML.replace("<!--AddTime-->", TextUtils.htmlEncode(myFunc.timeToDate(rowBigCustomerMessage.getString("AddTime"))));

            //消息内容
            templeteHTML = templeteHTML.replace("<!--Content-->", rowBigCustomerMessage.getString("Content"));

            // The base URL lets relative paths in the message resolve; the text is loaded as
            // UTF-8.
            webView.loadDataWithBaseURL("http://203.0.113.10/",templeteHTML, null, "UTF-8", null);
        }
        catch (Exception e){
            System.out.println("showMessage:"+e);
            dropHUD.showFailText("消息读取错误，请向我们反馈错误");
        }
    }

    public void showMessageReply(){
        try {
            // The reply views exist only after page 1 is built. Until then this method does
            // nothing, and a later call, such as the next resume, fills them.
            if (kindSelectView == null) {
                //未初始化控件
                return;
            }
            if (rowBigCustomerMessageReply != null) {
                //已回复
                bigcustomerMessageNoReplyLayout.setVisibility(View.GONE);
                bigcustomerMessageHasReplyLayout.setVisibility(View.VISIBLE);
                //有选择并回复了
                if (rowBigCustomerMessage.getString("AskList").contains("[") && rowBigCustomerMessageReply.getString("AskChoose").contains("[")) {
                    bigcustomerMessageHasReplyLayout.findViewById(R.id.ReplyAskTitleAndChooseLayout).setVisibility(View.VISIBLE);
                    ((TextView) bigcustomerMessageHasReplyLayout.findViewById(R.id.ReplyAskTitle)).setText(rowBigCustomerMessage.getString("AskTitle"));
                    ((TextView) bigcustomerMessageHasReplyLayout.findViewById(R.id.ReplyAskChoose)).setText(myFunc.joinArr(myFunc.jsonArrToList(new JSONArray(rowBigCustomerMessageReply.getString("AskChoose"))), "，"));
                }
                else{
                    bigcustomerMessageHasReplyLayout.findViewById(R.id.ReplyAskTitleAndChooseLayout).setVisibility(View.GONE);
                }
                //回复时间
                ((TextView) bigcustomerMessageHasReplyLayout.findViewById(R.id.ReplyAddTime)).setText(rowBigCustomerMessageReply.getString("AddTime"));
                //回复内容
                ((TextView) bigcustomerMessageHasReplyLayout.findViewById(R.id.Reply)).setText(rowBigCustomerMessageReply.getString("Reply"));
                return;
            }
            else{
                //未回复
                bigcustomerMessageNoReplyLayout.setVisibility(View.VISIBLE);
                bigcustomerMessageHasReplyLayout.setVisibility(View.GONE);
                //有选择则显示，无则隐藏
                if (rowBigCustomerMessage.getString("AskList").contains("[") == false) {
                    bigcustomerMessageNoReplyLayout.findViewById(R.id.KindSelectViewLinearLayout).setVisibility(View.GONE);
                    return;
                }
                else{
                    bigcustomerMessageNoReplyLayout.findViewById(R.id.KindSelectViewLinearLayout).setVisibility(View.VISIBLE);
                }
            }
        }
        catch (Exception e){
            System.out.println("showMessageReply:"+e);
            dropHUD.showFailText("消息读取错误，请向我们反馈错误");
            // A failure here shows the error text and also skips filling the picker.
            return;
        }

        //设置消息回复选择列表
        try {
            // Reached only for an unreplied message with choices. The picker's title comes from
            // AskTitle and its items from AskList. "Radio" allows one choice and any other AskType
            // allows several. Errors are ignored.
            kindSelectView.itemPopTitle = rowBigCustomerMessage.getString("AskTitle");
            kindSelectView.itemTitleArr = myFunc.jsonArrToList(new JSONArray(rowBigCustomerMessage.getString("AskList")));
            if (rowBigCustomerMessage.getString("AskType").equals("Radio")) {
                kindSelectView.setSingleSelect();
            } else {
                kindSelectView.setMultSelect();
            }
            kindSelectView.reloadData();
        }
        catch (Exception e){

        }
    }

    public void openByLinkUrl(JSONObject linkDic){
        // After the superclass handles the link, the message id is taken from the link data when
        // present. If it is missing, the earlier id is kept.
        super.openByLinkUrl(linkDic);
        try {
            if (linkDic.has("BigCustomerMessageID") == true) {
                bigcustomerMessageID = linkDic.getInt("BigCustomerMessageID");
            }
        }
        catch (Exception e){
            System.out.println("openByLinkUrl Exception:"+e);
        }
    }
}
