/*
 * List adapter for the withdrawal records page. Each row shows the record's order number, its
 * amount in red followed by the yuan unit, its status name and, only when CompleteTime is present,
 * the completion time. Rows cannot be clicked, and the base adapter's blank-cell option is turned
 * on.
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

public class BigCustomerWeChatPayAdapter extends MyAdapter{

    //自定义构造方法
    public BigCustomerWeChatPayAdapter(Context context, List<ContentValues> list){
        super(context, list);
        hasBlankCell = true;
    }

    @Override
    public boolean isEnabled(int position) {
        // Every row is disabled, so tapping a record has no effect.
        return false;
    }

    //生成第position行提现记录的视图
    @Override
    public View getContentCellView(int position, View convertView, ViewGroup parent) {
        try {
            // A new row layout is inflated on each call instead of reusing convertView, so every
            // bind starts from a fresh layout.
            convertView = mInflater.inflate(R.layout.bigcustomer_wechat_pay_list_cell, parent, false);
            ContentValues rowContentValues = getItem(position);

            ( (TextView) convertView.findViewById(R.id.CellOrderNum) ).setText(rowContentValues.getAsString("OrderNum"));

            MyColorString amoutColorString = new MyColorString();
            // TotalAmount is read as a Double and turned into text by concatenation; for example,
            // 50 becomes "50.0", and " 元" is then appended.
            amoutColorString.append(rowContentValues.getAsDouble("TotalAmount")+"",myContext.getResources().getColor(R.color.redColor));
            amoutColorString.append(" 元");
            ( (TextView) convertView.findViewById(R.id.CellAmount)).setText(amoutColorString.getString());

            ( (TextView) convertView.findViewById(R.id.CellStatusName)).setText(rowContentValues.getAsString("StatusName"));

            LinearLayout tempLinearLayoutCompleteTime = ((LinearLayout) convertView.findViewById(R.id.LinearLayoutCompleteTime) );
            // Rows without CompleteTime hide the whole time line with GONE, so it takes no space.
            // Because rows are never reused, no earlier time can carry over.
            if(rowContentValues.containsKey("CompleteTime")){
                tempLinearLayoutCompleteTime.setVisibility(View.VISIBLE);
                ( (TextView) convertView.findViewById(R.id.CellCompleteTime) ).setText(rowContentValues.getAsString("CompleteTime"));
            }else{
                tempLinearLayoutCompleteTime.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // Errors are only printed, and the partly filled row is still returned.
            System.out.println("BigCustomerWeChatPayAdapter Exception:"+e);
        }
        return convertView;
    }
}
