/*
 * Tests sub-account management, messages and feedback from the personal centre against the stub
 * server. Helpers sign in and open a centre row, scroll lists to an exact adapter count, pick
 * SelectView options, fill and save the sub-account form, and wait for a page's load to finish.
 * The message tests find the page's WebView and read the HTML it was given with
 * loadDataWithBaseURL. Server lists such as sub-accounts, replies and complaints are read or
 * changed under the server's lock.
 */
package android.fly.com.flybigcustomer;

import android.content.ContentValues;
import android.fly.com.flybigcustomer.mode.Config;
import android.fly.com.flybigcustomer.myui.MyFragment;
import android.fly.com.flybigcustomer.myview.SelectView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubserver.FlyServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sub-accounts, messages, feedback. */
public class SubMessageFeedbackTest extends AppTest {

    /** Signs in and opens a row of the personal centre. */
    private MyFragment open(String userName, String row) {
        login(userName, "123456");
        click("个人中心");
        waitForText("我的消息");
        click(row);
        // 600 ms lets the opened page show before it is returned as top().
        idle(600);
        return top();
    }

    /** Scrolls a list to show this row, as a swipe does, and waits until it holds this many rows. */
    private void scroll(final ListView listView, int row, final int count) {
        // Moves to the row first, then waits for the next page load. The count must be exact, so a
        // list that loads too many rows also fails.
        scroll(listView, row);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return listView.getAdapter().getCount() == count;
            }
        });
    }

    private void scroll(ListView listView, int row) {
        // setSelection jumps straight to the row. The short idle lets the list lay out and ask for
        // more rows.
        listView.setSelection(row);
        idle(100);
    }

    /** Lets a page start its delayed load and waits until the loading sign is gone. */
    private void loaded() {
        // The wait comes first so the delayed load has started. Otherwise the check could pass
        // before 加载中... ever appears.
        idle(600);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return find("加载中...") == null;
            }
        });
    }

    private Callable<Boolean> badge(final String count) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // True only with no page open and the 我的消息 row showing this count.
                return top() == null && texts(row("我的消息")).contains(count);
            }
        };
    }

    /** Picks options of a SelectView in its pop-up. */
    private void select(int... options) {
        SelectView select = (SelectView) top().findViewById(R.id.KindSelectView);
        select.itemTitleBtn.performClick();
        for (int option : options) {
            // Each index taps one option in order, so several indexes choose several options.
            select.itemBtnArr.get(option).performClick();
        }
        click("确定");
    }

    /** Fills the sub-account form: all fields when a user name is given, the passwords when one is given. */
    private void fillSub(String userName, String password, String name) {
        MyFragment form = top();
        // Passing null for the user name leaves the name, mobile and address fields as they are.
        if (userName != null) {
            type(form, R.id.CellUserName, userName);
            type(form, R.id.CellName, name);
            type(form, R.id.CellMobile, "13900000099");
            type(form, R.id.CellAddress, "科技园 1 号");
        }
        if (password != null) {
            type(form, R.id.CellPasswrod, password);
            type(form, R.id.CellPasswrod2, password);
        }
    }

    /** Saves the sub-account form, waits until it closed and the list reloaded. */
    private void save() {
        final MyFragment form = top();
        click("保存");
        click("确定");
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The form counts as closed once another page, or none, is on top.
                return top() != form;
            }
        });
        loaded();
    }

    /** Taps a button of the sub-account row that shows this name. */
    private void subButton(String name, String button) {
        List<View> views = new ArrayList<View>();
        // Gathers every view of the row. Each is cast to TextView, and the one whose text matches
        // the button label is clicked.
        collect(row(name), new ArrayList<String>(), views);
        for (View view : views) {
            if (button.equals(((TextView) view).getText().toString())) {
                view.performClick();
            }
        }
        idle(600);
    }

    @Test
    public void subAccountsPageByPageAddEditDelete() {
        synchronized (server.lock) {
            for (int i = 3; i <= 12; i++) {
                // Copies the sub-account at index 1 as a template and gives it a new ID, user name
                // and name.
                Map<String, Object> sub = new HashMap<String, Object>(server.subAccounts.get(1));
                sub.put("ID", i);
                sub.put("UserName", "bc1sub" + i);
                sub.put("Name", "收货人" + i);
                server.subAccounts.add(sub);
            }
        }
        open("bc1", "子账号管理");
        waitForText("刘前台");
        ListView listView = list(top());
        // The first page shows 11 entries in the adapter. Scrolling brings 13, and after the new
        // account is saved, 14.
        assertEquals(11, listView.getCount());
        scroll(listView, 10, 13);
        scroll(listView, 12);
        assertTrue(texts().contains("收货人12"));

        // add one with its region: 广东省 深圳市 南山区
        click("添加子账户");
        idle(600);
        fillSub("bc1sub13", "abc123", "王新");
        top().findViewById(R.id.CellDistrict).performClick();
        ViewGroup picker = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // One index for each of the three region lists, tapped from left to right. The third
        // button of the header then confirms the choice.
        int[] region = {2, 1, 2};
        for (int i = 0; i < 3; i++) {
            ((ListView) ((ViewGroup) picker.getChildAt(1)).getChildAt(i)).performItemClick(null, region[i], region[i]);
        }
        ((ViewGroup) picker.getChildAt(0)).getChildAt(2).performClick();
        save();
        scroll(listView, 10, 14);
        scroll(listView, 13);
        assertTrue(texts(row("王新")).contains("广东省深圳市南山区科技园 1 号"));
        assertEquals("南山区", server.account("bc1sub13").get("District"));
        // The server stores the MD5 of the password, not the password itself.
        assertEquals(FlyServer.md5("abc123"), server.account("bc1sub13").get("Password"));

        // edit one keeping its password (#########), then another changing it
        scroll(listView, 0);
        subButton("刘前台", "编辑");
        assertTrue(texts().contains("贵州省 贵阳市 乌当区"));
        // When editing, the password field shows a fixed mask instead of the stored password.
        assertEquals("#########", ((TextView) top().findViewById(R.id.CellPasswrod)).getText().toString());
        fillSub("bc1sub1", null, "刘前台二");
        save();
        assertTrue(texts(row("刘前台二")).contains("贵州省贵阳市乌当区科技园 1 号"));
        // Saving with the mask left in place keeps the old password.
        assertEquals(FlyServer.md5("123456"), server.account("bc1sub1").get("Password"));
        subButton("陈仓管", "编辑");
        // Only the two password fields change here.
        fillSub(null, "xyz789", null);
        save();
        assertEquals(FlyServer.md5("xyz789"), server.account("bc1sub2").get("Password"));

        // delete one after the confirm dialog
        subButton("刘前台二", "删除");
        assertTrue(texts().contains("确认删除？"));
        click("确定");
        loaded();
        assertTrue(find("刘前台二") == null && find("陈仓管") != null);
        // The server no longer holds the deleted sub-account.
        assertNull(server.account("bc1sub1"));

        // the new sub-account signs in
        click("返回");
        click("退出账户");
        click("确定");
        // The account just created can sign in with the password set on the form.
        login("bc1sub13", "abc123");
        waitForText("王新");
        assertTrue(texts().contains("广东省深圳市南山区科技园 1 号"));
    }

    /** The WebView of the top page, once its HTML is loaded. */
    private WebView webView() {
        final List<WebView> webViews = new ArrayList<WebView>();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Cleared on every poll, so views found in earlier attempts do not pile up.
                webViews.clear();
                webViews(top().getView(), webViews);
                return webViews.size() > 0 && shadowOf(webViews.get(0)).getLastLoadDataWithBaseURL() != null;
            }
        });
        return webViews.get(0);
    }

    private void webViews(View view, List<WebView> found) {
        if (view instanceof WebView) {
            found.add((WebView) view);
        } else if (view instanceof ViewGroup) {
            // Searches depth-first, so the first WebView found is the first in layout order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                webViews(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    private String html() {
        return shadowOf(webView()).getLastLoadDataWithBaseURL().data;
    }

    /** The server's reply of this account to this message. */
    private Map<String, Object> reply(int accountId, int messageId) {
        synchronized (server.lock) {
            for (Map<String, Object> reply : server.messageReplies) {
                // Reads through Number, so Integer and Long values both match.
                if (((Number) reply.get("BigCustomerID")).intValue() == accountId
                        && ((Number) reply.get("BigCustomerMessageID")).intValue() == messageId) {
                    return reply;
                }
            }
        }
        // Returns null when the account has not replied to this message.
        return null;
    }

    @Test
    public void messagesPageByPageReadFollowLinkAndAutoReply() {
        ContentValues config = new ContentValues();
        // With a font size of 20, the message CSS becomes font-size 20px with a line height of
        // 24px.
        config.put("FontSize", 20);
        new Config(index).change(config);
        open("bc1", "我的消息");
        waitForText("六月水票优惠");
        assertTrue(texts(row("六月水票优惠")).contains("处理：未处理"));
        ListView listView = list(top());
        scroll(listView, 9, 11);
        scroll(listView, 10);
        assertTrue(texts(row("欢迎使用大客户订水服务")).contains("处理：已处理"));

        scroll(listView, 8);
        click("端午节配送安排");
        String html = html();
        assertTrue(html.contains("<div id=\"Title\">端午节配送安排</div>"));
        assertTrue(html.contains("<div id=\"Info\">配送部&nbsp;&nbsp;2024-05-20</div>"));
        assertTrue(html.contains("<p>端午节期间正常配送，请提前一天预约。</p>"));
        assertTrue(html.contains("#Content{font-size:20px; line-height:24px;}"));

        // a tap on the link in the content opens the page it names: message 2
        WebView webView = webView();
        // Calls the WebViewClient directly, as a tap on the link in the page would.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                "http://203.0.113.10/?Controller=BigCustomerMessageShow&BigCustomerMessageID=2");
        idle(600);
        // The same page now shows message 2 instead of the first one opened.
        assertTrue(html().contains("<div id=\"Title\">水票使用说明</div>"));

        // leaving the two plain messages replies to them; the list and the badge follow
        click("返回");
        idle(600);
        click("返回");
        loaded();
        assertTrue(texts(row("水票使用说明")).contains("处理：已处理"));
        assertTrue(texts(row("端午节配送安排")).contains("处理：已处理"));
        // Leaving an unanswered plain message makes the app send 自动回复 for it.
        assertEquals("自动回复", reply(1, 2).get("Reply"));
        assertEquals("自动回复", reply(1, 3).get("Reply"));
        click("返回");
        // Back on the centre, the badge shows 6 unread messages.
        waitUntil(badge("6"));
    }

    /** Opens the reply tab of the message shown, picks these options, writes a reply and submits it. */
    private void answer(String reply, int... options) {
        // Waits until the message HTML has loaded before switching to the reply tab.
        html();
        click("消息回复");
        select(options);
        type(top(), R.id.Content, reply);
        click("提交回复");
        click("确定");
        waitForText("我的回复");
        assertNull(find("提交回复"));
    }

    @Test
    public void questionsAnsweredOnceWithOneOrSeveralOptions() {
        open("bc2", "我的消息");
        waitForText("六月水票优惠");
        scroll(list(top()), 6);
        click("配送时间意向调查");
        html();
        click("返回");
        // Leaving a question without a reply asks first. 回复 then opens the reply.
        assertTrue(texts().contains("您尚未回复该消息，确认返回吗？"));
        click("回复");
        // Options 0 and 2 are shown joined as 周一，周五 and reach the server as a JSON array.
        answer("周末不在", 0, 2);
        assertTrue(texts().containsAll(Arrays.asList("哪几天方便收货？", "周一，周五", "周末不在")));
        assertEquals("[\"周一\",\"周五\"]", reply(2, 5).get("AskChoose"));
        click("返回");
        idle(600);

        click("服务满意度调查");
        answer("", 1);
        assertTrue(texts().containsAll(Arrays.asList("您对送水服务满意吗？", "一般")));
        assertEquals("[\"一般\"]", reply(2, 4).get("AskChoose"));
        click("返回");
        idle(600);
        click("服务满意度调查");
        waitForText("一般");
        // A question already answered shows the reply and no submit button, so it can be answered
        // only once.
        assertNull(find("提交回复"));
        click("返回");
        idle(600);
        click("返回");
        // This account's badge shows 9.
        waitUntil(badge("9"));
    }

    @Test
    public void feedbackSentAndListedWithReplies() {
        open("bc1", "意见反馈");
        // Option 1 is the 性能问题 kind, which the list row and the server record both show.
        select(1);
        type(top(), R.id.Content, "下单页面打开很慢。");
        click("提交");
        waitForText("下单页面打开很慢。");
        assertTrue(texts(row("下单页面打开很慢。")).containsAll(Arrays.asList("性能问题", "张经理", "等待回复")));
        scroll(list(top()), 2);
        assertTrue(texts(row("上周送水晚到了两个小时。")).containsAll(
                Arrays.asList("客服小周", "非常抱歉，已提醒水站按预约时间送达。", "客服中心")));
        synchronized (server.lock) {
            // The new complaint is appended after the two the server already holds.
            assertEquals("性能问题", server.complaints.get(2).get("Kind"));
            assertEquals("下单页面打开很慢。", server.complaints.get(2).get("Content"));
        }
    }

    @Test
    public void formsRefuseMistakes() {
        open("bc1", "子账号管理");
        click("添加子账户");
        idle(600);
        fillSub("bc1sub13", "abc123", "王新");
        // The second password differs by one character, so saving is refused.
        type(top(), R.id.CellPasswrod2, "abc124");
        click("保存");
        assertTrue(texts().contains("两次输入的密码不一致！"));
        click("返回");
        click("返回");
        click("意见反馈");
        // Submitting with empty content is refused.
        click("提交");
        assertTrue(texts().contains("请输入投诉内容！"));
        // Neither refused form reached the server: no new account and still two complaints.
        assertNull(server.account("bc1sub13"));
        synchronized (server.lock) {
            assertEquals(2, server.complaints.size());
        }
    }
}
