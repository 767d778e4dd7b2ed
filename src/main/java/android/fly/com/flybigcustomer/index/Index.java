/*
 * Acts as the app's main tabbed screen and hub for push, location and payment callbacks. onCreate
 * builds the helpers, fades out an enter overlay, starts push and location, registers the WeChat
 * API, checks login and fills four tabs. Push broadcasts reach doPushMessage through
 * MessageReceiver. It looks up the stored push row by message ID, may show a dialog or open a
 * link, then deletes the row. Location fixes are posted to the server when the user is logged in
 * and the position changed. WeChat payment results arrive through onNewIntent. Shared static state
 * lives in MyFunction (isShowEnter, wechatAPI, latitude, longitude).
 */
package android.fly.com.flybigcustomer.index;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.fly.com.flybigcustomer.R;
import android.fly.com.flybigcustomer.bigcustomer.BigCustomerRechargeSuccess;
import android.fly.com.flybigcustomer.inc.MyFunction;
import android.fly.com.flybigcustomer.inc.SoundService;
import android.fly.com.flybigcustomer.mode.APIRequest;
import android.fly.com.flybigcustomer.mode.Push;
import android.fly.com.flybigcustomer.mode.UpdateApp;
import android.fly.com.flybigcustomer.mode.User;
import android.fly.com.flybigcustomer.myui.MyDialog;
import android.fly.com.flybigcustomer.myui.MyFragment;
import android.fly.com.flybigcustomer.myui.MyFragmentActivity;
import android.fly.com.flybigcustomer.order.GoodsList;
import android.fly.com.flybigcustomer.order.MemberOrderList;
import android.fly.com.flybigcustomer.ticket.TicketPackageList;
import android.fly.com.flybigcustomer.ticket.TicketPackageSuccess;
import android.fly.com.flybigcustomer.user.UserIndex;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

public class Index extends MyFragmentActivity {

