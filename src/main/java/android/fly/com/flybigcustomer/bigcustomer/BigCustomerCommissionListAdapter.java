/*
 * Renders the commission list rows: position 0 becomes the summary cell and every later position
 * becomes a detail cell. It relies on BigCustomerCommissionList placing the CommissionArr summary
 * at index 0 of the data list.
 */
package android.fly.com.flybigcustomer.bigcustomer;

import android.content.ContentValues;
import android.content.Context;
import android.fly.com.flybigcustomer.R;
import android.fly.com.flybigcustomer.myui.MyAdapter;
import android.fly.com.flybigcustomer.myview.MyColorString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

public class BigCustomerCommissionListAdapter extends MyAdapter {
    public BigCustomerCommissionListAdapter(Context context, List<ContentValues> arrayList) {
        super(context, arrayList);
        this.hasBlankCell = false;
    }

    public View getContentCellView(int position, View convertView, ViewGroup parent) {
        try {
            ContentValues rowValues = this.getItem(position);
            // A fresh view is inflated on every call, so a recycled view from the other layout is
            // never reused for the wrong kind of row.
            if (position == 0) {
                convertView = mInflater.inflate(R.layout.bigcustomer_commission_list_cell_top,parent,false);

                TextView cellFromMemberCount = (TextView) convertView.findViewById(R.id.CellFromMemberCount);
                // The member count is drawn in blueColor, with the unit suffix in the default
                // color. The total below uses redColor the same way.
                MyColorString myColorString = new MyColorString();
                myColorString.append(rowValues.getAsString("FromMemberCount"),
                        myContext.getResources().getColor(R.color.blueColor));
                myColorString.append(" 人");
                cellFromMemberCount.setText(myColorString.getString());

                TextView cellTotalAmount = (TextView) convertView.findViewById(R.id.CellTotalAmount);
                MyColorString amountColorString = new MyColorString();
                amountColorString.append(rowValues.getAsString("TotalAmount"),
                        myContext.getResources().getColor(R.color.redColor));
                amountColorString.append(" 元");
                cellTotalAmount.setText(amountColorString.getString());
            } else {
                convertView = mInflater.inflate(R.layout.bigcustomer_commission_list_cell,parent,false);

                TextView cellFromMemberMobile = (TextView) convertView.findViewById(R.id.CellFromMemberMobile);
                // Only an 11-character number is masked. The first three and last four characters
                // stay, so abcdefghijk shows as abc****hijk; any other length is shown unchanged.
                if((rowValues.getAsString("FromMemberMobile")).length() == 11) {
                    cellFromMemberMobile.setText(rowValues.getAsString("FromMemberMobile").substring(0,3) + "****"
                            + rowValues.getAsString("FromMemberMobile").substring(7));
                } else {
                    cellFromMemberMobile.setText(rowValues.getAsString("FromMemberMobile"));
                }

                TextView cellFromKindName = (TextView) convertView.findViewById(R.id.CellFromKindName);
                cellFromKindName.setText(rowValues.getAsString("FromKindName"));

                TextView cellAmount = (TextView) convertView.findViewById(R.id.CellAmount);
                cellAmount.setText(rowValues.getAsString("Amount"));

                TextView cellAddTime = (TextView) convertView.findViewById(R.id.CellAddTime);
                cellAddTime.setText(rowValues.getAsString("AddTime"));
            }
        } catch (Exception e) {
            //nothing
        }
        // Any exception while filling a row is swallowed, and whichever view convertView holds at
        // that point is returned, partly filled or as passed in.
        return convertView;
    }
}
