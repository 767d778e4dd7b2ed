package android.fly.com.flybigcustomer;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.fly.com.flybigcustomer.index.Index;
import android.os.Bundle;
import android.os.Looper;

import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import stubserver.FlyServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test-side stand-in for the WeChat app, which these machines lack: installed as a phone has it, it takes the
 * requests the open SDK starts for it and delivers its pay result to Index as WeChat does. It pays nothing itself.
 */
public class WeChatApp {

    public static final String PACKAGE = "com.tencent.mm";

    /** Installs WeChat: its package with the signing certificate the SDK checks, and the SDK version and pay entry it reads. */
    public static void install() throws Exception {
        Field cert = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm")
                .getDeclaredField("WX_APP_SIGNATURE");
        cert.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.signatures = new Signature[]{new Signature((String) cert.get(null))};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", Build.SDK_INT);
        info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME",
                "com.tencent.mm.plugin.base.stub.WXPayEntryActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** The newest request the app handed to WeChat, as the SDK started it, if it is of this command type; else null. */
    private static Bundle lastRequest(int type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        if (intent == null || intent.getComponent() == null || !PACKAGE.equals(intent.getComponent().getPackageName())
                || intent.getIntExtra("_wxapi_command_type", 0) != type) {
            return null;
        }
        return intent.getExtras();
    }

    public static PayReq lastPayReq() {
        Bundle extras = lastRequest(5);
        PayReq req = null;
        if (extras != null) {
            req = new PayReq();
            req.fromBundle(extras);
        }
        return req;
    }

    public static SendMessageToWX.Req lastShareReq() {
        Bundle extras = lastRequest(2);
        return extras == null ? null : new SendMessageToWX.Req(extras);
    }

    /** WeChat's pay result (0 paid, -1 failed, -2 cancelled) for the last pay request, started at the app's pay entry. */
    public static void payResult(ActivityController<Index> controller, int errCode, String extData) {
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        resp.extData = extData;
        PayReq req = lastPayReq();
        resp.prepayId = req == null ? null : req.prepayId;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        Index index = controller.get();
        Intent intent = new Intent().setClassName(index, index.getPackageName() + ".wxapi.WXPayEntryActivity")
                .putExtras(bundle).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityInfo entry = index.getPackageManager().resolveActivity(intent, 0).activityInfo;
        assertEquals(Index.class.getName(), entry.targetActivity);
        controller.newIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** WeChat's server notice that this payment is paid; returns the server's answer. */
    public static String notifyPaid(FlyServer server, String prepayId) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "api/wechat/Notify.php").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("prepayid=" + URLEncoder.encode(prepayId, "UTF-8") + "&result_code=SUCCESS")
                    .getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
            return in.useDelimiter("\\A").next();
        }
    }
}
