/*
 * Creates or edits a sub-account of the big-customer account, depending on op. The caller sets ID,
 * op and, for editing, bigCustomerSubValues before the activity is created, because
 * onActivityCreated reads them to pick the title and prefill the fields. The district field opens
 * an address picker whose result is kept as "province city area" text. submitButtonOnClick
 * validates every field, confirms with the user and posts the values with the token.
 * submitDataCall handles the reply by storing any returned member row and closing back to
 * fromFragment, marked for refresh.
 */
package android.fly.com.flybigcustomer.bigcustomer;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.fly.com.flybigcustomer.R;
import android.fly.com.flybigcustomer.myui.MyDialog;
import android.fly.com.flybigcustomer.myui.MyFragment;
import android.fly.com.flybigcustomer.myview.ChangeAddressPopwindow;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

public class BigCustomerSubForm extends MyFragment {

	//当前类使用的变量
	private Button submitButton = null;
	private EditText userNameEditText = null;
	private EditText passwordEditText = null;
	private EditText password2EditText = null;
	private EditText nameEditText = null;
	private EditText mobileEditText = null;
	private TextView districtTextView = null;
	private EditText addressEditText = null;
	
	/**
	 * Posted unchanged as the ID parameter. It stays 0 unless the caller sets it, as when adding a
	 * new sub-account.
	 */
	public int ID = 0;
	/**
	 * Chooses the title and is posted as op. Any value other than "add" or "change" leaves the
	 * title unset but is still sent.
	 */
	public String op = "add";// 默认是"add"新增子账户,"change"是编辑子账户
	/**
	 * When non-null, supplies the prefill values. Any missing key just leaves that field empty.
	 */
	public ContentValues bigCustomerSubValues = null;
	
