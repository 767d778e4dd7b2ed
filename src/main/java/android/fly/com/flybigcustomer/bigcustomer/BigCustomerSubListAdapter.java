/*
 * Builds one row view per sub-account, showing its name, mobile number and combined address, and
 * wires the row's edit and delete buttons to the owning fragment. Each button tags itself with its
 * row's ContentValues and then has myFunc.callMethod call buttonClick on callObject, so the
 * fragment knows which row was hit.
 */
package android.fly.com.flybigcustomer.bigcustomer;

import android.content.ContentValues;
import android.content.Context;
import android.fly.com.flybigcustomer.R;
import android.fly.com.flybigcustomer.myui.MyAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

public class BigCustomerSubListAdapter extends MyAdapter {
    public BigCustomerSubListAdapter(Context context, List<ContentValues> recordList){
        super(context, recordList);
        hasBlankCell = true;//有空白尾巴
    }
    @Override
    public View getContentCellView(int position, View convertView, ViewGroup parent) {
        try {
            // A new view is inflated on every call instead of reusing convertView, so each row's
            // listeners always bind to that position's values.
            convertView = mInflater.inflate(R.layout.bigcustomer_sub_list_cell, parent, false);
            final ContentValues rowValues = getItem(position);
            TextView cellName = (TextView) convertView.findViewById(R.id.CellName);
            cellName.setText(rowValues.getAsString("Name"));
            TextView cellMobile = (TextView) convertView.findViewById(R.id.CellMobile);
            cellMobile.setText(rowValues.getAsString("Mobile"));
            TextView cellAddress = (TextView) convertView.findViewById(R.id.CellAddress);
            // The four parts are joined with no separators; a missing part appears as the text
            // null through string concatenation.
            cellAddress.setText(rowValues.getAsString("Province") + rowValues.getAsString("City") + rowValues.getAsString("District") + rowValues.getAsString("Address"));

            Button cellEditBtn = (Button) convertView.findViewById(R.id.CellEditBtn);
            cellEditBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tag is set at click time, so the same view object passed on carries the
                    // row it belongs to.
                    view.setTag(rowValues);
                    myFunc.callMethod(callObject, "buttonClick", view);
                }
            });
            Button cellDeleteBtn = (Button) convertView.findViewById(R.id.CellDeleteBtn);
            cellDeleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.setTag(rowValues);
                    myFunc.callMethod(callObject, "buttonClick", view);
                }
            });

        } catch (Exception E) {
        }
        // If any step throws, the view is returned as far as it got, which may be only partly
        // filled.
        return convertView;
    }
}
