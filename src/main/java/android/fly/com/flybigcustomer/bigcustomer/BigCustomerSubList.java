/*
 * Shows a big customer's sub-accounts as a paged pull-to-refresh list, and lets each row be
 * edited, deleted, or picked as an address for an order form. loadList sends a paged GET, and
 * loadListCall handles the reply on myHandler: page 1 replaces dataList, and later pages are
 * merged into it. Scrolling to the bottom and pulling down both lead back into loadList. Row
 * buttons in BigCustomerSubListAdapter reach buttonClick. A delete goes through submitData and
 * submitDataCall, which reloads page 1 on success. loadList and submitData both skip starting a
 * request while loadingView.isStarting is set.
 */
package android.fly.com.flybigcustomer.bigcustomer;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.fly.com.flybigcustomer.R;
import android.fly.com.flybigcustomer.myui.MyDialog;
import android.fly.com.flybigcustomer.myui.MyFragment;
import android.fly.com.flybigcustomer.myview.PullRefreshView;
import android.fly.com.flybigcustomer.order.MemberOrderForm;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BigCustomerSubList extends MyFragment {
    PullRefreshView pullRefreshView = null;
    /**
     * Shared with the adapter: loadListCall fills or extends this list and then hands it back to
     * the adapter through setList.
     */
    private List<ContentValues> dataList = null;
    private BigCustomerSubListAdapter adapter = null;
    private Button addBtn = null;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        return inflater.inflate(R.layout.bigcustomer_sub_list, container, false);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The list and adapter are created only on the first start, so later calls reuse the
        // existing ones instead of emptying them.
        if (isFirstStart) {
            dataList = new ArrayList<ContentValues>();
            adapter = new BigCustomerSubListAdapter(myContext,dataList);
            // callObject lets the adapter's row buttons invoke buttonClick on this fragment.
            adapter.callObject = this;//设置回调
        }
        setNavigationTitle("子账户管理");
        setBackButtonDefault();//默认返回键

        addBtn = (Button)findViewById(R.id.AddButton);
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startFragment(new BigCustomerSubForm());
            }
        });

        //实例化Listview
        pullRefreshView = (PullRefreshView) findViewById(R.id.PullRefreshView);
        ListView listView = (ListView) pullRefreshView.findViewById(R.id.ListView);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Asks for the next page when the last row is visible and the adapter's page info
                // reports another page. totalItemCount > 1 keeps a list of zero or one item from
                // triggering this. The callback fires repeatedly while scrolling, but loadList
                // ignores calls while a request is running.
                if ((totalItemCount > 1) && (firstVisibleItem + visibleItemCount >= totalItemCount) && adapter.hasNextPage()) {
                    loadNextPage();
                }
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Picking a row only acts when this screen was opened from MemberOrderForm.
                    // The row is copied into that form's rowMemberAddress and this screen closes.
                    // Rows without a Name key are ignored.
                    if ((null != fromFragment) && fromFragment.getClass().getName().equals(MemberOrderForm.class.getName())) {
                        ContentValues rowValues = adapter.getItem(position);
                        if(rowValues.containsKey("Name")){
                            MemberOrderForm memberOrderForm = (MemberOrderForm) fromFragment;
                            memberOrderForm.rowMemberAddress = new ContentValues();
                            memberOrderForm.rowMemberAddress.putAll(rowValues);
                            closeFragment();
                        }
                    }
                } catch (Exception E) {
                }
            }
        });
        //刷新列表
        pullRefreshView.setRefreshListener(new PullRefreshView.RefreshListener() {
            @Override
            public void onRefresh(PullRefreshView view) {
                //延迟200毫秒刷新
                myHandler.postDelayed(new Runnable() {
                    public void run() {
                        refreshList();
                    }
                }, 200);
            }
        });
        // Initial load of page 1, delayed half a second after setup.
        myHandler.postDelayed(new Runnable() {
            public void run() {
                loadList(1);
            }
        }, 500);
    }

    /**
     * Whenever the back stack changes while this screen is truly visible, page 1 is reloaded if
     * isNeedToRefresh is set. The flag is then cleared, so each setting causes only one reload.
     */
    public void onFragmentManagerBackStackChanged() {
        super.onFragmentManagerBackStackChanged();
        //延迟500毫秒刷新
        if (isTrueVisible()) {
            myHandler.postDelayed(new Runnable() {
                public void run() {
                    if (isNeedToRefresh) {
                        loadList(1);
                        isNeedToRefresh = false;
                    }
                }
            }, 500);
        }
    }


    //搜索列表
    public void searchBtnOnclick(View view) {
        refreshList();
    }

    //刷新
    public void refreshList() {
        try {
            // With no network no reply will come to stop the pull spinner, so it is stopped here.
            if (!myFunc.isEnableInternet(myContext)) {
                dropHUD.showNoNetworkFail();
                if (pullRefreshView != null) {
                    pullRefreshView.finishRefresh();
                }
            } else {
                loadList(1);
            }
        } catch (Exception E) {
        }
    }

    //下一页
    public void loadNextPage() {
        try {
            if (adapter.hasNextPage()) {
                loadList(adapter.getNextPage());
            }
        } catch (Exception E) {
        }
    }

    //加载列表
    public void loadList(int page) {
        if (!myFunc.isEnableInternet(myContext)) {
            dropHUD.showNoNetworkFail();
        } else if (!loadingView.isStarting) {
            ContentValues requestDataDic = new ContentValues();
            requestDataDic.put("MainUrl", "https://203.0.113.10/");
            requestDataDic.put("LessUrl", "https://api.example/");
            requestDataDic.put("ScriptPath", "api/bigcustomer/BigCustomerSubList.php");
            requestDataDic.put("Token", user.loginToken());
            // Pages start at 1, with 10 rows each; loadListCall treats page 1 as a full replace of
            // the list.
            requestDataDic.put("Page", page);
            requestDataDic.put("PageSize", 10);
            // The reply is delivered to the method named loadListCall, which is passed by its
            // string name.
            apiRequest.get(requestDataDic, "loadListCall");
            loadingView.startAnimation();//启动动画
        } else if (pullRefreshView != null) {
            pullRefreshView.finishRefresh();
        }
    }

    public void loadListCall(ContentValues requestDataDic, final String returnText) {
        // The reply is handled through myHandler, so all list and view changes run on that
        // handler.
        myHandler.post(new Runnable() {
            public void run() {
                try {
                    // An empty reply counts as a network failure; a reply without Result changes
                    // nothing.
                    if (returnText.length() != 0) {
                        JSONObject jsonObject = new JSONObject(returnText);
                        if (jsonObject.has("Result")) {
                            // Result 1 means success. Result -1 clears the stored user and runs
                            // the login check. Any other value shows the server's Message.
                            if (jsonObject.getInt("Result") == 1) {
                                JSONArray jsonArray = jsonObject.getJSONArray("ResultArr");
                                // PageArr is stored on the adapter first, so getThisPage below
                                // reads the page just received. For example, a page 1 reply clears
                                // the list and refills it, while a page 2 reply passes each row
                                // through checkAndWriteToArr into the existing list.
                                adapter.pageArr = myFunc.jsonObjectToContentValues(jsonObject.getJSONObject("PageArr"));
                                if (adapter.getThisPage() == 1) {
                                    dataList.clear();//清空列表数据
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
                } catch (Exception E) {
                    System.out.println("loadListCall Exception A:" + E);
                } finally {
                    // Runs whether parsing succeeded or threw, so the spinner stops and the busy
                    // flag clears for the next loadList.
                    pullRefreshView.finishRefresh();//结束刷新
                    if (loadingView.isStarting) {
                        loadingView.stopAnimation();//停止动画
                    }
                }
            }
        });
    }

    //按钮点击
    public void buttonClick(View view) {
        try {
            Button button = (Button) view;
            // The tag holds the row's ContentValues, set by the adapter just before this call. The
            // button's text decides whether to delete or edit.
            final ContentValues rowValues = (ContentValues)view.getTag();
            if(button.getText().equals("删除")){
                //删除
                new MyDialog.Builder(myContext).setTitle("操作提示").setMessage("确认删除？").setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        submitData("delete", rowValues.getAsString("ID"));
                    }
                }).create().show();
            }else if(button.getText().equals("编辑")){
                //编辑
                BigCustomerSubForm bigCustomerSubForm = new BigCustomerSubForm();
                // Passes op change, the row's ID and its values to the form before it is shown.
                bigCustomerSubForm.op = "change";
                bigCustomerSubForm.ID = rowValues.getAsInteger("ID");
                bigCustomerSubForm.bigCustomerSubValues = rowValues;
                startFragment(bigCustomerSubForm);
            }
        } catch (Exception E) {
            System.err.println("buttonClick Exception:" + E);
        }
    }

    //提交操作
    public void submitData(String op, String ID) {
        // Ignored while another request's loading animation is running.
        if (!loadingView.isStarting) {
            ContentValues requestDataDic = new ContentValues();
            requestDataDic.put("MainUrl", "https://203.0.113.10/");
            requestDataDic.put("LessUrl", "https://api.example/");
            requestDataDic.put("ScriptPath", "api/bigcustomer/BigCustomerSubOperation.php");
            requestDataDic.put("Token", user.loginToken());
            requestDataDic.put("op", op);
            requestDataDic.put("ID",ID);
            loadingView.startAnimation();
            // Sent as a POST, with the reply delivered to submitDataCall.
            apiRequest.post(requestDataDic, "submitDataCall");//用于回调
        }
    }

    //提交操作回调
    public void submitDataCall(ContentValues requestDataDic, final String returnText) {
        myHandler.post(new Runnable() {
            public void run() {
                try {
                    //结束加载动画
                    if (loadingView.isStarting) {
                        loadingView.stopAnimation();
                    }
                    if (returnText.length() != 0) {
                        JSONObject jsonObject = new JSONObject(returnText);
                        if (jsonObject.has("Result")) {
                            if (jsonObject.getInt("Result") == 1) {
                                // When the reply includes RowMember, it is written to the stored
                                // user data before the success message.
                                if(jsonObject.has("RowMember")){
                                    JSONObject rowUser =  jsonObject.getJSONObject("RowMember");
                                    user.writeUserDic(rowUser);
                                }
                                dropHUD.showSuccessText(jsonObject.getString("Message"));
                                loadList(1);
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
                } catch (Exception E) {
                    System.out.println("submitDataCall Exception:" + E);
                }
            }
        });
    }
}
