/*
 * Popup picker for province, city and district, built from one embedded string and shown as three
 * side-by-side lists. The three indexes are the only selection state. Each list's adapter rebuilds
 * its names from them on every call, so changing a higher index and notifying the adapters makes
 * the lower lists show that parent's children. Picking in a higher list resets the lower indexes
 * to 0. The confirm button hands the three current names to the listener set with
 * setAddressListener, then dismisses.
 */
package android.fly.com.flybigcustomer.myview;

import android.content.Context;
import android.fly.com.flybigcustomer.R;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ChangeAddressPopwindow extends PopupWindow {

    public interface OnAddressCListener {
        void onClick(String province, String city, String area);
    }

    /**
     * Provinces are separated by |, each written as name:cities. Cities are separated by ;, each
     * written as name=districts, and districts are separated by commas. The first province splits
     * into 4 city entries, and its last city into 3 districts.
     */
    private static final String REGION_DATA =
        "贵州省:贵阳市=南明区,云岩区,花溪区,乌当区,白云区,观山湖区,清镇市,开阳县,息烽县,修文县"
        + ";遵义市=红花岗区,汇川区,播州区,仁怀市,赤水市,桐梓县"
        + ";六盘水市=钟山区,六枝特区,水城区,盘州市"
        + ";安顺市=西秀区,平坝区,普定县"
        + "|北京市:北京市=东城区,西城区,朝阳区,海淀区,丰台区,石景山区"
        + "|广东省:广州市=越秀区,荔湾区,海珠区,天河区,白云区"
        + ";深圳市=福田区,罗湖区,南山区,宝安区,龙岗区"
        + "|四川省:成都市=锦江区,青羊区,金牛区,武侯区,成华区"
        + ";绵阳市=涪城区,游仙区,安州区"
        + "|云南省:昆明市=五华区,盘龙区,官渡区,西山区,呈贡区";

    private Context context;
    private OnAddressCListener onAddressCListener = null;
    private String[] provinceDataArr;
    /**
     * These index the province list, the cities of provinceIndex and the districts of cityIndex;
     * the cascade in onItemClick keeps them in range.
     */
    private int provinceIndex = 0;
    private int cityIndex = 0;
    private int areaIndex = 0;
    private ListView provinceListView;
    private ListView cityListView;
    private ListView areaListView;

    public ChangeAddressPopwindow(Context context, String province, String city, String area) {
        super(context);
        this.context = context;
        // The data is split once here; the name helpers below re-split the chosen province segment
        // on each call.
        provinceDataArr = REGION_DATA.split("\\|");
        List<String> provinceArr = provinceArr();
        // provinceIndex must be set before cityArr runs, and cityIndex before areaArr, because
        // each helper reads the index above it. An unknown city or district gives indexOf -1,
        // which is clamped to 0. An unknown province leaves all three indexes at 0, the first
        // entry of each list.
        if (provinceArr.indexOf(province) >= 0) {
            provinceIndex = provinceArr.indexOf(province);
            cityIndex = Math.max(0, cityArr().indexOf(city));
            areaIndex = Math.max(0, areaArr().indexOf(area));
        }
        float density = context.getResources().getDisplayMetrics().density;
        LinearLayout contentView = new LinearLayout(context);
        contentView.setOrientation(LinearLayout.VERTICAL);
        contentView.setBackgroundColor(Color.WHITE);
        LinearLayout barLayout = new LinearLayout(context);
        barLayout.setOrientation(LinearLayout.HORIZONTAL);
        barLayout.setBackgroundColor(0xFFF2F2F2);
        Button cancelButton = makeButton("取消");
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        barLayout.addView(cancelButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        TextView titleView = new TextView(context);
        titleView.setText("选择地区");
        titleView.setTextSize(16);
        titleView.setTextColor(context.getResources().getColor(R.color.darkGrayColor));
        titleView.setGravity(Gravity.CENTER);
        // The title takes all the space left between the two buttons.
        barLayout.addView(titleView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        Button okButton = makeButton("确定");
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onAddressCListener != null) {
                    // Names are read from the indexes at tap time, and the popup is dismissed
                    // whether or not a listener is set.
                    onAddressCListener.onClick(provinceArr().get(provinceIndex), cityArr().get(cityIndex), areaArr().get(areaIndex));
                }
                dismiss();
            }
        });
        barLayout.addView(okButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        contentView.addView(barLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout listLayout = new LinearLayout(context);
        listLayout.setOrientation(LinearLayout.HORIZONTAL);
        provinceListView = makeListView(0);
        cityListView = makeListView(1);
        areaListView = makeListView(2);
        listLayout.addView(provinceListView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        listLayout.addView(cityListView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        listLayout.addView(areaListView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        // 220 times density makes the list area 220 dp tall on any screen.
        contentView.addView(listLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (220 * density)));
        setContentView(contentView);
        setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
        setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        // Being focusable, with outside touches allowed and a background drawable set, lets a tap
        // outside dismiss the popup.
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Scrolls each list so that its preselected row is the first one visible.
        provinceListView.setSelection(provinceIndex);
        cityListView.setSelection(cityIndex);
        areaListView.setSelection(areaIndex);
    }

    public void setAddressListener(OnAddressCListener onAddressCListener) {
        this.onAddressCListener = onAddressCListener;
    }

    private List<String> provinceArr() {
        List<String> arr = new ArrayList<String>();
        for (int i = 0; i < provinceDataArr.length; i++) {
            arr.add(provinceDataArr[i].split(":")[0]);
        }
        return arr;
    }

    private List<String> cityArr() {
        List<String> arr = new ArrayList<String>();
        // For provinceIndex 0 this takes the part after the colon, splits it on semicolons into 4
        // city segments, and keeps each name before =.
        String[] cityDataArr = provinceDataArr[provinceIndex].split(":")[1].split(";");
        for (int i = 0; i < cityDataArr.length; i++) {
            arr.add(cityDataArr[i].split("=")[0]);
        }
        return arr;
    }

    private List<String> areaArr() {
        List<String> arr = new ArrayList<String>();
        // Goes one step further along the same path: the city segment at cityIndex, its text after
        // =, split on commas. Province 0 with city 3 gives 3 districts.
        String[] areaDataArr = provinceDataArr[provinceIndex].split(":")[1].split(";")[cityIndex].split("=")[1].split(",");
        for (int i = 0; i < areaDataArr.length; i++) {
            arr.add(areaDataArr[i]);
        }
        return arr;
    }

    private Button makeButton(String title) {
        Button button = new Button(context);
        button.setText(title);
        button.setTextSize(15);
        button.setTextColor(context.getResources().getColor(R.color.blueColor));
        button.setBackgroundColor(Color.TRANSPARENT);
        return button;
    }

    /**
     * level 0, 1 or 2 stands for provinces, cities or districts; the same number picks the data
     * source, the highlighted index and how a click cascades.
     */
    private ListView makeListView(final int level) {
        final ListView listView = new ListView(context);
        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                // Count and names come from titleArr on every call, so nothing is cached and the
                // list always matches the current indexes.
                return titleArr().size();
            }
            @Override
            public Object getItem(int position) {
                return titleArr().get(position);
            }
            @Override
            public long getItemId(int position) {
                return position;
            }
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled TextView is reused when offered, and every property is reset because
                // the recycled row may have been highlighted.
                TextView textView = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
                int pad = (int) (10 * context.getResources().getDisplayMetrics().density);
                textView.setPadding(pad / 2, pad, pad / 2, pad);
                textView.setGravity(Gravity.CENTER);
                textView.setTextSize(15);
                textView.setText(titleArr().get(position));
                // Only the row equal to this level's index is highlighted.
                boolean selected = position == (level == 0 ? provinceIndex : level == 1 ? cityIndex : areaIndex);
                textView.setTextColor(context.getResources().getColor(selected ? R.color.blueColor : R.color.darkGrayColor));
                textView.setBackgroundColor(selected ? 0xFFE3F2FD : Color.TRANSPARENT);
                return textView;
            }
            private List<String> titleArr() {
                return level == 0 ? provinceArr() : level == 1 ? cityArr() : areaArr();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Resetting the lower indexes to 0 keeps them valid for the new parent. After
                // picking city 3 of a 4-city province, switching to a province with one city would
                // otherwise leave cityIndex 3 out of range in areaArr.
                if (level == 0) {
                    provinceIndex = position;
                    cityIndex = 0;
                    areaIndex = 0;
                } else if (level == 1) {
                    cityIndex = position;
                    areaIndex = 0;
                } else {
                    areaIndex = position;
                }
                ((BaseAdapter) provinceListView.getAdapter()).notifyDataSetChanged();
                ((BaseAdapter) cityListView.getAdapter()).notifyDataSetChanged();
                ((BaseAdapter) areaListView.getAdapter()).notifyDataSetChanged();
                // All three adapters are refreshed because the highlights and child lists depend
                // on the indexes. The lower lists are then scrolled back to the top, since their
                // contents changed.
                if (level == 0) {
                    cityListView.setSelection(0);
                }
                if (level <= 1) {
                    areaListView.setSelection(0);
                }
            }
        });
        return listView;
    }
}
