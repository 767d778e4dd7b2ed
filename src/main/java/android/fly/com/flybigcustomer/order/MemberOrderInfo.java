/*
 * Shows one order's details: it reads the order ID from the fragment arguments, requests that
 * order from the server, and fills a fixed set of text views and a goods image from the reply.
 * onActivityCreated binds the views and calls loadData. loadDataCall handles the reply inside a
 * Runnable posted to myHandler, stores the row in rowMemberOrder and then calls initDataList,
 * which only reads that row. The views must be bound before a reply arrives, because initDataList
 * writes straight into them. When the fragment is shown again with isNeedToRefresh set, the same
 * request is sent again after a short delay.
 */
package android.fly.com.flybigcustomer.order;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.fly.com.flybigcustomer.R;
import android.fly.com.flybigcustomer.imageloader.ImageLoader;
import android.fly.com.flybigcustomer.myui.MyFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;

import java.math.BigDecimal;

/**
 * 订单详细
 */

public class MemberOrderInfo extends MyFragment{

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState){
        return inflater.inflate(R.layout.member_order_info,container, false);
    }

    @SuppressLint("RtlHardcoded")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(this.isFirstStart){
            // The loader is created only on the first start, so later view recreations reuse the
            // same one.
            this.imageLoader = myFunc.getImageLoader(myContext);
        }
        //================================================
        this.setNavigationTitle("订单详细");
        this.setBackButtonDefault();
        //================================================
        Bundle bundle = this.getArguments();
        // Without the key, memberOrderID keeps its default of 0 and that value is sent as the ID.
        // MemberOrderList stores the value with putString, so it arrives as a string and is parsed
        // here.
        if(bundle.containsKey("MemberOrderID")){
            this.memberOrderID = Integer.parseInt(bundle.getString("MemberOrderID"));
        }
        this.memberNameTextView = (TextView)this.findViewById(R.id.MemberName);
        this.memberMobileTextView = (TextView)this.findViewById(R.id.MemberMobile);
        this.memberAddressTextView = (TextView)this.findViewById(R.id.MemberAddress);
        this.orderNumTextView = (TextView)this.findViewById(R.id.OrderNum);
        this.statusNameTextView = (TextView)this.findViewById(R.id.StatusName);
        this.goodsNameTextView = (TextView)this.findViewById(R.id.GoodsName);
        this.goodsInfoTextView = (TextView)this.findViewById(R.id.GoodsInfo);
        this.goodsMarkTextView = (TextView)this.findViewById(R.id.GoodsMark);
        this.appointmentTimeTextView = (TextView)this.findViewById(R.id.AppointmentTime);
        this.payKindTextView = (TextView)this.findViewById(R.id.PayKind);
        this.infoTextView = (TextView)this.findViewById(R.id.Info);
        this.stationNameTextView = (TextView)this.findViewById(R.id.StationName);
        this.goodsPicImageView =(ImageView)this.findViewById(R.id.GoodsImg);
        //================================================
        this.loadData();
        //============================================================================
    }
    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
    @Override
    public void onFragmentManagerBackStackChanged() {
        super.onFragmentManagerBackStackChanged();
        // Reloads only while this fragment is really visible and a refresh was requested, 500 ms
        // after the back-stack change. The flag is not cleared here, so each later back-stack
        // change while visible reloads again.
        if(this.isTrueVisible()){
            if(this.isNeedToRefresh){
                this.myHandler.postDelayed(new Runnable(){
                    @Override
                    public void run(){
                        loadData();
                    }
                },500);
            }
        }
    }
    //======================================================================================
    //变量
    public Integer memberOrderID = 0;
    /**
     * Order row from the last successful reply; it is null until then, and initDataList does
     * nothing while it is null.
     */
    private ContentValues rowMemberOrder = null;
    //图片加载
    public ImageLoader imageLoader;
    //获取对象
    private TextView memberNameTextView = null;
    private TextView memberMobileTextView = null;
    private TextView memberAddressTextView = null;
    private TextView orderNumTextView = null;
    private TextView statusNameTextView = null;
    private ImageView goodsPicImageView = null;
    private TextView goodsNameTextView = null;
    private TextView goodsInfoTextView = null;
    private TextView goodsMarkTextView = null;
    private TextView appointmentTimeTextView = null;
    private TextView payKindTextView = null;
    private TextView infoTextView = null;
    private TextView stationNameTextView = null;
    //======================================================================================
    //方法
    public void initDataList(){
        try {
            //判断用户
            if(this.user.checkLogin(this.fragmentManager) ==  false){
                return;
            }
            if(this.rowMemberOrder == null){
                return;
            }
            this.memberNameTextView.setText("收货人："+this.rowMemberOrder.getAsString("MemberName"));
            this.memberMobileTextView.setText("手机号码："+this.rowMemberOrder.getAsString("MemberMobile"));
            // Province, city, district and street are joined in that order with no separator
            // between them.
            this.memberAddressTextView.setText("收货地址："+this.rowMemberOrder.getAsString("Province")+this.rowMemberOrder.getAsString("City")+this.rowMemberOrder.getAsString("District")+this.rowMemberOrder.getAsString("Address"));
            this.orderNumTextView.setText(this.rowMemberOrder.getAsString("ID"));
            this.statusNameTextView.setText(this.rowMemberOrder.getAsString("StatusName"));
            // GoodsImg is a relative path appended to a fixed server base, and
            // R.drawable.image_default is passed as the placeholder.
            this.imageLoader.displayImage(this.goodsPicImageView,"http://203.0.113.10/"+this.rowMemberOrder.getAsString("GoodsImg"),R.drawable.image_default);
            this.goodsNameTextView.setText(this.rowMemberOrder.getAsString("GoodsName"));
            this.goodsInfoTextView.setText(this.rowMemberOrder.getAsString("GoodsSpecificationName"));
            // The total is computed with BigDecimal from the price and quantity strings. For
            // example, GoodsPrice "18.5" and GoodsQuantity "2" give "18.5元 × 2桶，共 37.0元", because
            // the product keeps one decimal place. A value that is not a decimal number throws,
            // and the catch below then leaves this field and all later fields unset.
            this.goodsMarkTextView.setText(this.rowMemberOrder.getAsString("GoodsPrice")+"元 × "+this.rowMemberOrder.getAsString("GoodsQuantity")+"桶，共 "+new BigDecimal(this.rowMemberOrder.getAsString("GoodsPrice")).multiply(new BigDecimal(this.rowMemberOrder.getAsString("GoodsQuantity")))+"元");
            this.appointmentTimeTextView.setText("预约时间："+this.rowMemberOrder.getAsString("AppointmentTime"));
            this.payKindTextView.setText("支付方式："+this.rowMemberOrder.getAsString("PayKind"));
            this.infoTextView.setText("特殊要求："+this.rowMemberOrder.getAsString("Info"));
            this.stationNameTextView.setText("指定水站："+this.rowMemberOrder.getAsString("StationName"));
        }catch (Exception exp){
            exp.printStackTrace();
        }
    }
    //=================================================================
    public void loadData(){
        this.loadingView.startAnimation();
        ContentValues requestDataDic = new ContentValues();
        requestDataDic.put("MainUrl","https://203.0.113.10/");
        requestDataDic.put("LessUrl","https://api.shop.example/");
        requestDataDic.put("ScriptPath","api/bigcustomer/MemberOrderInfo.php");
        requestDataDic.put("Token",this.user.loginToken());
        requestDataDic.put("ID",this.memberOrderID);
        // The second argument names the method that receives the reply. It must stay in step with
        // loadDataCall below, which takes the request map and the reply text.
        this.apiRequest.get(requestDataDic,"loadDataCall");
    }
    public void loadDataCall(ContentValues requestDataDic, final String returnText){
        // The reply is handled in a Runnable posted to myHandler, so the view updates run on that
        // handler's thread and not on the caller's.
        this.myHandler.post(new Runnable(){
            @Override
            public void run() {
                try{
                    // An empty reply, or one with no Result field, is treated as a network
                    // failure.
                    if(returnText.length() == 0){
                        loadingView.stopAnimation();
                        dropHUD.showNetworkFail();
                        return;
                    }
                    JSONObject returnObj = new JSONObject(returnText);
                    if(returnObj.has("Result") == false){
                        loadingView.stopAnimation();
                        dropHUD.showNetworkFail();
                        return;
                    }
                    // Result 1 means success: RowMemberOrder becomes rowMemberOrder before
                    // initDataList reads it. Result -1 clears the stored user and hands over to
                    // checkLogin. Any other value shows the server's Message.
                    if(returnObj.getInt("Result") == 1){
                        rowMemberOrder = myFunc.jsonObjectToContentValues(returnObj.getJSONObject("RowMemberOrder"));
                        loadingView.stopAnimation();
                        initDataList();
                        return;
                    }else if(returnObj.getInt("Result") == -1){
                        loadingView.stopAnimation();
                        user.clearUserDic();
                        user.checkLogin(fragmentManager);
                        return;
                    }else{
                        dropHUD.showFailText(returnObj.getString("Message"));
                        loadingView.stopAnimation();
                    }
                }catch(Exception e){
                    // Any parse or lookup error, such as a missing RowMemberOrder object, ends in
                    // the same network-fail message, with the loading view stopped.
                    System.out.println("loadDataCall:"+e);
                    loadingView.stopAnimation();
                    dropHUD.showNetworkFail();
                }
            }
        });
    }
}
