/*
 * Shows the account's remaining balance and lets the user top it up through WeChat Pay.
 * onActivityCreated binds the views and reads TotalLeft once from user.moneyArr(). The submit
 * button runs submitButtonClick, which checks that WeChat is installed, validates the amount, asks
 * for confirmation and posts the amount with the login token. The reply arrives in submitCall: on
 * Result 2 it turns the returned PayArr into a PayReq for the shared WeChat API, on -1 it restarts
 * login, and otherwise it shows the server's Message.
 */
package android.fly.com.flybigcustomer.bigcustomer;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.fly.com.flybigcustomer.R;
import android.fly.com.flybigcustomer.inc.MyFunction;
import android.fly.com.flybigcustomer.myui.MyDialog;
import android.fly.com.flybigcustomer.myui.MyFragment;
import android.fly.com.flybigcustomer.myview.MyNumEditText;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelpay.PayReq;

import org.json.JSONException;
import org.json.JSONObject;

public class BigCustomerRecharge extends MyFragment {

	//当前类使用的变量
	private TextView totalLeftTextView = null;
	private MyNumEditText amountEditText = null;
	private Button submitButton = null;
	
	//必须继承的函数
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.bigcustomer_recharge, container, false);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		//所在的activity创建完成后系统会调用此函数
		setNavigationTitle("账户充值");
		setBackButtonDefault();
		
		totalLeftTextView = (TextView)findViewById(R.id.CellTotalLeft);
		amountEditText = (MyNumEditText)findViewById(R.id.CellAmount);
		amountEditText.myNumKeyboard = myNumKeyboard;
		amountEditText.myNumKeyboardFHType = 2;
		amountEditText.setInputLimit(11);
		amountEditText.init();
		
		submitButton = (Button)findViewById(R.id.SubmitButton);
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitButtonClick();
			}
		});

		// This is the only place the balance text is set, so it shows the value from when the view
		// was created.
		ContentValues moneyArr = user.moneyArr();
		totalLeftTextView.setText(moneyArr.getAsString("TotalLeft"));
	}
	
	//当前页面自定义的函数
	public void hiddenKeyboard(){
		InputMethodManager imm = (InputMethodManager) myContext
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		// The field is null until onActivityCreated binds it, so an earlier call only fetches the
		// input manager.
		if(amountEditText != null){
			imm.hideSoftInputFromWindow(amountEditText.getWindowToken(), 0);
			amountEditText.clearFocus();
		}
		
	}
	
	public void clearInput(){
		
		amountEditText.setText("");
	}
	
	public void submitButtonClick(){
		
		// The WeChat check runs before any validation. Any exception from the checks below, such
		// as a NumberFormatException when parseDouble cannot read the text, falls to the final
		// catch and shows the correct-amount prompt.
		try {
			// 判断是否安装了微信客户端
			if (!MyFunction.wechatAPI.isWXAppInstalled()) {

				dropHUD.showFailText("您尚未安装微信，充值失败！");
				
				return;
			} else {

				//判断输入信息是否合法
				if (amountEditText.getText().length() == 0) {
					dropHUD.showFailText("请输入充值金额！");
					amountEditText.requestFocus();
					
					return;
				} else if (Double.parseDouble(amountEditText.getText()
						.toString()) <= 0) {
					// Zero and negative amounts stop here; for example, "0.00" parses to 0.0 and
					// is refused.
					dropHUD.showFailText("充值金额不能为0，请检查！");
					amountEditText.requestFocus();
					
					return;
				} else if(Double.parseDouble(amountEditText.getText()
						.toString())>10000){
					// The upper bound is inclusive: 10000 passes, while 10000.01 is refused with
					// the message to pay by corporate transfer instead.
					dropHUD.showFailText("充值金额较大，请通过对公付款！");
					amountEditText.requestFocus();
					
					return;
				}

				// 构建充值数据，待发送服务器
				hiddenKeyboard();
				// The request is built only when the positive button is pressed, so the amount is
				// read from the field at that moment.
				new MyDialog.Builder(myContext)
						.setTitle("操作提示")
						.setMessage("确认充值吗？")
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();

										ContentValues requestDataDic = new ContentValues();
										requestDataDic.put("MainUrl",
												"https://203.0.113.10/");// 主服务器地址
										requestDataDic.put("LessUrl",
												"https://api.example/");// 备用服务器地址
										requestDataDic.put("ScriptPath",
												"api/bigcustomer/RechargeAdd.php");// 请求的脚本的Path
										requestDataDic.put("Token",
												user.loginToken());//登录凭证
										// Amount is posted as the typed text rather than the
										// parsed double, so "050" is sent as "050".
										requestDataDic.put("Amount",
												amountEditText.getText()
														.toString());// 要提交的参数

										// 开始请求
										loadingView.startAnimation();
										// 发送请求
										apiRequest.post(requestDataDic,
												"submitCall");

									}
								}).create().show();
			}
		} catch (Exception e) {
			dropHUD.showFailText("请输入正确的充值金额！");
		}
	}
	
	/**
	 * The work is posted to myHandler so that the loading view, the HUD and the WeChat call run on
	 * that handler's thread. The animation is stopped first on every path, including an empty
	 * reply.
	 */
	public void submitCall(ContentValues requestDataDic,final String returnText){
		
		myHandler.post(new Runnable() {
			@Override
			public void run() {
				loadingView.stopAnimation();
				if (returnText.length() != 0) {
					try {
						JSONObject jsonObject = new JSONObject(returnText);
						// A reply without Result only stops the animation, and no message is
						// shown.
						if (jsonObject.has("Result")) {
							if (jsonObject.getInt("Result") == 2) {
								JSONObject payArr = jsonObject
										.getJSONObject("PayArr");
								// Each PayArr field is copied from its lowercase key. A missing
								// key throws JSONException, which is reported as a network
								// failure.
								PayReq request = new PayReq();
								request.appId = payArr.getString("appid");
								request.partnerId = payArr.getString("partnerid");
								request.prepayId = payArr.getString("prepayid");
								request.packageValue = payArr.getString("package");
								request.nonceStr = payArr.getString("noncestr");
								request.timeStamp = payArr.getString("timestamp");
								request.sign = payArr.getString("sign");
								// Labels this payment request as a recharge.
								request.extData = "Recharge";
								// 支付前先将应用注册到微信
								MyFunction.wechatAPI.registerApp("YOUR_WECHAT_APP_ID");
								MyFunction.wechatAPI.sendReq(request);
							} else if (jsonObject.getInt("Result") == -1) {
								// 账号需要重新登录
								user.clearUserDic();
								// The stored user data is cleared before checkLogin is given
								// fragmentManager to start login again.
								user.checkLogin(fragmentManager);
							} else {
								dropHUD.showFailText(jsonObject
										.getString("Message"));
							}
						}
					} catch (JSONException e) {
						dropHUD.showNetworkFail();
					}
				} else {
					dropHUD.showNetworkFail();
				}
				
			}
		});
	}
}
