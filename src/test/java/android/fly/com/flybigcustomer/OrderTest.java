/*
 * Drives the order screens against the stub server and checks both what the app shows and what the
 * server records. Small helpers read a list's rows through its adapter, scroll until a page load
 * adds rows, tap rows and status tabs, pick an item in a SelectView pop-up and submit the order
 * form, and the tests are built from them. Each test signs in first and then waits for visible
 * text before it touches views, because pages fill in from the server later. Server fields such as
 * orders, goods and ticket counts are read once the app reports success. When the test itself
 * changes server data, it holds the server's lock.
 */
package android.fly.com.flybigcustomer;

import android.content.ContentValues;
import android.fly.com.flybigcustomer.myui.MyFragment;
import android.fly.com.flybigcustomer.myview.PageScrollView;
import android.fly.com.flybigcustomer.myview.SelectView;
import android.fly.com.flybigcustomer.myview.SetNumView;
import android.view.ViewGroup;
import android.widget.ListView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;

import org.junit.Test;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Goods, ordering water with tickets, my orders and their delivery. */
public class OrderTest extends AppTest {

    /** The IDs of the rows a list holds. */
    private List<Integer> ids(ListView list) {
        List<Integer> ids = new ArrayList<Integer>();
        // Walks the adapter rather than the child views, so rows scrolled off screen still count.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ContentValues row = (ContentValues) list.getAdapter().getItem(i);
            // Rows that are not ContentValues come back null from the cast check and are skipped,
            // so only real data rows give IDs.
            if (row != null) {
                ids.add(row.getAsInteger("ID"));
            }
        }
        return ids;
    }

    /** Flicks the list to its end, as a finger does, until it holds this many rows. */
    private void scrollUntil(final ListView list, final int rows) {
        // Each poll moves ten list heights at once. The condition is checked again until a later
        // page load brings the count up to the target.
        waitUntil(() -> {
            for (int i = 0; i < 10; i++) {
                list.scrollListBy(list.getHeight());
            }
            return ids(list).size() >= rows;
        });
    }

    /** Taps a visible row of a list. */
    private void tapRow(ListView list, int position) {
        // getChildAt takes an index among the visible children, so the position is shifted by the
        // first visible one. The row must be on screen, or the child is null.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        idle(1000);
    }

    /** Taps a status tab of 我的订单, without waiting. */
    private void tapTab(int i) {
        // The tab buttons sit two ViewGroups below the column's first child. Index i picks the
        // i-th status tab.
        ViewGroup column = (ViewGroup) page("我的订单").findViewById(R.id.ColumnButtonColumn);
        ((ViewGroup) ((ViewGroup) column.getChildAt(0)).getChildAt(0)).getChildAt(i).performClick();
    }

    /** The list of a status tab of 我的订单. */
    private ListView tabList(int i) {
        // The PageScrollView holds one page per tab, in tab order, and each page has its own
        // ListView.
        return (ListView) ((PageScrollView) page("我的订单").findViewById(R.id.PageScrollView))
                .getChildAt(i).findViewById(R.id.ListView);
    }

    /** Taps a status tab of 我的订单 and waits for its first page. */
    private ListView tab(int i) {
        tapTab(i);
        final ListView list = tabList(i);
        // Returns only once the tab's first page has at least one row.
        waitUntil(() -> ids(list).size() > 0);
        return list;
    }

    private void choose(SelectView select, String item) {
        // Opens the pop-up and gives it 100 ms to show before the item and 确定 are tapped.
        select.itemTitleBtn.performClick();
        idle(100);
        click(item);
        click("确定");
    }

    private Map<String, Object> lastOrder() {
        // The server appends new orders, so the last entry is the newest. With no orders at all
        // this throws.
        return server.orders.get(server.orders.size() - 1);
    }

    /** Orders on the open form: quantity typed in, remark, submit and confirm. */
    private void submit(int quantity, String remark) {
        ((SetNumView) top().findViewById(R.id.QuantitySetNumView)).textField.setText("" + quantity);
        // Fills the remark field just after the quantity has been written straight into the
        // SetNumView text field.
        type(top(), R.id.Mark, remark);
        click("提交订单");
        click("确定");
    }

    @Test
    public void goodsListPagesThroughAllGoodsAndARowOpensTheOrderForm() {
        login("bc1", "123456");
        waitForText("纯净水 18.9L");
        ListView list = (ListView) page("订水").findViewById(R.id.ListView);
        // The first page holds ten goods. The last two arrive only after a scroll triggers the
        // next load.
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10), ids(list));
        scrollUntil(list, 12);
        assertEquals(12, server.goods.size());
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12), ids(list));
        scrollUntil(list, 12); // again: without touch mode a layout brings the list back to its selected first row
        String last = (String) server.goods.get(11).get("Name");
        assertTrue(texts().contains(last));
        // After scrolling to the end, the last visible row is goods 12, index 11 in the server
        // list.
        tapRow(list, list.getLastVisiblePosition());
        // The form shows this goods' price and 0 tickets, because the account holds no tickets for
        // it.
        waitForText("¥ " + server.goods.get(11).get("Price") + "     可用水票 0 张");
        assertTrue(texts().containsAll(Arrays.asList("快速订水", last)));
    }

    @Test
    public void mainAccountOrdersWithTicketsToASubAccountsAddressOnAChosenDayAndHour() {
        login("bc1", "123456");
        waitForText("矿泉水 18.9L");
        tapRow((ListView) page("订水").findViewById(R.id.ListView), 1);
        waitForText("¥ 22.00     可用水票 8 张");
        assertTrue(texts().contains("贵州省贵阳市乌当区新添大道北段 88 号"));
        // days from today (tomorrow after 21:00) up to two days ahead, within the month; hours from the next one to 22:00
        LocalDateTime now = LocalDateTime.now();
        // Worked case: at 21:30 on the 30th of a 31-day month, first is the 31st. max is the 1st
        // of the next month, so last is cut back to the 31st and the day list holds one entry.
        LocalDate first = now.toLocalDate().plusDays(now.getHour() >= 21 ? 1 : 0);
        LocalDate max = now.toLocalDate().plusDays(2);
        LocalDate last = max.getMonth() == first.getMonth() ? max : first.withDayOfMonth(first.lengthOfMonth());
        SelectView month = (SelectView) top().findViewById(R.id.TimeSelectView_Month);
        SelectView day = (SelectView) top().findViewById(R.id.TimeSelectView_Day);
        SelectView hour = (SelectView) top().findViewById(R.id.TimeSelectView_Time);
        assertEquals(first.getMonthValue() + "月", month.itemTitleLabel.getText().toString());
        List<String> days = new ArrayList<String>();
        for (LocalDate d = first; !d.isAfter(last); d = d.plusDays(1)) {
            days.add(d.getDayOfMonth() + "日");
        }
        assertEquals(days, day.itemTitleArr);
        // A day other than today starts at 08:00. Today starts one hour after max(now, 7). At
        // 10:15 from is 11; at 05:00 it is max(5,7)+1 = 8.
        int from = first.equals(now.toLocalDate()) ? Math.max(now.getHour(), 7) + 1 : 8;
        assertEquals(String.format("%02d:00", from), hour.itemTitleArr.get(0));
        // The hours run from `from` to 22 inclusive, which is 23 - from entries. For from = 11
        // that is 12 entries, 11:00 to 22:00.
        assertEquals(23 - from, hour.itemTitleArr.size());
        choose(day, last.getDayOfMonth() + "日");
        // Choosing the last day resets the hour list. It keeps the late start only when last is
        // today, meaning the list has a single day.
        assertEquals(String.format("%02d:00", last.equals(first) ? from : 8), hour.itemTitleArr.get(0));
        choose(hour, "22:00");
        click("送水地址");
        waitForText("陈仓管");
        tapRow((ListView) top().findViewById(R.id.ListView), 1);
        waitForText("贵州省贵阳市云岩区中华北路 200 号仓库");
        submit(3, "放门口");
        waitForText("查看我的订单");
        Map<String, Object> order = lastOrder();
        // The server held 12 orders before this one, so the new order gets ID 13.
        assertEquals(13, order.get("ID"));
        // 8 tickets minus the 3 ordered leaves 5.
        assertEquals(5, server.unusedTickets("bc1", 2));
        // The address and name come from the sub-account row picked on the 送水地址 page, not from the
        // main account. The time joins the last day with the chosen 22:00.
        assertEquals(Arrays.asList(2, 3, "陈仓管", "中华北路 200 号仓库", "放门口", last + " 22:00:00"), Arrays.asList(
                order.get("GoodsID"), order.get("Quantity"), order.get("MemberName"), order.get("Address"),
                order.get("Info"), order.get("AppointmentTime")));
        click("查看我的订单");
        waitForText("13");
        List<String> texts = texts();
        // In the order list, the two texts after the order ID are its status and its goods name. A
        // new order starts as 指派中.
        assertEquals("指派中", texts.get(texts.indexOf("13") + 1));
        assertEquals("矿泉水 18.9L", texts.get(texts.indexOf("13") + 2));
    }

    @Test
    public void subAccountOrdersToItsOwnAddressAndCannotSpendMoreTicketsThanItsCompanyHolds() {
        login("bc1sub1", "123456");
        waitForText("纯净水 18.9L");
        tapRow((ListView) page("订水").findViewById(R.id.ListView), 0);
        // This sub-account sees its company's 20 tickets for goods 1.
        waitForText("¥ 18.00     可用水票 20 张");
        assertTrue(texts().contains("贵州省贵阳市乌当区新添大道北段 88 号 1 楼前台"));
        // 21 is one more than the 20 tickets held, so the server refuses the order.
        submit(21, "");
        waitForText("水票不足，纯净水 18.9L 可用水票 20 张");
        // The refusal leaves the ticket count and the order count unchanged.
        assertEquals(20, server.unusedTickets("bc1", 1));
        assertEquals(12, server.orders.size());
        submit(2, "");
        waitForText("订水成功");
        // 20 minus the 2 ordered leaves 18.
        assertEquals(18, server.unusedTickets("bc1", 1));
        assertEquals(Arrays.asList(1, "刘前台", "新添大道北段 88 号 1 楼前台", 2),
                Arrays.asList(lastOrder().get("BigCustomerSubID"), lastOrder().get("MemberName"),
                        lastOrder().get("Address"), lastOrder().get("Quantity")));
        click("查看我的订单");
        final ListView mine = (ListView) top().findViewById(R.id.ListView);
        waitUntil(() -> ids(mine).size() > 0);
        // The sub-account's own order list holds only its orders, newest first: the new 13, then
        // 5.
        assertEquals(Arrays.asList(13, 5), ids(mine));
        idle(1000);
        click("返回");
        // After 返回 there is no page left on top of the tabs.
        assertEquals(null, top());
    }

    @Test
    public void orderListShowsEachStatusPageByPageAndOpensTheDetailsAndTheDeliveryMap() {
        login("bc1", "123456");
        click("我的订单");
        ListView all = tab(0);
        // The all-orders tab loads five per page, newest ID first.
        assertEquals(Arrays.asList(11, 10, 9, 8, 7), ids(all));
        scrollUntil(all, 11);
        assertEquals(Arrays.asList(11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1), ids(all));
        // on to the third tab while the second still loads: each shows its own orders
        tapTab(1);
        tapTab(2);
        final ListView delivering = tabList(2);
        waitUntil(() -> ids(delivering).size() > 0);
        assertEquals(Arrays.asList(9), ids(delivering));
        // Tab 1 shows pending orders, tab 2 delivering ones and tab 3 finished ones. Each tab
        // lists only its status.
        assertEquals(Arrays.asList(11, 10), ids(tab(1)));
        ListView done = tab(3);
        scrollUntil(done, 7);
        assertEquals(Arrays.asList(8, 7, 6, 5, 3, 2, 1), ids(done));
        tab(2);
        // The delivering row shows its ID, status, barrel count and paid amount.
        assertTrue(texts().containsAll(Arrays.asList("9", "配送中", "共 2 桶，实付金额 ", "￥ 36.00")));

        tapRow(delivering, 0);
        waitForText("收货人：张经理");
        assertTrue(texts().containsAll(Arrays.asList("订单详细", "配送中", "特殊要求：请上楼送到 3 楼",
                "预约时间：2024-06-12 10:00:00", "指定水站：乌当区新添水站")));
        click("返回");
        // Each row has its own buttons for receiving and delivery info, opened here without
        // tapping the row.
        delivering.getChildAt(0).findViewById(R.id.CellReceiveInfoBtn).performClick();
        waitForText("张经理，13800000001");
        assertTrue(texts().containsAll(Arrays.asList("收货信息", "贵州省贵阳市乌当区新添大道北段 88 号", "请上楼送到 3 楼")));
        click("返回");
        delivering.getChildAt(0).findViewById(R.id.CellDistributionInfoBtn).performClick();
        waitForText("李师傅，13900000009");
        assertTrue(texts().contains("贵阳市乌当区新添大道北段 120 号"));
        MapView map = (MapView) top().findViewById(R.id.MapView);
        assertTrue(map.isShown());
        BaiduMap baiduMap = map.getMap();
        // One marker for each of the two points shown on the delivery page.
        assertEquals(2, baiduMap.getMarkers().size());
        assertEquals(26.6301, baiduMap.getMarkers().get(0).getPosition().latitude, 1e-4);
        assertEquals(106.7523, baiduMap.getMarkers().get(0).getPosition().longitude, 1e-4);
        assertEquals(26.6215, baiduMap.getMarkers().get(1).getPosition().latitude, 1e-4);
        assertEquals(106.7410, baiduMap.getMarkers().get(1).getPosition().longitude, 1e-4);
        // about 1.5 km apart: the 2 km step of the zoom table
        assertEquals(16f, baiduMap.getMapStatus().zoom, 0f);
        // The map centres on the midpoint: (26.6301 + 26.6215) / 2 = 26.6258.
        assertEquals(26.6258, baiduMap.getMapStatus().target.latitude, 1e-4);
        click("返回");
        // Leaving the page clears the markers from the map.
        assertTrue(baiduMap.getMarkers().isEmpty());

        ListView pending = tab(1);
        pending.getChildAt(0).findViewById(R.id.CellDistributionInfoBtn).performClick();
        // A pending order has no courier and no station assigned, so the map stays hidden.
        waitForText("未指派");
        assertTrue(texts().contains("未分配水站"));
        assertTrue(!top().findViewById(R.id.MapView).isShown());
        click("返回");

        // the sign-in expires: the login page shows with no loading left over it
        synchronized (server.lock) {
            // The write is made under the server's lock, so the server cannot read the token while
            // it is being changed.
            server.account("bc1").put("Token", "expired");
        }
        // The next request carries the stale token, and the app answers by showing the login page.
        tapRow(pending, 0);
        waitUntil(() -> page("UserLogin") != null);
        assertTrue(!texts().contains("加载中..."));
        // another account signs in: a tab it opens shows none of the last account's orders
        login("bc1sub1", "123456");
        click("返回");
        tapTab(2);
        settle();
        // Tab 2's list no longer holds order 9 from the previous account.
        assertTrue(!ids(delivering).contains(9));
    }
}