	//必须继承的函数
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.bigcustomer_sub_form, container, false);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		//所在的activity创建完成后系统会调用此函数
		if(op.equals("add")){
			setNavigationTitle("新增子账户");
		}else if(op.equals("change")){
			setNavigationTitle("编辑子账户");
		}
		setBackButtonDefault();
		
		userNameEditText = (EditText)findViewById(R.id.CellUserName);
		passwordEditText = (EditText)findViewById(R.id.CellPasswrod);
		password2EditText = (EditText)findViewById(R.id.CellPasswrod2);
		nameEditText = (EditText)findViewById(R.id.CellName);
		mobileEditText = (EditText)findViewById(R.id.CellMobile);
		districtTextView = (TextView)findViewById(R.id.CellDistrict);
		addressEditText = (EditText)findViewById(R.id.CellAddress);
		
		if(bigCustomerSubValues != null){
			if(bigCustomerSubValues.containsKey("UserName")){
				userNameEditText.setText(bigCustomerSubValues.getAsString("UserName"));
			}
			
			// Both password fields get the same fixed mask so that the match check passes when
			// editing. If the user leaves them untouched, the mask text itself is posted as
			// Password.
			passwordEditText.setText("#########");
			password2EditText.setText("#########");
			
			if(bigCustomerSubValues.containsKey("Name")){
				nameEditText.setText(bigCustomerSubValues.getAsString("Name"));
			}
			
			if(bigCustomerSubValues.containsKey("Mobile")){
				mobileEditText.setText(bigCustomerSubValues.getAsString("Mobile"));
			}
	
			// The district is shown only when all three parts exist, joined by single spaces,
			// which is the same form the picker writes and the click handler splits.
			if(bigCustomerSubValues.containsKey("Province") && bigCustomerSubValues.containsKey("City") && bigCustomerSubValues.containsKey("District")){
				districtTextView.setText(bigCustomerSubValues.getAsString("Province") + " " + bigCustomerSubValues.getAsString("City") + " " + bigCustomerSubValues.getAsString("District"));
			}
	
			if(bigCustomerSubValues.containsKey("Address")){
				addressEditText.setText(bigCustomerSubValues.getAsString("Address"));
			}
		}

		submitButton = (Button)findViewById(R.id.SubmitButton);
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitButtonOnClick();
			}
		});

		districtTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hiddenKeyboard();

				// These are the picker's starting values when the field is empty or does not split
				// into exactly three parts. For example, "A B C" starts at A, B, C, but "A B"
				// keeps these defaults.
				String initProvince = "贵州省";
				String initCity = "贵阳市";
				String initArea = "乌当区";
				
				if(districtTextView.getText().length() > 0){
					try {
						String[] temp = districtTextView.getText().toString().split(" ");
						if(temp.length==3){
							initProvince = temp[0];
							initCity = temp[1];
							initArea = temp[2];
						}
					} catch (Exception e) {
						
					}
				}

				// The popup opens at the bottom of the screen, anchored to the district view. A
				// selection replaces the text in the same space-joined form, so the next opening
				// starts from it.
				ChangeAddressPopwindow mChangeAddressPopwindow = new ChangeAddressPopwindow(
						myContext,initProvince,initCity,initArea);
				mChangeAddressPopwindow.showAtLocation(districtTextView, Gravity.BOTTOM, 0,
						0);
				// 设置默认监听
				mChangeAddressPopwindow
						.setAddressListener(new ChangeAddressPopwindow.OnAddressCListener() {
							@Override
							public void onClick(String province, String city,
									String area) {
								districtTextView.setText(province
										+ " " + city + " "
										+ area);
							}
						});
			}
		});
	}
	
	//当前页面自定义的函数
	public void hiddenKeyboard() {

		// Each field is null-checked because this also runs from onDestroy, when the views may not
		// have been bound. The district view is skipped because it is not an EditText.
		InputMethodManager imm = (InputMethodManager) myContext
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		
		if (userNameEditText != null) {
			imm.hideSoftInputFromWindow(userNameEditText.getWindowToken(), 0);
			userNameEditText.clearFocus();
		}
		
		if (passwordEditText != null) {
			imm.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);
			passwordEditText.clearFocus();
		}
		
		if (password2EditText != null) {
			imm.hideSoftInputFromWindow(password2EditText.getWindowToken(), 0);
			password2EditText.clearFocus();
		}
		
		if (nameEditText != null) {
			imm.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
			nameEditText.clearFocus();
		}
		
		if (mobileEditText != null) {
			imm.hideSoftInputFromWindow(mobileEditText.getWindowToken(), 0);
			mobileEditText.clearFocus();
		}
		
		if (addressEditText != null) {
			imm.hideSoftInputFromWindow(addressEditText.getWindowToken(), 0);
			addressEditText.clearFocus();
		}
	}
	
	@Override
	public void onDestroy() {
		// Hides the keyboard while the fields still exist, before the base class tears the
		// fragment down.
		hiddenKeyboard();
		super.onDestroy();
	}
	
	/**
	 * The checks run in a fixed order, and only the first failing one shows its message. All eight
	 * must pass, including an exact match of the two password texts, before anything is built or
	 * sent.
	 */
	public void submitButtonOnClick() {

		hiddenKeyboard();
		
		// 检查输入是否完整
		if (userNameEditText.getText().length() == 0) {
			dropHUD.showFailText("请输入登录名称！");
		} else if (passwordEditText.getText().length() == 0) {
			dropHUD.showFailText("请输入登录密码！");
		} else if (password2EditText.getText().length() == 0) {
			dropHUD.showFailText("请再次输入登录密码！");
		} else if (!passwordEditText.getText().toString()
				.equals(password2EditText.getText().toString())) {
			dropHUD.showFailText("两次输入的密码不一致！");
		} else if (nameEditText.getText().length() == 0) {
			dropHUD.showFailText("请输入联系人姓名！");
		} else if (mobileEditText.getText().length() == 0) {
			dropHUD.showFailText("请输入联系人电话！");
		} else if (districtTextView.getText().length() == 0) {
			dropHUD.showFailText("请选择所在地区！");
		} else if (addressEditText.getText().length() == 0) {
			dropHUD.showFailText("请输入详细地址！");
		} else {
			// 提交子账户信息
			ContentValues requestDataDic = new ContentValues();
			// The dictionary is filled from the fields before the dialog opens, so the posted
			// values are the form as it was when Submit was pressed.
			requestDataDic.put("MainUrl", "https://203.0.113.10/");// 主服务器地址
			requestDataDic.put("LessUrl", "https://api.example/");// 备用服务器地址
			requestDataDic.put("ScriptPath",
					"api/bigcustomer/BigCustomerSubOperation.php");// 请求的脚本的Path
			requestDataDic.put("Token", user.loginToken());
			requestDataDic.put("op", op);
			requestDataDic.put("ID", ID);
			requestDataDic.put("UserName", userNameEditText
					.getText().toString());
			requestDataDic.put("Password", passwordEditText
					.getText().toString());
			requestDataDic.put("Name", nameEditText.getText()
					.toString());
			requestDataDic.put("Mobile", mobileEditText.getText()
					.toString());
			// The district is posted as the single space-joined string, not split into its parts.
			requestDataDic.put("District", districtTextView.getText()
					.toString());
			requestDataDic.put("Address", addressEditText.getText()
					.toString());

			new MyDialog.Builder(myContext)
					.setTitle("操作提示")
					.setMessage("确认保存？")
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int which) {
									dialog.dismiss();

									// 开始请求
									loadingView.startAnimation();
									// 发送请求
									apiRequest.post(requestDataDic,
											"submitDataCall");
								}
							}).create().show();
		}
	}
	
	/**
	 * The loading animation is stopped only if it is running. Any exception, including malformed
	 * JSON or a missing Message, is printed and reported as a network failure.
	 */
	public void submitDataCall(ContentValues requestDataDic,
			final String returnText) {

		myHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					// 关闭加载动画
					if (loadingView.isStarting) {
						loadingView.stopAnimation();
					}
					if (returnText.length() != 0) {
						JSONObject jsonObject = new JSONObject(returnText);
						if (jsonObject.has("Result")) {
							// On success, RowMember, if present, is written over the stored user
							// data. If there is no fromFragment, the form stays open and shows no
							// message.
							if (jsonObject.getInt("Result") == 1) {

								if(jsonObject.has("RowMember")){
									JSONObject rowUser = jsonObject
											.getJSONObject("RowMember");
									user.writeUserDic(rowUser);
								}

								if (fromFragment != null) {
									fromFragment.isNeedToRefresh = true;
									closeFragment();
								}

							} else if (jsonObject.getInt("Result") == -1) {
								// 账号需要重新登录
								user.clearUserDic();
								// The stored user data is cleared before checkLogin restarts login
								// through fragmentManager.
								user.checkLogin(fragmentManager);
							} else {
								dropHUD.showFailText(jsonObject
										.getString("Message"));
							}
						}
					} else {
						dropHUD.showNetworkFail();
					}
				} catch (Exception e) {
					System.out.println("submitDataCall Exception:" + e);
					dropHUD.showNetworkFail();
				}
			}
		});
	}
}
