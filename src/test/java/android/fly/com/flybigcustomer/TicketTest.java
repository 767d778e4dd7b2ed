package android.fly.com.flybigcustomer;

import android.fly.com.flybigcustomer.myui.MyFragment;
import android.fly.com.flybigcustomer.myview.SelectView;
import android.fly.com.flybigcustomer.ticket.TicketPackageShow;
import android.fly.com.flybigcustomer.ticket.TicketPackageSuccess;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.tencent.mm.opensdk.modelpay.PayReq;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TicketTest extends AppTest {

    /** Waits until the shown tab of the page lists these values of the key. */
    private void waitForRows(final MyFragment page, final String key, final List<String> expected) {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Compares the whole list in order, so a stale or half-loaded tab keeps the wait
                // going instead of passing on a prefix.
                return rows(list(page), key).equals(expected);
            }
        });
    }

    /** The names of the server's ticket packages with these IDs. */
    private List<String> packages(int... ids) {
        List<String> names = new ArrayList<String>();
        synchronized (server.lock) {
            for (int id : ids) {
                // IDs are 1-based: ID 1 is entry 0 of server.ticketPackages, so ID 0 or one past
                // the end throws IndexOutOfBoundsException.
                names.add((String) server.ticketPackages.get(id - 1).get("Name"));
            }
        }
        return names;
    }

    private void openShop(String userName) {
        login(userName, "123456");
        click("商城");
    }

    /** Opens the package from the shop's 全部 tab and waits until it has loaded. */
    private void openPackage(int id) {
        openShop("bc1");
        waitForText(packages(id).get(0));
        click(packages(id).get(0));
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The page counts as loaded once its cover view is no longer visible.
                return top().findViewById(R.id.CoverView).getVisibility() != View.VISIBLE;
            }
        });
    }

    /** Picks the pay kind in its pop-up, and the quantity with the + button. */
    private void choose(String payKind, int quantity) {
        // Clicking the selector's current title opens the pay-kind pop-up, whichever kind is
        // preselected.
        click(((SelectView) top().findViewById(R.id.PayKindSelectView)).itemTitleLabel.getText().toString());
        click(payKind);
        click("确定");
        // Quantity starts at 1, so quantity 3 means two presses of ＋, and 1 presses nothing.
        for (int i = 1; i < quantity; i++) {
            click("＋");
        }
    }

    private void buy() {
        click("立即购买");
        // The confirm dialog must show exactly these four texts, in this order, before the
        // purchase is confirmed.
        assertEquals(Arrays.asList("操作提示", "确认购买？", "取消", "确定"), texts());
        click("确定");
    }

    private Map<String, Object> lastMoneyRecord() {
        synchronized (server.lock) {
            // The newest record is the last one; with no records get(-1) throws.
            return server.moneyRecords.get(server.moneyRecords.size() - 1);
        }
    }

    @Test
    public void packagesByBrandTabForTheRegionPageByPageAndOnePackage() {
        openShop("bc1");
        final MyFragment shop = page("商城");
        // The first page holds packages 1 to 10; 11 and 12 only appear after scrolling.
        waitForRows(shop, "Name", packages(1, 2, 3, 4, 5, 6, 7, 8, 9, 10));
        final ListView all = list(shop);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Each poll scrolls half a list height further until package 12 is found on
                // screen.
                all.scrollListBy(all.getHeight() / 2);
                return find(packages(12).get(0)) != null;
            }
        });
        // The second page is appended after the first ten, with no duplicates.
        assertEquals(packages(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12), rows(all, "Name"));
        // on to 山知水心 while 小飞龙 still loads: each shows its own packages
        find("小飞龙").performClick();
        // performClick does not wait, so the two tabs' requests overlap; the rows must still end
        // as 山知水心's 7 to 10.
        find("山知水心").performClick();
        waitForRows(shop, "Name", packages(7, 8, 9, 10));
        click("小飞龙");
        waitForRows(shop, "Name", packages(11, 12));
        click("山知水心");
        waitForRows(shop, "Name", packages(7, 8, 9, 10));
        // The card's total is 50 × 20.40 = 1020.00.
        assertTrue(texts().containsAll(Arrays.asList("矿泉水 18.9L 水票 50 张", "50 张，每张 20.40 元", "￥ 1020.00")));

        click("矿泉水 18.9L 水票 50 张");
        waitForText("压水器 × 2");
        assertTrue(texts().containsAll(Arrays.asList("优惠套餐", "矿泉水 18.9L 水票 50 张", "1020.00")));
        WebView content = (WebView) top().findViewById(R.id.TicketPackageContent);
        // The description is HTML loaded into the WebView, so it is read through Robolectric's
        // shadow, not from on-screen texts.
        assertTrue(shadowOf(content).getLastLoadDataWithBaseURL().data.contains("赠压水器 2 个"));
        final ImageView picture = (ImageView) top().findViewById(R.id.TicketPackageImg);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The picture loads asynchronously; a BitmapDrawable shows it has arrived.
                return picture.getDrawable() instanceof BitmapDrawable;
            }
        });
        click("＋");
        click("＋");
        // Two presses take quantity from 1 to 3: 3 × 1020.00 = 3060.00.
        assertTrue(texts().contains("3060.00"));
    }

    @Test
    public void aSubAccountSeesThePackagesOfItsOwnRegion() {
        openShop("bc1");
        click("飞龙雨");
        waitForRows(page("商城"), "Name", packages(1, 2, 3, 4, 5, 6));
        click("全部");
        click("个人中心");
        click("退出账户");
        click("确定");
        openShop("bc1sub2");
        // The sub-account sees only packages 13 and 14, and its 飞龙雨 tab narrows that to 13.
        waitForRows(page("商城"), "Name", packages(13, 14));
        click("飞龙雨");
        waitForRows(page("商城"), "Name", packages(13));
    }

    @Test
    public void buyWithTheBalance() {
        openPackage(2);
        choose("余额支付", 2);
        buy();
        // Two of package 2 cost more than the 1000.00 balance, so balance and orders stay
        // unchanged.
        waitForText("余额不足，当前余额 1000.00 元");
        assertEquals("1000.00", server.balance("bc1"));
        assertTrue(server.ticketOrders.isEmpty());

        click("－");
        buy();
        waitForText("购买成功");
        assertTrue(top() instanceof TicketPackageSuccess);
        // One package at 820.00 leaves 1000.00 − 820.00 = 180.00, and type-1 tickets go from 20 to
        // 70.
        assertEquals("180.00", server.balance("bc1"));
        assertEquals(70, server.unusedTickets("bc1", 1));
        Map<String, Object> record = lastMoneyRecord();
        assertEquals(Arrays.asList(2, "820.00", "余额支付"),
                Arrays.asList(record.get("Kind"), record.get("TotalAmount"), record.get("Mark")));
        click("我的水票");
        waitForRows(top(), "TotalCount", Arrays.asList("70", "8", "5"));
    }

    @Test
    public void buyWithWeChatPay() throws Exception {
        openPackage(1);
        click("立即购买");
        // Without WeChat installed, no pay request is started and no order is made.
        waitForText("您尚未安装微信，购买失败！");
        assertNull(WeChatApp.lastPayReq());
        assertTrue(server.ticketOrders.isEmpty());

        WeChatApp.install();
        choose("微信支付", 2);
        buy();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return WeChatApp.lastPayReq() != null;
            }
        });
        PayReq req = WeChatApp.lastPayReq();
        Map<String, Object> payment = server.lastPayment();
        // TicketOrder is the extData that the pay result later carries back.
        assertEquals(Arrays.asList(server.weChat.get("AppID"), server.weChat.get("PartnerID"), payment.get("PrepayID"),
                "Sign=WXPay", "TicketOrder"), Arrays.asList(req.appId, req.partnerId, req.prepayId, req.packageValue, req.extData));
        // Two of package 1 cost 680.00, that is 340.00 each.
        assertEquals("680.00", payment.get("Amount"));

        // Cancel (-2) and failure (-1) only toast and leave the package page open.
        WeChatApp.payResult(controller, -2, "TicketOrder");
        assertEquals("支付已取消", ShadowToast.getTextOfLatestToast());
        WeChatApp.payResult(controller, -1, "TicketOrder");
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        assertTrue(top() instanceof TicketPackageShow);
        WeChatApp.payResult(controller, 0, "TicketOrder");
        assertTrue(top() instanceof TicketPackageSuccess);
        // Success (0) opens the success page, but tickets stay at 20 until the server is told of
        // the payment.
        assertEquals(20, server.unusedTickets("bc1", 1));
        WeChatApp.notifyPaid(server, req.prepayId);
        // The server notice adds 40 tickets, 20 per package, and the balance stays 1000.00 since
        // WeChat paid.
        assertEquals(60, server.unusedTickets("bc1", 1));
        assertEquals("1000.00", server.balance("bc1"));
        assertEquals("微信支付", lastMoneyRecord().get("Mark"));
    }

    @Test
    public void myTicketsUnusedAndUsedFollowOrderingWithTheUseRecords() {
        login("bc1", "123456");
        click("订水");
        waitForText("纯净水 18.9L");
        click("纯净水 18.9L");
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return texts().toString().contains("可用水票 20 张");
            }
        });
        click("提交订单");
        click("确定");
        waitForText("订水成功");
        click("返回");
        click("个人中心");
        click("我的水票");
        MyFragment tickets = top();
        // The order used one ticket, so unused 纯净水 drops from 20 to 19.
        waitForRows(tickets, "TotalCount", Arrays.asList("19", "8", "5"));
        assertEquals(Arrays.asList("纯净水 18.9L", "19", "矿泉水 18.9L", "8", "山泉水 18.9L", "5"), texts(list(tickets)));
        // back to 未使用 while 已使用 still loads: its answer goes to its own tab
        find("已使用").performClick();
        find("未使用").performClick();
        // settle lets the overlapping 已使用 answer arrive, so the next check sees whether it
        // overwrote 未使用's rows.
        settle();
        assertEquals(Arrays.asList("19", "8", "5"), rows(list(tickets), "TotalCount"));
        click("已使用");
        waitForRows(tickets, "TotalCount", Arrays.asList("15", "4", "1"));
        assertEquals(Arrays.asList("纯净水 18.9L", "15", "矿泉水 18.9L", "4", "山泉水 18.9L", "1"), texts(list(tickets)));

        click("15");
        waitForText("纯净水 18.9L 水票使用记录");
        // The use records add up to the used count: 1 + 4 + 2 + 1 + 2 + 3 + 2 = 15.
        waitForRows(top(), "TotalCount", Arrays.asList("1", "4", "2", "1", "2", "3", "2"));
        List<String> shown = texts(list(top()));
        synchronized (server.lock) {
            // The newest record comes first: the order just placed, with its add time and one
            // ticket.
            assertEquals(Arrays.asList(server.orders.get(server.orders.size() - 1).get("AddTime"), "1"), shown.subList(0, 2));
        }
    }
}
