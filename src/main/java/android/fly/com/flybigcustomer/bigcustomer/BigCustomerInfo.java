/*
 * Shows the logged-in customer's profile as a read-only grouped list, with an edit button.
 * onActivityCreated attaches a BigCustomerInfoAdapter to the ListView. initDataList fills the
 * shared dataList from user.detail() and user.subDetail() as label/value rows separated by spacer
 * rows. The adapter holds this same list object, so clearing, refilling and then calling
 * notifyDataSetChanged redraws the screen. Coming back from the edit page rebuilds the rows the
 * same way.
 */
package android.fly.com.flybigcustomer.bigcustomer;

import android.content.ContentValues;
import android.fly.com.flybigcustomer.R;
import android.fly.com.flybigcustomer.myui.MyFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 客户信息
 *
 */
public class BigCustomerInfo extends MyFragment {

    private ListView listView;
    /**
     * dataList and adapter are created only when isFirstStart is true and are reused each time the
     * view is inflated again.
     */
    private BigCustomerInfoAdapter adapter = null;
    private List<ContentValues> dataList;

    /*
    * 创建视图方法
    * */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bigcustomer_info, container, false);
    }

    /*
    * 方法只会在 Activity 完成其自身的 onCreate() 方法之后调用。
    * */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // On later passes the existing adapter, with its rows, is attached to the newly inflated
        // ListView.
        if(isFirstStart) {
            dataList = new ArrayList<ContentValues>();
            adapter = new BigCustomerInfoAdapter(myContext, dataList);
            adapter.callObject = this;
        }
        setNavigationTitle("客户信息");
        setBackButtonDefault();

        listView = (ListView)findViewById(R.id.ListView);
        listView.setAdapter(adapter);

        // Rows are built here only on first start; after that, onFragmentManagerBackStackChanged
        // rebuilds them.
        if(isFirstStart) {
            initDataList();
        }

        // The shared header's right button becomes an edit button that pushes AddressEdit.
        Button rightBtn = (Button)findViewById(R.id.PageRightBtn);
        rightBtn.setVisibility(View.VISIBLE);
        rightBtn.setText("编辑");
        rightBtn.setTextColor(getResources().getColorStateList(R.color.selector_btn_white));
        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startFragment(new AddressEdit());
            }
        });
    }

    /*
    *  编辑后返回时重新生成数据集
    * */
    @Override
    public void onFragmentManagerBackStackChanged() {
        super.onFragmentManagerBackStackChanged();
        // Rebuilds only while this fragment is the one on screen, for example after popping back
        // from AddressEdit, so the edits appear.
        if (isTrueVisible()) {
            initDataList();
        }
    }

    /*
    *  生成数据集
    * */
    public void initDataList() {
        try {
            // Clearing first means that a failed login check leaves an empty list, and the adapter
            // is still notified of it below.
            dataList.clear();

            if(user.checkLogin(fragmentManager)) {

                ContentValues rowUser = user.detail();
                ContentValues rowUserSub = user.subDetail();

                // A row holding only Height is a spacer: the adapter draws it as a blank cell with
                // that many dip of top padding and disables clicks on it. Every other row carries
                // a Name label and a Value text.
                ContentValues value = new ContentValues();
                value.put("Height", "10");
                dataList.add(value);

                value = new ContentValues();
                value.put("Name", "客户编号");
                value.put("Value", rowUser.getAsString("SN"));
                dataList.add(value);

                value = new ContentValues();
                value.put("Name", "机构代码");
                value.put("Value", rowUser.getAsString("OrgCode"));
                dataList.add(value);

                value = new ContentValues();
                value.put("Name", "公司名称");
                value.put("Value", rowUser.getAsString("CompanyName"));
                dataList.add(value);

                value = new ContentValues();
                value.put("Name", "公司电话");
                value.put("Value", rowUser.getAsString("Phone"));
                dataList.add(value);

                value = new ContentValues();
                value.put("Height", "10");
                dataList.add(value);

                // The contact rows depend on Role: BigCustomer takes them from user.detail(),
                // BigCustomerSub from user.subDetail(), and any other role gets no account-type
                // rows. With role BigCustomer the list ends with 16 rows, 5 of them spacers; with
                // another role it has 13.
                if(rowUser.getAsString("Role").equals("BigCustomer")) {

                    value = new ContentValues();
                    value.put("Name", "账户类型");
                    value.put("Value", "主账户");
                    dataList.add(value);

                    value = new ContentValues();
                    value.put("Name", "联系人");
                    value.put("Value", rowUser.getAsString("Name"));
                    dataList.add(value);

                    value = new ContentValues();
                    value.put("Name", "联系电话");
                    value.put("Value", rowUser.getAsString("Mobile"));
                    dataList.add(value);
                }
                else if(rowUser.getAsString("Role").equals("BigCustomerSub")) {

                    value = new ContentValues();
                    value.put("Name", "账户类型");
                    value.put("Value", "子账户");
                    dataList.add(value);

                    value = new ContentValues();
                    value.put("Name", "联系人");
                    value.put("Value", rowUserSub.getAsString("Name"));
                    dataList.add(value);

                    value = new ContentValues();
                    value.put("Name", "联系电话");
                    value.put("Value", rowUserSub.getAsString("Mobile"));
                    dataList.add(value);
                }

                value = new ContentValues();
                value.put("Height", "10");
                dataList.add(value);

                value = new ContentValues();
                value.put("Name", "发票抬头");
                value.put("Value", rowUser.getAsString("InvoiceName"));
                dataList.add(value);

                value = new ContentValues();
                value.put("Name", "发票类型");
                value.put("Value", rowUser.getAsString("InvoiceKind"));
                dataList.add(value);

                value = new ContentValues();
                value.put("Height", "10");
                dataList.add(value);

                value = new ContentValues();
                value.put("Name", "开户银行");
                value.put("Value", rowUser.getAsString("BankName"));
                dataList.add(value);

                value = new ContentValues();
                value.put("Name", "银行账号");
                value.put("Value", rowUser.getAsString("BankNum"));
                dataList.add(value);

                value = new ContentValues();
                value.put("Height", "10");
                dataList.add(value);

            }

            // setList passes the same list the adapter already holds, so the notify call is what
            // makes the ListView redraw.
            adapter.setList(dataList);
            adapter.notifyDataSetChanged();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
