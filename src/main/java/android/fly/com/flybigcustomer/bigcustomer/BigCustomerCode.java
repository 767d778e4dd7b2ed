/*
 * Shows the logged-in user's QR code with a logo laid over it, and lets the user share that image
 * through the WeChat SDK or open the commission statistics screen. onActivityCreated builds the
 * bitmap once from the user record's QRUrl, and both click handlers close over that same final
 * bitmap, so the shared image matches the one on screen. Sharing goes through a two-item dialog
 * whose chosen index decides the scene of the request.
 */
package android.fly.com.flybigcustomer.bigcustomer;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.fly.com.flybigcustomer.R;
import android.fly.com.flybigcustomer.inc.MyFunction;
import android.fly.com.flybigcustomer.inc.WechatUtil;
import android.fly.com.flybigcustomer.myui.MyDialog;
import android.fly.com.flybigcustomer.myui.MyFragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;

public class BigCustomerCode extends MyFragment
{
    private ImageView   imageCode = null;
    private Button      shareButton = null;
    private Button      countButton = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.bigcustomer_code,container,false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        setNavigationTitle("我的二维码");
        setBackButtonDefault();

        // Read once here; the QR content comes from its QRUrl entry.
        final ContentValues rowUser = user.detail();

        imageCode = (ImageView) findViewById(R.id.ImageCode);
        // The code is encoded at 210 by 210 pixels, then addLogo merges the code_logo drawable
        // into it; finalBitmap is what both the view and the share request use.
        final Bitmap   qrBitmap = myFunc.qrEncode(myContext,
                rowUser.getAsString("QRUrl"),210,210);
        final Bitmap   logoBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.code_logo);
        final Bitmap   finalBitmap = myFunc.addLogo(qrBitmap,logoBitmap);
        imageCode.setImageBitmap(finalBitmap);

        shareButton = (Button) findViewById(R.id.ShareButton);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] shareTargetArr = { "分享到朋友圈", "发送给我的好友" };

                new MyDialog.Builder(myContext)
                        .setTitle("请选择分享方式?")
                        .setItems(shareTargetArr, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Installation is checked on every tap. When the app is missing,
                                // only a failure message is shown and no request is built.
                                if(MyFunction.wechatAPI.isWXAppInstalled()) {
                                    int wxSdkVersion = MyFunction.wechatAPI.getWXAppSupportAPI();
                                    WXImageObject imageObject = new WXImageObject(finalBitmap);
                                    WXMediaMessage wxMediaMessage = new WXMediaMessage();
                                    wxMediaMessage.mediaObject = imageObject;
                                    // The thumbnail is a separate 150 by 150 scaled copy, turned
                                    // into bytes for thumbData, while the full-size image goes
                                    // into the WXImageObject.
                                    Bitmap thumbBitmap = Bitmap.createScaledBitmap(finalBitmap,
                                            150, 150, true);
                                    wxMediaMessage.thumbData = WechatUtil.bmpToByteArray(thumbBitmap, true);
                                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                                    // Adding the current time in milliseconds gives each request
                                    // its own transaction string.
                                    req.transaction = "img" + System.currentTimeMillis();
                                    req.message = wxMediaMessage;
                                    // which is the tapped item's index. 0 asks for the timeline,
                                    // but if the installed app reports an API level below
                                    // TIMELINE_SUPPORTED_VERSION the request falls back to a chat
                                    // session; 1 always goes to a session.
                                    if (which == 0) {
                                        req.scene = wxSdkVersion < TIMELINE_SUPPORTED_VERSION ?
                                                SendMessageToWX.Req.WXSceneSession
                                                : SendMessageToWX.Req.WXSceneTimeline;
                                    } else if (which == 1) {
                                        req.scene = SendMessageToWX.Req.WXSceneSession;
                                    }
                                    MyFunction.wechatAPI.sendReq(req);
                                } else {
                                    dropHUD.showFailText("您尚未安装微信，分享失败！");
                                }
                                // Dismissed after both outcomes, so a missing app still closes the
                                // dialog.
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("取消",new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();
            }
        });

        countButton = (Button) findViewById(R.id.CountButton);
        countButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pushes the commission statistics list onto this fragment's navigation stack.
                startFragment(new BigCustomerCommissionList());
            }
        });
    }

    /**
     * Threshold compared against getWXAppSupportAPI to decide whether the timeline scene can be
     * requested.
     */
    private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;
}
