/*
 * Draws one message row: a title styled by reply state and by the server's color and type, a
 * formatted publish date, and a handled/unhandled label. It overrides MyAdapter's
 * getContentCellView and caches the three TextViews in a ViewHolder stored as the view's tag.
 */
package android.fly.com.flybigcustomer.bigcustomer;

import android.content.ContentValues;
import android.content.Context;
import android.fly.com.flybigcustomer.R;
import android.fly.com.flybigcustomer.mode.ArticleRead;
import android.fly.com.flybigcustomer.myui.MyAdapter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

public class BigCustomerMessageAdapter extends MyAdapter {

	public ArticleRead articleRead = null;
	
	public BigCustomerMessageAdapter(Context aContext, List<ContentValues> aList) {
		super(aContext, aList);
        articleRead = new ArticleRead(aContext);
	}

	@Override
	public View getContentCellView(int position, View convertView, ViewGroup parent) {
		try {
			ViewHolder holder;
			// A recycled view is reused only when its tag is this ViewHolder class; a null view, a
			// missing tag or a tag of another class leads to a fresh inflate.
			if (convertView == null || convertView.getTag() == null || !convertView.getTag().getClass().equals(ViewHolder.class)) {
				convertView = mInflater.inflate(R.layout.bigcustomer_message_list_cell, parent, false);
				holder = new ViewHolder();
				holder.cellTitle  = (TextView) convertView.findViewById(R.id.CellTitle);
				holder.cellPubDate  = (TextView) convertView.findViewById(R.id.CellPubDate);
				holder.cellReply  = (TextView) convertView.findViewById(R.id.CellReply);
				convertView.setTag(holder);
			}
			else {  
                holder = (ViewHolder) convertView.getTag();  
            } 
			
			try {
				// A recycled view keeps the previous row's texts and title color, so they are
				// reset before this row is applied.
				holder.cellTitle.setText("");
				holder.cellPubDate.setText("");
				holder.cellReply.setText("");
				holder.cellTitle.setTextColor(myContext.getResources().getColor(R.color.darkGrayColor));
				
				ContentValues rowContentValues = getItem(position);
				// A replied message gets a light gray title and TitleColor is ignored. Otherwise
				// TitleColor is applied only if it contains '#', such as "#FF0000", which
				// Color.parseColor reads.
				if(rowContentValues.getAsInteger("HasReply") == 1) {
					holder.cellTitle.setTextColor(myContext.getResources().getColor(R.color.lightGrayColor));
				}
				else{
					if(rowContentValues.getAsString("TitleColor").indexOf("#") != -1) {
						holder.cellTitle.setTextColor(Color.parseColor(rowContentValues.getAsString("TitleColor")));
					}
				}
				// B wins over I, so a TitleType of "BI" gives bold. Every branch sets a typeface,
				// so a recycled view never keeps the old one.
				if(rowContentValues.getAsString("TitleType").indexOf("B") != -1) {
					holder.cellTitle.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
				}
				else if(rowContentValues.getAsString("TitleType").indexOf("I") != -1) {
					holder.cellTitle.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
				}
				else{
					holder.cellTitle.setTypeface(Typeface.DEFAULT);
				}
				
				holder.cellTitle.setText(rowContentValues.getAsString("Title"));

                holder.cellPubDate.setText("发布日期：" + myFunc.timeToDate(rowContentValues.getAsString("AddTime")));

                // HasReply 1 shows 已处理 in light gray; any other value shows 未处理 in red.
                if(rowContentValues.getAsInteger("HasReply") == 1) {
                    holder.cellReply.setTextColor(myContext.getResources().getColor(R.color.lightGrayColor));
                    holder.cellReply.setText("处理：已处理");
                }
                else {
                    holder.cellReply.setTextColor(myContext.getResources().getColor(R.color.redColor));
                    holder.cellReply.setText("处理：未处理");
                }
		    }
			catch (Exception e) {
        		System.out.println("BigCustomerMessageAdapter Exception B:" + e);
        	}
		    
		}
		catch (Exception e) {
    		System.out.println("BigCustomerMessageAdapter Exception A:" + e);
    	}
		
		return convertView;  
	}
	
	class ViewHolder {  
        TextView cellTitle;  
        TextView cellPubDate;
        TextView cellReply;
    }

}
