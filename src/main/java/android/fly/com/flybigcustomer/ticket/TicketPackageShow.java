/*
 * A fragment that shows one ticket package fetched from the backend by ID and lets the user buy a
 * chosen quantity of it. onActivityCreated binds the views, sets up the pay-kind selector and a
 * quantity picker limited to 1–100, then calls loadTicketPackage. Its response reaches
 * loadTicketPackageCall, which stores the row in rowTicketPackage and fills the views through
 * initDataList; each quantity change recomputes the total. On submit, the selected pay kind and
 * the form are posted after a confirm dialog, and submitDataCall either opens the success screen,
 * starts a WeChat payment from server-signed fields, forces a new login, or shows the server
 * message.
 */
package android.fly.com.flybigcustomer.ticket;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.fly.com.flybigcustomer.R;
import android.fly.com.flybigcustomer.imageloader.ImageLoader;
import android.fly.com.flybigcustomer.inc.MyFunction;
import android.fly.com.flybigcustomer.myui.MyButton;
import android.fly.com.flybigcustomer.myui.MyDialog;
import android.fly.com.flybigcustomer.myui.MyFragment;
import android.fly.com.flybigcustomer.myview.PopView;
import android.fly.com.flybigcustomer.myview.SelectView;
import android.fly.com.flybigcustomer.myview.SelectViewListener;
import android.fly.com.flybigcustomer.myview.SetNumView;
import android.fly.com.flybigcustomer.myview.SetNumViewListener;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelpay.PayReq;

import java.text.DecimalFormat;
import java.util.List;

import org.json.JSONObject;

