/*
 * Shows the delivery details of one member order. onActivityCreated reads MemberOrderID from the
 * arguments, sets up a Baidu map and calls loadData. loadData starts the loading animation and
 * requests the order; loadDataCall runs on myHandler, stores RowMemberOrder in rowReceive and
 * calls initDataList. initDataList fills the order number, station worker and station address,
 * then places markers for the user and the worker, centres the map between them and zooms by their
 * distance. initDataList depends on the views found in onActivityCreated and on rowReceive, and
 * onDestroy releases the map view.
 */
package android.fly.com.flybigcustomer.order;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.fly.com.flybigcustomer.R;
import android.fly.com.flybigcustomer.myui.MyFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;

import org.json.JSONObject;

public class MemberOrderDistributionInfo extends MyFragment
{
    /**
     * This stays 0 when the arguments carry no MemberOrderID.
     */
    public Integer memberOrderID = 0;
    /**
     * Holds the order row from the last successful reply; it is null until then, and initDataList
     * does nothing while it is null.
     */
    private ContentValues rowReceive = null;

    private TextView orderNumTextView = null;
    private TextView stationWorkerTextView = null;
    private TextView stationAddressTextView = null;

    MapView mapView = null;
    BaiduMap baiduMap = null;
    BitmapDescriptor bitmap = null;


