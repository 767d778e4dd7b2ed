/*
 * Signs in as bc1 through the login page and opens 个人中心. Checks that the account's name and mobile
 * number appear and that the app stores the stub server's token for that account.
 */
package android.fly.com.flybigcustomer;

import android.fly.com.flybigcustomer.mode.User;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LoginTest extends AppTest {

    @Test
    public void signedInMainAccountSeesItsNameInThePersonalCentre() {
        login("bc1", "123456");
        click("个人中心");
        waitForText("张经理");
        assertTrue(texts().contains("13800000001"));
        assertEquals(server.account("bc1").get("Token"), new User(index).loginToken());
    }
}
