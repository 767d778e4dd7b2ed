/*
 * Exercises accounts end to end against the stub server. It covers a stored token that signs in
 * across restarts, sign-out, registration and password reset with a check code, and password
 * change. It also covers form checks, the personal centre by role with pull-to-refresh, a cropped
 * gallery photo upload, and editing the address with a three-list region picker. Helpers restart
 * the activity as a fresh launch, read account fields from the server under its lock, and ask for
 * a check code while checking that the countdown ticks.
 */
package android.fly.com.flybigcustomer;

import android.app.Activity;
import android.content.Intent;
import android.fly.com.flybigcustomer.inc.MyFunction;
import android.fly.com.flybigcustomer.mode.Config;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UserTest extends AppTest {

    /** Ends the app and starts it again on the same install, as a phone does. */
    private void restart() {
        controller.pause().stop().destroy();
        // The in-memory user data is cleared too, so only what the app stored on the install
        // survives the restart.
        MyFunction.userDic.clear();
        launch();
    }

    private String typedUserName() {
        return ((EditText) page("UserLogin").findViewById(R.id.UserName)).getText().toString();
    }

    private String field(String userName, String key) {
        synchronized (server.lock) {
            // String.valueOf gives "null" for a missing key instead of failing.
            return String.valueOf(server.account(userName).get(key));
        }
    }

    private void openCentre(String name) {
        click("个人中心");
        waitForText(name);
    }

    private void signOut() {
        click("退出账户");
        click("确定");
    }

    /** Asks for a check code on the open page and waits for the countdown on its button. */
    private void askCheckCode() {
        final Button button = (Button) top().findViewById(R.id.CheckCodeButton);
        click("获取验证码");
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return button.getText().toString().startsWith("等待");
            }
        });
        String before = button.getText().toString();
        idle(1000);
        // Non-digits are stripped, so a countdown that read 60 must read 59 one second later.
        assertEquals(Integer.parseInt(before.replaceAll("\\D", "")) - 1,
                Integer.parseInt(button.getText().toString().replaceAll("\\D", "")));
    }

    private Bitmap headerPhoto() {
        ImageView photo = (ImageView) page("个人中心").findViewById(R.id.CellUserPhotoImage);
        // Null until the photo has loaded as a bitmap.
        return photo.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) photo.getDrawable()).getBitmap() : null;
    }

    @Test
    public void signInIsRememberedByTokenAndSignOutKeepsTheUserName() {
        login("bc1sub1", "123456");
        // The token kept in Config must be the one the server holds for this account.
        assertEquals(field("bc1sub1", "Token"), new Config(index).detail().getAsString("Token"));
        restart();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // After a restart, the stored token signs in without the login page.
                return page("UserLogin") == null;
            }
        });
        openCentre("刘前台");
        signOut();
        assertNotNull(page("UserLogin"));
        assertEquals("bc1sub1", typedUserName());
        // Sign-out empties the stored token but keeps the user name in the login form.
        assertEquals("", new Config(index).detail().getAsString("Token"));
        restart();
        // Two restarts show that the signed-out state and the name hold across launches.
        restart();
        assertNotNull(page("UserLogin"));
        assertEquals("bc1sub1", typedUserName());
    }

    @Test
    public void registerWithCheckCodeThenSignIn() {
        click("注册");
        type(top(), R.id.UserName, "newco");
        type(top(), R.id.Mobile, "13900000009");
        askCheckCode();
        type(top(), R.id.Password, "abc123");
        type(top(), R.id.PasswordRepeat, "abc123");
        type(top(), R.id.CheckCode, server.checkCode("newco", 0));
        click("注册");
        waitForText("注册成功，请登录");
        click("确定");
        // Lets the dialog close before signing in.
        idle(500);
        login("newco", "abc123");
        openCentre("13900000009");
        assertEquals("13900000009", field("newco", "Mobile"));
    }

    @Test
    public void forgottenPasswordIsResetWithCheckCode() {
        click("找回密码");
        type(top(), R.id.UserName, "bc2");
        askCheckCode();
        type(top(), R.id.CheckCode, server.checkCode("bc2", 1));
        type(top(), R.id.Password, "654321");
        type(top(), R.id.PasswordRepeat, "654321");
        click("重置密码");
        waitForText("密码已重置，请用新密码登录");
        click("确定");
        idle(500);
        login("bc2", "654321");
        openCentre("王主任");
        // The server keeps the password as MD5, so the check compares md5("654321").
        assertEquals(new MyFunction().md5("654321"), field("bc2", "Password"));
    }

    @Test
    public void changePasswordChecksTheOldOne() {
        login("bc1", "123456");
        openCentre("张经理");
        click("修改密码");
        // The wrong old password 000000 fails and leaves md5("123456"); then 123456 succeeds and
        // stores md5("abcdef").
        for (String old : new String[]{"000000", "123456"}) {
            type(top(), R.id.PasswordOld, old);
            type(top(), R.id.PasswordNew, "abcdef");
            type(top(), R.id.PasswordRe, "abcdef");
            click("提交");
            waitForText(old.equals("123456") ? "密码修改成功" : "原密码错误");
            assertEquals(new MyFunction().md5(old.equals("123456") ? "abcdef" : "123456"), field("bc1", "Password"));
        }
        top().closeFragment();
        idle(1000);
        signOut();
        login("bc1", "abcdef");
        openCentre("张经理");
    }

    @Test
    public void formsShowTheirMistakesAndSendNothing() {
        click("注册");
        type(top(), R.id.UserName, "newco");
        type(top(), R.id.Mobile, "1390000");
        click("获取验证码");
        // A 7-digit mobile is rejected before any request, so no check code exists for newco.
        waitForText("您输入的手机号码有误！");
        top().closeFragment();
        idle(500);
        click("找回密码");
        type(top(), R.id.UserName, "bc2");
        type(top(), R.id.Password, "654321");
        type(top(), R.id.PasswordRepeat, "654320");
        type(top(), R.id.CheckCode, "123456");
        click("重置密码");
        // Mismatched passwords are caught on the form, and bc2's stored hash stays that of 123456.
        waitForText("两次输入的密码不一致！");
        assertNull(server.checkCode("newco", 0));
        assertEquals(new MyFunction().md5("123456"), field("bc2", "Password"));
    }

    @Test
    public void personalCentreFollowsRoleAndPullToRefreshReloads() {
        login("bc1", "123456");
        openCentre("张经理");
        List<String> texts = texts();
        // The owner bc1 sees its mobile, sub-account management, the QR code entry and the count
        // 8.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("13800000001", "子账号管理", "我的二维码", "8")));
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // A width of 8 marks the server's photo as loaded.
                return headerPhoto() != null && headerPhoto().getWidth() == 8;
            }
        });
        synchronized (server.lock) {
            server.account("bc1").put("Name", "张总");
            // Renaming the account and removing the first message reply give a reload something to
            // show: 张总, and 9 in place of 8.
            server.messageReplies.remove(0);
        }
        View pull = page("个人中心").findViewById(R.id.PullRefreshView);
        long t = SystemClock.uptimeMillis();
        // A drag from y 20 down to 260 in six steps of 40, then release, is the pull that
        // refreshes.
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int y = 60; y <= 260; y += 40) {
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 260, 0));
        waitForText("张总");
        assertTrue(texts().contains("9"));
        signOut();
        login("bc2", "123456");
        openCentre("王主任");
        // bc2 has sub-account management but no QR code entry; sub-account bc1sub2 lacks
        // sub-account management.
        assertTrue(texts().contains("子账号管理"));
        assertFalse(texts().contains("我的二维码"));
        signOut();
        login("bc1sub2", "123456");
        openCentre("陈仓管");
        assertFalse(texts().contains("子账号管理"));
    }

    @Test
    public void photoFromGalleryIsCroppedUploadedAndShown() {
        login("bc1", "123456");
        openCentre("张经理");
        page("个人中心").findViewById(R.id.CellUserPhotoButton).performClick();
        click("从相册选择");
        ShadowActivity phone = shadowOf(index);
        // The gallery choice starts a GET_CONTENT request for a result.
        Intent gallery = phone.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        Uri picture = Uri.parse("content://media/external/images/media/7");
        // Returning a picture URI makes the app start a crop on that same URI.
        phone.receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picture));
        Intent crop = phone.getNextStartedActivityForResult().intent;
        assertEquals(picture, crop.getData());
        Bitmap cropped = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        cropped.eraseColor(Color.RED);
        // The crop hands back its bitmap in the data extra, here a 300 × 300 all-red square.
        phone.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return headerPhoto() != null && headerPhoto().getWidth() == 300;
            }
        });
        // The centre shows the cropped bitmap itself: 300 wide and red at its middle pixel.
        assertEquals(Color.RED, headerPhoto().getPixel(150, 150));
        String path = field("bc1", "Photo");
        // The upload is stored on the server under a path starting upload/photo/bc1_ and saved on
        // the account.
        assertTrue(path, path.startsWith("upload/photo/bc1_"));
        assertNotNull(server.uploads.get(path));
    }

    @Test
    public void addressIsEditedWithTheRegionPicker() {
        login("bc2", "123456");
        openCentre("王主任");
        click("王主任");
        type(top(), R.id.CellName, "李四");
        type(top(), R.id.CellMobile, "13900000001");
        click("贵州省 贵阳市 乌当区");
        PopupWindow picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The popup content's second child holds the three lists: province, city and district.
        ViewGroup lists = (ViewGroup) ((ViewGroup) picker.getContentView()).getChildAt(1);
        int[] picks = {2, 1, 2};
        // Items 2, 1 and 2, picked in turn, give 广东省, 深圳市 and 南山区, as the saved address then
        // shows.
        for (int i = 0; i < 3; i++) {
            ((ListView) lists.getChildAt(i)).performItemClick(null, picks[i], picks[i]);
        }
        List<View> views = new ArrayList<View>();
        collect(picker.getContentView(), new ArrayList<String>(), views);
        for (View view : views) {
            // The picker's 确定 is found by its text among the popup's views and clicked directly.
            if (((TextView) view).getText().toString().equals("确定")) {
                view.performClick();
            }
        }
        type(top(), R.id.CellAddress, "科技园 1 号");
        click("保存");
        click("确定");
        // The page joins the address without spaces, while the server keeps province, city,
        // district and street in separate fields.
        waitForText("广东省深圳市南山区科技园 1 号");
        assertTrue(texts().containsAll(Arrays.asList("李四", "13900000001")));
        Map<String, Object> a = server.account("bc2");
        assertEquals("广东省 深圳市 南山区 科技园 1 号 李四",
                a.get("Province") + " " + a.get("City") + " " + a.get("District") + " " + a.get("Address") + " " + a.get("Name"));
    }
}
