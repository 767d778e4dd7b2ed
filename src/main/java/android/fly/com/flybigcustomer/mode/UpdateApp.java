/*
 * Checks the server for a newer app version and, on the main thread, shows a dialog that hands the
 * download link to an ACTION_VIEW handler. autoCheckUpdate sends a GET with the platform and
 * installed version code through APIRequest. APIRequest calls checkUpdateCall by name on a worker
 * thread, and that callback posts to the main-thread handler before touching the dialog. Choosing
 * "later" remembers that version in this instance, so later checks do not offer it again.
 */
package android.fly.com.flybigcustomer.mode;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.fly.com.flybigcustomer.myui.MyDialog;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

/**
 * 检查更新：服务器版本高于本机时提示下载
 */
public class UpdateApp {

    private Context myContext = null;
    private APIRequest apiRequest = null;
    /**
     * Bound to the main looper, so dialog work runs on the UI thread even though the callback
     * arrives on a worker thread.
     */
    private Handler myHandler = new Handler(Looper.getMainLooper());
    private MyDialog updateDialog = null;
    /**
     * Held only in memory, so a new UpdateApp instance offers a dismissed version again.
     */
    private int ignoreVersionCode = 0;

    public UpdateApp(Context context) {
        this.myContext = context;
        this.apiRequest = new APIRequest(context, this);
    }

    public void autoCheckUpdate() {
        // Skips a new request while a prompt is already on screen.
        if (updateDialog != null && updateDialog.isShowing()) {
            return;
        }
        ContentValues requestDataDic = new ContentValues();
        requestDataDic.put("MainUrl", "https://203.0.113.10/");
        requestDataDic.put("LessUrl", "https://api.example/");
        requestDataDic.put("ScriptPath", "api/member/UpdateApp.php");
        requestDataDic.put("Platform", "Android");
        requestDataDic.put("VersionCode", versionCode());
        // The name must match the public checkUpdateCall signature for the reflective callback to
        // find it.
        apiRequest.get(requestDataDic, "checkUpdateCall");
    }

    public void checkUpdateCall(ContentValues requestDataDic, final String returnText) {
        myHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (returnText.length() == 0) {
                        return;
                    }
                    JSONObject jsonObject = new JSONObject(returnText);
                    // getInt throws when a field is missing or not numeric; the catch below prints
                    // the error and drops such replies.
                    if (jsonObject.getInt("Result") == 1) {
                        int newVersionCode = jsonObject.getInt("VersionCode");
                        if (newVersionCode > versionCode() && newVersionCode != ignoreVersionCode
                                && (updateDialog == null || !updateDialog.isShowing())) {
                            showUpdateDialog(jsonObject);
                        }
                    }
                } catch (Exception ex) {
                    System.out.println("checkUpdateCall Exception:" + ex);
                }
            }
        });
    }

    private void showUpdateDialog(final JSONObject jsonObject) throws Exception {
        final int newVersionCode = jsonObject.getInt("VersionCode");
        // The relative DownloadUrl is appended to a fixed host, and serverUrl may then swap that
        // host for the configured server.
        final String downloadUrl = APIRequest.serverUrl("http://203.0.113.10/" + jsonObject.getString("DownloadUrl"));
        updateDialog = new MyDialog.Builder(myContext)
                .setTitle("发现新版本 " + jsonObject.getString("VersionName"))
                .setMessage(jsonObject.getString("Info"))
                .setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ignoreVersionCode = newVersionCode;
                    }
                })
                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
                        // Needed because myContext may not be an Activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        myContext.startActivity(intent);
                    }
                }).create();
        updateDialog.show();
    }

    private int versionCode() {
        try {
            return myContext.getPackageManager().getPackageInfo(myContext.getPackageName(), 0).versionCode;
        } catch (Exception ex) {
            // A failed lookup gives 0, so any positive server version counts as newer.
            return 0;
        }
    }
}
