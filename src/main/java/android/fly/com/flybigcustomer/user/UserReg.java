/*
 * Registration screen. checkCodeButtonClick validates the account and an 11-character mobile
 * number and posts them to the check-code script. regButtonClick validates every field and posts
 * the account, an MD5 digest of the password, the mobile number and the code to the registration
 * script. A runnable posted once a second from onActivityCreated calls showWaitSeconds, which
 * counts down the wait the server returns in checkCodeCall and keeps the code button unclickable
 * until the count reaches zero. Each reply handler runs through myHandler. A successful
 * registration shows a dialog whose confirm button closes the fragment; -1 clears the stored user
 * and reruns the login check, and any other result shows the server message.
 */
package android.fly.com.flybigcustomer.user;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.fly.com.flybigcustomer.R;
import android.fly.com.flybigcustomer.myui.MyDialog;
import android.fly.com.flybigcustomer.myui.MyFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import org.json.JSONObject;

public class UserReg extends MyFragment {
    private EditText userNameEditText;
    private EditText mobileEditText;
    private EditText passwordEditText;
    private EditText passwordRepeatEditText;
    private EditText checkCodeEditText;
    private Button regButton;
    private Button checkCodeButton;


    /**
     * Set once a code request succeeds. At the end of each countdown it decides whether the button
     * shows the first-time label or the resend label.
     */
    private boolean isSendedCheckCode = false;

    /**
     * Seconds left before the code button can be used again. It starts at 0, so the first tick
     * shows the initial label and enables the button. Only a successful checkCodeCall raises it.
     */
    private int waitSeconds;

