/*
 * Builds a quick water-ordering form for a logged-in customer: a goods row, a pay-kind picker, a
 * quantity stepper, three linked month/day/hour pickers and a delivery address. onActivityCreated
 * wires the views, and on first start it fills the pickers in the order month, day, hour, loads
 * the address from the user record and asks the server for the ticket count. Each picker rebuilds
 * the ones after it when its selection changes. The month, day and hour lists are shared between
 * this class and the SelectViews that show them. Submitting checks the inputs, asks for
 * confirmation and posts the order, and the success reply opens MemberOrderSuccess.
 */
package android.fly.com.flybigcustomer.order;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.fly.com.flybigcustomer.R;
import android.fly.com.flybigcustomer.bigcustomer.AddressEdit;
import android.fly.com.flybigcustomer.bigcustomer.BigCustomerSubList;
import android.fly.com.flybigcustomer.imageloader.ImageLoader;
import android.fly.com.flybigcustomer.myui.MyButton;
import android.fly.com.flybigcustomer.myui.MyDialog;
import android.fly.com.flybigcustomer.myui.MyFragment;
import android.fly.com.flybigcustomer.myview.MyColorString;
import android.fly.com.flybigcustomer.myview.PopView;
import android.fly.com.flybigcustomer.myview.SelectView;
import android.fly.com.flybigcustomer.myview.SelectViewListener;
import android.fly.com.flybigcustomer.myview.SetNumView;
import android.fly.com.flybigcustomer.myview.SetNumViewListener;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MemberOrderForm extends MyFragment {
	
	public ImageLoader imageLoader;
	/**
	 * The goods row is read for its ID, PicUrl, Name and Price; loadTicketCount and submit read
	 * its ID without a null check.
	 */
	public ContentValues rowGoods = null;
	/**
	 * The address row is filled from the user record by initMemberAddressData; a row without a
	 * Name key is refused on submit.
	 */
	public ContentValues rowMemberAddress = null;
	
	/**
	 * Shown in place of the address only when rowMemberAddress is null; addressRowClick sets it by
	 * role.
	 */
	private String addressRowHint = "";
	/**
	 * The server's ticket count, shown in the goods info line; it stays 0 until
	 * loadTicketCountCall succeeds.
	 */
	private int ticketCount = 0;
	/**
	 * Two days in milliseconds (172,800,000), which still fits in an int; now plus this gives the
	 * last date offered in the month and day pickers.
	 */
	private int maxTime = 24 * 60 * 60 * 1000 * 2;
	/**
	 * One day in milliseconds (86,400,000), used by checkNowTime to find tomorrow's date.
	 */
	private int nextDayTime = 24 * 60 * 60 * 1000;
	/**
	 * These three lists are handed to the SelectViews as itemTitleArr, so clearing and refilling
	 * them and then calling reloadData changes what the pickers show.
	 */
	private List<String> monthArr = null;
	private List<String> dayArr = null;
	private List<String> timeArr = null;
	
	private ImageView goodsImg = null;
	private TextView goodsName = null;
	private TextView goodsInfo = null;
	private EditText markEditText = null;
	private SelectView payKindSelectView = null;
	private SetNumView quantitySetNumView = null;
	private SelectView appointmentTimeSelectView_Month = null;
	private SelectView appointmentTimeSelectView_Day = null;
	private SelectView appointmentTimeSelectView_Time = null;
	private PopView popView = null;
	private TextView addressShow = null;
	
	private LinearLayout submitButton = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.member_order_form, container, false);
    }
	
	@SuppressLint("RtlHardcoded")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// One-time setup: the lists must exist before the pickers are bound to them below, and the
		// address is loaded once so a later view rebuild does not overwrite a chosen address.
		if (isFirstStart) {
			monthArr = new ArrayList<>();
			dayArr = new ArrayList<>();
			timeArr = new ArrayList<>();
			imageLoader = myFunc.getImageLoader(myContext);
			initMemberAddressData();
		}
		
		setNavigationTitle("快速订水");
		setBackButtonDefault();
		
		//初始化子View
		goodsImg = (ImageView)findViewById(R.id.GoodsImg);
		goodsName = (TextView)findViewById(R.id.GoodsName);
		goodsInfo = (TextView)findViewById(R.id.GoodsInfo);
		
		popView = (PopView)findViewById(R.id.PopView);
		payKindSelectView = (SelectView)findViewById(R.id.PayKindSelectView);
		// Only one pay kind exists, and its title button is made unclickable below, so the popup
		// never opens for it.
		payKindSelectView.itemTitleArr = myFunc.strArrToList(new String[]{"电子水票支付"});
		payKindSelectView.itemPopTitle = "请选择支付方式";
		payKindSelectView.itemPerRowBtnCount = 1;
		payKindSelectView.itemPopView = popView;
		payKindSelectView.setSingleSelect();
		payKindSelectView.reloadData();
		payKindSelectView.itemTitleLabel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		payKindSelectView.setSelectViewListener(new SelectViewListener() {
			
			@Override
			public void selectViewPopViewWillShow() {}
			
			@Override
			public void selectViewPopViewWillHidden() {}
			
			@Override
			public void selectViewPopViewDidShow() {}
			
			@Override
			public void selectViewPopViewDidHidden() {}
			
			@Override
			public void selectViewItemSelectedChange() {}
			
			@Override
			public boolean selectViewItemAllowClick(MyButton currentBtn) {
				return true;
			}
		});
		payKindSelectView.itemTitleBtn.setClickable(false);
		
		quantitySetNumView = (SetNumView)findViewById(R.id.QuantitySetNumView);
		quantitySetNumView.initDefaultStyle(myNumKeyboard);
		// Quantity is held to the range 1 to 100 and starts at 1.
		quantitySetNumView.minNum = 1;
		quantitySetNumView.maxNum = 100;
		quantitySetNumView.textField.setText("1");
		quantitySetNumView.setSetNumViewListener(new SetNumViewListener() {
			
			@Override
			public void setNumDidBeginEditing() {}
			
			@Override
			public void setNumChange() {}
		});
		
		// Placeholder contents; on first start initSelectView_Month, _Day and _Time replace them
		// with the dates that can really be booked.
		for (int i = 1; i <= 12; i ++) {
			monthArr.add(i + "月");
		}
		for (int i = 1; i <= 31; i ++) {
			dayArr.add(i + "日");
		}
		for (int i = 8; i <= 21; i ++) {
			timeArr.add(myFunc.formatNumTo2W(i) + ":00");
		}
		
		appointmentTimeSelectView_Month = (SelectView)findViewById(R.id.TimeSelectView_Month);
		appointmentTimeSelectView_Month.itemTitleArr = monthArr;
		appointmentTimeSelectView_Month.itemPopTitle = "请选择月份";
		appointmentTimeSelectView_Month.itemPerRowBtnCount = 1;
		appointmentTimeSelectView_Month.itemTitleMinWidth = 60;
		appointmentTimeSelectView_Month.itemPopView = popView;
		appointmentTimeSelectView_Month.setSingleSelect();
		appointmentTimeSelectView_Month.reloadData();
		appointmentTimeSelectView_Month.itemTitleLabel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		appointmentTimeSelectView_Month.setSelectViewListener(new SelectViewListener() {
			
			@Override
			public void selectViewPopViewWillShow() {
				hideKeyboard();
			}
			
			@Override
			public void selectViewPopViewWillHidden() {}
			
			@Override
			public void selectViewPopViewDidShow() {}
			
			@Override
			public void selectViewPopViewDidHidden() {}
			
			// A new month changes which days are valid, and a new day changes which hours are
			// valid, so both lists after it are rebuilt in this order.
			@Override
			public void selectViewItemSelectedChange() {
				initSelectView_Day();
				initSelectView_Time();
			}
			
			@Override
			public boolean selectViewItemAllowClick(MyButton currentBtn) {
				return true;
			}
		});
		
		appointmentTimeSelectView_Day = (SelectView)findViewById(R.id.TimeSelectView_Day);
		appointmentTimeSelectView_Day.itemTitleArr = dayArr;
		appointmentTimeSelectView_Day.itemPopTitle = "请选择日期";
		appointmentTimeSelectView_Day.itemPerRowBtnCount = 1;
		appointmentTimeSelectView_Day.itemTitleMinWidth = 60;
		appointmentTimeSelectView_Day.itemPopView = popView;
		appointmentTimeSelectView_Day.setSingleSelect();
		appointmentTimeSelectView_Day.reloadData();
		appointmentTimeSelectView_Day.itemTitleLabel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		appointmentTimeSelectView_Day.setSelectViewListener(new SelectViewListener() {
			
			@Override
			public void selectViewPopViewWillShow() {
				hideKeyboard();
			}
			
			@Override
			public void selectViewPopViewWillHidden() {}
			
			@Override
			public void selectViewPopViewDidShow() {}
			
			@Override
			public void selectViewPopViewDidHidden() {}
			
			// A new day can change whether the current hour limits the hour list.
			@Override
			public void selectViewItemSelectedChange() {
				initSelectView_Time();
			}
			
			@Override
			public boolean selectViewItemAllowClick(MyButton currentBtn) {
				return true;
			}
		});
		
		appointmentTimeSelectView_Time = (SelectView)findViewById(R.id.TimeSelectView_Time);
		appointmentTimeSelectView_Time.itemTitleArr = timeArr;
		appointmentTimeSelectView_Time.itemPopTitle = "请选择时间";
		appointmentTimeSelectView_Time.itemPerRowBtnCount = 1;
		appointmentTimeSelectView_Time.itemTitleMinWidth = 60;
		appointmentTimeSelectView_Time.itemPopView = popView;
		appointmentTimeSelectView_Time.setSingleSelect();
		appointmentTimeSelectView_Time.reloadData();
		appointmentTimeSelectView_Time.itemTitleLabel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		appointmentTimeSelectView_Time.setSelectViewListener(new SelectViewListener() {
			
			@Override
			public void selectViewPopViewWillShow() {
				hideKeyboard();
			}
			
			@Override
			public void selectViewPopViewWillHidden() {}
			
			@Override
			public void selectViewPopViewDidShow() {}
			
			@Override
			public void selectViewPopViewDidHidden() {}
			
			@Override
			public void selectViewItemSelectedChange() {}
			
			@Override
			public boolean selectViewItemAllowClick(MyButton currentBtn) {
				return true;
			}
		});
		
		RelativeLayout goodsRow = (RelativeLayout)findViewById(R.id.GoodsRow);
		// Tapping the goods row closes this form and returns to the previous screen.
		goodsRow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				closeFragment();
			}
		});
		
		RelativeLayout addressRow = (RelativeLayout)findViewById(R.id.AddressRow);
		addressRow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				addressRowClick(v);
			}
		});
		addressShow = (TextView)findViewById(R.id.AddressShow);
		
		markEditText = (EditText)findViewById(R.id.Mark);
		
		submitButton = (LinearLayout)findViewById(R.id.SubmitButton);
		submitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				submitButtonOnClick();
			}
		});
		
		// The order matters: the day list reads the month picker's selected button and the hour
		// list reads the day picker's, so each must be built before the next. loadTicketCount
		// needs rowGoods to be set before this point.
		if (isFirstStart) {
			initSelectView_Month();
			initSelectView_Day();
			initSelectView_Time();
			initDataList();
			loadTicketCount();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onFragmentManagerBackStackChanged() {
		super.onFragmentManagerBackStackChanged();
		// Runs when this form is on top again, such as after returning from an address page, and
		// redraws after 500 ms so that changes to rowGoods or rowMemberAddress are shown.
		if (isTrueVisible()) {
			myHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					initDataList();
				}
			}, 500);
		}
	}
	
	@SuppressLint("SimpleDateFormat")
	public int checkNowTime(String key) {
		ContentValues nowTimeContentValues = myFunc.getNowTime();
		int now_year = nowTimeContentValues.getAsInteger("year");
		int now_month = nowTimeContentValues.getAsInteger("month");
		int now_day = nowTimeContentValues.getAsInteger("day");
		int now_hour = nowTimeContentValues.getAsInteger("hour");
		
		Date date = new Date();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy");
		// Tomorrow is found by adding one day to now and formatting each field, so month and year
		// roll over correctly.
		int nextday_year = Integer.parseInt(simpleDateFormat.format(date.getTime() + nextDayTime));
		simpleDateFormat = new SimpleDateFormat("M");
		int nextday_month = Integer.parseInt(simpleDateFormat.format(date.getTime() + nextDayTime));
		simpleDateFormat = new SimpleDateFormat("d");
		int nextday_day = Integer.parseInt(simpleDateFormat.format(date.getTime() + nextDayTime));
		
		if (now_hour >= 21) {
			now_year = nextday_year;
			now_month = nextday_month;
			now_day = nextday_day;
			now_hour = 7;
		}
		
		if (key.equals("year")) {
			return now_year;
		} else if (key.equals("month")) {
			return now_month;
		} else if (key.equals("day")) {
			return now_day;
		} else if (key.equals("hour")) {
			return now_hour;
		}
		
		return -1;
	}
	
	@SuppressLint("SimpleDateFormat")
	public void initSelectView_Month() {
		int now_month = checkNowTime("month");

		Date date = new Date();
		
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("M");
		String dateStr = simpleDateFormat.format(date.getTime() + maxTime);
		int max_month = Integer.parseInt(dateStr);
		
		monthArr.clear();
		monthArr.add(now_month + "月");
		if (now_month != max_month) {
			monthArr.add(max_month + "月");
		}
		appointmentTimeSelectView_Month.reloadData();
	}
	
	@SuppressLint("SimpleDateFormat")
	public void initSelectView_Day() {
		int now_year = checkNowTime("year");
		int now_month = checkNowTime("month");
		int now_day = checkNowTime("day");
		
		Date date = new Date();

		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("d");
		String dateStr = simpleDateFormat.format(date.getTime() + maxTime);
		int max_day = Integer.parseInt(dateStr);
		simpleDateFormat = new SimpleDateFormat("M");
		int max_month = Integer.parseInt(simpleDateFormat.format(date.getTime() + maxTime));
		
		dateStr = "";
		List<MyButton> arr = appointmentTimeSelectView_Month.itemBtnArr;
		for (int i = 0; i < arr.size(); i ++) {
			Button btn = arr.get(i);
			if (btn.isSelected()) {
				dateStr = btn.getText().toString();
				break;
			}
		}
		
		List<String> selectItemArr = new ArrayList<>();
		selectItemArr.add("0");
		// The day selection is reset to entry "0" before the list is rebuilt, so a day picked for
		// another month is not kept.
		appointmentTimeSelectView_Day.selectItem(selectItemArr);
		
		int month = Integer.parseInt(dateStr.replace("月", ""));
		// Day zero of the month index equal to the 1-based month number rolls back to the last day
		// of that month, so getDate gives that month's length.
		Date dateEnd = new Date(now_year, month, 0);
		int daysCount = dateEnd.getDate();
		
		dayArr.clear();
		// For the booking month, days run from the booking day to the month's end, or only to the
		// two-day limit when that limit falls in the same month. For example, if the booking day
		// is the 10th and the limit is the 12th, the list is 10日 to 12日. For the following month,
		// days run from 1 to the limit's day.
		if (now_month == month) {//当月
			for (int i = now_day; i <= (daysCount > max_day && now_month == max_month ? max_day : daysCount); i ++) {
				dayArr.add(i + "日");
			}
			appointmentTimeSelectView_Day.reloadData();
		} else {
			for (int i = 1; i <= max_day; i ++) {
				dayArr.add(i + "日");
			}
			appointmentTimeSelectView_Day.reloadData();
		}
	}
	
	@SuppressLint("SimpleDateFormat")
	public void initSelectView_Time() {
		int now_day = checkNowTime("day");
		int now_hour = checkNowTime("hour");
		
		String dateStr = "";
		List<MyButton> arr = appointmentTimeSelectView_Day.itemBtnArr;
		for (int i = 0; i < arr.size(); i ++) {
			Button btn = arr.get(i);
			if (btn.isSelected()) {
				dateStr = btn.getText().toString();
				break;
			}
		}
		
		List<String> selectItemArr = new ArrayList<>();
		selectItemArr.add("0");
		appointmentTimeSelectView_Time.selectItem(selectItemArr);
		
		// Throws if no day button is selected, because the empty string cannot be parsed.
		int day = Integer.parseInt(dateStr.replace("日", ""));
		
		timeArr.clear();
		if (now_day == day) {//当天
			// On the booking day, hours start one after the current hour but never before 08:00,
			// and they end at 22:00. For example, at 14:20 the list is 15:00 to 22:00, and at
			// 06:00 it is 08:00 to 22:00.
			if (now_hour <= 7) {
				now_hour = 7;
			}
			for (int i = now_hour + 1; i <= 22; i ++) {
				timeArr.add(myFunc.formatNumTo2W(i) + ":00");
			}
			appointmentTimeSelectView_Time.reloadData();
		} else {
			// Any later day offers the full range from 08:00 to 22:00.
			for (int i = 8; i <= 22; i ++) {
				timeArr.add(myFunc.formatNumTo2W(i) + ":00");
			}
			appointmentTimeSelectView_Time.reloadData();
		}
		
		//如果改表也是当前这天,下面这段代码的作用就是把默认选择时间的值改回来
		int now_day_true = myFunc.getNowTime().getAsInteger("day");
		if (day == now_day_true) {
			selectItemArr.clear();
			selectItemArr.add("1");
			appointmentTimeSelectView_Time.selectItem(selectItemArr);
		} else {
			selectItemArr.clear();
			selectItemArr.add("0");
			appointmentTimeSelectView_Time.selectItem(selectItemArr);
		}
	}
	
	public void addressRowClick(View view) {
		// The user's Role decides where the address is chosen; for any other role nothing opens
		// and the hint is unchanged.
		ContentValues rowUser = user.detail();
		if (rowUser.getAsString("Role").equals("BigCustomer")) {
			startFragment(new BigCustomerSubList());
			addressRowHint = "点击选择配送地址";
		} else if (rowUser.getAsString("Role").equals("BigCustomerSub")) {
			startFragment(new AddressEdit());
			addressRowHint = "点击编辑配送地址";
		}
	}
	
	public void initMemberAddressData() {
		// The row is created only when absent, so a row set on this form before it starts keeps
		// its values, though the keys below are overwritten.
		if (rowMemberAddress == null) {
			rowMemberAddress = new ContentValues();
		}
		
		ContentValues rowUser = user.detail();
		ContentValues rowUserSub = user.subDetail();
		// A main customer's address comes from the user detail. A sub-account's comes from the sub
		// detail, although the role is still read from the main detail. For any other role the row
		// stays empty and has no Name, so submit asks for an address.
		if (rowUser.getAsString("Role").equals("BigCustomer")) {
			rowMemberAddress.put("Province", rowUser.getAsString("Province"));
			rowMemberAddress.put("City", rowUser.getAsString("City"));
			rowMemberAddress.put("District", rowUser.getAsString("District"));
			rowMemberAddress.put("Address", rowUser.getAsString("Address"));
			rowMemberAddress.put("ID", rowUser.getAsString("AddressID"));
			rowMemberAddress.put("Name", rowUser.getAsString("Name"));
			rowMemberAddress.put("Mobile", rowUser.getAsString("Mobile"));
		} else if (rowUser.getAsString("Role").equals("BigCustomerSub")) {
			rowMemberAddress.put("Province", rowUserSub.getAsString("Province"));
			rowMemberAddress.put("City", rowUserSub.getAsString("City"));
			rowMemberAddress.put("District", rowUserSub.getAsString("District"));
			rowMemberAddress.put("Address", rowUserSub.getAsString("Address"));
			rowMemberAddress.put("ID", rowUserSub.getAsString("AddressID"));
			rowMemberAddress.put("Name", rowUserSub.getAsString("Name"));
			rowMemberAddress.put("Mobile", rowUserSub.getAsString("Mobile"));
		}
	}
	
	/**
	 * Redraws the goods and address rows from the current fields. It does nothing unless
	 * checkLogin returns true, and any exception is only printed.
	 */
	public void initDataList() {
		try {
			if (user.checkLogin(fragmentManager)) {
				if (rowGoods != null) {
					imageLoader.displayImage(goodsImg, "http://203.0.113.10/" + rowGoods.getAsString("PicUrl"), R.drawable.image_default);
					goodsName.setText(rowGoods.getAsString("Name"));
					MyColorString colorString = new MyColorString();
					colorString.append("¥ ");
					colorString.append(rowGoods.getAsString("Price"), myContext.getResources().getColor(R.color.redColor));
					// The info line joins the price in red with the ticket count in light gray,
					// for example "¥ 15     可用水票 3 张".
					colorString.append("     可用水票 " + ticketCount + " 张", myContext.getResources().getColor(R.color.lightGrayColor));
					goodsInfo.setText(colorString.getString());
				} else {
					goodsName.setText("商品名称");
					goodsInfo.setText("");
				}
				if (rowMemberAddress != null) {
					// The four address parts are joined with no separator; a missing key is
					// concatenated as the text "null".
					addressShow.setText(rowMemberAddress.getAsString("Province") + rowMemberAddress.getAsString("City") + rowMemberAddress.getAsString("District") + rowMemberAddress.getAsString("Address"));
				} else {
					addressShow.setText(addressRowHint);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void loadTicketCount() {
		// Asks the server how many tickets the user holds for this goods ID. The reply goes to
		// loadTicketCountCall, which is passed by name as a string, so the two must stay matching.
		ContentValues requestDataDic = new ContentValues();
		requestDataDic.put("MainUrl", "https://203.0.113.10/");
		requestDataDic.put("LessUrl", "https://api.example/");
		requestDataDic.put("ScriptPath", "api/bigcustomer/TicketCount.php");
		requestDataDic.put("Token", user.loginToken());
		requestDataDic.put("GoodsID", rowGoods.getAsInteger("ID"));
		apiRequest.post(requestDataDic, "loadTicketCountCall");
	}
	
	public void loadTicketCountCall(ContentValues requestDataDic, final String returnText) {
		// The reply is handled on myHandler, so the fields and views below are changed there
		// rather than on the request's thread.
		myHandler.post(new Runnable() {
			
			@Override
			public void run() {
				try {
					if (returnText.length() != 0) {
						JSONObject jsonObject = new JSONObject(returnText);
						if (jsonObject.has("Result")) {
							// Result 1 stores the count and redraws the goods row, and -1 clears
							// the saved user and runs the login check. Any other value shows the
							// server's Message. A reply without Result is ignored.
							if (jsonObject.getInt("Result") == 1) {
								ticketCount = jsonObject.getInt("TicketCount");
								initDataList();
							} else if (jsonObject.getInt("Result") == -1) {
								user.clearUserDic();
								user.checkLogin(fragmentManager);
							} else {
								dropHUD.showFailText(jsonObject.getString("Message"));
								loadingView.stopAnimation();
							}
						}
					} else {
						loadingView.stopAnimation();
						dropHUD.showNetworkFail();
					}
				} catch (Exception e) {
					// A parse failure or missing key is only printed, and the count keeps its old
					// value.
					System.out.println("loadTicketCountCall:" + e);
				}
			}
		});
	}
	
	public void submitButtonOnClick() {
		// This loop has no break, so if several buttons were selected the last one would win.
		// Because the picker is single-select, at most one should match.
		String payKind = "";
		List<MyButton> arr = payKindSelectView.itemBtnArr;
		for (int i = 0; i < arr.size(); i ++) {
			Button btn = arr.get(i);
			if (btn.isSelected()) {
				payKind = btn.getText().toString();
			}
		}
		if (payKind.length() == 0) {
			dropHUD.showFailText("请选择支付方式！");
		} else if (rowMemberAddress == null || rowMemberAddress.containsKey("Name") == false) {
			dropHUD.showFailText("请选择配送地址！");
		} else {
			// While a request's loading animation runs, further taps are ignored, so the same
			// order is not posted twice.
			if (loadingView.isStarting) {
				return;
			}
			
			final ContentValues requestDataDic = new ContentValues();
			requestDataDic.put("MainUrl", "https://203.0.113.10/");
			requestDataDic.put("LessUrl", "https://api.example/");
			requestDataDic.put("ScriptPath", "api/bigcustomer/MemberOrderAdd.php");
			requestDataDic.put("Token", user.loginToken());
			requestDataDic.put("MemberName", rowMemberAddress.getAsString("Name"));
			requestDataDic.put("MemberMobile", rowMemberAddress.getAsString("Mobile"));
			requestDataDic.put("Province", rowMemberAddress.getAsString("Province"));
			requestDataDic.put("City", rowMemberAddress.getAsString("City"));
			requestDataDic.put("District", rowMemberAddress.getAsString("District"));
			requestDataDic.put("Address", rowMemberAddress.getAsString("Address"));
			
			// The year comes from checkNowTime, so after 21:00 on the last day of a year it is
			// already the next year.
			int now_year = checkNowTime("year");
			
			String month = "";
			List<MyButton> arr_month = appointmentTimeSelectView_Month.itemBtnArr;
			for (int i = 0; i < arr_month.size(); i ++) {
				Button btn = arr_month.get(i);
				if (btn.isSelected()) {
					month = btn.getText().toString();
					break;
				}
			}
			
			String day = "";
			List<MyButton> arr_day = appointmentTimeSelectView_Day.itemBtnArr;
			for (int i = 0; i < arr_day.size(); i ++) {
				Button btn = arr_day.get(i);
				if (btn.isSelected()) {
					day = btn.getText().toString();
					break;
				}
			}
			
			String time = "";
			List<MyButton> arr_time = appointmentTimeSelectView_Time.itemBtnArr;
			for (int i = 0; i < arr_time.size(); i ++) {
				Button btn = arr_time.get(i);
				if (btn.isSelected()) {
					time = btn.getText().toString();
					break;
				}
			}
			
			// A chosen month lower than the booking month means the month two days ahead fell in
			// the next year, so the year is increased. For example, with booking month 12 and a
			// chosen month of 1, year Y becomes Y+1.
			if (Integer.parseInt(month.replace("月", "")) < checkNowTime("month")) {//跨年
				now_year ++;
			}
			// The result has no zero padding on month or day, but the hour keeps its own padding,
			// for example "Y-1-5 09:00:00".
			requestDataDic.put("AppointmentTime", now_year + "-" + month.replace("月", "") + "-" + day.replace("日", "") + " " + time + ":00");
			
			JSONArray goodsIDArr = new JSONArray();
			// GoodsID is sent as a JSON array holding one ID, for example "[12]".
			goodsIDArr.put(rowGoods.getAsInteger("ID"));
			requestDataDic.put("GoodsID", goodsIDArr.toString());
			requestDataDic.put("Quantity", quantitySetNumView.getValue());
			requestDataDic.put("PayKind", payKind);
			requestDataDic.put("Info", markEditText.getText().toString());
			
			hideKeyboard();
			// The request is built first and posted only when the dialog is confirmed; cancelling
			// just dismisses it and leaves the form as it is.
			new MyDialog.Builder(myContext)
			.setTitle("操作提示").setMessage("确认提交订单？")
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
					// The animation started here is the flag checked above to block repeat
					// submits, and submitDataCall stops it.
					loadingView.startAnimation();
					apiRequest.post(requestDataDic, "submitDataCall");
				}
			})
			.create().show();
		}
	}
	
	public void submitDataCall(ContentValues requestDataDic, final String returnText) {
		// The server's reply is handled on myHandler, the same way as for loadTicketCountCall.
		myHandler.post(new Runnable() {
			
			@Override
			public void run() {
				try {
					// The loading animation is stopped first, so the form can be submitted again
					// after any reply, including a failed one.
					if (loadingView.isStarting) {
						loadingView.stopAnimation();
					}
					if (returnText.length() != 0) {
						JSONObject jsonObject = new JSONObject(returnText);
						if (jsonObject.has("Result")) {
							if (jsonObject.getInt("Result") == 1) {
								// A successful reply may carry an updated member row, which is
								// saved to the user record before this form is closed and the
								// success page opens.
								if (jsonObject.has("RowMember")) {
									JSONObject rowUser = jsonObject.getJSONObject("RowMember");
									user.writeUserDic(rowUser);
								}
								closeFragment(false);
								startFragment(new MemberOrderSuccess());
							} else if (jsonObject.getInt("Result") == -1) {
								user.clearUserDic();
								user.checkLogin(fragmentManager);
							} else {
								dropHUD.showFailText(jsonObject.getString("Message"));
							}
						}
					} else {
						dropHUD.showNetworkFail();
					}
				} catch (Exception e) {
					System.out.println("submitDataCall Exception:" + e);
				}
			}
		});
	}
}
