/*
 * Binds one ticket column's rows, showing each row's image, goods name and total count. The
 * fragment sets tag to the column index, and the adapter uses it to choose the row layout.
 */
package android.fly.com.flybigcustomer.ticket;

import android.content.ContentValues;
import android.content.Context;
import android.fly.com.flybigcustomer.R;
import android.fly.com.flybigcustomer.myui.MyAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class TicketGroupListAdapter extends MyAdapter {

    public TicketGroupListAdapter(Context context,List<ContentValues> recordList){
        super(context,recordList);
    }

    @Override
    public View getContentCellView(int position, View convertView, ViewGroup parent){
        try	{
            if (this.tag == 0){
                convertView = mInflater.inflate(R.layout.ticket_group_list_cell,parent,false);
            }else{
                convertView = mInflater.inflate(R.layout.ticket_group_list_cell_used,parent,false);
            }
            final ContentValues rowValues = this.getItem(position);
            ImageView cellTicketImg = (ImageView) convertView.findViewById(R.id.CellTicketImg);
            cellTicketImg.setVisibility(View.VISIBLE);
            imageLoader.displayImage(cellTicketImg,"http://203.0.113.10/" + rowValues.getAsString("TicketImg"),R.drawable.image_default_transparent);
            TextView cellTicketName = (TextView) convertView.findViewById(R.id.CellGoodsName);
            cellTicketName.setText(rowValues.getAsString("GoodsName"));
            TextView cellTicketCount = (TextView) convertView.findViewById(R.id.CellTicketCount);
            cellTicketCount.setText(rowValues.getAsString("TotalCount"));
        }catch (Exception e) {

        }
        return convertView;
    }


}
