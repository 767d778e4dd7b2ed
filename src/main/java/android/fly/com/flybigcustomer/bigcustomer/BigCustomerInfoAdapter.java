/*
 * Renders the rows built by BigCustomerInfo. Rows with a Height key become blank spacer cells, and
 * all other rows become title/value cells. The list is held by reference, so the fragment's
 * changes to it show after notifyDataSetChanged.
 */
package android.fly.com.flybigcustomer.bigcustomer;

import android.content.ContentValues;
import android.content.Context;
import android.fly.com.flybigcustomer.R;
import android.fly.com.flybigcustomer.inc.MyFunction;
import android.fly.com.flybigcustomer.myui.MyFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class BigCustomerInfoAdapter extends BaseAdapter {
	
	private Context context;
	private List<ContentValues> recordList;
	private MyFunction myFunc;
	private LayoutInflater mInflater;
	public MyFragment callObject;
	
	public BigCustomerInfoAdapter(Context aContext, List<ContentValues> aList) {
		this.context = aContext;
        recordList = aList;
        myFunc = new MyFunction();
        mInflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setList(List<ContentValues> aList) {
		recordList = aList;
	}
	
	public int getCount() {
		return recordList.size();
	}

	public Object getItem(int position) {
		return recordList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Spacer rows are not clickable. If the lookup throws, for example for an out-of-range
	 * position, the row counts as enabled.
	 */
	public boolean isEnabled(int position) {
        try {
        	ContentValues rowValue = recordList.get(position);
    		if(rowValue.containsKey("Height") == true) {
    			return false;
    		}
        }
        catch (Exception e) {
        
        }
        
        return true;
    }
		
	/**
	 * A new cell is inflated on every call and convertView is ignored, so a recycled view with the
	 * other layout is never reused.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ContentValues rowValue = recordList.get(position);
		
		if(rowValue.containsKey("Height")) {
			convertView = mInflater.inflate(R.layout.public_cell_blank, parent, false);
		}
		else {
			convertView = mInflater.inflate(R.layout.bigcustomer_info_cell, parent, false);
		}
		
		try {
			
			if(rowValue.containsKey("Height")) {
				// Height is stored as the string "10". getAsInteger parses it, and dip2px turns 10
				// dip into the pixel top padding that forms the gap.
				convertView.setPadding(0,myFunc.dip2px(context, rowValue.getAsInteger("Height")),0,0);
			}
			else {
				
				TextView cellTitle = (TextView)convertView.findViewById(R.id.CellTitle);
				cellTitle.setText(rowValue.getAsString("Name"));
				
				TextView cellValue = (TextView)convertView.findViewById(R.id.CellRightText);
				cellValue.setText(rowValue.getAsString("Value"));
			}
		}
		catch (Exception e) {
            System.out.println(e);
		}
		
		return convertView;
	}
  
}
