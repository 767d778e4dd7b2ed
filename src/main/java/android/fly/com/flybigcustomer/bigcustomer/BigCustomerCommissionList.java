/*
 * Shows the user's paged commission statistics as a summary row followed by detail rows, loaded
 * from a JSON API ten rows at a time. Loading starts 500 ms after the view is set up. It runs
 * again on pull-to-refresh, on login broadcasts and when the screen returns with isNeedToRefresh
 * set, and further pages load as the list is scrolled to its end. Every load goes through
 * loadList, which sends the request and starts loadingView; the response arrives in loadListCall,
 * which rebuilds or extends dataList and stops the spinners. While loadingView is running,
 * loadList sends nothing.
 */
package android.fly.com.flybigcustomer.bigcustomer;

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
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BigCustomerCommissionList extends MyFragment {
    PullRefreshView pullRefreshView = null;
    private List<ContentValues> dataList = null;
    private BigCustomerCommissionListAdapter adapter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bigcustomer_commission_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The list and adapter are created only on the first start, so when the view is rebuilt
        // after returning from another screen the loaded rows are kept and just bound to the new
        // ListView. The login check and broadcast registration also happen only once.
        if (isFirstStart) {
            dataList = new ArrayList<ContentValues>();
            adapter = new BigCustomerCommissionListAdapter(myContext, dataList);
            adapter.callObject = this;
            user.checkLogin(fragmentManager);
            registerBroadcast();
        }

        setNavigationTitle("我的推广统计");
        setBackButtonDefault();

        pullRefreshView = (PullRefreshView) findViewById(R.id.PullRefreshView);

        ListView listView = (ListView) pullRefreshView.findViewById(R.id.ListView);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                //nothing
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // Fires when the last visible item reaches the end of the list, and only once
                // there is more than one item. onScroll repeats while scrolling, so loadList's
                // loading guard is what stops duplicate page requests.
                if (totalItemCount > 1 && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    if (adapter.hasNextPage()) {
                        loadNextPage();
                    }
                }
            }
        });
        pullRefreshView.setRefreshListener(new PullRefreshView.RefreshListener() {
            public void onRefresh(final PullRefreshView pullRefreshView) {
                // The reload is deferred by 200 ms instead of being requested inside the pull
                // callback.
                myHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshList();
                    }
                }, 200);
            }
        });

        myHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadList(1);
            }
        }, 500);
    }

    @Override
    public void onFragmentManagerBackStackChanged() {
        super.onFragmentManagerBackStackChanged();
        // Only when this screen is truly visible again, and only if isNeedToRefresh was set, page
        // 1 is reloaded; the flag is then cleared so the next return does not reload.
        if (isTrueVisible()) {
            myHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isNeedToRefresh) {
                        loadList(1);
                        isNeedToRefresh = false;
                    }
                }
            }, 500);
        }
    }

    @Override
    protected void receiveBroadcastUserLogin(Context context, Intent intent) {
        super.receiveBroadcastUserLogin(context, intent);
        refreshList();
    }

    public void refreshList() {
        try {
            // Without network the pull spinner is finished here, because no response will arrive
            // to finish it.
            if (!myFunc.isEnableInternet(myContext)) {
                dropHUD.showNoNetworkFail();
                if (pullRefreshView != null) {
                    pullRefreshView.finishRefresh();
                }
            } else {
                loadList(1);
            }
        } catch (Exception e) {
            //nothing
        }
    }

    public void loadNextPage() {
        try {
            if (adapter.hasNextPage()) {
                loadList(adapter.getNextPage());
            }
        } catch (Exception e) {
            //nothing
        }
    }

    /**
     * Requests one page of ten rows with the login token. The callback is named by the string
     * "loadListCall", so renaming that method breaks the link. If a load is already running,
     * nothing is sent and only the pull spinner is stopped.
     */
    public void loadList(int thisPage) {
        if (!myFunc.isEnableInternet(myContext)) {
            dropHUD.showNoNetworkFail();
        } else {
            if (!loadingView.isStarting) {
                ContentValues requestDataDic = new ContentValues();
                requestDataDic.put("MainUrl", "https://203.0.113.10/");
                requestDataDic.put("LessUrl", "https://api.example/");
                requestDataDic.put("ScriptPath", "api/bigcustomer/CommissionList.php");
                requestDataDic.put("Token", user.loginToken());
                requestDataDic.put("Page", thisPage);
                requestDataDic.put("PageSize", 10);
                apiRequest.get(requestDataDic, "loadListCall");
                loadingView.startAnimation();
            } else if (pullRefreshView != null) {
                pullRefreshView.finishRefresh();
            }
        }
    }
    public void loadListCall(final ContentValues requestDataDic, final String returnText) {
        // All list and view changes happen inside a runnable posted to myHandler.
        myHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Empty text counts as a network failure. A body without a Result key shows
                    // nothing and only stops the spinners.
                    if (returnText.length() != 0) {
                        JSONObject resultObject = new JSONObject(returnText);
                        if (resultObject.has("Result")) {
                            if (resultObject.getInt("Result") == 1) {
                                JSONArray resultArray = resultObject.getJSONArray("ResultArr");
                                adapter.pageArr = myFunc.jsonObjectToContentValues(resultObject.getJSONObject("PageArr"));
                                // For page 1 the list is rebuilt with CommissionArr at index 0,
                                // which the adapter draws as the summary cell, followed by the
                                // page's rows. For later pages each row goes through
                                // checkAndWriteToArr. This page test runs after pageArr has been
                                // replaced from this response.
                                if (adapter.getThisPage() == 1) {
                                    dataList.clear();
                                    dataList.add(myFunc.jsonObjectToContentValues(resultObject.getJSONObject("CommissionArr")));
                                    for (int i = 0; i < resultArray.length(); i++) {
                                        dataList.add(myFunc.jsonObjectToContentValues(resultArray.getJSONObject(i)));
                                    }
                                } else {
                                    for (int i = 0; i < resultArray.length(); i++) {
                                        adapter.checkAndWriteToArr(dataList, myFunc.jsonObjectToContentValues(resultArray.getJSONObject(i)));
                                    }
                                }
                                adapter.setList(dataList);
                                adapter.notifyDataSetChanged();
                            } else if (resultObject.getInt("Result") == -1) {
                                user.clearUserDic();
                                user.checkLogin(fragmentManager);
                            } else {
                                dropHUD.showFailText(resultObject.getString("Message"));
                            }
                        }
                    } else {
                        dropHUD.showNetworkFail();
                    }
                } catch (Exception e) {
                    System.out.println("loadListCall Exception A:" + e);
                    dropHUD.showNetworkFail();
                } finally {
                    // Runs after success, failure and parse errors alike, so the spinners are
                    // stopped after every response.
                    pullRefreshView.finishRefresh();
                    if (loadingView.isStarting) {
                        loadingView.stopAnimation();
                    }
                }
            }
        });
    }
}
