/*
 * Shows the login form, validates it and posts the account with an MD5 digest of the password to
 * the login script. When the view is created and no user is logged in, it first tries a token
 * login from the token saved in config. Both requests name loginCall as the reply handler, so
 * either reply is handled the same way through myHandler. On Result 1 the returned member row is
 * stored, a broadcast announces success, push tags are set from the user ID and the fragment
 * tagged UserLogin is removed. On -1 the stored user is cleared and the login check runs again;
 * any other result shows the server message.
 */
package android.fly.com.flybigcustomer.user;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.fly.com.flybigcustomer.R;
import android.fly.com.flybigcustomer.myui.MyFragment;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import cn.jpush.android.api.JPushInterface;

import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;

public class UserLogin extends MyFragment {
    private EditText userNameEditText;
    private EditText passwordEditText;
    private Button loginButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.user_login,container,false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        userNameEditText = (EditText)findViewById(R.id.UserName);
        passwordEditText = (EditText)findViewById(R.id.Password);
        loginButton = (Button)findViewById(R.id.LoginButton);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginButtonClick(v);
            }
        });

        Button regButton = (Button)findViewById(R.id.RegButton);
        regButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startFragment(new UserReg());
            }
        });

        Button passwordButton = (Button)findViewById(R.id.PasswordButton);
        passwordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startFragment(new UserForgetPassword());
            }
        });

        setDefaultLoginValue();
        autoLogin();
    }

    /**
     * Hides the soft keyboard for both inputs and drops their focus; called just before a login
     * request is sent.
     */
    public void hiddenKeyboard(){
        InputMethodManager imm = (InputMethodManager) myContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(userNameEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);
        userNameEditText.clearFocus();
        passwordEditText.clearFocus();
    }

    /**
     * Prefills the account from the stored config only when it holds a non-empty UserName; a null
     * or empty value leaves the field untouched.
     */
    public void setDefaultLoginValue(){
        ContentValues configDic = config.detail();
        String defaultUserName = configDic.getAsString("UserName");
        if(defaultUserName != null && defaultUserName.length() > 0){
            userNameEditText.setText(defaultUserName);
        }
    }

    /**
     * Checks the fields in order and stops at the first empty one, showing a prompt and focusing
     * that field; only when both are filled is a request built. For example, account "abc" with an
     * empty password shows the password prompt and sends nothing. Only length is tested, so a
     * password made of spaces passes.
     */
    public void loginButtonClick(View view){
        try {
            if (userNameEditText.getText().length() == 0) {
                dropHUD.showFailText("请输入登录账号！");
                userNameEditText.requestFocus();
            } else if (passwordEditText.getText().length() == 0) {
                dropHUD.showFailText("请输入登录密码！");
                passwordEditText.requestFocus();
            } else {
                hiddenKeyboard();
                ContentValues requestDataDic = new ContentValues();
                requestDataDic.put("MainUrl","https://203.0.113.10/");
                requestDataDic.put("LessUrl", "https://api.example/");
                requestDataDic.put("ScriptPath", "api/member/Login.php");
                requestDataDic.put("UserName", userNameEditText.getText().toString());
                // The password goes out as myFunc.md5 of the typed text rather than the text
                // itself.
                requestDataDic.put("Password", myFunc.md5(passwordEditText.getText().toString()));
                requestDataDic.put("JPushAlias", JPushInterface.getRegistrationID(myContext));

                loadingView.startAnimation();
                // The reply comes back later in loginCall, named here by string, together with
                // this same request map.
                apiRequest.post(requestDataDic,"loginCall");
            }
        }catch (Exception ex){

        }
    }

    /**
     * Shared by the form login and the token login. The work is posted through myHandler, and the
     * loading animation is stopped first on every path. An empty reply shows the network failure
     * prompt, and so does any exception, such as bad JSON or a missing Message key. A reply
     * without a Result key does nothing more.
     */
    public void loginCall(final ContentValues requestDataDic, final String returnText){
        myHandler.post(new Runnable() {
            @Override
            public void run() {
                loadingView.stopAnimation();
                if(returnText.length() != 0) {
                    try {
                        JSONObject returnJson = new JSONObject(returnText);
                        if (returnJson.has("Result")) {
                            if (returnJson.getInt("Result") == 1) {
                                if(returnJson.has("RowMember")){
                                    JSONObject rowUser = returnJson.getJSONObject("RowMember");
                                    user.writeUserDic(rowUser);
                                }

                                // The broadcast carries Result=Success under a fixed action
                                // string, so anything registered for that action learns of the
                                // login.
                                Intent intent = new Intent();
                                intent.setAction("android.fly.com.flybigcustomer.UserLogin");
                                intent.putExtra("Result","Success");
                                sendBroadcast(intent);

                                //设置别名和标签
                                ContentValues userValue = user.detail();
                                // The tag is built from the ID in the user data just written; for
                                // example, ID 42 gives the single tag BigCustomer_42.
                                Set<String> tags = new TreeSet<String>();
                                tags.add("BigCustomer_"+userValue.getAsString("ID"));
                                // The registration ID is also passed as the alias, and the null
                                // last argument means no callback is given.
                                JPushInterface.setAliasAndTags(myContext,JPushInterface.getRegistrationID(myContext),tags,null);

                                // The screen closes only after the user data is stored, the
                                // broadcast is sent and the tags are set.
                                removeUserLogin();

                            }else if(returnJson.getInt("Result") == -1){
                                user.clearUserDic();
                                user.checkLogin(fragmentManager);
                            }else{
                                dropHUD.showFailText(returnJson.getString("Message"));
                            }

                        }
                    } catch (Exception e) {
                        System.out.println("login Call:" + e);
                        dropHUD.showNetworkFail();
                    }
                }else{
                    dropHUD.showNetworkFail();
                }
            }
        });
    }

    /**
     * Sends a token login only when no user is logged in and config holds a non-empty Token;
     * otherwise it does nothing. Unlike the form login it uses GET and starts no loading
     * animation, but its reply goes to the same loginCall.
     */
    public void autoLogin(){
        try {
            if (!user.isLogin()) {
                ContentValues configDic = config.detail();
                String token = configDic.getAsString("Token");
                if(token != null && token.length() > 0) {
                    ContentValues requestDataDic = new ContentValues();
                    requestDataDic.put("MainUrl", "https://203.0.113.10/");
                    requestDataDic.put("LessUrl", "https://api.example/");
                    requestDataDic.put("ScriptPath", "api/member/AutoLogin.php");
                    requestDataDic.put("Token", token);
                    requestDataDic.put("JPushAlias", JPushInterface.getRegistrationID(myContext));
                    apiRequest.get(requestDataDic, "loginCall");
                }
            }
        }catch(Exception ex){

        }
    }

    /**
     * Removes the fragment registered under the tag UserLogin, using the bottom enter and exit
     * animations. Any exception raised while building or committing the transaction is ignored.
     */
    public void removeUserLogin(){
        try{
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(R.anim.bottom_enter,R.anim.bottom_exit);
            transaction.remove(fragmentManager.findFragmentByTag("UserLogin"));
            transaction.commit();
        }catch(Exception ex){

        }
    }
}
