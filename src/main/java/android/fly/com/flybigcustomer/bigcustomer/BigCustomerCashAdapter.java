/*
 * A list adapter for withdrawal records. It builds one cell per row with the order number, the
 * amount in red followed by a " 元" suffix, the status, an optional completion time and a mark text
 * run through myFunc.getMarkText.
 */
package android.fly.com.flybigcustomer.bigcustomer;

import android.content.ContentValues;
import android.content.Context;
import android.fly.com.flybigcustomer.R;
import android.fly.com.flybigcustomer.myui.MyAdapter;
import android.fly.com.flybigcustomer.myview.MyColorString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class BigCustomerCashAdapter extends MyAdapter {

    public BigCustomerCashAdapter(Context context, List<ContentValues> recordList) {
        super(context, recordList);
        hasBlankCell = true;
    }
    /**
     * Every row is disabled, so cells cannot be clicked or selected.
     */
    public boolean isEnabled(int position) {
        return false;
    }
    /**
     * Inflates a new cell on each call instead of reusing convertView.
     */
    public View getContentCellView(int position, View convertView, ViewGroup parent) {
        try {
            convertView = mInflater.inflate(R.layout.bigcustomer_cash_list_cell, parent, false);
            ContentValues rowContentValues = getItem(position);
            ((TextView) convertView.findViewById(R.id.CellOrderNum)).setText(rowContentValues.getAsString("OrderNum"));
            MyColorString amoutColorString = new MyColorString();
            // The amount is the row's TotalAmount as a Double in string form, e.g. 150 shows as
            // "150.0" before the unit.
            amoutColorString.append(""+rowContentValues.getAsDouble("TotalAmount"),myContext.getResources().getColor(R.color.redColor));
            amoutColorString.append(" 元");
            ((TextView) convertView.findViewById(R.id.CellAmount)).setText(amoutColorString.getString());
            ((TextView) convertView.findViewById(R.id.CellStatusName)).setText(rowContentValues.getAsString("StatusName"));

            LinearLayout linearLayoutCompleteTime = (LinearLayout) convertView.findViewById(R.id.LinearLayoutCompleteTime);
            // The completion-time line appears only when the row has a CompleteTime key.
            if (rowContentValues.containsKey("CompleteTime")){
                linearLayoutCompleteTime.setVisibility(View.VISIBLE);
                ((TextView) convertView.findViewById(R.id.CellCompleteTime)).setText(rowContentValues.getAsString("CompleteTime"));
            }
            else {
                linearLayoutCompleteTime.setVisibility(View.GONE);
            }

            ((TextView) convertView.findViewById(R.id.CellMark)).setText(myFunc.getMarkText(rowContentValues.getAsString("Mark")));
        }
        catch(Exception ex){
            // After an error, the partly filled cell is still returned.
            System.out.println("BigCustomerCashAdapter Exception:"+ex);
        }
        return convertView;
    }

}
