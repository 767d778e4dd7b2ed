/*
 * End-to-end tests of the money pages against the stub server: the record list by tab, WeChat Pay
 * top-up, amount checks, withdrawals to the bank and to WeChat, the hint page shown without a
 * WeChat binding, customer information editing, QR code sharing, and commission paging. open signs
 * in and reaches a menu item, scrollTo swipes the top page's list, submit types an amount and
 * confirms, and decode reads a QR bitmap with ZXing. serverRows reads the expected order numbers
 * from the server's tables under server.lock, and tests compare them with the rows the app's list
 * adapter holds. Tests that change server data do so under the same lock before the app asks for
 * it.
 */
package android.fly.com.flybigcustomer;

import android.fly.com.flybigcustomer.bigcustomer.AddressEdit;
import android.fly.com.flybigcustomer.bigcustomer.BigCustomerMoneyIndex;
import android.fly.com.flybigcustomer.bigcustomer.BigCustomerRecharge;
import android.fly.com.flybigcustomer.bigcustomer.BigCustomerRechargeSuccess;
import android.fly.com.flybigcustomer.bigcustomer.BigCustomerWeChatPay;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My money, top-up, withdrawals to the bank and to WeChat, customer information, QR code and commissions. */
public class MoneyTest extends AppTest {

    /** Signs in, opens 个人中心 and taps this item of its menu. */
    private void open(String user, String name, String item) {
        // Every account in these tests signs in with the same password.
        login(user, "123456");
        click("个人中心");
        waitForText(name);
        click(item);
        idle(1000);
    }

    /** Swipes the list up, as a user does, until one of its rows shows the text. */
    private void scrollTo(final String text) {
        // The texts are collected before the swipe, so each pass checks the list as it stood after
        // waitUntil's idle let more rows load; waitUntil fails after 15 seconds.
        waitUntil(() -> {
            List<String> shown = new ArrayList<String>();
            collect(list(top()), shown, null);
            if (!shown.contains(text)) {
                // Each pass scrolls by half the list's height.
                list(top()).scrollListBy(list(top()).getHeight() / 2);
            }
            return shown.contains(text);
        });
    }

    /** OrderNum of bc1's rows in a server table, newest first; kind 0 for all. */
    private List<String> serverRows(List<Map<String, Object>> table, int kind) {
        List<String> nums = new ArrayList<String>();
        // Held because the server's threads change these tables while the test reads them.
        synchronized (server.lock) {
            for (Map<String, Object> row : table) {
                // Uses boxed equals, so the stored ID and Kind must be Integer values; a Long 1
                // would not match.
                if (row.get("BigCustomerID").equals(1) && (kind == 0 || row.get("Kind").equals(kind))) {
                    // Inserting at the front reverses the table, so table rows A, B, C give [C, B,
                    // A].
                    nums.add(0, (String) row.get("OrderNum"));
                }
            }
        }
        return nums;
    }

    /** Types an amount, taps the button and confirms when asked. */
    private void submit(String amount, String button, String question) {
        type(top(), R.id.CellAmount, amount);
        click(button);
        // A null question means no confirmation dialog is expected, as with amounts that fail the
        // checks.
        if (question != null) {
            waitForText(question);
            click("确定");
        }
    }

