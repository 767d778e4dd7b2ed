/*
 * Lets a logged-in user change the password. submitButtonOnClick validates the three fields in a
 * fixed order, then changePassword posts the login token with the old and new password texts to
 * the password script and names changePasswordCall for the reply. The reply handler runs through
 * myHandler and stops the loading animation. On Result 1 it stores any returned member row, shows
 * the server message and clears the inputs; on -1 it clears the stored user and reruns the login
 * check; any other result shows the server message. The keyboard is hidden before submitting and
 * again when the fragment is destroyed.
 */
package android.fly.com.flybigcustomer.user;

import android.content.ContentValues;
import android.content.Context;
import android.fly.com.flybigcustomer.R;
import android.fly.com.flybigcustomer.myui.MyFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;

public class UserPassword extends MyFragment {
    private EditText passwordOldEditText;
    private EditText passwordNewEditText;
    private EditText passwordNewReEditText;
    private Button submitButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.user_password, container,false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        passwordOldEditText = (EditText)findViewById(R.id.PasswordOld);
        passwordNewEditText = (EditText)findViewById(R.id.PasswordNew);
        passwordNewReEditText = (EditText)findViewById(R.id.PasswordRe);

        submitButton = (Button)findViewById(R.id.SubmitButton);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitButtonOnClick(v);
            }
        });

        setNavigationTitle("密码修改");
        setBackButtonDefault();
    }

    @Override
    public void onDestroy() {
        hiddenKeyboard();
        super.onDestroy();
    }

    public void hiddenKeyboard(){
        InputMethodManager imm = (InputMethodManager) myContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(passwordOldEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(passwordNewEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(passwordNewReEditText.getWindowToken(), 0);
        passwordOldEditText.clearFocus();
        passwordNewEditText.clearFocus();
        passwordNewReEditText.clearFocus();
    }

    /**
     * Called only after a successful change, so the old and new passwords do not stay on screen.
     */
    public void cleanAllInput(){
        passwordOldEditText.setText("");
        passwordNewEditText.setText("");
        passwordNewReEditText.setText("");
    }

    /**
     * Stops at the first failing check, showing its prompt, focusing that field and raising the
     * keyboard. The checks run in this order: old password empty, new password empty, new password
     * shorter than 6, repeat empty, repeat different. For example, "abc12" (5 characters) fails
     * the length check even when the repeat matches, while "abc123" with the repeat "abc124"
     * reaches the mismatch check.
     */
    public void submitButtonOnClick(View v){
        if (passwordOldEditText.getText().length() == 0) {
            dropHUD.showFailText("请输入当前正在使用的密码！");
            passwordOldEditText.requestFocus();
            showKeyboard();
        } else if (passwordNewEditText.getText().length() == 0) {
            dropHUD.showFailText("请输入新的密码！");
            passwordNewEditText.requestFocus();
            showKeyboard();
        } else if (passwordNewEditText.getText().length() < 6) {
            dropHUD.showFailText("密码长度不能少于6位！");
            passwordNewEditText.requestFocus();
            showKeyboard();
        } else if (passwordNewReEditText.getText().length() == 0) {
            dropHUD.showFailText("请再次输入新密码！");
            passwordNewReEditText.requestFocus();
            showKeyboard();
        } else if (!passwordNewEditText.getText().toString().equals(passwordNewReEditText.getText().toString())) {
            dropHUD.showFailText("两次输入的密码不一致！");
            passwordNewReEditText.requestFocus();
            showKeyboard();
        }else{
            changePassword();
        }
    }

    /**
     * The token from user.loginToken() identifies the account, and the old and new passwords are
     * taken from the fields as typed. The keyboard is hidden before the loading text is shown.
     */
    public void changePassword(){
        hiddenKeyboard();
        ContentValues requestDataDic = new ContentValues();
        requestDataDic.put("MainUrl","https://203.0.113.10/");
        requestDataDic.put("LessUrl", "https://api.example/");
        requestDataDic.put("ScriptPath", "api/member/Password.php");
        requestDataDic.put("Token",user.loginToken());
        requestDataDic.put("PasswordOld", passwordOldEditText.getText().toString());
        requestDataDic.put("PasswordNew", passwordNewEditText.getText().toString());

        loadingView.setText("数据提交中...");
        loadingView.startAnimation();
        // The reply goes to changePasswordCall, which is named here by string.
        apiRequest.post(requestDataDic,"changePasswordCall");
    }

    /**
     * Only JSONException is caught. Bad JSON and a Message key missing from the reply both end in
     * the network failure prompt, just as an empty reply does.
     */
    public void changePasswordCall(final ContentValues requestDataDic, final String returnText){
        myHandler.post(new Runnable() {
            @Override
            public void run() {
                loadingView.stopAnimation();
                if(returnText.length() != 0){
                    try{
                        JSONObject returnJson = new JSONObject(returnText);
                        if(returnJson.has("Result")){
                            if(returnJson.getInt("Result") == 1){
                                // Any member row in the reply replaces the stored user data before
                                // the success message is shown.
                                if(returnJson.has("RowMember")){
                                    JSONObject rowUser = returnJson.getJSONObject("RowMember");
                                    user.writeUserDic(rowUser);
                                }
                                dropHUD.showSuccessText(returnJson.getString("Message"));
                                cleanAllInput();
                            }else if(returnJson.getInt("Result") == -1){
                                user.clearUserDic();
                                user.checkLogin(fragmentManager);
                            }else{
                                dropHUD.showFailText(returnJson.getString("Message"));
                            }
                        }
                    }catch (JSONException ex){
                        dropHUD.showNetworkFail();
                    }
                }else{
                    dropHUD.showNetworkFail();
                }
            }
        });
    }
}