    /**
     * Reposts itself after each tick, so from the first post onward it runs every second.
     */
    Runnable autoTimeRunnable = new Runnable() {
        @Override
        public void run() {
            showWaitSeconds();
            myHandler.postDelayed(this, 1000);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.user_reg, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        userNameEditText = (EditText) findViewById(R.id.UserName);
        mobileEditText = (EditText) findViewById(R.id.Mobile);
        passwordEditText = (EditText) findViewById(R.id.Password);
        passwordRepeatEditText = (EditText) findViewById(R.id.PasswordRepeat);
        checkCodeEditText = (EditText) findViewById(R.id.CheckCode);
        regButton = (Button) findViewById(R.id.RegButton);

        regButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                regButtonClick(v);
            }
        });

        checkCodeButton = (Button) findViewById(R.id.CheckCodeButton);
        checkCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkCodeButtonClick();
            }
        });

        setNavigationTitle("注 册");
        setBackButtonDefault();

        // The first tick comes one second after the view is set up.
        myHandler.postDelayed(autoTimeRunnable,1000);
    }

    public void hiddenKeyboard() {
        InputMethodManager imm = (InputMethodManager) myContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(userNameEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(mobileEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(passwordRepeatEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(checkCodeEditText.getWindowToken(), 0);

        userNameEditText.clearFocus();
        mobileEditText.clearFocus();
        passwordEditText.clearFocus();
        passwordRepeatEditText.clearFocus();
        checkCodeEditText.clearFocus();
    }

    /**
     * While waitSeconds is above 0, each call shows the remaining count, decrements it and keeps
     * the button unclickable. At 0 it restores the label and makes the button clickable again. For
     * example, WaitSeconds 3 from the server gives ticks showing 3, 2 and 1, then the resend label
     * on the fourth tick. Because of the outer check, a negative value changes nothing.
     */
    public void showWaitSeconds(){
        if(waitSeconds >= 0) {
            if (waitSeconds > 0) {
                checkCodeButton.setText("等待" + waitSeconds + "秒");
                waitSeconds--;
                checkCodeButton.setClickable(false);
            } else {
                if (!isSendedCheckCode) {
                    checkCodeButton.setText("获取验证码");
                } else {
                    checkCodeButton.setText("重发验证码");
                }
                checkCodeButton.setClickable(true);
            }
        }
    }

    /**
     * Checks only the mobile number's length, so any 11 characters pass; a 10-digit number shows
     * the invalid-number prompt. Unlike the password screen, a failed check does not raise the
     * keyboard. Kind is sent as 0.
     */
    public void checkCodeButtonClick(){
        try {
            if (userNameEditText.getText().length() == 0) {
                dropHUD.showFailText("请输入账号！");
                userNameEditText.requestFocus();
            } else if (mobileEditText.getText().length() == 0) {
                dropHUD.showFailText("请输入手机号码！");
                mobileEditText.requestFocus();
            } else if (mobileEditText.getText().length() != 11){
                dropHUD.showFailText("您输入的手机号码有误！");
                mobileEditText.requestFocus();
            }else{
                hiddenKeyboard();
                ContentValues requestDataDic = new ContentValues();
                requestDataDic.put("MainUrl","https://203.0.113.10/");
                requestDataDic.put("LessUrl", "https://api.example/");
                requestDataDic.put("ScriptPath", "api/bigcustomer/SendCheckCode.php");
                requestDataDic.put("UserName",userNameEditText.getText().toString());
                requestDataDic.put("Mobile", mobileEditText.getText().toString());
                requestDataDic.put("Kind",0);
                loadingView.startAnimation();
                apiRequest.post(requestDataDic, "checkCodeCall");
            }
        }catch (Exception ex){

        }
    }

    /**
     * The loading animation is stopped in finally, and only if it is still running, so this
     * happens on every path. Exceptions are printed, not shown to the user. On Result 1,
     * waitSeconds is set from WaitSeconds and the following ticks count it down. If WaitSeconds is
     * missing, getInt throws before the success message or the flag is set.
     */
    public void checkCodeCall(final ContentValues requestData, final String returnText) {
        myHandler.post(new Runnable() {
            @Override
            public void run() {
                try{
                    if (returnText.length() != 0) {
                        JSONObject returnJson = new JSONObject(returnText);
                        if (returnJson.has("Result")) {
                            if (returnJson.getInt("Result") == 1) {
                                waitSeconds = returnJson.getInt("WaitSeconds");
                                dropHUD.showSuccessText(returnJson.getString("Message"));
                                isSendedCheckCode = true;
                            }else if(returnJson.getInt("Result") == -1){
                                user.clearUserDic();
                                user.checkLogin(fragmentManager);
                            }else{
                                dropHUD.showFailText(returnJson.getString("Message"));
                            }
                        }
                    } else {
                        dropHUD.showNetworkFail();
                    }
                }catch (Exception ex){
                    System.out.println("checkCodeCall Exception A:"+ex);
                }finally{
                    if (loadingView.isStarting) {
                        loadingView.stopAnimation();
                    }
                }

            }
        });
    }

    /**
     * Checks run in this order: account, mobile present, mobile exactly 11 characters, password,
     * repeat, match, code. The first failure shows its prompt and focuses that field. There is no
     * minimum password length here. The code field is only checked for being non-empty, whether or
     * not a code was ever requested.
     */
    public void regButtonClick(View view) {
        try {
            if (userNameEditText.getText().length() == 0) {
                dropHUD.showFailText("请输入账号！");
                userNameEditText.requestFocus();
            } else if (mobileEditText.getText().length() == 0) {
                dropHUD.showFailText("请输入手机号码！");
                mobileEditText.requestFocus();
            } else if (mobileEditText.getText().length() != 11){
                dropHUD.showFailText("您输入的手机号码有误！");
                mobileEditText.requestFocus();
            } else if (passwordEditText.getText().length() == 0) {
                dropHUD.showFailText("请设置登录密码！");
                passwordEditText.requestFocus();
            } else if (passwordRepeatEditText.getText().length() == 0) {
                dropHUD.showFailText("请确认登录密码！");
                passwordRepeatEditText.requestFocus();
            } else if (!passwordEditText.getText().toString().equals(passwordRepeatEditText.getText().toString())) {
                dropHUD.showFailText("两次输入的密码不一致！");
                passwordRepeatEditText.requestFocus();
            } else if (checkCodeEditText.getText().length() == 0) {
                dropHUD.showFailText("请输入验证码！");
                checkCodeEditText.requestFocus();
            } else {
                hiddenKeyboard();
                ContentValues requestDataDic = new ContentValues();
                requestDataDic.put("MainUrl","https://203.0.113.10/");
                requestDataDic.put("LessUrl", "https://api.example/");
                requestDataDic.put("ScriptPath", "api/member/Reg.php");
                requestDataDic.put("UserName", userNameEditText.getText().toString());
                // As in login, the password is sent only as myFunc.md5 of the typed text.
                requestDataDic.put("Password", myFunc.md5(passwordEditText.getText().toString()));
                requestDataDic.put("Mobile", mobileEditText.getText().toString());
                requestDataDic.put("CheckCode", checkCodeEditText.getText().toString());
                loadingView.startAnimation();
                apiRequest.post(requestDataDic, "regCall");
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Success neither logs the user in nor stores any user data; it shows a dialog with the server
     * message and closes this fragment when the user confirms. An empty reply, or any exception
     * such as bad JSON or a missing Message key, shows the network failure prompt.
     */
    public void regCall(ContentValues requestDataDic, final String returnText) {
        myHandler.post(new Runnable() {
            @Override
            public void run() {
                loadingView.stopAnimation();
                if (returnText.length() != 0) {
                    try {
                        JSONObject returnJson = new JSONObject(returnText);
                        if (returnJson.has("Result")) {
                            if (returnJson.getInt("Result") == 1) {
                                new MyDialog.Builder(myContext)
                                        .setTitle("提示")
                                        .setMessage(returnJson.getString("Message"))
                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                closeFragment();
                                            }
                                        }).create().show();
                            }else if(returnJson.getInt("Result") == -1){
                                user.clearUserDic();
                                user.checkLogin(fragmentManager);
                            }
                            else {
                                dropHUD.showFailText(returnJson.getString("Message"));
                            }

                        }
                    } catch (Exception e) {
                        System.out.println("reg Call:" + e);
                        dropHUD.showNetworkFail();
                    }
                } else {
                    dropHUD.showNetworkFail();
                }

            }
        });
    }

}
