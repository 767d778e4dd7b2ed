/*
 * Shows a paged product catalogue and opens an order form for the tapped product. Page 1 is
 * fetched shortly after the activity is created, and again on pull-to-refresh, on a login
 * broadcast, or when the fragment becomes visible after a back-stack change while isNeedToRefresh
 * is set. loadList sends a GET through apiRequest that names loadListCall for the reply.
 * loadListCall runs on myHandler, parses the JSON, replaces dataList for page 1 or merges later
 * pages through the adapter, and in every case ends the refresh and loading animations. Scrolling
 * to the last row asks for the next page while the adapter's page info reports one.
 */
package android.fly.com.flybigcustomer.order;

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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoodsList extends MyFragment
{
    PullRefreshView pullRefreshView = null;
    /**
     * The same list object is handed to the adapter's constructor and to setList, so rows added
     * here are the rows the adapter shows.
     */
    private List<ContentValues> dataList = null;
    private GoodsListAdapter adapter = null;

    public GoodsList ()
    {
        super();
    }




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.goods_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Only the first start creates the list and the adapter, checks login and registers
        // broadcasts. A later call that rebuilds the view reuses the existing list and adapter, so
        // loaded rows are kept.
        if (isFirstStart)
        {
            dataList = new ArrayList<ContentValues>();
            adapter = new GoodsListAdapter(myContext, dataList);
            adapter.callObject = this;

            user.checkLogin(fragmentManager);

            registerBroadcast();
        }

        setNavigationTitle("产品目录");

        // The view lookups and listeners below run on every call, because the views belong to the
        // newly inflated layout.
        pullRefreshView = (PullRefreshView)findViewById(R.id.PullRefreshView);

        ListView listView = (ListView)pullRefreshView.findViewById(R.id.ListView);
        listView.setAdapter(adapter);

        listView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // This fires when the last visible row reaches the end of the list. For example,
                // first row 5 with 6 rows visible and 11 in total gives 11 >= 11. The
                // totalItemCount > 1 test keeps an empty or one-row list from paging. onScroll
                // fires many times, so loadList's in-flight check is what stops duplicate
                // requests.
                if (totalItemCount > 1 && firstVisibleItem + visibleItemCount >= totalItemCount)
                {
                    if (adapter.hasNextPage())
                    {
                        loadNextPage();
                    }
                }
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                try
                {
                    // The position comes straight from the ListView, and any exception thrown by
                    // the click handling is dropped here.
                    listBtnClick(position);
                }
                catch (Exception e)
                {}
            }
        });

        pullRefreshView.setRefreshListener(new PullRefreshView.RefreshListener()
        {
            public void onRefresh(PullRefreshView pullRefreshView)
            {
                // The refresh runs 200 ms after the pull gesture, on myHandler.
                myHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        refreshList();
                    }
                }, 200);
            }
        });

        // This runs on every call, not only the first start, so each rebuilt view fetches page 1
        // again 500 ms later.
        myHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                loadList(1);
            }
        }, 500);
    }

    @Override
    public void onFragmentManagerBackStackChanged()
    {
        super.onFragmentManagerBackStackChanged();

        // The reload happens only while this fragment is the visible one. The flag is cleared
        // after the reload, so later back-stack changes do not fetch the list again until
        // something sets it.
        if (isTrueVisible())
        {
            myHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (isNeedToRefresh == true)
                    {
                        loadList(1);
                        isNeedToRefresh = false;
                    }
                }
            }, 500);
        }
    }




    @Override
    protected void receiveBroadcastUserLogin(Context context, Intent intent)
    {
        super.receiveBroadcastUserLogin(context, intent);

        // The list is fetched again after login, and the request carries the new login token.
        refreshList();
    }




    public void listBtnClick(int index)
    {
        try
        {
            // index is the adapter position. A null row opens nothing. Otherwise the whole row of
            // values is handed to MemberOrderForm as rowGoods before the fragment is started.
            ContentValues rowValues = adapter.getItem(index);
            if (rowValues != null)
            {
                MemberOrderForm memberOrderForm = new MemberOrderForm();
                memberOrderForm.rowGoods = rowValues;
                startFragment(memberOrderForm);
            }
        }
        catch (Exception e)
        {
            System.out.println(e);
        }
    }




    public void refreshList()
    {
        try
        {
            // When offline no request is sent, so nothing else would end the pull animation; it is
            // finished here.
            if (myFunc.isEnableInternet(myContext) == false)
            {
                dropHUD.showNoNetworkFail();

                if (pullRefreshView != null)
                {
                    pullRefreshView.finishRefresh();
                }
            }
            else
            {
                loadList(1);
            }
        }
        catch (Exception e)
        {}
    }

    /*
     * 加载下一页列表
     */
    public void loadNextPage()
    {
        try
        {
            // hasNextPage is checked again here because this method is public and can be called
            // without the scroll listener's check.
            if (adapter.hasNextPage())
            {
                loadList(adapter.getNextPage());
            }
        }
        catch (Exception e)
        {}
    }

    /*
     * 从服务器获取列表
     */
    public void loadList(int requestPage)
    {
        // There are three outcomes. When offline, only a message is shown and the pull animation
        // is left running. When a request is already in flight, loadingView.isStarting is true and
        // only the pull animation is finished. Otherwise a new request is sent.
        if (myFunc.isEnableInternet(myContext) == false)
        {
            dropHUD.showNoNetworkFail();
        }
        else if (loadingView.isStarting == false)
        {
            ContentValues requestDataDic = new ContentValues();
            requestDataDic.put("MainUrl", "https://203.0.113.10/");
            requestDataDic.put("LessUrl", "https://api.vendor.example/");
            requestDataDic.put("ScriptPath", "api/member/GoodsList.php");
            requestDataDic.put("Token", user.loginToken());
            // Callers pass 1 for the first page, and each page holds 10 rows.
            requestDataDic.put("Page", requestPage);
            requestDataDic.put("PageSize", 10);

            // The reply is routed by this method-name string, so it must keep matching
            // loadListCall and its two-argument signature.
            apiRequest.get(requestDataDic, "loadListCall");

            // The animation starts after the request is sent. Its isStarting state is the
            // in-flight flag that loadList checks above.
            loadingView.startAnimation();
        }
        else if (pullRefreshView != null)
        {
            pullRefreshView.finishRefresh();
        }
    }

    public void loadListCall(final ContentValues requestDataDic, final String returnText)
    {
        // The reply is handled on myHandler, so list and view changes happen on that handler's
        // thread.
        myHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    if (returnText.length() != 0)
                    {
                        JSONObject jsonObject = new JSONObject(returnText);
                        // A reply without Result falls through silently: no message is shown, and
                        // only the finally block runs.
                        if (jsonObject.has("Result"))
                        {
                            if (jsonObject.getInt("Result") == 1)
                            {
                                JSONArray jsonArray = jsonObject.getJSONArray("ResultArr");
                                // pageArr is replaced before getThisPage is read, so the branch
                                // below goes by the page number in this reply rather than the page
                                // that was requested.
                                adapter.pageArr = myFunc.jsonObjectToContentValues(jsonObject.getJSONObject("PageArr"));
                                if (adapter.getThisPage() == 1)
                                {
                                    // Page 1 replaces the whole list. Later pages go through
                                    // checkAndWriteToArr one row at a time.
                                    dataList.clear();

                                    for (int i = 0; i < jsonArray.length(); i++)
                                    {
                                        dataList.add(myFunc.jsonObjectToContentValues(jsonArray.getJSONObject(i)));
                                    }
                                }
                                else
                                {
                                    for (int i = 0; i < jsonArray.length(); i++)
                                    {
                                        adapter.checkAndWriteToArr(dataList, myFunc.jsonObjectToContentValues(jsonArray.getJSONObject(i)));
                                    }
                                }

                                adapter.setList(dataList);
                                adapter.notifyDataSetChanged();
                            }
                            else if (jsonObject.getInt("Result") == -1)
                            {
                                // Result -1 clears the stored user and sends the user back through
                                // the login check.
                                user.clearUserDic();
                                user.checkLogin(fragmentManager);
                            }
                            else
                            {
                                dropHUD.showFailText(jsonObject.getString("Message"));
                            }
                        }
                    }
                    else
                    {
                        dropHUD.showNetworkFail();
                    }
                }
                catch (Exception e)
                {
                    System.out.println("loadListCall Exception A:" + e);
                }
                finally
                {
                    // These run on every outcome, including exceptions. Stopping the animation is
                    // what lets the next loadList send a request.
                    pullRefreshView.finishRefresh();

                    if (loadingView.isStarting)
                    {
                        loadingView.stopAnimation();
                    }
                }
            }
        });
    }
}
