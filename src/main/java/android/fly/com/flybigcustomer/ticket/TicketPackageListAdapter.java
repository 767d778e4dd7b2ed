/*
 * A list adapter that draws each ticket package row with an image, a name, an info line and a
 * price taken from the row's ContentValues. TicketPackageList creates one per column and updates
 * it through pageArr, setList and checkAndWriteToArr.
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

public class TicketPackageListAdapter extends MyAdapter {

    //设定
    public TicketPackageListAdapter(Context context, List<ContentValues> recordList) {
        super(context, recordList);
        hasBlankCell = false;
    }

    ///cell
    @Override
    public View getContentCellView(int position, View cellView, ViewGroup parent){
        try{
            // A new cell is inflated for every row, and the cellView passed in is not reused.
            cellView = mInflater.inflate(R.layout.ticket_package_list_cell, parent, false);
            ContentValues rowValues = getItem(position);
            //主图
            ImageView cellImg = (ImageView) cellView.findViewById(R.id.CellImg);
            cellImg.setVisibility(View.VISIBLE);
            // The image URL is a fixed host prefix plus the row's PicUrl, with a transparent
            // placeholder shown until it loads.
            imageLoader.displayImage(cellImg, "http://203.0.113.10/" + rowValues.getAsString("PicUrl"),R.drawable.image_default_transparent);
            //标题
            TextView cellTitle = (TextView) cellView.findViewById(R.id.CellTitle);
            cellTitle.setText(rowValues.getAsString("Name"));
            //副标题
            TextView cellInfo = (TextView) cellView.findViewById(R.id.CellInfo);
            cellInfo.setText(rowValues.getAsString("TotalInfo"));
            //价格
            TextView cellPrice= (TextView) cellView.findViewById(R.id.CellPrice);
            cellPrice.setText("￥ " + rowValues.getAsString("BCPrice"));

        } catch (Exception ignored ) {}
        // Any exception while filling the cell is ignored, and the partly filled cell is still
        // returned.
        return cellView;
    }
}
