/*
 * Renders one money-detail row per list item in a cell showing order number, info, time and a
 * colored amount badge. The badge's color and sign depend on the row's Kind. Cells are recycled
 * through a ViewHolder kept in the view's tag. Paging state and the data list come from the
 * MyAdapter base class, which the fragment drives through pageArr, setList and the paging queries.
 */
package android.fly.com.flybigcustomer.bigcustomer;

import android.content.ContentValues;
import android.content.Context;
import android.fly.com.flybigcustomer.R;
import android.fly.com.flybigcustomer.mode.ArticleRead;
import android.fly.com.flybigcustomer.myui.MyAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

public class BigCustomerMoneyListAdapter extends MyAdapter {

    public ArticleRead articleRead = null;


    public BigCustomerMoneyListAdapter(Context localContext, List<ContentValues> rowlist) {
        super(localContext, rowlist);

        this.articleRead = new ArticleRead(localContext);
        // The flag is set on the base class, which decides what it means for the list.
        this.hasBlankCell = true;

    }


    /**
     * A recycled view is reused only when its tag is a ViewHolder. Any other view is replaced by a
     * freshly inflated cell, so views of another type from the base adapter are never filled as
     * money cells.
     */
    @Override
    public View getContentCellView(int position, View convertView, ViewGroup parent) {

        try{
            ViewHolder holder = null;
            if (convertView == null || convertView.getTag() == null || convertView.getTag().getClass().equals(ViewHolder.class) == false) {
                convertView = mInflater.inflate(R.layout.bigcustomer_money_list_cell, parent,false);
                holder = new ViewHolder();
                holder.cellAmount = (TextView)convertView.findViewById(R.id.CellAmount);
                holder.cellOrderNum = (TextView)convertView.findViewById(R.id.CellOrderNum);
                holder.cellInfo = (TextView)convertView.findViewById(R.id.CellInfo);
                holder.cellAddTime = (TextView)convertView.findViewById(R.id.CellAddTime);
                convertView.setTag(holder);
            }else {
                holder = (ViewHolder)convertView.getTag();
            }

            ContentValues rowValue = getItem(position);

            holder.cellOrderNum.setText(rowValue.getAsString("OrderNum"));
            holder.cellInfo.setText(rowValue.getAsString("Info"));
            holder.cellAddTime.setText(rowValue.getAsString("AddTime"));

            // Kind 1 is drawn with the in color and a plus sign, for example "KindName\n+ 12.5".
            // Kind 2 uses the out color and a minus, and Kind 3 uses the freeze color and an
            // asterisk. Any other Kind leaves the badge as the recycled view last had it.
            if (rowValue.getAsInteger("Kind") == 1){
                holder.cellAmount.setBackgroundColor(myContext.getResources().getColor(R.color.moneyInColor));
                holder.cellAmount.setText(rowValue.getAsString("KindName") + "\n+ " + rowValue.getAsDouble("TotalAmount"));
            }else if (rowValue.getAsInteger("Kind") == 2){
                holder.cellAmount.setBackgroundColor(myContext.getResources().getColor(R.color.moneyOutColor));
                holder.cellAmount.setText(rowValue.getAsString("KindName") + "\n- " + rowValue.getAsDouble("TotalAmount"));
            }else if (rowValue.getAsInteger("Kind") == 3){
                holder.cellAmount.setBackgroundColor(myContext.getResources().getColor(R.color.moneyFreezeColor));
                holder.cellAmount.setText(rowValue.getAsString("KindName") + "\n* " + rowValue.getAsDouble("TotalAmount"));
            }

        }catch (Exception e){
            System.out.println("BigCustomerMoneyListAdapter Exception:" + e);
        }

        return convertView;

    }


    class ViewHolder{

        TextView cellAmount;
        TextView cellOrderNum;
        TextView cellInfo;
        TextView cellAddTime;

    }


}
