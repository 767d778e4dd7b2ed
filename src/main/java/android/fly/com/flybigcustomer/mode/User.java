/*
 * Keeps the logged-in customer's session in the shared static userDic, fills it from a JSON row in
 * writeUserDic, and saves the name and token through Config. Reads choose the account by Role:
 * "BigCustomer" uses the top-level UserName and Token, and "BigCustomerSub" uses those inside the
 * RowBigCustomerSub JSON text. checkLogin shows the UserLogin fragment when isLogin fails.
 */
package android.fly.com.flybigcustomer.mode;

import android.content.ContentValues;
import android.content.Context;
import android.fly.com.flybigcustomer.R;
import android.fly.com.flybigcustomer.inc.MyFunction;
import android.fly.com.flybigcustomer.user.UserLogin;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import static android.fly.com.flybigcustomer.inc.MyFunction.userDic;

public class User
{
    private Config config=null;
    private MyFunction myFunc = new MyFunction();
    public User(Context context)
    {
        config =new Config(context);
    }
    /**
     * Adds missing keys with defaults so later lookups of UserName, Token and Role find a value;
     * Role defaults to BigCustomer. It returns the shared dictionary itself.
     */
    public ContentValues detail()
    {
        try{
            if(!userDic.containsKey("UserName")){
                userDic.put("UserName","");
            }
            if(!userDic.containsKey("Token")){
                userDic.put("Token","");
            }
            if(!userDic.containsKey("Role")){
                userDic.put("Role","BigCustomer");
            }

        }catch(Exception e){

        }
        return userDic;
    }
    /**
     * RowBigCustomerSub is held as JSON text and parsed on every call; a missing key or a parse
     * failure gives an empty ContentValues.
     */
    public ContentValues subDetail()
    {
        try{
            if(userDic!=null && userDic.containsKey("RowBigCustomerSub")){
                JSONObject jsonObject =new JSONObject(userDic.getAsString("RowBigCustomerSub"));
                return myFunc.jsonObjectToContentValues(jsonObject);
            }
        }catch(Exception e){

        }
        return new ContentValues();
    }
    public ContentValues moneyArr()
    {
        try{
            if(userDic!=null && userDic.containsKey("BigCustomerMoneyArr")){
                JSONObject jsonObject =new JSONObject(userDic.getAsString("BigCustomerMoneyArr"));
                return myFunc.jsonObjectToContentValues(jsonObject);
            }
        }catch(Exception e){

        }
        return new ContentValues();
    }
    /**
     * A sub-account's Token comes from the parsed RowBigCustomerSub and is null if that object
     * lacks it; any other Role gives an empty string.
     */
    public String loginToken(){
        if(isLogin()){
            ContentValues rowUser=detail();
            ContentValues rowUserSub=subDetail();
            if(rowUser.getAsString("Role").equals("BigCustomer")){
                return rowUser.getAsString("Token");
            }else if(rowUser.getAsString("Role").equals("BigCustomerSub")) {
                return rowUserSub.getAsString("Token");
            }
        }
        return "";
    }
    public String loginUserName(){
        if(isLogin()){
            ContentValues rowUser=detail();
            ContentValues rowUserSub=subDetail();
            if(rowUser.getAsString("Role").equals("BigCustomer")){
                return rowUser.getAsString("UserName");
            }else if(rowUser.getAsString("Role").equals("BigCustomerSub")) {
                return rowUserSub.getAsString("UserName");
            }
        }
        return "";
    }
    /**
     * Checks only that UserName and Token in userDic are non-empty; Role and sub-account values
     * are not consulted.
     */
    public Boolean isLogin(){
        String userName =userDic.getAsString("UserName");
        String token=userDic.getAsString("Token");
        if(userName==null || userName.length()==0||token==null || token.length()==0){
            return false;
        }else{
            return true;
        }
    }
    public Boolean checkLogin(FragmentManager fm){
        if(!isLogin()){
            // The tag lookup stops a second login fragment being stacked when checkLogin runs
            // again before login completes.
            if(fm.findFragmentByTag("UserLogin")==null){
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.setCustomAnimations(R.anim.bottom_enter, R.anim.bottom_exit);
                transaction.add(R.id.IndexPageFrameLayout,new UserLogin(),"UserLogin");
                transaction.commit();
            }
            return false;
        }
        return true;
    }
    public void writeUserDic(JSONObject rowUser){
        try {
            // Clearing drops keys from an earlier session; each value is stored as its string
            // form, so nested objects stay JSON text for subDetail.
            userDic.clear();
            Iterator<?> iterator = rowUser.keys();
            while (iterator.hasNext()) {
                String key = iterator.next().toString();
                String value = rowUser.getString(key);
                userDic.put(key,value);
            }
            // A missing Role or field throws JSONException, which skips the Config update, while
            // userDic keeps what was already copied.
            ContentValues infoDic =new ContentValues();
            if(rowUser.getString("Role").equals("BigCustomer")){
                infoDic.put("UserName",rowUser.getString("UserName"));
                infoDic.put("Token",rowUser.getString("Token"));
            }else if(rowUser.getString("Role").equals("BigCustomerSub")){
                infoDic.put("UserName",rowUser.getJSONObject("RowBigCustomerSub").getString("UserName"));
                infoDic.put("Token",rowUser.getJSONObject("RowBigCustomerSub").getString("Token"));
            }
            this.config.change(infoDic);
        }catch(JSONException e){
            e.printStackTrace();
        }catch(Exception e){

        }
    }
    public void clearUserDic(){
        ContentValues rowUser = detail();
        ContentValues rowUserSub=subDetail();
        ContentValues updateDic = new ContentValues();
        // Keeps the user name and blanks only the token in Config; userDic is cleared last because
        // the role lookups above read it.
        if(isLogin() && rowUser.getAsString("Role").equals("BigCustomer")){
            updateDic.put("UserName",rowUser.getAsString("UserName"));
        }else if(rowUser.getAsString("Role").equals("BigCustomerSub")){
            updateDic.put("UserName",rowUserSub.getAsString("UserName"));
        }
        updateDic.put("Token","");
        this.config.change(updateDic);
        userDic.clear();
    }
}
