/*
 * Builds each product row for GoodsList from one row of values. It inflates a fresh cell, loads
 * the picture from PicUrl joined to a fixed host, shows the name, and shows the price as a grey
 * currency sign followed by the amount in red.
 */
package android.fly.com.flybigcustomer.order;

import android.content.ContentValues;
import android.content.Context;
import android.fly.com.flybigcustomer.R;
import android.fly.com.flybigcustomer.myui.MyAdapter;
import android.fly.com.flybigcustomer.myview.MyColorString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class GoodsListAdapter extends MyAdapter
{
    public GoodsListAdapter(Context context, List<ContentValues> recordList)
    {
        super(context, recordList);

        // Turns off the base adapter's blank-cell option for this list.
        hasBlankCell = false;
    }

    @Override
    public View getContentCellView(int position, View convertView, ViewGroup parent)
    {
        try
        {
            // A new cell is inflated on every call and the recycled convertView is not reused, so
            // no state from an earlier row can carry over.
            convertView = mInflater.inflate(R.layout.goods_list_cell, parent, false);

            ContentValues rowValues = getItem(position);

            ImageView cellIcon = (ImageView)convertView.findViewById(R.id.CellIcon);
            cellIcon.setVisibility(View.VISIBLE);
            // The transparent placeholder is set before the asynchronous image load starts.
            cellIcon.setImageResource(R.drawable.image_default_transparent);
            imageLoader.displayImage((ImageView)convertView.findViewById(R.id.CellIcon), "http://203.0.113.10/" + rowValues.getAsString("PicUrl"), R.drawable.image_default);

            TextView cellTitle = (TextView)convertView.findViewById(R.id.CellTitle);
            cellTitle.setText(rowValues.getAsString("Name"));

            MyColorString price = new MyColorString();
            // The currency sign and the price are appended as separate pieces so that each piece
            // gets its own colour.
            price.append("¥ ", myContext.getResources().getColor(R.color.lightGrayColor));
            price.append(rowValues.getAsString("Price"), myContext.getResources().getColor(R.color.redColor));

            TextView cellInfo = (TextView)convertView.findViewById(R.id.CellInfo);
            cellInfo.setText(price.getString());
        }
        catch (Exception e)
        {
            System.out.println("GoodsListAdapter Exception:" + e);
        }

        // If filling fails, the newly inflated cell is still returned in whatever state it
        // reached.
        return convertView;
    }
}
