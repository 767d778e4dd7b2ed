/*
 * Runs a password reset: the user first asks for an SMS check code for an account, then submits a
 * new password together with that code. checkCodeButtonClick posts to SendCheckCode, and
 * checkCodeCall stores the server's WaitSeconds. A runnable started in onActivityCreated ticks
 * once a second through showWaitSeconds, counting down on the button and keeping it unclickable
 * until zero. forgetpasswordButtonClick checks the fields in order and posts the MD5 of the new
 * password; on success, forgetpasswordCall shows a dialog whose confirm button closes the
 * fragment. Both callbacks are named by string to apiRequest.post, and they do their UI work
 * through myHandler.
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

public class UserForgetPassword extends MyFragment {
    private EditText userNameEditText;
    private EditText passwordEditText, passwordRepeatEditText, checkCodeEditText;
    private Button checkCodeButton;
    private Button forgetpasswordButton;

    /**
     * Chooses the button label once a countdown reaches zero: the get-code text before any
     * successful send, and the resend text after one.
     */
    private boolean isSendedCheckCode = false;
    /**
     * Starts at the int default of 0, so the first tick shows the get-code label and makes the
     * button clickable.
     */
    private int waitSeconds; //剩余等待秒数

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.user_forgetpassword, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        userNameEditText = (EditText) findViewById(R.id.UserName);
        passwordEditText = (EditText) findViewById(R.id.Password);
        passwordRepeatEditText = (EditText) findViewById(R.id.PasswordRepeat);
        checkCodeEditText = (EditText) findViewById(R.id.CheckCode);

        forgetpasswordButton = (Button) findViewById(R.id.ForgetPasswordButton);
        forgetpasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forgetpasswordButtonClick(v);
            }
        });

        checkCodeButton = (Button) findViewById(R.id.CheckCodeButton);
        checkCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkCodeButtonClick();
            }
        });

        // Navigation Bar
        setNavigationTitle("找回密码");
        setBackButtonDefault();

        // The first tick runs after one second; autoTimeRunnable then reposts itself, so the
        // countdown is checked every second.
        myHandler.postDelayed(autoTimeRunnable, 1000); // 每过1秒时调用
    }

    /**
     * Called before each request is sent: it hides the soft keyboard for each field's window token
     * and clears focus from all four fields.
     */
    public void hiddenKeyboard() {
        InputMethodManager imm = (InputMethodManager) myContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(userNameEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(passwordRepeatEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(checkCodeEditText.getWindowToken(), 0);

        userNameEditText.clearFocus();
        passwordEditText.clearFocus();
        passwordRepeatEditText.clearFocus();
        checkCodeEditText.clearFocus();
    }

    /**
     * 显示等待秒数
     */
    public void showWaitSeconds() {
        // Example: WaitSeconds 60 shows "等待60秒" and drops to 59, and so on until the tick that
        // shows 1 drops it to 0. The next tick restores the label and clickability, so the button
        // stays locked for 60 ticks. A negative value leaves the button untouched.
        if (waitSeconds >= 0) {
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
     * Reposts itself after each run with a 1000 ms delay, keeping showWaitSeconds on a one-second
     * cycle.
     */
    Runnable autoTimeRunnable = new Runnable() {
        @Override
        public void run() {
            showWaitSeconds();
            myHandler.postDelayed(this, 1000);
        }
    };

    /**
     * 发送短信验证码
     */
    public void checkCodeButtonClick() {
        try {
            // A code is only requested for a non-empty account; otherwise focus returns to the
            // account field.
            if (userNameEditText.getText().length() == 0) {
                dropHUD.showFailText("请输入账号！");
                userNameEditText.requestFocus();
            } else {
                hiddenKeyboard();
                ContentValues requestDataDic = new ContentValues();
                requestDataDic.put("MainUrl", "https://203.0.113.10/");
                requestDataDic.put("LessUrl", "https://api.service.example/");
                requestDataDic.put("ScriptPath", "api/bigcustomer/SendCheckCode.php");

                requestDataDic.put("UserName", userNameEditText.getText().toString());
                requestDataDic.put("Kind", 1); //发送类型
                // The animation is started before the post, and checkCodeCall's finally block
                // stops it.
                loadingView.startAnimation();
                apiRequest.post(requestDataDic, "checkCodeCall");
            }
        } catch (Exception Ex) {
        }
    }

    /**
     * 验证码返回
     *
     * @param requestDataDic
     * @param returnText
     */
    public void checkCodeCall(final ContentValues requestDataDic, final String returnText) {
        myHandler.post(new Runnable() {
            public void run() {
                try {
                    if (returnText.length() != 0) {
                        JSONObject json = new JSONObject(returnText);
                        if (json.has("Result")) {
                            if (json.getInt("Result") == 1) {
                                // The countdown starts only when this success reply arrives; until
                                // then the button stays clickable. The next tick of
                                // autoTimeRunnable then locks it.
                                waitSeconds = json.getInt("WaitSeconds");
                                dropHUD.showSuccessText(json.getString("Message"));
                                isSendedCheckCode = true;
                            } else if (json.getInt("Result") == -1) { // 用户登录超时
                                user.clearUserDic();
                                user.checkLogin(fragmentManager);
                            } else {
                                dropHUD.showFailText(json.getString("Message"));
                            }
                        }
                    } else {
                        dropHUD.showNetworkFail();
                    }
                } catch (Exception Ex) {
                    System.out.println("checkCodeCall Exception A:" + Ex);
                } finally {
                    // Runs on every path, including empty replies and parse errors, so the loading
                    // animation is always stopped.
                    if (loadingView.isStarting) {
                        loadingView.stopAnimation();
                    }
                }
            }
        });
    }

    /**
     * 点击了找回密码
     *
     * @param view
     */
    public void forgetpasswordButtonClick(View view) {
        try {
            // Checks run in this order: account, password, repeated password, matching passwords,
            // check code. The first failing check shows its message and focuses that field; for
            // example, mismatched passwords focus the repeat field.
            if (userNameEditText.getText().length() == 0) {
                dropHUD.showFailText("请输入账号！");
                userNameEditText.requestFocus();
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
                requestDataDic.put("MainUrl", "https://203.0.113.10/");
                requestDataDic.put("LessUrl", "https://api.service.example/");
                requestDataDic.put("ScriptPath", "api/member/ForgetPassword.php");

                requestDataDic.put("UserName", userNameEditText.getText().toString());
                // The typed password is sent as myFunc.md5 of its text. The repeat field is only
                // compared locally and is never sent.
                requestDataDic.put("Password", myFunc.md5(passwordEditText.getText().toString()));
                requestDataDic.put("CheckCode", checkCodeEditText.getText().toString());
                loadingView.startAnimation();
                apiRequest.post(requestDataDic, "forgetpasswordCall");
            }
        } catch (Exception Ex) {
        }
    }

    public void forgetpasswordCall(final ContentValues requestDataDic, final String returnText) {
        myHandler.post(new Runnable() {
            public void run() {
                // The animation is stopped up front, before any branch, so it also ends on an
                // empty reply or a parse error; parse errors are only printed.
                loadingView.stopAnimation();
                if (returnText.length() != 0) {
                    try {
                        JSONObject json = new JSONObject(returnText);
                        if (json.has("Result")) {
                            if (json.getInt("Result") == 1) {
                                // On success the fragment stays open until the user confirms the
                                // dialog, which then dismisses it and calls closeFragment.
                                new MyDialog.Builder(myContext).setTitle("提示")
                                        .setMessage(json.getString("Message")).setPositiveButton("确定",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                closeFragment(); // 关闭此Fragment
                                            }
                                        }).create().show();
                            } else if (json.getInt("Result") == -1) { // 用户登录超时
                                user.clearUserDic();
                                user.checkLogin(fragmentManager);
                            } else {
                                dropHUD.showFailText(json.getString("Message"));
                            }
                        }
                    } catch (Exception Ex) {
                        System.out.println("forgetpassword Call:" + Ex);
                    }
                } else {
                    dropHUD.showNetworkFail();
                }
            }
        });
    }

}
