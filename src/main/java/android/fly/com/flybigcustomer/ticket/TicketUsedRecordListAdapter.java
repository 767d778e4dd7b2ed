/*
 * Renders each usage record as a cell showing its TotalCount and UseTime values, inflating a fresh
 * cell layout for every position. Every row except the last gets the short divider line, and the
 * last row gets the long one.
 */
package android.fly.com.flybigcustomer.ticket;

import android.content.ContentValues;
import android.content.Context;
import android.fly.com.flybigcustomer.R;
import android.fly.com.flybigcustomer.myui.MyAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

public class TicketUsedRecordListAdapter extends MyAdapter {

	public TicketUsedRecordListAdapter(Context context, List<ContentValues> arr) {
		super(context, arr);
		hasBlankCell = false; // 不需要显示空白单元格
	}

	@Override
	public View getContentCellView(int position, View convertView, ViewGroup parent) {
		try {
			convertView = mInflater.inflate(R.layout.ticket_usedrecord_list_cell, parent, false);
			ContentValues rowValues = getItem(position);

			// 水票数量
			TextView cellTicketCount = (TextView) convertView.findViewById(R.id.CellTicketCount);
			cellTicketCount.setText(rowValues.getAsString("TotalCount"));

			// 使用时间
			TextView cellTicketUseTime = (TextView) convertView.findViewById(R.id.CellTicketUseTime);
			cellTicketUseTime.setText(rowValues.getAsString("UseTime"));

			View cellLineShort = (View) convertView.findViewById(R.id.CellLineShort);
			View cellLineLong = (View) convertView.findViewById(R.id.CellLineLong);
			// With 3 rows, positions 0 and 1 show the short line and position 2 shows the long
			// line; with one row, only the long line shows.
			if (position < recordList.size() - 1) {
				cellLineShort.setVisibility(View.VISIBLE);
				cellLineLong.setVisibility(View.GONE);
			} else {
				cellLineShort.setVisibility(View.GONE);
				cellLineLong.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
		}
		return convertView;
	}

}