    public MemberOrderDistributionInfo()
    {
        super();
    }




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.member_order_distribution_info, container, false);
    }

    @SuppressLint("RtlHardcoded")
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        setNavigationTitle("配送信息");
        setBackButtonDefault();

        Bundle bundle = getArguments();
        // The fragment must be started with arguments. The ID is stored there as a string and
        // parsed to an int.
        if (bundle.containsKey("MemberOrderID")) { memberOrderID = Integer.parseInt(bundle.getString("MemberOrderID")); }

        orderNumTextView = (TextView) findViewById(R.id.OrderNum);
        stationWorkerTextView = (TextView) findViewById(R.id.StationWorker);
        stationAddressTextView = (TextView) findViewById(R.id.StationAddress);

        mapView = (MapView) findViewById(R.id.MapView);
        baiduMap = mapView.getMap();	//获取到百度地图的实例
        baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        mapView.showZoomControls(false);
        mapView.showScaleControl(false);
        mapView.removeViewAt(1);

        loadData();
    }

    @Override
    public void onDestroy()
    {
        // The map view is destroyed before the fragment's own teardown.
        mapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onFragmentManagerBackStackChanged()
    {
        super.onFragmentManagerBackStackChanged();

        if (isTrueVisible())
        {
            // The reload happens only while the fragment is visible and flagged, 500 ms after the
            // back-stack change.
            if (isNeedToRefresh == true)
            {
                myHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        loadData();
                    }
                }, 500);
            }
        }
    }




    /*
     * 获取缩放基数
     * 本方法针对的是百度地图
     * 本方法将会根据所给的2点的长度得出百度缩放基数
     */
    public int getZoom(double start_Lon, double end_Lon, double start_Lat, double end_Lat)
    {
        // Returns a Baidu zoom level from the distance in metres between two points. Note the
        // argument order: both longitudes come first, then both latitudes. If the distance is
        // 2,000,000 m or more, no threshold matches and the result is 0.
        int zoom_Base = 0;

        // There are 16 thresholds in metres. Index i maps to zoom 21 - i, so the level runs from
        // 21 down to 6 as the distance grows.
        int[] zoomA = { 50, 100, 200, 500, 1000, 2000, 5000, 10000, 20000, 25000, 50000, 100000, 200000, 500000, 1000000, 2000000 };

        LatLng start_Site = new LatLng(start_Lat, start_Lon);
        LatLng end_Site = new LatLng(end_Lat, end_Lon);
        double len = DistanceUtil.getDistance(start_Site, end_Site);

        for (int i = 0; i < zoomA.length; i ++)
        {
            if (zoomA[i] - len > 0)
            {
                // The first threshold larger than the distance sets the zoom. For example, 300 m
                // first fits under 500 at i = 3, giving 21 - 3 = 18. Under 50 m, i = 0 gives 21.
                zoom_Base = 18 - i + 3;
                break ;
            }
        }

        return zoom_Base;
    }




    public void initDataList()
    {
        try
        {
            // Nothing is shown when the user is not logged in or no order row has arrived yet.
            if (user.checkLogin(fragmentManager) == false) return ;
            if (rowReceive == null) return ;

            orderNumTextView.setText(rowReceive.getAsString("ID"));

            if (rowReceive.getAsString("StationWorkerName").equals(""))
            {
                stationWorkerTextView.setText("未指派");
            }
            else
            {
                stationWorkerTextView.setText(rowReceive.getAsString("StationWorkerName") + "，" + rowReceive.getAsString("StationWorkerMobile"));
            }

            // StationID 0 means no station has been assigned.
            if (rowReceive.getAsInteger("StationID") == 0)
            {
                stationAddressTextView.setText("未分配水站");
            }
            else
            {
                stationAddressTextView.setText(rowReceive.getAsString("StationAddress"));
            }




            String longitude_user = "";
            String latitude_user = "";
            String longitude_stationworker = "";
            String latitude_stationworker = "";

            ContentValues rowUser = user.detail();
            ContentValues rowUserSub = user.subDetail();
            // The user's position comes from the main detail for the BigCustomer role and from the
            // sub detail for BigCustomerSub. For any other role both strings stay empty.
            if (rowUser.getAsString("Role").equals("BigCustomer"))
            {
                longitude_user = rowUser.getAsString("Longitude");
                latitude_user = rowUser.getAsString("Latitude");
            }
            else if (rowUser.getAsString("Role").equals("BigCustomerSub"))
            {
                longitude_user = rowUserSub.getAsString("Longitude");
                latitude_user = rowUserSub.getAsString("Latitude");
            }

            View mapRowLineView = findViewById(R.id.MapRowLineView);
            RelativeLayout mapRowView = (RelativeLayout)findViewById(R.id.MapRowView);
            // The map row is shown only when both worker coordinates are present and Status is 2.
            if (rowReceive.containsKey("StationWorkerLongitude")    &&
                rowReceive.containsKey("StationWorkerLatitude")     &&
                rowReceive.getAsInteger("Status") == 2)
            {
                longitude_stationworker = rowReceive.getAsString("StationWorkerLongitude");
                latitude_stationworker = rowReceive.getAsString("StationWorkerLatitude");

                mapRowLineView.setVisibility(View.VISIBLE);
                mapRowView.setVisibility(View.VISIBLE);
            }
            else
            {
                mapRowLineView.setVisibility(View.GONE);
                mapRowView.setVisibility(View.GONE);
            }




            // Old overlays are cleared so that a reload does not stack duplicate markers.
            baiduMap.clear();
            bitmap = BitmapDescriptorFactory.fromResource(R.drawable.marker_me);

            //定义Maker坐标点
            LatLng userPoint = new LatLng(Float.parseFloat(latitude_user), Float.parseFloat(longitude_user));
            //构建MarkerOption，用于在地图上添加Marker
            OverlayOptions option_user = new MarkerOptions()
                    .position(userPoint)
                    .icon(bitmap);
            //在地图上添加Marker，并显示
            baiduMap.addOverlay(option_user);

            // The descriptor is replaced with the water-station icon for the second marker.
            bitmap = BitmapDescriptorFactory.fromResource(R.drawable.marker_water);

            //定义Maker坐标点
            LatLng stationWorkerPoint = new LatLng(Float.parseFloat(latitude_stationworker), Float.parseFloat(longitude_stationworker));
            //构建MarkerOption，用于在地图上添加Marker
            OverlayOptions option_stationWorker = new MarkerOptions()
                    .position(stationWorkerPoint)
                    .icon(bitmap);
            //在地图上添加Marker，并显示
            baiduMap.addOverlay(option_stationWorker);

            // The longitudes go first, then the latitudes, to match getZoom's parameter order.
            int zoom = getZoom(userPoint.longitude, stationWorkerPoint.longitude, userPoint.latitude, stationWorkerPoint.latitude);
            // The centre is the plain average of the two points. For example, latitudes 30.0 and
            // 30.2 give 30.1, and longitudes are averaged the same way.
            LatLng centerPoint = new LatLng((Float.parseFloat(latitude_user) + Float.parseFloat(latitude_stationworker)) / 2, (Float.parseFloat(longitude_user) + Float.parseFloat(longitude_stationworker)) / 2);
            MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(centerPoint).zoom(zoom).build());
            baiduMap.animateMapStatus(mapStatusUpdate);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }




    public void loadData()
    {
        // The animation starts before any check, so each branch of loadDataCall must stop it.
        loadingView.startAnimation();

        ContentValues requestDataDic = new ContentValues();
        requestDataDic.put("MainUrl", "https://203.0.113.10/");
        requestDataDic.put("LessUrl", "https://api.vendor.example/");
        requestDataDic.put("ScriptPath", "api/bigcustomer/MemberOrderDistributionInfo.php");
        requestDataDic.put("Token", user.loginToken());
        requestDataDic.put("ID", memberOrderID);

        // The reply is routed by this method-name string, so it must keep matching loadDataCall.
        apiRequest.get(requestDataDic, "loadDataCall");
    }

    public void loadDataCall(final ContentValues requestDataDic, final String returnText)
    {
        myHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    if (returnText.length() != 0)
                    {
                        JSONObject jsonObject = new JSONObject(returnText);
                        if (jsonObject.has("Result"))
                        {
                            if (jsonObject.getInt("Result") == 1)
                            {
                                rowReceive = myFunc.jsonObjectToContentValues(jsonObject.getJSONObject("RowMemberOrder"));
                                // The animation is stopped before initDataList, so the views are
                                // filled after the loading overlay ends.
                                loadingView.stopAnimation();
                                initDataList();
                            }
                            else if (jsonObject.getInt("Result") == -1)
                            {
                                // Result -1 clears the stored user and sends the user back through
                                // the login check.
                                loadingView.stopAnimation();
                                user.clearUserDic();
                                user.checkLogin(fragmentManager);
                            }
                            else
                            {
                                dropHUD.showFailText(jsonObject.getString("Message"));
                                loadingView.stopAnimation();
                            }
                        }
                        else
                        {
                            // A reply without a Result key is shown as a network failure, the same
                            // as an empty reply.
                            loadingView.stopAnimation();
                            dropHUD.showNetworkFail();
                        }
                    }
                    else
                    {
                        loadingView.stopAnimation();
                        dropHUD.showNetworkFail();
                    }
                }
                catch(Exception e)
                {
                    System.out.println("loadDataCall:" + e);
                    // A parse or view error also stops the animation and shows a network failure.
                    loadingView.stopAnimation();
                    dropHUD.showNetworkFail();
                }
            }
        });
    }
}
