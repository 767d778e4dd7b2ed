/*
 * Runs a personal-center screen: a ListView backed by UserIndexAdapter, whose rows are
 * ContentValues built in initDataList from the logged-in user's role and QR flag. Taps go through
 * listBtnClick, which matches the row's Name text and opens a fragment or the logout confirmation.
 * Login broadcasts, link opens, pull-to-refresh and back-stack changes rebuild or repaint the
 * list. refreshUserInfo and the avatar upload post requests through apiRequest and name a callback
 * method, which parses the JSON Result and stores any returned member row with user.writeUserDic
 * before repainting. The avatar flow chains three activity results: gallery or camera, then crop,
 * then upload.
 */
package android.fly.com.flybigcustomer.user;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.fly.com.flybigcustomer.R;
import android.fly.com.flybigcustomer.bigcustomer.AddressEdit;
import android.fly.com.flybigcustomer.bigcustomer.BigCustomerCode;
import android.fly.com.flybigcustomer.bigcustomer.BigCustomerComplain;
import android.fly.com.flybigcustomer.bigcustomer.BigCustomerInfo;
import android.fly.com.flybigcustomer.bigcustomer.BigCustomerMessage;
import android.fly.com.flybigcustomer.bigcustomer.BigCustomerMoneyIndex;
import android.fly.com.flybigcustomer.bigcustomer.BigCustomerSubList;
import android.fly.com.flybigcustomer.myui.MyDialog;
import android.fly.com.flybigcustomer.myui.MyFragment;
import android.fly.com.flybigcustomer.myview.PullRefreshView;
import android.fly.com.flybigcustomer.ticket.TicketGroupList;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人中心首页
 */
public class UserIndex extends MyFragment {

    private ListView listView;
    /**
     * The same list instance is given to the adapter and passed back through setList, so clearing
     * and refilling it here changes what the adapter shows once notifyDataSetChanged runs.
     */
    private List<ContentValues> dataList;

    PullRefreshView pullRefreshView = null;

    private UserIndexAdapter adapter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.user_index, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // List creation, adapter creation and broadcast registration run only when isFirstStart is
        // set, so a recreated view reattaches the existing adapter and its rows instead of
        // repeating that setup; the view lookups and listeners below run every time because they
        // bind to the new view.
        if (isFirstStart) {
            dataList = new ArrayList<>();
            adapter = new UserIndexAdapter(myContext, dataList);
            // The adapter refers back to this fragment through this field when its header photo
            // button is tapped.
            adapter.callObject = this;
            registerBroadcast();
        }

        setNavigationTitle("个人中心");
        listView = (ListView) findViewById(R.id.ListView);
        listView.setAdapter(adapter);