    private String decode(Bitmap bitmap) throws Exception {
        // Reads the pixels row by row, with the stride equal to the width.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // QRCodeReader throws when no code is found, which fails the test.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }

    @Test
    public void moneyRecordsByTabPageByPageWithDetail() {
        // Adds eight copies of record 1 with new IDs and order numbers, appended last so they lead
        // in newest-first order and push the older records further down the list.
        synchronized (server.lock) {
            for (int i = 0; i < 8; i++) {
                Map<String, Object> row = new HashMap<String, Object>(server.moneyRecords.get(1));
                row.put("ID", 20 + i);
                row.put("OrderNum", "T20240610000000002" + i);
                server.moneyRecords.add(row);
            }
        }
        open("bc1", "张经理", "我的资金");
        waitForText("1000.00");
        click("资金明细");
        // Reaching this older record loads the earlier pages too, so the whole list can then be
        // compared with the server.
        scrollTo("R202405010930120001");
        assertEquals(serverRows(server.moneyRecords, 0), rows(list(top()), "OrderNum"));
        click("R202405010930120001");
        assertTrue(texts().toString(), texts().containsAll(Arrays.asList("收入", "微信充值", "2000.0 元", "2024-05-01 09:30:15")));
        click("关闭");
        // on to 支出 while 收入 still loads: each shows its own records
        find("收入").performClick();
        find("支出").performClick();
        scrollTo("T202405021015330002");
        assertEquals(serverRows(server.moneyRecords, 2), rows(list(top()), "OrderNum"));
        click("T202405021015330002");
        assertTrue(texts().toString(), texts().containsAll(Arrays.asList("支出", "余额支付", "250.0 元")));
        click("关闭");
        for (final String tab : new String[]{"收入", "处理中"}) {
            click(tab);
            // Tabs map to Kind values: 收入 1, 支出 2 (checked above) and 处理中 3.
            waitUntil(() -> !rows(list(top()), "OrderNum").isEmpty());
            assertEquals(serverRows(server.moneyRecords, tab.equals("收入") ? 1 : 3), rows(list(top()), "OrderNum"));
        }
    }

    @Test
    public void topUpWithWeChatPayRaisesTheBalance() throws Exception {
        WeChatApp.install();
        open("bc1", "张经理", "我的资金");
        click("充值");
        // Two rounds: the first payment is cancelled with result -2, which shows a toast and stays
        // on the recharge page, and the second is paid. Each round adds one server payment, so the
        // wait expects counts 1 and then 2, with the app's prepayId equal to the newest payment's.
        for (int paid = 0; paid < 2; paid++) {
            submit("50", "微信支付充值", "确认充值吗？");
            final int count = paid + 1;
            waitUntil(() -> server.payments.size() == count && WeChatApp.lastPayReq() != null
                    && WeChatApp.lastPayReq().prepayId.equals(server.lastPayment().get("PrepayID")));
            assertEquals("Recharge", WeChatApp.lastPayReq().extData);
            assertEquals("50.00", server.lastPayment().get("Amount"));
            if (paid == 0) {
                WeChatApp.payResult(controller, -2, "Recharge");
                assertEquals("支付已取消", ShadowToast.getTextOfLatestToast());
                assertTrue(top() instanceof BigCustomerRecharge);
            }
        }
        // Only the second payment is notified as paid, so the balance becomes 1000 + 50 = 1050.00
        // and the first payment stays 待支付.
        WeChatApp.notifyPaid(server, WeChatApp.lastPayReq().prepayId);
        WeChatApp.payResult(controller, 0, "Recharge");
        assertTrue(top() instanceof BigCustomerRechargeSuccess);
        click("完成");
        waitForText("1050.00");
        assertTrue(top() instanceof BigCustomerMoneyIndex);
        assertEquals("1050.00", server.balance("bc1"));
        assertEquals(2, server.payments.size());
        assertEquals("待支付", server.payments.get(0).get("Status"));
    }

    @Test
    public void amountMistakesAreShownAndNothingIsSent() throws Exception {
        open("bc1", "张经理", "我的资金");
        click("充值");
        // This first submit comes before install and expects the message that WeChat is missing.
        submit("50", "微信支付充值", null);
        waitForText("您尚未安装微信，充值失败！");
        WeChatApp.install();
        // Each row holds the page's menu label, its submit button, then input and expected-message
        // pairs for an empty amount, one too small and one too large.
        String[][] cases = {
                {"充值", "微信支付充值", "", "请输入充值金额！", "0", "充值金额不能为0，请检查！", "10000.01", "充值金额较大，请通过对公付款！"},
                {"提现到银行", "确认提现", "", "请输入提款金额！", "99.99", "请输入大于100的金额！", "1000.01", "可用资金不足，申请失败！"},
                {"提现到微信", "确认提现", "", "请输入提现金额！", "0.99", "请输入大于1~20000的金额！", "1000.01", "可用资金不足，申请失败！"}};
        for (String[] c : cases) {
            // The 充值 page is already open from the tap above.
            if (!c[0].equals("充值")) {
                click(c[0]);
            }
            // Steps through the pairs (c[2], c[3]), (c[4], c[5]) and (c[6], c[7]).
            for (int i = 2; i < c.length; i += 2) {
                submit(c[i], c[1], null);
                waitForText(c[i + 1]);
            }
            // Closes the page after its cases, then lets 2.5 s of app time pass before the next
            // page opens.
            top().closeFragment();
            idle(2500);
        }
        // Nothing reached the server: no payment, an unchanged balance, and record tables at their
        // starting sizes of 2 and 1.
        assertNull(server.lastPayment());
        assertEquals("1000.00", server.balance("bc1"));
        assertEquals(2, server.cashRecords.size());
        assertEquals(1, server.weChatCashRecords.size());
    }

    @Test
    public void withdrawToTheBankShowsTheRecordAndLowersTheBalance() {
        open("bc1", "张经理", "我的资金");
        click("提现到银行");
        assertTrue(texts().containsAll(Arrays.asList("中国工商银行贵阳乌当支行", "张经理", "6222020200000006688", "1000.00")));
        // 300 withdrawn from 1000 leaves 700.00.
        submit("300", "确认提现", "确认提交申请吗？");
        waitForText("提现申请已提交");
        // Three rows: the two existing ones plus the new one, which heads the list.
        waitUntil(() -> rows(list(top()), "OrderNum").size() == 3);
        assertEquals(serverRows(server.cashRecords, 0), rows(list(top()), "OrderNum"));
        String num = rows(list(top()), "OrderNum").get(0);
        assertTrue(texts().containsAll(Arrays.asList(num, "300.0 元", "处理中", "等待财务处理")));
        assertEquals("700.00", server.balance("bc1"));
        click("我要提现");
        assertEquals("700.00", ((TextView) top().findViewById(R.id.CellTotalLeft)).getText().toString());
        top().closeFragment();
        waitForText("700.00");
        // The same order number is also the newest Kind 3 (处理中) money record.
        assertEquals(num, serverRows(server.moneyRecords, 3).get(0));
    }

    @Test
    public void withdrawToWeChatShowsTheWeChatAccountAndTheRecord() {
        open("bc1", "张经理", "我的资金");
        click("提现到微信");
        waitForText("张经理的微信");
        final ImageView photo = (ImageView) top().findViewById(R.id.CellUserPhoto);
        // Waits until the photo has loaded as a bitmap 8 pixels wide.
        waitUntil(() -> photo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 8);
        click("修改");
        type(top(), R.id.CellName, "张三");
        click("保存");
        click("确定");
        waitUntil(() -> top() instanceof BigCustomerWeChatPay);
        assertEquals("张三", ((TextView) top().findViewById(R.id.CellName)).getText().toString());
        // The new name is saved on the server as well as shown on the page.
        assertEquals("张三", server.account("bc1").get("Name"));
        // 1000 - 120.5 leaves 879.50.
        submit("120.5", "确认提现", "确认提现吗？");
        waitForText("提现成功，请在微信零钱中查看");
        waitUntil(() -> rows(list(top()), "OrderNum").size() == 2);
        assertEquals(serverRows(server.weChatCashRecords, 0), rows(list(top()), "OrderNum"));
        assertTrue(texts().containsAll(Arrays.asList("120.5 元", "已完成", "100.0 元")));
        assertEquals("879.50", server.balance("bc1"));
        click("我要提现");
        assertEquals("879.50", ((TextView) top().findViewById(R.id.CellTotalLeft)).getText().toString());
    }

    @Test
    public void withoutWeChatTheHintPageShowsAndItsRefreshReloadsTheAccount() {
        synchronized (server.lock) {
            // bc2 opens the WeChat withdrawal and gets the hint page, which names its mobile
            // number; after the server gains an OpenID and nickname, 刷新登录信息 reloads the account
            // and the second tap shows the WeChat account.
            server.account("bc2").put("TotalLeft", "200000.01");
        }
        open("bc2", "王主任", "我的资金");
        waitForText("200000.01");
        click("提现到微信");
        assertTrue(((TextView) top().findViewById(R.id.HintText)).getText().toString().contains("13800000002"));
        synchronized (server.lock) {
            server.account("bc2").put("OpenID", "oStubOpenID000000000000000002");
            server.account("bc2").put("WeChatNickName", "王主任的微信");
        }
        click("刷新登录信息");
        waitUntil(() -> top() instanceof BigCustomerMoneyIndex);
        click("提现到微信");
        waitForText("王主任的微信");
    }

    @Test
    public void customerInformationShowsCompanyInvoiceAndBankAndOpensTheEditor() {
        open("bc1", "张经理", "客户信息");
        Map<String, Object> a = server.account("bc1");
        for (String key : new String[]{"SN", "OrgCode", "CompanyName", "Phone", "主账户", "Name", "Mobile",
                "InvoiceName", "InvoiceKind", "BankName", "BankNum"}) {
            // Scrolls to the account's value for each key, or to the key text itself when the
            // account has no such key, as with the 主账户 label.
            scrollTo(a.containsKey(key) ? (String) a.get(key) : key);
        }
        click("编辑");
        idle(500);
        assertTrue(top() instanceof AddressEdit);
        assertTrue(texts().contains("bc1"));
        type(top(), R.id.CellName, "李四");
        click("保存");
        click("确定");
        waitUntil(() -> !(top() instanceof AddressEdit));
        scrollTo("李四");
    }

    @Test
    public void qrCodeWithLogoIsSharedToWeChatAndCommissionsArePaged() throws Exception {
        // Six commission copies with new IDs, one referring mobile, and AddTime values one day
        // apart by index.
        synchronized (server.lock) {
            for (int i = 0; i < 6; i++) {
                Map<String, Object> row = new HashMap<String, Object>(server.commissions.get(0));
                row.put("ID", 20 + i);
                row.put("FromMemberMobile", "13912340005");
                row.put("AddTime", "2024-06-0" + (i + 1) + " 10:00:00");
                server.commissions.add(row);
            }
        }
        WeChatApp.install();
        open("bc1", "张经理", "我的二维码");
        Bitmap code = ((BitmapDrawable) ((ImageView) top().findViewById(R.id.ImageCode)).getDrawable()).getBitmap();
        String url = (String) server.account("bc1").get("QRUrl");
        // The QR content must equal the account's QRUrl.
        assertEquals(url, decode(code));
        // The shadow bitmap's description records that the code_logo drawable was drawn onto the
        // code.
        assertTrue(shadowOf(code).getDescription().contains("drawable/code_logo"));
        String[] ways = {"发送给我的好友", "分享到朋友圈"};
        // Index 0 shares to the session scene and index 1 to the timeline; both shared images must
        // decode to the same URL.
        for (int i = 0; i < 2; i++) {
            click("分享到微信");
            click(ways[i]);
            SendMessageToWX.Req req = WeChatApp.lastShareReq();
            assertEquals(i == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline, req.scene);
            byte[] image = ((WXImageObject) req.message.mediaObject).imageData;
            assertEquals(url, decode(BitmapFactory.decodeByteArray(image, 0, image.length)));
        }
        click("我的推广统计");
        waitForText("80.00 元");
        assertTrue(texts().contains("5 人"));
        scrollTo("2024-05-05 10:00:00");
        // Once the oldest added commission is reached, 13 loaded rows must carry AddTime.
        assertEquals(13, rows(list(top()), "AddTime").size());
        // The referrer's mobile number appears masked, with asterisks over its middle digits.
        assertTrue(texts().contains("139****0001"));
    }
}
