/*
 * Base for list adapters that show records held as ContentValues, with an optional 20dp blank row
 * after the last record. It also tracks server paging state from the last page reply. Subclasses
 * supply the record rows through getContentCellView, while this class handles counting, the blank
 * row and its view type. The paging helpers read Page and PageCount from pageArr, which stays null
 * until the first page has been stored.
 */
package android.fly.com.flybigcustomer.myui;

import android.content.ContentValues;
import android.content.Context;
import android.fly.com.flybigcustomer.imageloader.ImageLoader;
import android.fly.com.flybigcustomer.inc.MyFunction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * 分页列表适配器：pageArr 为服务器返回的 PageArr（Page、PageSize、RecordCount、PageCount）
 */
public abstract class MyAdapter extends BaseAdapter {

    protected Context myContext;
    protected LayoutInflater mInflater;
    protected MyFunction myFunc = new MyFunction();
    protected ImageLoader imageLoader;
    protected List<ContentValues> recordList;
    public ContentValues pageArr = null;
    public boolean hasBlankCell = false;
    public MyFragment callObject = null;
    public int tag = 0;

    public MyAdapter(Context context, List<ContentValues> recordList) {
        this.myContext = context;
        this.mInflater = LayoutInflater.from(context);
        this.recordList = recordList;
        // One ImageLoader is shared app-wide through MyFunction.
        this.imageLoader = myFunc.getImageLoader(context);
    }

    public void setList(List<ContentValues> list) {
        // Only swaps the backing list; callers must still call notifyDataSetChanged.
        this.recordList = list;
    }

    @Override
    public int getCount() {
        // The blank row counts as one extra position after the records.
        return recordList.size() + (hasBlankCell ? 1 : 0);
    }

    @Override
    public ContentValues getItem(int position) {
        return position < recordList.size() ? recordList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        return position < recordList.size();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // A separate type 1 for the blank row keeps the list from passing a blank view to
        // getContentCellView as convertView.
        return position < recordList.size() ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position < recordList.size()) {
            return getContentCellView(position, convertView, parent);
        }
        //空白尾巴
        View blankView = new View(myContext);
        blankView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, myFunc.dip2px(myContext, 20)));
        return blankView;
    }

    public abstract View getContentCellView(int position, View convertView, ViewGroup parent);

    public boolean isFirstLoad() {
        return pageArr == null;
    }

    public int getThisPage() {
        return pageArr == null ? 0 : pageArr.getAsInteger("Page");
    }

    public boolean hasNextPage() {
        // Example: Page 2 with PageCount 3 gives true, and getNextPage gives 3. Before any page is
        // loaded this returns false while getNextPage returns 1.
        return pageArr != null && getThisPage() < pageArr.getAsInteger("PageCount");
    }

    public int getNextPage() {
        return getThisPage() + 1;
    }

    public void checkAndWriteToArr(List<ContentValues> arr, ContentValues dic) {
        for (int i = 0; i < arr.size(); i++) {
            // Appends only when no record with the same ID exists; Integer.equals compares values,
            // not identities, and the scan is linear over arr.
            if (dic.getAsInteger("ID").equals(arr.get(i).getAsInteger("ID"))) {
                return;
            }
        }
        arr.add(dic);
    }
}