	private LayoutInflater mLayoutInflater;
	public FragmentTabHost mTabHost;
	/**
	 * Created and registered in onCreate and unregistered in onDestroy, so both must stay paired.
	 */
	private MessageReceiver messageReceiver;
	/**
	 * Broadcasts with any other action are ignored in MessageReceiver.onReceive.
	 */
	public static final String MESSAGE_RECEIVED_ACTION = "android.fly.com.flybigcustomer.MESSAGE_RECEIVED_ACTION";
	private LocationClient locationClient = null;
	/**
	 * Guards startLocation so each activity instance creates at most one LocationClient.
	 */
	private boolean isOpenLocation = false;
	/**
	 * A helper fragment that is never added as a tab. It gets this activity's fragmentManager and
	 * context so push handling and payment results can open links and start or close fragments.
	 */
	private MyFragment myFragment = null;
	private Push push;
	private User user;
	private UpdateApp updateApp = null;
	private APIRequest apiRequest = null;
	private RelativeLayout enterContent = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.index);
		this.user = new User(this.myContext);
		this.push = new Push(this.myContext);
		this.updateApp = new UpdateApp(this.myContext);
		this.myFragment = new MyFragment();
		this.myFragment.fragmentManager = this.fragmentManager;
		this.myFragment.myContext = this;
		this.apiRequest = new APIRequest(this.myContext);
		this.enterContent = (RelativeLayout) this.findViewById(R.id.EnterContent);
		// Must run after enterContent is looked up, because startEnterAnim dereferences it.
		this.startEnterAnim();

		// 极光推送
		JPushInterface.init(this);

		// 百度地图
		this.registerMessageReceiver();
		SDKInitializer.initialize(this.getApplicationContext());
		this.startLocation();

		// 微信
		MyFunction.wechatAPI = WXAPIFactory.createWXAPI(this, "WECHAT_APP_ID_PLACEHOLDER");
		MyFunction.wechatAPI.registerApp("WECHAT_APP_ID_PLACEHOLDER");

		// The login check runs before the tabs are built.
		this.user.checkLogin(this.fragmentManager);
		this.initTabHost();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// 极光推送
		JPushInterface.onResume(this.myContext);
		MobclickAgent.onResume(this.myContext);

		// 延迟3秒自动检查更新
		this.myHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Index.this.updateApp.autoCheckUpdate();
			}
		}, 3000);

	}

	@Override
	public void onPause() {
		MobclickAgent.onPause(this);
		JPushInterface.onPause(this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Stopping SoundService is wrapped so that a failure cannot skip the receiver
		// unregistering and location stop below.
		try {
			Intent intent = new Intent(this.myContext, SoundService.class);
			intent.putExtra("Playing", false);
			this.myContext.stopService(intent);
		} catch (Exception ex) {
		}
		this.unregisterReceiver(this.messageReceiver);
		if (this.locationClient != null) {
			this.locationClient.stop();
		}
		super.onDestroy();
	}

	public void startEnterAnim() {
		try {
			// isShowEnter is static, so once the fade has finished in this process, later Index
			// instances hide the overlay at once.
			if (MyFunction.isShowEnter) {
				this.enterContent.setVisibility(View.GONE);
			} else {
				// Fades from opaque to transparent. It waits 2000 ms, then fades over 1000 ms, so
				// the overlay disappears about 3 s after creation. fillAfter keeps it transparent
				// until onAnimationEnd sets it GONE.
				AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
				alphaAnimation.setFillAfter(true);
				alphaAnimation.setDuration(1000);
				alphaAnimation.setStartOffset(2000);
				this.enterContent.setAnimation(alphaAnimation);
				alphaAnimation.start();
				alphaAnimation.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// Hiding it and clearing clickable and focusable stops the overlay from
						// taking touches meant for the tabs.
						Index.this.enterContent.setVisibility(View.GONE);
						Index.this.enterContent.setClickable(false);
						Index.this.enterContent.setFocusable(false);
						MyFunction.isShowEnter = true;
					}

				});
			}
		} catch (Exception ex) {
		}
	}

	private void initTabHost() {
		this.mLayoutInflater = LayoutInflater.from(this);
		this.mTabHost = (FragmentTabHost) this.findViewById(android.R.id.tabhost);
		this.mTabHost.setup(this, this.fragmentManager, R.id.IndexFrameLayout);
		// The count comes from mFragmentArray, but mImageArray and mTextArray are read with the
		// same index. All three arrays must keep the same length and order (four each).
		int count = this.mFragmentArray.length;
		for (int i = 0; i < count; i++) {
			// The label text doubles as the tab tag, so labels should stay distinct.
			TabHost.TabSpec tabSpec = this.mTabHost.newTabSpec(this.mTextArray[i]).setIndicator(this.getTabItemView(i));
			this.mTabHost.addTab(tabSpec, this.mFragmentArray[i], null);
		}
	}

	@SuppressLint("InflateParams")
	private View getTabItemView(int index) {
		// Inflated with a null root so the view is not attached before the tab host takes it; the
		// SuppressLint annotation covers this.
		View view = this.mLayoutInflater.inflate(R.layout.index_tab_item, null);
		ImageView imageView = (ImageView) view.findViewById(R.id.imageview);
		imageView.setImageResource(this.mImageArray[index]);
		TextView textView = (TextView) view.findViewById(R.id.textview);
		textView.setText(this.mTextArray[index]);
		return view;
	}

	/**
	 * FragmentTabHost instantiates these classes in tab order when each tab is first shown.
	 */
	public Class<?> mFragmentArray[] = { GoodsList.class, MemberOrderList.class, TicketPackageList.class,
			UserIndex.class };
	private int mImageArray[] = { R.drawable.selector_tab_item_1, R.drawable.selector_tab_item_2,
			R.drawable.selector_tab_item_3, R.drawable.selector_tab_item_4 };
	private String mTextArray[] = { "订水", "我的订单", "商城", "个人中心" };

	public void registerMessageReceiver() {
		this.messageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		// The high priority only affects delivery order of ordered broadcasts to this receiver.
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		filter.addAction(MESSAGE_RECEIVED_ACTION);
		this.registerReceiver(this.messageReceiver, filter);
	}

	public class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
				try {
					// Exceptions are swallowed so a malformed push cannot crash the activity.
					Index.this.doPushMessage(intent);
				} catch (Exception ex) {
				}
			}
		}

	}

	/**
	 * Reads Kind and the push message ID from the intent, then loads the stored push row through
	 * push.detailByMsgID; if no row exists, nothing happens. The row's Message field is a JSON
	 * object with content type, title, message and extra entries.
	 */
	public void doPushMessage(Intent intent) {
		boolean hasKind = true;
		hasKind = hasKind & (intent != null);
		try {
			if (hasKind & intent.hasExtra("Kind")) {
				Bundle bundle = intent.getExtras();

				String kind = intent.getStringExtra("Kind");

				String msgID = bundle.getString(JPushInterface.EXTRA_MSG_ID);
				ContentValues rowPushContentValues = this.push.detailByMsgID(msgID);

				if (rowPushContentValues != null) {
					// Only the three listed kinds are handled, and only while the activity is not
					// paused. Otherwise the stored row is left in place.
					if ((kind.equals("收到消息") || kind.equals("点击唤醒") || kind.equals("点击启动")) && !this.isPause) {
						JSONObject rowMessageJSONObject = new JSONObject(
								rowPushContentValues.getAsString("Message"));

						// A dialog is shown only for content type Dialog with a non-empty title or
						// message. Empty parts are simply not set on the builder.
						if (rowMessageJSONObject.getString(JPushInterface.EXTRA_CONTENT_TYPE)
								.equals("Dialog")) {
							if (rowMessageJSONObject.getString(JPushInterface.EXTRA_TITLE).length() > 0
									|| rowMessageJSONObject.getString(JPushInterface.EXTRA_MESSAGE)
											.length() > 0) {
								MyDialog.Builder builder = new MyDialog.Builder(this.myContext);
								if (rowMessageJSONObject.getString(JPushInterface.EXTRA_TITLE)
										.length() > 0) {
									builder.setTitle(rowMessageJSONObject
											.getString(JPushInterface.EXTRA_TITLE));
								}
								if (rowMessageJSONObject.getString(JPushInterface.EXTRA_MESSAGE)
										.length() > 0) {
									builder.setMessage(rowMessageJSONObject
											.getString(JPushInterface.EXTRA_MESSAGE));
								}
								builder.setPositiveButton("确定",
										new android.content.DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										});
								builder.create().show();
							}
						}

						// The extra string is first tested for the substring Controller before it
						// is parsed. Its UserParam value is opened as a link for every handled
						// kind except 收到消息, which only gets the dialog.
						if (rowMessageJSONObject.getString(JPushInterface.EXTRA_EXTRA)
								.contains("Controller")) {
							JSONObject extraJSONObject = new JSONObject(
									rowMessageJSONObject.getString(JPushInterface.EXTRA_EXTRA));
							String userParamUrl = extraJSONObject.getString("UserParam");
							if (!kind.equals("收到消息")) {
								this.myFragment.openLinkUrl(userParamUrl);
							}
						}

						// The row is deleted after handling, then older rows are pruned. A missing
						// JSON key above throws to the outer catch and skips both deletions.
						this.push.delByMsgID(msgID);

						this.push.delOld();
					}
				}

			}
		} catch (Exception ex) {

		}
	}

	/**
	 * Runs once per instance thanks to isOpenLocation. It configures a battery-saving client that
	 * reports every 60 s, and registers a listener that uploads changed positions for logged-in
	 * users.
	 */
	public void startLocation() {
		try {
			if (!this.isOpenLocation) {
				this.locationClient = new LocationClient(this.getApplicationContext());
				LocationClientOption option = new LocationClientOption();
				option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving); // 设置定位模式
				option.setCoorType("bd09ll"); // 返回的定位结果是百度经纬度
				option.setScanSpan(60000); // 设置发起定位请求的间隔时间为60秒
				option.setIsNeedAddress(false); // 不需要地址信息
				option.setOpenGps(false); // 设置是否使用gps
				option.setLocationNotify(false); // 设置是否当gps有效时按照1S/1次频率输出GPS结果
				option.setIsNeedLocationDescribe(false); // 设置是否需要位置语义化结果
				option.setIsNeedLocationPoiList(true); // 设置是否需要POI结果
				option.setIgnoreKillProcess(true); // 设置是否在stop的时候杀死定位服务进程
				option.SetIgnoreCacheException(false); // 设置是否收集CRASH信息
				option.setEnableSimulateGps(false); // 设置是否需要过滤gps仿真结果
				this.locationClient.setLocOption(option);

				this.locationClient.registerLocationListener(new BDLocationListener() {
					@Override
					public void onReceiveLocation(BDLocation location) {
						try {
							// Only these four fix types count as usable, and nothing is sent
							// without a login.
							if ((location.getLocType() == BDLocation.TypeGpsLocation
									|| location.getLocType() == BDLocation.TypeNetWorkLocation
									|| location.getLocType() == BDLocation.TypeOffLineLocation
									|| location.getLocType() == BDLocation.TypeCacheLocation) && Index.this.user.isLogin()) {
								// Compares exactly with the last coordinates stored in MyFunction,
								// so an identical fix sends nothing. The stored values are updated
								// before posting, so a failed post is not retried for the same
								// position.
								if ((MyFunction.latitude != location.getLatitude())
										|| (MyFunction.longitude != location.getLongitude())) {
									MyFunction.latitude = location.getLatitude();
									MyFunction.longitude = location.getLongitude();

									ContentValues requestDataDic = new ContentValues();
									// The request carries two base URLs, the script path, the
									// login token and the new coordinates. Passing null as the
									// second argument to post means the response is not handled
									// here.
									requestDataDic.put("MainUrl", "https://203.0.113.10/");
									requestDataDic.put("LessUrl", "https://api.service-host.example/");
									requestDataDic.put("ScriptPath", "api/member/UpdatePosition.php");
									requestDataDic.put("Token", Index.this.user.loginToken());
									requestDataDic.put("Longitude", location.getLongitude());
									requestDataDic.put("Latitude", location.getLatitude());
									Index.this.apiRequest.post(requestDataDic, null);

								}
							}
						} catch (Exception ex) {
							System.out.println("startLocation onReceiveLocation Exception:" + ex);
						}
					}

					@Override
					public void onConnectHotSpotMessage(String connectWifiMac, int hotSpotState) {

					}
				});
				this.locationClient.start();
				// Set only after start succeeds; if anything above throws, the flag stays false
				// and a later call can try again.
				this.isOpenLocation = true;
			}
		} catch (Exception ex) {
			System.out.println("startLocation Exception:" + ex);
		}
	}

	/*
	 * 微信支付回调
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		// Handles the payment result that returns to this activity.
		super.onNewIntent(intent);
		try {
			Bundle bundle = intent.getExtras();
			JSONObject jsonObject = new JSONObject();
			try {
				// Copies every extra into a JSON object key by key. If this fails partway, for
				// example with no extras, the checks below see only the keys copied so far.
				Set<String> keySet = bundle.keySet();
				for (Iterator<String> keyIterator = keySet.iterator(); keyIterator.hasNext();) {
					String key = keyIterator.next();
					jsonObject.put(key, bundle.get(key));
				}
			} catch (Exception e) {
			}

			// Only WeChat pay responses are processed; other command types fall through silently.
			if ((jsonObject.has("_wxapi_command_type"))
					&& (jsonObject.getInt("_wxapi_command_type") == ConstantsAPI.COMMAND_PAY_BY_WX)) {
				// On success, extdata picks the flow. TicketOrder closes the current fragment and
				// opens TicketPackageSuccess. Recharge first broadcasts Result=Success on the
				// BigCustomerRecharge action, then swaps in BigCustomerRechargeSuccess. Any other
				// extdata value does nothing.
				if (jsonObject.getInt("_wxapi_baseresp_errcode") == BaseResp.ErrCode.ERR_OK) {
					if (jsonObject.has("_wxapi_payresp_extdata")) {
						if (jsonObject.getString("_wxapi_payresp_extdata").equals("TicketOrder")) {
							this.myFragment.closeFragment(false);
							this.myFragment.startFragment(new TicketPackageSuccess());
						}
						if (jsonObject.getString("_wxapi_payresp_extdata").equals("Recharge")) {
							Intent rechargeIntent = new Intent();
							rechargeIntent.setAction("android.fly.com.flybigcustomer.BigCustomerRecharge");
							rechargeIntent.putExtra("Result", "Success");
							this.myFragment.sendBroadcast(rechargeIntent);

							this.myFragment.closeFragment(false);
							this.myFragment.startFragment(new BigCustomerRechargeSuccess());
						}
					}
				} else if (jsonObject.getInt("_wxapi_baseresp_errcode") == BaseResp.ErrCode.ERR_USER_CANCEL) {
					Toast.makeText(this, "支付已取消", Toast.LENGTH_LONG).show();
				} else if (jsonObject.getInt("_wxapi_baseresp_errcode") == BaseResp.ErrCode.ERR_COMM) {
					Toast.makeText(this, "支付失败", Toast.LENGTH_LONG).show();
				}
			}
		} catch (Exception ex) {
			System.out.println("Index onNewIntent Exception:" + ex);
		}
	}
}
