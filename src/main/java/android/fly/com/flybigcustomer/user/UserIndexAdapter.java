/*
 * Serves UserIndex's rows to a ListView and picks a layout per row: position 0 is the header, rows
 * with a Height key are blank spacers, the rest are icon-and-title cells. The header text and the
 * message badge come from the stored user record through User.detail() and subDetail() on each
 * getView call, not from the row data, so notifyDataSetChanged is enough to show updated profile
 * data. The header's photo button calls back into callObject by method name.
 */
package android.fly.com.flybigcustomer.user;

import android.content.ContentValues;
import android.content.Context;
import android.fly.com.flybigcustomer.R;
import android.fly.com.flybigcustomer.imageloader.ImageLoader;
import android.fly.com.flybigcustomer.inc.MyFunction;
import android.fly.com.flybigcustomer.mode.User;
import android.fly.com.flybigcustomer.myui.MyFragment;
import android.fly.com.flybigcustomer.myui.RoundImageView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class UserIndexAdapter extends BaseAdapter{

    private Context context;
    private List<ContentValues> recordList;
    private LayoutInflater mInflater;

    /**
     * Set by the owning fragment; the header photo button calls userPhotoClick on it.
     */
    public MyFragment callObject;

    private ImageLoader imageLoader;

    private MyFunction myFunc;
    private User user;

    public UserIndexAdapter(Context context, List<ContentValues> recordList) {
        this.context = context;
        this.recordList = recordList;

        this.myFunc = new MyFunction();
        this.user = new User(context);

        //获取图片加载实例
        imageLoader = myFunc.getImageLoader( context );

        //LayoutInflater来源 接口为：LAYOUT_INFLATER_SERVICE
        this.mInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Replaces the reference only; the caller must still call notifyDataSetChanged.
     */
    public void setList(List<ContentValues> list) {
        this.recordList = list;
    }

    @Override
    public int getCount() {
        return recordList.size();
    }

    @Override
    public Object getItem(int i) {
        return recordList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public boolean isEnabled(int i) {
        try {
            // Spacer rows report false so the ListView does not treat them as clickable; an index
            // error falls through to true.
            if (recordList.get(i).containsKey("Height")) {
                return false;
            }
        } catch (Exception ex) {

        }


        return true;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ContentValues rowValue = recordList.get( i );

        // The passed-in view is always replaced by a fresh inflate, so nothing from a recycled row
        // carries over.
        if(i == 0) {
            view = mInflater.inflate(R.layout.user_index_cell_top, viewGroup, false);
        } else {
            if (rowValue.containsKey("Height")) {
                view = mInflater.inflate(R.layout.public_cell_blank, viewGroup, false);
            } else {
                view = mInflater.inflate(R.layout.user_index_cell, viewGroup, false);
            }
        }

        try {
            // The role picks which record fills the header: BigCustomer uses detail() and
            // BigCustomerSub uses subDetail().
            ContentValues rowUser = user.detail();
            ContentValues rowUserSub = user.subDetail();

            if(i == 0) {
                //检查是否登录
                if (user.isLogin()) {
                    RoundImageView userPhoto = (RoundImageView)view.findViewById(R.id.CellUserPhotoImage);
                    if(userPhoto != null) {
                        //用户姓名
                        TextView userName = (TextView) view.findViewById(R.id.CellName);
                        //用户手机
                        TextView userMobile = (TextView) view.findViewById(R.id.CellMobile);
                        //用户地址
                        TextView userAddress = (TextView) view.findViewById(R.id.CellAddress);

                        //是大客户，显示大客户信息
                        if (rowUser.getAsString("Role").equals("BigCustomer")) {
                            //检查是否有用户头像
                            if(rowUser.getAsString("Photo").length() > 10) {
                                imageLoader.displayImage(userPhoto, "http://203.0.113.10/" + rowUser.getAsString("Photo"), R.drawable.image_default);
                            }

                            userName.setText(rowUser.getAsString("Name"));
                            userMobile.setText(rowUser.getAsString("Mobile"));
                            userAddress.setText(rowUser.getAsString("Province")
                                    + rowUser.getAsString("City")
                                    + rowUser.getAsString("District")
                                    + rowUser.getAsString("Address"));
                        }
                        //是子账号，显示子账号信息
                        if (rowUser.getAsString("Role").equals("BigCustomerSub")) {
                            //检查是否有用户头像
                            if(rowUserSub.getAsString("Photo").length() > 10) {
                                imageLoader.displayImage(userPhoto, "http://203.0.113.10/" + rowUserSub.getAsString("Photo"), R.drawable.image_default);
                            }

                            userName.setText(rowUserSub.getAsString("Name"));
                            userMobile.setText(rowUserSub.getAsString("Mobile"));
                            userAddress.setText(rowUserSub.getAsString("Province")
                                    + rowUserSub.getAsString("City")
                                    + rowUserSub.getAsString("District")
                                    + rowUserSub.getAsString("Address"));
                        }
                    }
                }

                //设置用户头像点击事件
                Button userPhotoButton = (Button) view.findViewById(R.id.CellUserPhotoButton);
                // The button listener is set whether or not a user is logged in.
                userPhotoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //点击上传
                        myFunc.callMethod(callObject, "userPhotoClick", view);
                    }
                });
            } else {
                //判断有无高度
                if (rowValue.containsKey("Height")) {
                    //设置padding
                    view.setPadding(0, myFunc.dip2px(context, rowValue.getAsInteger("Height")), 0, 0);
                } else {
                    if (rowValue.containsKey("Icon")) {
                        //图标
                        ImageView cellImage = (ImageView)view.findViewById(R.id.CellImage);
                        // The title is set only when both the image view and the Icon value exist.
                        if(cellImage != null && rowValue.getAsInteger("Icon") != null) {
                            cellImage.setImageResource(rowValue.getAsInteger("Icon"));

                            //标题控件获取赋值
                            TextView cellTitle = (TextView) view.findViewById(R.id.CellTitle);
                            cellTitle.setText(rowValue.getAsString("Name"));
                        }

                        // The unread badge appears only on the "我的消息" row and only when the count
                        // is above 0; a missing count throws during unboxing and leaves the badge
                        // hidden.
                        if ((rowValue.getAsString("Name").equals("我的消息")) && (rowUser.getAsInteger("BigCustomerMessageNoReplyCount") > 0)) {
                            TextView cellRightMessage = (TextView) view.findViewById(R.id.CellRightMessage);
                            cellRightMessage.setText("" + rowUser.getAsInteger("BigCustomerMessageNoReplyCount"));
                            cellRightMessage.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception is printed, and the partly filled view is still returned so the list
            // keeps its row.
            System.out.println(ex);
        }

        return view;
    }
}
