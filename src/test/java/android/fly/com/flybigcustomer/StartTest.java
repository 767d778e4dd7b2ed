/*
 * Checks a first start: four tabs with 订水 selected, and the login page shown over them.
 */
package android.fly.com.flybigcustomer;

import android.fly.com.flybigcustomer.user.UserLogin;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTest {

    @Test
    public void cleanInstallShowsFourTabsUnderTheLoginPage() {
        assertTrue(texts().containsAll(Arrays.asList("订水", "我的订单", "商城", "个人中心")));
        // The 订水 tab is current before anyone signs in.
        assertEquals("订水", index.mTabHost.getCurrentTabTag());
        assertTrue(page("UserLogin") instanceof UserLogin);
        assertTrue(page("UserLogin").isVisible());
        assertTrue(find("登录") != null);
    }
}