public class TicketPackageShow extends MyFragment
{
    /**
     * Package id sent as "ID" by loadTicketPackage; the caller must set it before the fragment's
     * activity is created, or the request asks for id 0.
     */
    public Integer ID = 0;
    /**
     * Server row for the package; it stays null until a load succeeds, and submitButtonOnClick
     * checks it before building an order.
     */
    private ContentValues rowTicketPackage = null;
    private ImageView ticketPackageImg = null;
    private TextView ticketPackageName = null;
    private WebView ticketPackageContent = null;
    private TextView ticketPackageGiftInfo = null;
    private TextView ticketPackageTotalPrice = null;
    private EditText markEditText = null;
    private View coverView = null;
    private SelectView payKindSelectView = null;
    private PopView popView = null;
    private SetNumView quantitySetNumView = null;
    private Button submitButton = null;
    public ImageLoader imageLoader;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ticket_package_show, container, false);
    }

    @Override
    @SuppressLint("RtlHardcoded")
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The image loader is created only on the first start and kept when the view is rebuilt.
        if (isFirstStart)
        {
            imageLoader = myFunc.getImageLoader(myContext);
        }

        setNavigationTitle("优惠套餐");
        setBackButtonDefault();
        ticketPackageImg = (ImageView) findViewById(R.id.TicketPackageImg);
        ticketPackageName = (TextView) findViewById(R.id.TicketPackageName);
        ticketPackageGiftInfo = (TextView) findViewById(R.id.TicketPackageGiftInfo);
        ticketPackageTotalPrice = (TextView) findViewById(R.id.TicketPackageTotalPrice);
        ticketPackageContent = (WebView)findViewById(R.id.TicketPackageContent);
        // Single-column layout with UTF-8 text keeps the server HTML within the screen width.
        ticketPackageContent.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        ticketPackageContent.getSettings().setDefaultTextEncodingName("UTF-8");
        markEditText = (EditText)findViewById(R.id.Mark);
        coverView = findViewById(R.id.CoverView);
        popView = (PopView) findViewById(R.id.PopView);
        payKindSelectView = (SelectView) findViewById(R.id.PayKindSelectView);
        // These labels double as the PayKind value sent to the server, and submitButtonOnClick
        // compares against the exact "微信支付" text, so both places must change together.
        payKindSelectView.itemTitleArr = myFunc.strArrToList(new String[]{"微信支付", "余额支付"});
        payKindSelectView.itemPopTitle = "请选择支付方式";
        payKindSelectView.itemPerRowBtnCount = 1;
        payKindSelectView.itemPopView = popView;
        payKindSelectView.setSingleSelect();
        payKindSelectView.reloadData();
        payKindSelectView.itemTitleLabel.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
        // Every callback is empty and selectViewItemAllowClick returns true, so any option can be
        // chosen with no side effects.
        payKindSelectView.setSelectViewListener(new SelectViewListener() {
            @Override
            public void selectViewPopViewWillShow() {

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

            @Override
            public boolean selectViewItemAllowClick(MyButton btn) {
                return true;
            }
        });
        quantitySetNumView = (SetNumView)findViewById(R.id.QuantitySetNumView);
        // Quantity is limited to 1–100 and starts at "1", so the first total shown is the unit
        // price.
        quantitySetNumView.initDefaultStyle(myNumKeyboard);
        quantitySetNumView.minNum = 1;
        quantitySetNumView.maxNum = 100;
        quantitySetNumView.textField.setText("1");
        quantitySetNumView.setSetNumViewListener(new SetNumViewListener() {
            @Override
            public void setNumDidBeginEditing() {

            }

            @Override
            public void setNumChange() {
                // Each quantity change recomputes the displayed total.
                calculateTotalPrice();
            }
        });
        submitButton = (Button) findViewById(R.id.SubmitButton);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitButtonOnClick();
            }
        });

        loadTicketPackage();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onFragmentManagerBackStackChanged() {
        super.onFragmentManagerBackStackChanged();

        // Reloads only when the fragment is actually visible and flagged for refresh, waiting 500
        // ms first.
        if (isTrueVisible() && isNeedToRefresh)
        {
            myHandler.postDelayed(new Runnable() {
                public void run() {
                    loadTicketPackage();
                }
            },500);
        }
    }

    /**
     * Total is BCPrice times quantity, formatted with at least one integer digit and exactly two
     * decimals; for example 12.5 × 3 gives "37.50" and 0.5 × 1 gives "0.50". rowTicketPackage must
     * already be loaded.
     */
    public void calculateTotalPrice()
    {
        DecimalFormat df = new DecimalFormat("#####0.00");
        ticketPackageTotalPrice.setText(df.format(rowTicketPackage.getAsFloat("BCPrice") * quantitySetNumView.getValue()));
    }

    public void initDataList()
    {
        try
        {
            // Nothing is filled unless the login check passes and a row is loaded; any exception
            // while filling is only printed.
            if (user.checkLogin(fragmentManager) && rowTicketPackage != null)
            {
                imageLoader.displayImage(ticketPackageImg, "http://203.0.113.10/" + rowTicketPackage.getAsString("PicUrl"), R.drawable.image_default_transparent);
                ticketPackageName.setText(rowTicketPackage.getAsString("Name"));

                // A gift shows as "name × quantity"; a null, empty or "无" (none) gift name shows
                // "无" instead.
                if (rowTicketPackage.getAsString("GiftName") != null && rowTicketPackage.getAsString("GiftName").equals("") == false && rowTicketPackage.getAsString("GiftName").equals("无") == false)
                {
                    ticketPackageGiftInfo.setText(rowTicketPackage.getAsString("GiftName") + " × " + rowTicketPackage.getAsString("GiftQuantity"));
                }
                else
                {
                    ticketPackageGiftInfo.setText("无");
                }

                // Non-empty content is wrapped in a minimal HTML page whose style stretches images
                // to full width.
                if (rowTicketPackage.getAsString("Content") != null && rowTicketPackage.getAsString("Content").equals("") == false)
                {
                    String content = "";

                    content += "<!DOCTYPE html>";
                    content += "<html>";

                    content += "<head>";
                    content += "<style>img{width:100%;height:auto;}</style>";
                    content += "</head>";

                    content += "<body>";
                    content += rowTicketPackage.getAsString("Content");
                    content += "</body>";

                    content += "</html>";

                    // Relative "/upload" paths are rewritten to absolute server paths, because the
                    // page is loaded with a null base URL and could not resolve them otherwise.
                    content = content.replaceAll("/upload", "http://203.0.113.10/upload");

                    ticketPackageContent.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
                }
                else
                {
                    // With no content, the WebView is fixed at 80 dp high; the cast relies on its
                    // parent being a LinearLayout.
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)ticketPackageContent.getLayoutParams();
                    lp.height = myFunc.dip2px(myContext,80);
                    ticketPackageContent.setLayoutParams(lp);
                }

                calculateTotalPrice();
            }
        }
        catch (Exception e)
        {
                e.printStackTrace();
        }
    }

    /**
     * The request carries two base URLs, the script path, the login token and the package ID. The
     * result comes back through the method named by the string "loadTicketPackageCall", so
     * renaming that method needs this string changed too.
     */
    public void loadTicketPackage()
    {
        loadingView.startAnimation();

        ContentValues requestDataDic = new ContentValues();
        requestDataDic.put("MainUrl", "https://203.0.113.10/");
        requestDataDic.put("LessUrl", "https://api.backend.example/");
        requestDataDic.put("ScriptPath", "api/bigcustomer/TicketPackageShow.php");
        requestDataDic.put("Token", user.loginToken());
        requestDataDic.put("ID", ID);
        apiRequest.get(requestDataDic, "loadTicketPackageCall");
    }

    public void loadTicketPackageCall(final ContentValues requestDataDic, final String returnText) {
        // The response is handled inside a Runnable posted to myHandler, so every view update
        // below runs on that handler's thread.
        myHandler.post(new Runnable() {
            public void run() {
                try {
                    if (returnText.length() != 0) {
                        JSONObject jsonObject = new JSONObject(returnText);

                        // Result 1 stores the row, hides the cover and fills the views; -1 clears
                        // the saved user and goes back to login; any other value shows the
                        // server's Message.
                        if (jsonObject.has("Result")) {
                            if (jsonObject.getInt("Result") == 1) {
                                rowTicketPackage = myFunc.jsonObjectToContentValues(jsonObject.getJSONObject("RowTicketPackage"));

                                loadingView.stopAnimation();
                                // The cover view is hidden only after a successful load, so the
                                // content stays covered on failure.
                                coverView.setVisibility(View.INVISIBLE);
                                initDataList();
                            } else if (jsonObject.getInt("Result") == -1) {
                                loadingView.stopAnimation();
                                user.clearUserDic();
                                user.checkLogin(fragmentManager);
                            } else {
                                dropHUD.showFailText(jsonObject.getString("Message"));
                                loadingView.stopAnimation();
                            }
                        }
                    } else {
                        loadingView.stopAnimation();
                        dropHUD.showNetworkFail();
                    }
                } catch (Exception e) {
                    System.out.println("loadTicketPackageCall:" + e);
                    loadingView.stopAnimation();
                    dropHUD.showNetworkFail();
                }
            }
        });
    }

    /**
     * Validates the loaded package and the pay kind, then asks for confirmation before posting the
     * order; if the package is not loaded, it reloads instead.
     */
    public void submitButtonOnClick()
    {
        if (rowTicketPackage != null)
        {
            String payKind = "";
            List<MyButton> arr = payKindSelectView.itemBtnArr;

            // the last selected button decides the pay kind
            for (int i=0; i<arr.size(); i++)
            {
                Button btn = arr.get(i);

                if (btn.isSelected())
                {
                    payKind = btn.getText().toString();
                }
            }

            // No selected button leaves payKind empty, which blocks the order with a prompt.
            if (payKind.length() == 0)
            {
                dropHUD.showFailText("请选择支付方式！");
            }
            else
            {
                // While the loading animation runs, taps are ignored, so a second order is not
                // posted during a load or submit.
                if (loadingView.isStarting == false)
                {
                    // WeChat pay needs the app installed; balance pay skips this check.
                    if (payKind.equals("微信支付") && MyFunction.wechatAPI.isWXAppInstalled() == false)
                    {
                        dropHUD.showFailText("您尚未安装微信，购买失败！");
                    }
                    else
                    {
                        // The request is built now and captured as final, so the quantity and mark
                        // are read at tap time, not when the dialog is confirmed.
                        final ContentValues requestDataDic = new ContentValues();
                        requestDataDic.put("MainUrl", "https://203.0.113.10/");
                        requestDataDic.put("LessUrl", "https://api.backend.example/");
                        requestDataDic.put("ScriptPath", "api/bigcustomer/TicketOrderAdd.php");
                        requestDataDic.put("Token", user.loginToken());
                        requestDataDic.put("TicketPackageID", rowTicketPackage.getAsString("ID"));
                        requestDataDic.put("OrderQuantity", quantitySetNumView.getValue());
                        requestDataDic.put("PayKind", payKind);
                        requestDataDic.put("Mark", markEditText.getText().toString());

                        hideKeyboard();

                        new MyDialog.Builder(myContext)
                                .setTitle("操作提示")
                                .setMessage("确认购买？")
                                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // The animation starts before the post and is stopped by
                                        // submitDataCall, which the string "submitDataCall" names
                                        // as the callback.
                                        loadingView.startAnimation();
                                        apiRequest.post(requestDataDic, "submitDataCall");
                                    }
                                })
                                .create()
                                .show();


                    }
                }
            }
        }
        else
        {
            // Without a loaded package the order cannot be built, so the user is told and the load
            // is retried.
            dropHUD.showFailText("套餐信息加载失败，暂不能购买！");
            loadTicketPackage();
        }
    }

    public void submitDataCall(final ContentValues requestDataDic, final String returnText)
    {
        myHandler.post(new Runnable ()
        {
            public void run()
            {
                try
                {
                    // The spinner is stopped first, whatever the response turns out to be.
                    if (loadingView.isStarting)
                        loadingView.stopAnimation();

                    if (returnText.length() != 0)
                    {
                        JSONObject jsonObject = new JSONObject(returnText);

                        if (jsonObject.has("Result"))
                        {
                            if (jsonObject.getInt("Result") == 1)
                            {
                                // On success, an updated member row is saved when present; then
                                // this screen is closed and the success screen opened.
                                if (jsonObject.has("RowMember"))
                                {
                                    JSONObject rowUser = jsonObject.getJSONObject("RowMember");
                                    user.writeUserDic(rowUser);
                                }

                                closeFragment(false);
                                startFragment(new TicketPackageSuccess());
                            }
                            else if (jsonObject.getInt("Result") == 2)
                            {
                                // Result 2 means payment must go through WeChat: each PayReq field
                                // is copied from the server's PayArr, and extData tags the request
                                // with "TicketOrder". The payment outcome is not handled in this
                                // method.
                                JSONObject payArr = jsonObject.getJSONObject("PayArr");

                                PayReq request = new PayReq();
                                request.appId = payArr.getString("appid");
                                request.partnerId = payArr.getString("partnerid");
                                request.prepayId= payArr.getString("prepayid");
                                request.packageValue = payArr.getString("package");
                                request.nonceStr = payArr.getString("noncestr");
                                request.timeStamp = payArr.getString("timestamp");
                                request.sign= payArr.getString("sign");
                                request.extData = "TicketOrder";

                                MyFunction.wechatAPI.registerApp("YOUR_WECHAT_APP_ID");
                                MyFunction.wechatAPI.sendReq(request);


                            }
                            else if (jsonObject.getInt("Result") == -1)
                            {
                                // Result -1 is handled as in loadTicketPackageCall: the saved user
                                // is cleared and login is shown.
                                user.clearUserDic();
                                user.checkLogin(fragmentManager);
                            }
                            else
                            {
                                dropHUD.showFailText(jsonObject.getString("Message"));
                            }
                        }
                    }
                    else
                    {
                        dropHUD.showNetworkFail();
                    }
                }
                catch (Exception e)
                {
                    // Exceptions here are only printed, with no message shown to the user.
                    System.out.println("submitDataCall Exception:" + e);
                }
            }
        });
    }
}
