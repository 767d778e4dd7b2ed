/*
 * Adapts the fragment's list of ContentValues rows for the funds ListView. Position 0 always
 * becomes the balance cell, whose figure comes from the User record's money values rather than
 * from the row. Its detail button calls moneyDetailButtonClick on callObject by name. The other
 * positions show the row's icon, Name and optional Hint. A new view is inflated on every getView
 * call; convertView is never reused.
 */
package android.fly.com.flybigcustomer.bigcustomer;

import android.content.ContentValues;
import android.content.Context;
import android.fly.com.flybigcustomer.R;
import android.fly.com.flybigcustomer.inc.MyFunction;
import android.fly.com.flybigcustomer.mode.User;
import android.fly.com.flybigcustomer.myui.MyFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.List;

public class BigCustomerMoneyIndexAdapter extends BaseAdapter {
    private Context context;
    private List<ContentValues> recordList;
    private MyFunction myFunc;
    private User user;
    private LayoutInflater mInflater;
    /**
     * Must be set before the top cell's button is tapped, since the button forwards to it by
     * reflection-style name lookup.
     */
    public MyFragment callObject;

    public BigCustomerMoneyIndexAdapter(Context context, List<ContentValues> list) {
        this.context = context;
        // Keeps the caller's list object itself, so changes the fragment makes to it show after
        // notifyDataSetChanged.
        this.recordList = list;

        mInflater=(LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        myFunc=new MyFunction();
        user = new User(context);
    }

    public void setList(List<ContentValues> list){
        this.recordList = list;
    }

    @Override
    public int getCount() {
        return recordList.size();
    }

    @Override
    public Object getItem(int position) {
        return recordList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Rows carrying a "Height" key are not clickable. A position outside the list is caught and
     * treated as enabled.
     */
    @Override
    public boolean isEnabled(int position) {
        try{
            ContentValues rowValue=recordList.get(position);
            if(rowValue.containsKey("Height")){
                return false;
            }
        }catch (Exception ex){
        }
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ContentValues rowValue=recordList.get(position);
        final View view;
        // The cell layout is picked by position, not by row content, so a non-top row moved to
        // index 0 would be drawn as the balance cell.
        if(position==0){
            view=mInflater.inflate(R.layout.bigcustomer_money_index_cell_top, parent, false);
        }else{
            view=mInflater.inflate(R.layout.bigcustomer_money_index_cell, parent, false);
        }
        try {
            if(position==0){
                ContentValues moneyArr = user.moneyArr();
                TextView cellMoneyLeft = (TextView)view.findViewById(R.id.CellMoneyLeft);
                // Always shows two decimals, for example a TotalLeft of 12.5 is shown as "12.50"
                // and 3 as "3.00".
                DecimalFormat df = new DecimalFormat("0.00");
                cellMoneyLeft.setText(df.format(moneyArr.getAsDouble("TotalLeft")));
                Button cellMoneyDetailButton = (Button)view.findViewById(R.id.CellMoneyDetailButton);
                cellMoneyDetailButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        myFunc.callMethod(callObject, "moneyDetailButtonClick", view);
                    }
                });
            }else{
                // Title and hint are set only when the row has a non-null Icon and the layout has
                // CellImage; without them the cell keeps its layout defaults.
                if(rowValue.containsKey("Icon")==true){
                    ImageView cellImage = (ImageView) view.findViewById(R.id.CellImage);
                    if (cellImage != null && rowValue.getAsInteger("Icon") != null) {
                        cellImage.setImageResource(rowValue.getAsInteger("Icon"));
                        TextView cellTitle = (TextView) view.findViewById(R.id.CellTitle);
                        cellTitle.setText(rowValue.getAsString("Name"));
                        if (rowValue.containsKey("Hint") == true) {
                            TextView cellHint = (TextView) view.findViewById(R.id.CellHint);
                            cellHint.setText(rowValue.getAsString("Hint"));
                        }
                    }
                }
            }
        }catch (Exception ex){
            // Any failure while filling the cell is printed, and the partly filled view is still
            // returned so the list keeps its row count.
            System.out.println(ex);
        }
        return view;
    }
}
