/*
 * Turns each feedback record from the list that BigCustomerComplain passes in into a row cell. The
 * cell shows kind, content, author and time, plus either the reply block or the no-reply block.
 */
package android.fly.com.flybigcustomer.bigcustomer;

import android.content.ContentValues;
import android.content.Context;
import android.fly.com.flybigcustomer.R;
import android.fly.com.flybigcustomer.myui.MyAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

public class BigCustomerComplainAdapter extends MyAdapter {

    public BigCustomerComplainAdapter(Context context, List<ContentValues> recordList) {
        super(context, recordList);
        this.hasBlankCell = true;
    }

    @Override
    public boolean isEnabled(int position) {
        // No row responds to taps, because every position is disabled.
        return false;
    }

    @Override
    public View getContentCellView(int position, View convertView, ViewGroup parent) {

        try{

            // A new cell is inflated on each call.
            convertView = mInflater.inflate(R.layout.bigcustomer_complain_list_cell, parent, false);

            ContentValues rowContentValues = this.getItem(position);

            ((TextView)convertView.findViewById(R.id.CellKind)).setText(rowContentValues.getAsString("Kind"));
            ((TextView)convertView.findViewById(R.id.CellContent)).setText(rowContentValues.getAsString("Content"));
            ((TextView)convertView.findViewById(R.id.CellInputer)).setText(rowContentValues.getAsString("Inputer"));
            ((TextView)convertView.findViewById(R.id.CellAddTime)).setText(rowContentValues.getAsString("AddTime"));

            // A ReplyTime longer than five characters counts as replied, while an empty string has
            // length 0 and shows the no-reply block. A null ReplyTime throws; the catch prints it
            // and returns the cell with only the first four fields filled.
            if(rowContentValues.getAsString("ReplyTime").length() > 5){
                convertView.findViewById(R.id.CellHasReplyLinearLayout).setVisibility(View.VISIBLE);
                ((TextView) convertView.findViewById(R.id.CellReplyPeople)).setText(rowContentValues.getAsString("ReplyPeople"));
                ((TextView) convertView.findViewById(R.id.CellReplyTime)).setText(rowContentValues.getAsString("ReplyTime"));
                ((TextView) convertView.findViewById(R.id.CellReply)).setText(rowContentValues.getAsString("Reply"));
                ((TextView) convertView.findViewById(R.id.CellCSName)).setText(rowContentValues.getAsString("CSName"));
            }else{
                convertView.findViewById(R.id.CellNoReplyLinearLayout).setVisibility(View.VISIBLE);
            }

        }catch (Exception e){
            System.out.println("BigCustomerComplainAdapter Exception:"+e);
        }

        return convertView;

    }

}
