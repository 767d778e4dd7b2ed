/*
 * Builds each row of a member order list from one ContentValues record: goods image, order ID, a
 * status label colored by its name, goods name, pay kind, count and amount text, and appointment
 * time. Each row has two buttons. Each button tags itself with the row's ID and passes itself,
 * with callObject (inherited from MyAdapter) and a handler name string, to myFunc.callMethod. The
 * screen behind callObject must therefore supply handlers matching those names.
 */
package android.fly.com.flybigcustomer.order;

import android.content.ContentValues;
import android.content.Context;
import android.fly.com.flybigcustomer.R;
import android.fly.com.flybigcustomer.myui.MyAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class MemberOrderListAdapter extends MyAdapter {

    public MemberOrderListAdapter(Context context, List<ContentValues> recordList) {
        super(context, recordList);
    }

    @Override
    public View getContentCellView(final int position, View convertView, ViewGroup parent) {
        try {
            convertView = mInflater.inflate(  R.layout.member_order_list_cell, parent, false);
            // rowValues is final so the click listeners below can capture it and read this row's
            // ID when clicked.
            final ContentValues rowValues = getItem(position);
            ImageView cellTicketImg = (ImageView) convertView.findViewById(R.id.CellTicketImg);
            cellTicketImg.setVisibility(View.VISIBLE);
            // The image address is the fixed server prefix followed by the row's GoodsImg path.
            imageLoader.displayImage((ImageView)convertView.findViewById(R.id.CellTicketImg), "http://203.0.113.10/" + rowValues.getAsString("GoodsImg") ,R.drawable.image_default);
            TextView cellOrderNum = (TextView) convertView.findViewById(R.id.CellOrderNum);
            cellOrderNum.setText(rowValues.getAsString("ID"));
            TextView cellOrderStatus = (TextView) convertView.findViewById(R.id.CellOrderStatus);
            cellOrderStatus.setText(rowValues.getAsString("StatusName"));

            // Only the status text picks the background. Two named states and any unlisted status
            // get blue, one gets green and one gets red. A null StatusName throws here and is
            // caught below, leaving the views after this point unfilled.
            if(rowValues.getAsString("StatusName").equals("指派中"))
            {
                cellOrderStatus.setBackgroundResource(R.color.blueColor);
            }
            else if(rowValues.getAsString("StatusName").equals("配送中"))
            {
                cellOrderStatus.setBackgroundResource(R.color.blueColor);
            }
            else if(rowValues.getAsString("StatusName").equals("已完成"))
            {
                cellOrderStatus.setBackgroundResource(R.color.greenColor);
            }
            else if(rowValues.getAsString("StatusName").equals("已废弃"))
            {
                cellOrderStatus.setBackgroundResource(R.color.redColor);
            }
            else
            {
                cellOrderStatus.setBackgroundResource(R.color.blueColor);
            }

            TextView cellGoodsName = (TextView) convertView.findViewById(R.id.CellGoodsName);
            cellGoodsName.setText(rowValues.getAsString("GoodsName"));
            TextView cellPayKind = (TextView) convertView.findViewById(R.id.CellPayKind);
            // For example, PayKind "Cash" shows as "-Cash-".
            cellPayKind.setText("-" + rowValues.getAsString("PayKind") + "-");
            TextView cellInfo = (TextView) convertView.findViewById(R.id.CellInfo);
            // Count and amount are split over two views: TotalCount 3 and TotalAmount 45 show as
            // "共 3 桶，实付金额 " here and "￥ 45" below.
            cellInfo.setText("共 " + rowValues.getAsString("TotalCount") + " 桶，实付金额 ");
            TextView cellTotalAmount = (TextView) convertView.findViewById(R.id.CellTotalAmount);
            cellTotalAmount.setText("￥ " + rowValues.getAsString("TotalAmount"));
            TextView cellAppointmentTime = (TextView) convertView.findViewById(R.id.CellAppointmentTime);
            cellAppointmentTime.setText(rowValues.getAsString("AppointmentTime"));

            Button cellReceiveInfoBtn = (Button) convertView.findViewById(R.id.CellReceiveInfoBtn);
            cellReceiveInfoBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (rowValues != null) {
                        // The tag carries the order ID, so the handler receiving this button can
                        // read the ID back with getTag.
                        v.setTag(rowValues.getAsString("ID"));
                        myFunc.callMethod(callObject, "receiveInfoBtnClick", v);
                    }
                }
            });

            Button cellDistributionInfoBtn = (Button) convertView.findViewById(R.id.CellDistributionInfoBtn);
            cellDistributionInfoBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (rowValues != null) {
                        // Same pattern as the receive-info button, with the
                        // distributionInfoBtnClick name.
                        v.setTag(rowValues.getAsString("ID"));
                        myFunc.callMethod(callObject, "distributionInfoBtnClick", v);
                    }
                }
            });
        }catch (Exception e){
            // The error is only printed, and the partly filled cell is still returned.
            System.out.println("MemberOrderListAdapter Exception:" + e);
        }
        return convertView;
    }

}
