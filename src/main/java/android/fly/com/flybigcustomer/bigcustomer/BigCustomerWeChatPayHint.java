/*
 * Shows a hint screen telling a big-customer account how to bind a personal WeChat account, with
 * the account's stored mobile number filled into the steps. The button calls refreshUserInfo,
 * which sends the login token to the server and names refreshUserInfoCall as the reply handler.
 * That handler applies the reply through myHandler: it saves the returned member row and closes
 * the screen on success, forces a new login on -1, and otherwise shows a failure message.
 */
package android.fly.com.flybigcustomer.bigcustomer;

import android.content.ContentValues;
import android.fly.com.flybigcustomer.R;
import android.fly.com.flybigcustomer.myui.MyFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class BigCustomerWeChatPayHint extends MyFragment {

    private Button submitButton;
    private TextView hintText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bigcustomer_wechat_pay_hint, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.setNavigationTitle("提现到微信");
        this.setBackButtonDefault();

        this.submitButton = (Button)this.findViewById(R.id.SubmitButton);
        this.submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BigCustomerWeChatPayHint.this.refreshUserInfo();
            }
        });

        // The mobile number is read once from the cached user detail, so the text keeps the value
        // stored when the screen was built, even after a refresh.
        final ContentValues rowUser = this.user.detail();

        this.hintText = (TextView)this.findViewById(R.id.HintText);
        this.hintText.setText("        “提现到微信”是为了方便大客户将账户余额快速提现到个人微信的功能。看到此页面，说明您的大客户端账号没有绑定个人微信。\n\n绑定步骤：\n\n一、使用手机号码：" + rowUser.getAsString("Mobile") + "，关注并登录微信公众号“示例服务号”；\n\n二、在大客户端“个人中心”编辑个人信息，保证大客户端的真实姓名与微信真实姓名一致。\n\n三、如果已关注仍然看到本提示页面，请点击下方按钮刷新登录信息。");
    }

    public void refreshUserInfo() {
        // When no one is logged in, nothing is sent and the button has no visible effect.
        if(this.user.isLogin() ){
            try{
                ContentValues requestDataDic = new ContentValues();
                requestDataDic.put("MainUrl","https://203.0.113.10/");
                requestDataDic.put("LessUrl","https://api.example/");
                requestDataDic.put("ScriptPath","api/member/Refresh.php");
                requestDataDic.put("Token",this.user.loginToken());

                // The reply handler is named by the string "refreshUserInfoCall", which must keep
                // matching the method below.
                this.apiRequest.post(requestDataDic,"refreshUserInfoCall");
                // The spinner started here is stopped first thing in the reply handler, whatever
                // the reply holds.
                this.loadingView.startAnimation();
            }catch (Exception ex){}
        }
    }

    public void refreshUserInfoCall(ContentValues requestDataDic,final String returnText){
        // View and HUD changes are posted through myHandler instead of running directly in the
        // caller's thread.
        myHandler.post(new Runnable() {
            @Override
            public void run() {
                BigCustomerWeChatPayHint.this.loadingView.stopAnimation();

                // An empty reply is treated the same as a network failure.
                if(returnText.length()!=0){
                    try{
                        JSONObject jsonObject = new JSONObject(returnText);
                        // A reply without "Result" only stops the spinner and shows nothing.
                        if(jsonObject.has("Result")){
                            // With Result 1, the member row is saved only if present, but the
                            // screen closes either way.
                            if(jsonObject.getInt("Result")==1){
                                if(jsonObject.has("RowMember")){
                                    JSONObject rowUser = jsonObject.getJSONObject("RowMember");
                                    BigCustomerWeChatPayHint.this.user.writeUserDic(rowUser);
                                }
                                BigCustomerWeChatPayHint.this.closeFragment();
                            }else if(jsonObject.getInt("Result")==-1){
                                BigCustomerWeChatPayHint.this.user.clearUserDic();
                                BigCustomerWeChatPayHint.this.user.checkLogin(fragmentManager);
                            }else{
                                BigCustomerWeChatPayHint.this.dropHUD.showFailText(jsonObject.getString("Message"));
                            }
                        }
                    }catch(JSONException ex){
                        BigCustomerWeChatPayHint.this.dropHUD.showNetworkFail();
                    }
                }else{
                    BigCustomerWeChatPayHint.this.dropHUD.showNetworkFail();
                }
            }
        });
    }
}
