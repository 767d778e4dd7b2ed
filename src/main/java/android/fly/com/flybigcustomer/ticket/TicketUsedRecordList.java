/*
 * Shows a paged list of usage records for one goods item and keeps it in step with
 * pull-to-refresh, scrolling and login state. loadList sends a GET request with the login token,
 * goodsID, the page number and a page size of 15, naming loadListCall as the callback.
 * loadListCall parses the reply through myHandler: page 1 replaces dataList, and later pages are
 * merged in through adapter.checkAndWriteToArr. Pull-to-refresh, a login broadcast and a
 * back-stack change with isNeedToRefresh set all reload page 1, while scrolling to the end asks
 * for the adapter's next page. goodsID and goodsName must be set before onActivityCreated, because
 * they feed the header text and the request.
 */
package android.fly.com.flybigcustomer.ticket;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.fly.com.flybigcustomer.R;
import android.fly.com.flybigcustomer.myui.MyFragment;
import android.fly.com.flybigcustomer.myview.PullRefreshView;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TicketUsedRecordList extends MyFragment {

	PullRefreshView pullRefreshView = null;
	private List<ContentValues> dataList = null;
	private TicketUsedRecordListAdapter adapter = null;

	/**
	 * Sent as GoodsID with every list request; set by whoever opens this fragment.
	 */
	public int goodsID = 0;
	public String goodsName = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.ticket_usedrecord_list, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// When isFirstStart is false, the existing dataList and adapter are attached to the new
		// ListView rather than recreated, so rows loaded earlier stay in place.
		if (isFirstStart) {
			dataList = new ArrayList<ContentValues>();
			adapter = new TicketUsedRecordListAdapter(myContext, dataList);
			adapter.callObject = this;
			user.checkLogin(fragmentManager);

			registerBroadcast();
		}

		// Navigation Bar
		setNavigationTitle("使用记录");
		setBackButtonDefault();

		TextView goodsNameTextView = (TextView) findViewById(R.id.GoodsName);
		goodsNameTextView.setText(goodsName + " 水票使用记录");

		pullRefreshView = (PullRefreshView) findViewById(R.id.PullRefreshView);

		ListView listView = (ListView) pullRefreshView.findViewById(R.id.ListView);
		listView.setAdapter(adapter);
		listView.setDividerHeight(0); // 设置cell的分隔高度，其实就是底部分割线的高度
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			/**
			 * 滚动状态改变时调用
			 */
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			/**
			 * 滚动时调用
			 */
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// 计算最后一行LastItem和当前屏幕所有Item相等时，开始加载更多
				if (totalItemCount > 1) {
					// Fires when the last row is on screen. For example, with 15 rows, first
					// visible 10 and 5 visible, 10+5 >= 15 requests the next page. The
					// totalItemCount > 1 check keeps an empty or one-row list from triggering it,
					// and repeated scroll events are held back by the isStarting check in
					// loadList.
					if (firstVisibleItem + visibleItemCount >= totalItemCount) {
						if (adapter.hasNextPage()) {
							loadNextPage();
						}
					}
				}
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});

		pullRefreshView.setRefreshListener(new PullRefreshView.RefreshListener() {
			@Override
			public void onRefresh(PullRefreshView view) {
				myHandler.postDelayed(new Runnable() {
					public void run() {
						refreshList();
					}
				}, 200);
			}
		});

		myHandler.postDelayed(new Runnable() {
			public void run() {
				loadList(1);
			}
		}, 500);
	}

	/**
	 * 页面有变化时
	 */
	@Override
	public void onFragmentManagerBackStackChanged() {
		super.onFragmentManagerBackStackChanged();
		if (isTrueVisible()) { // 如果此Fragment可见
			myHandler.postDelayed(new Runnable() {
				public void run() {
					// Reloads page 1 only once per isNeedToRefresh flag, clearing it so later
					// back-stack changes do not reload again.
					if (isNeedToRefresh) {
						loadList(1);
						isNeedToRefresh = false;
					}
				}
			}, 500);
		}
	}

	/**
	 * 收到用户完成登陆的消息
	 * 
	 * @param context
	 * @param intent
	 */
	@Override
	protected void receiveBroadcastUserLogin(Context context, Intent intent) {
		super.receiveBroadcastUserLogin(context, intent); // 接收到完成登陆消息
		refreshList();
	}

	/**
	 * 刷新列表
	 */
	public void refreshList() {
		try {
			// Offline, loadList would only show the message, so the pull indicator is finished
			// here to stop it staying open.
			if (!myFunc.isEnableInternet(myContext)) {
				dropHUD.showNoNetworkFail();
				if (pullRefreshView != null) {
					pullRefreshView.finishRefresh();
				}
			} else {
				loadList(1);
			}
		} catch (Exception Ex) {
		}
	}

	/**
	 * 下一页
	 */
	public void loadNextPage() {
		try {
			if (adapter.hasNextPage()) {
				loadList(adapter.getNextPage());
			}
		} catch (Exception Ex) {
		}
	}

	/**
	 * 获取列表
	 */
	public void loadList(int page) {
		if (!myFunc.isEnableInternet(myContext)) {
			dropHUD.showNoNetworkFail();
		} else if (!loadingView.isStarting) {
			ContentValues requestDataDic = new ContentValues();
			requestDataDic.put("MainUrl", "https://203.0.113.10/");
			requestDataDic.put("LessUrl", "https://api.service.example/");
			requestDataDic.put("ScriptPath", "api/bigcustomer/TicketUsedRecordList.php");
			requestDataDic.put("Token", user.loginToken());
			requestDataDic.put("GoodsID", goodsID);
			requestDataDic.put("Page", page);
			requestDataDic.put("PageSize", 15); // 每页条数
			apiRequest.get(requestDataDic, "loadListCall");
			loadingView.startAnimation();
		} else if (pullRefreshView != null) {
			pullRefreshView.finishRefresh();
		}
	}

	public void loadListCall(final ContentValues requestDataDic, final String returnText) {
		myHandler.post(new Runnable() {
			public void run() {
				try {
					// An empty reply counts as a network failure. Result 1 carries rows in
					// ResultArr and paging data in PageArr, -1 forces a new login, and any other
					// value shows the server's Message.
					if (returnText.length() != 0) {
						JSONObject json = new JSONObject(returnText);
						if (json.has("Result")) {
							if (json.getInt("Result") == 1) {
								JSONArray jsonArray = json.getJSONArray("ResultArr");
								adapter.pageArr = myFunc.jsonObjectToContentValues(json.getJSONObject("PageArr"));
								// The page check comes after pageArr is replaced by this reply's
								// PageArr. Page 1 clears the old rows so a refresh does not append
								// duplicates.
								if (adapter.getThisPage() == 1) {
									dataList.clear();
									for (int i = 0; i < jsonArray.length(); i++) {
										dataList.add(myFunc.jsonObjectToContentValues(jsonArray.getJSONObject(i)));
									}
								} else {
									for (int i = 0; i < jsonArray.length(); i++) {
										adapter.checkAndWriteToArr(dataList, myFunc.jsonObjectToContentValues(jsonArray.getJSONObject(i)));
									}
								}
								adapter.setList(dataList);
								adapter.notifyDataSetChanged();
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
					System.out.println("loadListCall Exception A:" + Ex);
				} finally {
					// Runs on every path, including parse exceptions, so the pull indicator and
					// loading animation never stay on after a reply.
					pullRefreshView.finishRefresh();
					if (loadingView.isStarting) {
						loadingView.stopAnimation();
					}
				}
			}
		});
	}

}