        pullRefreshView = (PullRefreshView) findViewById(R.id.PullRefreshView);
        pullRefreshView.setRefreshListener(new PullRefreshView.RefreshListener() {
            @Override
            public void onRefresh(PullRefreshView pullRefreshView) {
                // The pull spinner is not stopped here; refreshUserInfoCall finishes it once the
                // response arrives.
                myHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshUserInfo();
                    }
                }, 200);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                //检查是否登录
                if (user.isLogin()) {
                    listBtnClick(position);
                }
            }
        });

        // After the first start the list is rebuilt only by the login broadcast and openByLinkUrl,
        // not on every view creation.
        if (isFirstStart) {
            initDataList();
        }
    }

    /**
     * Dispatches on the tapped row's Name value; spacer rows carry no Name, match no branch and do
     * nothing. Each Name appears once in initDataList, so at most one branch runs, and the header
     * row's Name "顶部行" routes a header tap to AddressEdit.
     */
    public void listBtnClick(int rowNum) {
        ContentValues rowValues = (ContentValues) adapter.getItem(rowNum);

        //用户头部
        if ((rowValues.containsKey("Name")) && (rowValues.getAsString("Name").equals("顶部行"))) {
            startFragment(new AddressEdit());
        }
        //我的消息
        if ((rowValues.containsKey("Name")) && (rowValues.getAsString("Name").equals("我的消息"))) {
            startFragment(new BigCustomerMessage());
        }
        //子账号管理
        if ((rowValues.containsKey("Name")) && (rowValues.getAsString("Name").equals("子账号管理"))) {
            startFragment(new BigCustomerSubList());
        }
        //二维码
        if ((rowValues.containsKey("Name")) && (rowValues.getAsString("Name").equals("我的二维码"))) {
            startFragment(new BigCustomerCode());
        }
        //客户信息
        if ((rowValues.containsKey("Name")) && (rowValues.getAsString("Name").equals("客户信息"))) {
            startFragment(new BigCustomerInfo());
        }
        //我的水票
        if ((rowValues.containsKey("Name")) && (rowValues.getAsString("Name").equals("我的水票"))) {
            startFragment(new TicketGroupList());
        }
        //我的资金
        if ((rowValues.containsKey("Name")) && (rowValues.getAsString("Name").equals("我的资金"))) {
            startFragment(new BigCustomerMoneyIndex());
        }
        //意见反馈
        if ((rowValues.containsKey("Name")) && (rowValues.getAsString("Name").equals("意见反馈"))) {
            startFragment(new BigCustomerComplain());
        }
        //修改密码
        if ((rowValues.containsKey("Name")) && (rowValues.getAsString("Name").equals("修改密码"))) {
            startFragment(new UserPassword());
        }
        //退出账户
        if ((rowValues.containsKey("Name")) && (rowValues.getAsString("Name").equals("退出账户"))) {
            // Only shows a confirmation; the actual logout happens in logout after the positive
            // button.
            logoutOnClick();
        }
    }

    /**
     * +++++++++++++++++++++++++++++++++广播开始+++++++++++++++++++++++++++++++++
     */

    @Override
    protected void receiveBroadcastUserLogin(Context context, Intent intent) {
        super.receiveBroadcastUserLogin(context, intent);

        // Rebuilds the rows because the role and QR flag that decide which rows exist may differ
        // for the newly logged-in user.
        initDataList();
    }

    @Override
    protected void receiveBroadcastBigCustomerMessageReply(Context context, Intent intent) {
        // A repaint is enough because the adapter reads the unread message count from
        // user.detail() on each getView call rather than from the row data.
        super.receiveBroadcastBigCustomerMessageReply(context, intent);

        //通知适配器刷新
        adapter.notifyDataSetChanged();
    }

    /**
     * ------------------------------广播结束------------------------------
     */

    @Override
    public void onFragmentManagerBackStackChanged() {
        super.onFragmentManagerBackStackChanged();

        // When this fragment is truly visible again after the back stack changes, such as
        // returning from a screen opened in listBtnClick, it stops any pull animation and redraws
        // the rows from the current stored user record after 500 ms.
        if (isTrueVisible()) {
            this.myHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    pullRefreshView.finishRefresh();
                    adapter.notifyDataSetChanged();
                }
            }, 500);
        }

    }

    /**
     * 初始化数据列表
     */
    public void initDataList() {
        // Rows come in three kinds read by the adapter: the header (must stay at index 0 because
        // the adapter picks the header layout by position), icon rows with Icon and Name, and
        // spacer rows with only Height. For example a BigCustomer with QRResult 1 gets 13 rows;
        // any other role with QRResult 0 gets 11.
        try {

            dataList.clear();

            // When checkLogin returns false the list stays empty and the adapter shows no rows.
            if (user.checkLogin(fragmentManager)) {
                ContentValues rowUser = user.detail();

                ContentValues value = new ContentValues();
                // The adapter draws the header from the stored user record, not from these values;
                // Name is what listBtnClick matches on.
                value.put("UserPhoto", "");
                value.put("Name", "顶部行");
                value.put("Mobile", "18866668888");
                dataList.add(value);

                value = new ContentValues();
                value.put("Icon", R.drawable.user_index_icon_1);
                value.put("Name", "我的消息");
                dataList.add(value);

                // Only the BigCustomer role gets the sub-account management row.
                if (rowUser.getAsString("Role").equals("BigCustomer")) {
                    value = new ContentValues();
                    value.put("Icon", R.drawable.user_index_icon_2);
                    value.put("Name", "子账号管理");
                    dataList.add(value);
                }

                // getAsInteger returns an Integer that is unboxed here, so a missing QRResult
                // throws and the catch below skips the adapter refresh.
                if (rowUser.getAsInteger("QRResult") == 1) {
                    value = new ContentValues();
                    value.put("Icon", R.drawable.user_index_icon_3);
                    value.put("Name", "我的二维码");
                    dataList.add(value);
                }

                value = new ContentValues();
                // Height is stored as the string "10"; the adapter reads it with getAsInteger,
                // which parses it to 10 and turns it into a 10 dp top padding.
                value.put("Height", "10");
                dataList.add(value);

                value = new ContentValues();
                value.put("Icon", R.drawable.user_index_icon_4);
                value.put("Name", "客户信息");
                dataList.add(value);

                value = new ContentValues();
                value.put("Icon", R.drawable.user_index_icon_5);
                value.put("Name", "我的水票");
                dataList.add(value);

                value = new ContentValues();
                value.put("Icon", R.drawable.user_index_icon_10);
                value.put("Name", "我的资金");
                dataList.add(value);

                value = new ContentValues();
                value.put("Height", "10");
                dataList.add(value);

                value = new ContentValues();
                value.put("Icon", R.drawable.user_index_icon_7);
                value.put("Name", "意见反馈");
                dataList.add(value);

                value = new ContentValues();
                value.put("Icon", R.drawable.user_index_icon_8);
                value.put("Name", "修改密码");
                dataList.add(value);

                value = new ContentValues();
                value.put("Icon", R.drawable.user_index_icon_9);
                value.put("Name", "退出账户");
                dataList.add(value);

                value = new ContentValues();
                value.put("Height", "10");
                dataList.add(value);
            }

            adapter.setList(dataList);
            adapter.notifyDataSetChanged();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * -------------------------用户头像开始---------------------
     */
    //拍摄图片的名称
    private static final String IMAGE_FILE_NAME = "faceImage.jpg";
    //请求码
    private static final int IMAGE_REQUEST_CODE = 3001;
    private static final int CAMERA_REQUEST_CODE = 3002;
    private static final int RESULT_REQUEST_CODE = 3003;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelling any stage ends the whole flow, since the next stage is started only from a
        // successful result.
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }

        switch (requestCode) {
            case IMAGE_REQUEST_CODE://从相册取图片的
                // The gallery returns the picked image's Uri in data; any failure here is
                // swallowed and the flow simply stops.
                try {
                    //修改头像
                    startPhotoZoom(data.getData());

                } catch (Exception ex) {

                }
                break;
            case CAMERA_REQUEST_CODE://有自定义地址的拍照回来
                try {
                    // 判断存储卡是否可以用，可用进行存储
                    if (myFunc.hasSdcard()) {
                        // The camera wrote its photo to this external-storage file because
                        // userPhotoClick set it as EXTRA_OUTPUT, so the same path is rebuilt here
                        // to crop it.
                        File tempFile = new File(
                                Environment.getExternalStorageDirectory(),
                                IMAGE_FILE_NAME);

                        //修改头像
                        startPhotoZoom(Uri.fromFile(tempFile));
                    } else {
                        dropHUD.showFailText("未找到存储卡，无法存储照片！");
                    }
                } catch (Exception ex) {

                }
                break;
            // The crop request asked for return-data, so the cropped bitmap arrives in data's
            // extras.
            case RESULT_REQUEST_CODE:
                try {
                    if (data != null) {
                        //获取裁剪后的图标并上传
                        postUserPhoto(data);
                    }
                } catch (Exception ex) {

                }
                break;
            default:
                break;
        }
    }


    /**
     * The adapter invokes this by the name string "userPhotoClick" with the tapped View, so a
     * rename or signature change must be matched there. Choice 0 opens the gallery and choice 1
     * the camera, matching the array order.
     */
    public void userPhotoClick(View view) {
        // 数据是使用Intent返回
        String[] photoSourceArr = {"从相册选择", "新拍摄一张"};

        MyDialog.Builder builder = new MyDialog.Builder(myContext);
        MyDialog dialog = builder.setTitle("请选择照片来源?").setItems(photoSourceArr, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (i == 0) {
                    Intent intentFromGallery = new Intent();
                    // 设置文件类型
                    intentFromGallery.setType("image/*");
                    intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(intentFromGallery, IMAGE_REQUEST_CODE);
                }

                if (i == 1) {
                    Intent intentFromCapture = new Intent(
                            MediaStore.ACTION_IMAGE_CAPTURE);
                    // 判断存储卡是否可以用，可用进行存储
                    if (myFunc.hasSdcard()) {
                        intentFromCapture.putExtra(
                                MediaStore.EXTRA_OUTPUT,
                                Uri.fromFile(new File(Environment
                                        .getExternalStorageDirectory(),
                                        IMAGE_FILE_NAME)));
                    }

                    startActivityForResult(intentFromCapture,
                            CAMERA_REQUEST_CODE);
                }

                // The dialog is dismissed after either choice.
                dialogInterface.dismiss();
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        }).create();
        dialog.show();
    }


    /**
     * Requests a 1:1 crop scaled to 300 by 300 pixels and asks for the bitmap itself in the
     * result, which postUserPhoto reads. If starting the crop activity throws, for example when no
     * activity handles the action, a failure message is shown instead.
     */
    public void startPhotoZoom(Uri uri) {
        try {
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(uri, "image/*");
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", 300);
            intent.putExtra("outputY", 300);
            intent.putExtra("return-data", true);
            startActivityForResult(intent, RESULT_REQUEST_CODE);
        } catch (Exception ex) {
            dropHUD.showFailText("无法裁剪图片，头像修改失败！");
        }
    }

    /**
     * Reads the cropped bitmap from the "data" extra, sends it Base64-encoded together with the
     * login token, and names uploadCall as the method apiRequest calls with the response.
     */
    private void postUserPhoto(Intent data) {
        try {
            Bundle extras = data.getExtras();
            if (extras != null) {
                Bitmap photo = extras.getParcelable("data");

                ContentValues requestDataDic = new ContentValues();
                requestDataDic.put("MainUrl", "https://203.0.113.10/");
                requestDataDic.put("LessUrl", "https://api.app.example/");
                requestDataDic.put("ScriptPath", "api/member/PhotoUpload.php");
                requestDataDic.put("Token", user.loginToken());
                requestDataDic.put("Photo", myFunc.bitmapToBase64(photo));
                apiRequest.post(requestDataDic, "uploadCall");
            }
        } catch (Exception ex) {
            dropHUD.showFailText("头像上传失败，请稍后再试！");
        }
    }

    /**
     * 上传的回调
     * @param requestDataDic
     * @param returnText
     */
    public void uploadCall(ContentValues requestDataDic, final String returnText) {
        // The response is handled on myHandler. Result 1 stores RowMember and repaints the header;
        // -1 clears the stored user and runs checkLogin; other values show Message. A body with no
        // Result does nothing, and an empty body or unparsable JSON, including a missing Message,
        // shows the network failure notice.
        this.myHandler.post(new Runnable() {
            @Override
            public void run() {
                if (returnText.length() != 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(returnText);
                        if (jsonObject.has("Result")) {
                            //1成功  -1没有登录  其他显示错误信息
                            if (jsonObject.getInt("Result") == 1) {
                                //这里获得用户信息
                                if (jsonObject.has("RowMember")) {
                                    JSONObject rowUser = jsonObject.getJSONObject("RowMember");
                                    user.writeUserDic(rowUser);
                                }
                                adapter.notifyDataSetChanged();
                            } else if (jsonObject.getInt("Result") == -1) {
                                //清空本地缓存数据
                                user.clearUserDic();
                                //检查是否登录
                                user.checkLogin(fragmentManager);
                            } else {
                                dropHUD.showFailText(jsonObject.getString("Message"));
                            }
                        }
                    } catch (JSONException e) {
                        dropHUD.showNetworkFail();
                    }

                } else {
                    dropHUD.showNetworkFail();
                }
            }
        });
    }

    /**
     * -------------------------用户头像结束---------------------
     */

    public void logoutOnClick() {
        // Only a logged-in user is asked to confirm; otherwise the tap does nothing.
        if (user.isLogin()) {
            /**
             * 用户登录后显示的操作
             */
            MyDialog.Builder builder = new MyDialog.Builder(myContext);
            MyDialog dialog = builder.setTitle("操作提示").setMessage("确认退出？").setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            }).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    logout();
                }
            }).create();
            dialog.show();
        }
    }

    /**
     * Clears the stored user record and the rows before checkLogin runs, so the list is already
     * empty whatever checkLogin shows next.
     */
    public void logout() {
        if (user.isLogin()) {
            //清空本地缓存数据
            user.clearUserDic();
            //视图清空
            dataList.clear();
            adapter.notifyDataSetChanged();
            //检查是否登录
            user.checkLogin(fragmentManager);
        }
    }


    /**
     * Posts a refresh request with the login token and starts the loading animation;
     * refreshUserInfoCall stops it. When no user is logged in nothing is sent.
     */
    public void refreshUserInfo() {
        if (user.isLogin()) {
            try {
                ContentValues requestDataDic = new ContentValues();
                requestDataDic.put("MainUrl", "https://203.0.113.10/");
                requestDataDic.put("LessUrl", "https://api.app.example/");
                requestDataDic.put("ScriptPath", "api/member/Refresh.php");
                requestDataDic.put("Token", user.loginToken());
                apiRequest.post(requestDataDic, "refreshUserInfoCall");
                loadingView.startAnimation();
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Both the pull spinner and the loading animation are stopped first, so they end whatever the
     * outcome. Result codes are handled as in uploadCall, except that a success repaints after a
     * 500 ms delay.
     */
    public void refreshUserInfoCall(ContentValues requestDataDic, final String returnText) {
        this.myHandler.post(new Runnable() {
            @Override
            public void run() {
                //先停掉下拉
                pullRefreshView.finishRefresh();
                //停掉转小动画
                loadingView.stopAnimation();
                if (returnText.length() != 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(returnText);
                        if (jsonObject.has("Result")) {
                            //1成功  -1没有登录  其他显示错误信息
                            if (jsonObject.getInt("Result") == 1) {
                                //这里获得用户信息
                                if (jsonObject.has("RowMember")) {
                                    JSONObject rowUser = jsonObject.getJSONObject("RowMember");
                                    user.writeUserDic(rowUser);
                                }

                                myHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter.notifyDataSetChanged();
                                    }
                                }, 500);

                            } else if (jsonObject.getInt("Result") == -1) {
                                //清空本地缓存数据
                                user.clearUserDic();
                                //检查是否登录
                                user.checkLogin(fragmentManager);
                            } else {
                                dropHUD.showFailText(jsonObject.getString("Message"));
                            }
                        }
                    } catch (JSONException e) {
                        dropHUD.showNetworkFail();
                    }

                } else {
                    dropHUD.showNetworkFail();
                }
            }
        });
    }

    @Override
    public void openByLinkUrl(JSONObject linkDic) {
        // Rebuilds the rows from the stored user record, then asks the server for fresh user data.
        super.openByLinkUrl(linkDic);
        try {
            initDataList();
            refreshUserInfo();
        } catch (Exception ex) {

        }
    }
}
