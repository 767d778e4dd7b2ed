/*
 * Fragment where the logged-in big customer or its sub-account edits contact name, mobile, region
 * and detailed address. On creation it fills the fields from the stored user detail or sub-detail,
 * chosen by Role, and tapping the region opens a picker seeded from the current text. Submit hides
 * the keyboard, checks each field, asks for confirmation and posts the form with the login token.
 * submitDataCall then handles the reply on the handler: it stores the returned member row, updates
 * a calling order form's address for sub-accounts and closes the page, or clears the user and
 * re-checks login when Result is -1.
 */
package android.fly.com.flybigcustomer.bigcustomer;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.fly.com.flybigcustomer.R;
import android.fly.com.flybigcustomer.myui.MyDialog;
import android.fly.com.flybigcustomer.myui.MyFragment;
import android.fly.com.flybigcustomer.myview.ChangeAddressPopwindow;
import android.fly.com.flybigcustomer.order.MemberOrderForm;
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

public class AddressEdit extends MyFragment {

	private Button submitButton = null;
	private TextView usernameTextView = null;
	private EditText nameEditText = null;
	private EditText mobileEditText = null;
	private TextView districtTextView = null;
	private EditText addressEditText = null;
	
	// 重写这个方法来返回Fragment布局的View
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.address_edit, container, false); 
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	    
        setNavigationTitle("编辑资料");
        setBackButtonDefault();
		
		usernameTextView = (TextView)findViewById(R.id.CellUserName);
		nameEditText = (EditText)findViewById(R.id.CellName);
		mobileEditText = (EditText)findViewById(R.id.CellMobile);
		districtTextView = (TextView)findViewById(R.id.CellDistrict);
		addressEditText = (EditText)findViewById(R.id.CellAddress);
		
		// Both rows are read up front, and Role in the main row decides which one fills the form;
		// any other role leaves every field empty.
		ContentValues rowUser = user.detail();
		ContentValues rowUserSub = user.subDetail();
		if (rowUser.getAsString("Role").equals("BigCustomer")) {
			usernameTextView.setText(rowUser.getAsString("UserName"));
			nameEditText.setText(rowUser.getAsString("Name"));
			mobileEditText.setText(rowUser.getAsString("Mobile"));
			// The region is shown as province, city and district joined by single spaces, the same
			// format the picker listener writes and the split below expects.
			districtTextView.setText(rowUser.getAsString("Province")+" "+rowUser.getAsString("City")+" "+rowUser.getAsString("District"));
			addressEditText.setText(rowUser.getAsString("Address"));
		}
		else if (rowUser.getAsString("Role").equals("BigCustomerSub")) {
			usernameTextView.setText(rowUserSub.getAsString("UserName"));
			nameEditText.setText(rowUserSub.getAsString("Name"));
			mobileEditText.setText(rowUserSub.getAsString("Mobile"));
			districtTextView.setText(rowUserSub.getAsString("Province")+" "+rowUserSub.getAsString("City")+" "+rowUserSub.getAsString("District"));
			addressEditText.setText(rowUserSub.getAsString("Address"));
		}
		
		submitButton = (Button)findViewById(R.id.SubmitButton);
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { submitButtonOnClick(); }
		});
		
		districtTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Fallback region, used when the text is empty or does not split into exactly
				// three parts, e.g. a name with an extra space that gives four parts.
				String initProvince = "贵州省";
				String initCity = "贵阳市";
				String initArea = "乌当区";
				if (districtTextView.getText().length() > 0) {
					try {
						String[] temp = districtTextView.getText().toString().split(" ");
						if (temp.length == 3) {
							initProvince = temp[0];
							initCity = temp[1];
							initArea = temp[2];
						}
					}
					catch (Exception e) {  }
				}
				//城市选择器
				ChangeAddressPopwindow mChangeAddressPopwindow = new ChangeAddressPopwindow(myContext, initProvince, initCity, initArea);
				mChangeAddressPopwindow.showAtLocation(districtTextView, Gravity.BOTTOM, 0, 0);
				
				// The listener only replaces the displayed text; nothing is saved until submit.
				mChangeAddressPopwindow.setAddressListener(new ChangeAddressPopwindow.OnAddressCListener() {
					@Override
					public void onClick(String province,String city, String area) {
						districtTextView.setText(province+" "+city+" "+area);
					}
				});
			}
		});
	}

	public void hiddenKeyboard() {
		InputMethodManager imm = (InputMethodManager)myContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (nameEditText != null) {
			imm.hideSoftInputFromWindow(nameEditText.getWindowToken(),0);
			nameEditText.clearFocus();
		}
		if (mobileEditText != null) {
			imm.hideSoftInputFromWindow(mobileEditText.getWindowToken(),0);
			mobileEditText.clearFocus();
		}
		if (addressEditText != null) {
			imm.hideSoftInputFromWindow(addressEditText.getWindowToken(),0);
			addressEditText.clearFocus();
		}
	}
	
	@Override
	public void onDestroy() {
		// Hides the keyboard so it does not stay on screen after the fragment is gone.
		hiddenKeyboard();
		super.onDestroy();
	}
	
	public void submitButtonOnClick() {
		hiddenKeyboard();
		
		// Checks run in field order and only the first empty field is reported; whitespace-only
		// input counts as filled.
		if (nameEditText.getText().length() == 0) {
			dropHUD.showFailText("请输入联系人姓名！");
		}
		else if (mobileEditText.getText().length() == 0) {
			dropHUD.showFailText("请输入联系人电话！");
		}
		else if (districtTextView.getText().length() == 0) {
			dropHUD.showFailText("请选择所在地区！");
		}
		else if (addressEditText.getText().length() == 0) {
			dropHUD.showFailText("请输入详细地址！");
		}
		else {
			// Built before the dialog and declared final, so the positive button sends the values
			// present when submit was tapped, even if fields change while the dialog is open.
			final ContentValues requestDataDic = new ContentValues();
			requestDataDic.put("MainUrl", "https://203.0.113.10/");
			requestDataDic.put("LessUrl", "https://api.service.example/");
			requestDataDic.put("ScriptPath", "api/bigcustomer/AddressEdit.php");
			requestDataDic.put("Token", user.loginToken());
			
			requestDataDic.put("Name", nameEditText.getText().toString());
            requestDataDic.put("Mobile", mobileEditText.getText().toString());
            // The region goes out as the single space-joined display text, not as separate parts.
            requestDataDic.put("District", districtTextView.getText().toString());
            requestDataDic.put("Address", addressEditText.getText().toString());
            
			new MyDialog.Builder(myContext)
	        .setTitle("操作提示")
	        .setMessage("确认保存？")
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
	                
	            	// The spinner starts here and is stopped at the start of submitDataCall,
	            	// whatever the outcome.
	            	loadingView.startAnimation();
	        		// Names submitDataCall, whose parameters match the request data and reply
	        		// text, as the handler for this request's reply.
	        		apiRequest.post(requestDataDic, "submitDataCall");
	            }
	        })
	        .create()
	        .show();
		}
	}
	public void submitDataCall(final ContentValues requestDataDic,final String returnText) {
		// Posting to myHandler keeps the spinner, HUD and fragment changes on the handler's
		// thread, whatever thread delivers the reply.
		myHandler.post(new Runnable() {
			public void run() {
				try {
					if (loadingView.isStarting) { loadingView.stopAnimation(); }
					// An empty reply counts as a network failure; a reply without Result only
					// stops the spinner.
					if (returnText.length() != 0) {
						JSONObject jsonObject = new JSONObject(returnText);
						if (jsonObject.has("Result")) {
							if (jsonObject.getInt("Result") == 1) {
								if (jsonObject.has("RowMember")) {
									JSONObject rowUser = jsonObject.getJSONObject("RowMember");
									// The saved member row replaces the stored user data, so the
									// detail read just below reflects the edit.
									user.writeUserDic(rowUser);
								}
								// Without a fromFragment the page stays open after a successful
								// save.
								if (fromFragment != null) {
									try {
										ContentValues rowUser = user.detail();
										ContentValues rowUserSub = user.subDetail();
										
										// Class names are compared exactly, so a subclass of
										// MemberOrderForm is not updated; any failure in this
										// block is swallowed so closeFragment still runs.
										if (fromFragment.getClass().getName().equals(MemberOrderForm.class.getName())) {
											// Only a sub-account copies its refreshed sub-detail
											// into the order form's address; a main account leaves
											// that address unchanged.
											if (rowUser.getAsString("Role").equals("BigCustomerSub")) {
		        								MemberOrderForm memberOrderForm = (MemberOrderForm)fromFragment;
		        								memberOrderForm.rowMemberAddress = new ContentValues();
		        								memberOrderForm.rowMemberAddress.putAll(rowUserSub);
		        							}
										}
									} catch (Exception e2) {  }
									
									closeFragment();
								}
							}
							else if (jsonObject.getInt("Result") == -1) {
				        		// Result -1 clears the stored user data and runs the login check
				        		// again.
				        		user.clearUserDic();
	                			user.checkLogin(fragmentManager);
				        	}
							else {
								// Any other Result shows the server's Message as a failure.
								dropHUD.showFailText(jsonObject.getString("Message"));
							}
						}
					}
					else {
						dropHUD.showNetworkFail();
					}
				}
				catch (Exception e) {
					System.out.println("submitDataCall Exception:"+e);
					dropHUD.showNetworkFail();
				}
			}
		});
	}
}
