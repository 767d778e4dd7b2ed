/*
 * Shows the recharge-success screen with the standard back button. Its single action is the submit
 * button, which closes this fragment through closeFragment(). It keeps no state and sends nothing
 * to the server.
 */
package android.fly.com.flybigcustomer.bigcustomer;

import android.fly.com.flybigcustomer.R;
import android.fly.com.flybigcustomer.myui.MyFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class BigCustomerRechargeSuccess extends MyFragment {

	//必须继承的函数
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.bigcustomer_recharge_success, container, false);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		//所在的activity创建完成后系统会调用此函数
		setNavigationTitle("账户充值成功");
		setBackButtonDefault();
		
		// The button is held in a local variable because nothing else in this class needs it.
		Button submitButton = (Button)findViewById(R.id.SubmitButton);
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeFragment();
			}
		});
	}
}
