/*
 * Checks how the app reports the device's GPS position to the server. Each fix is fed through
 * Robolectric's LocationManager shadow after the clock has moved on. The tests then look at the
 * Latitude and Longitude strings that the stub server stores on the account. They cover a new
 * position, a repeated one, and no reports after signing out or after the activity is destroyed.
 */
package android.fly.com.flybigcustomer;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import org.junit.Test;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class PositionTest extends AppTest {

    /** Places the device as its GPS would, a minute after the last fix. */
    private void place(double latitude, double longitude) {
        idle(61000);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Both the wall-clock time and the elapsed-realtime stamp are taken from the current
        // clocks, so the fix carries the moment it is fed in.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) index.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    @Test
    public void signedInDeviceReportsEachNewPositionOnly() {
        // A fix before login gives the app a known earlier position.
        place(26.1, 106.1);
        login("bc1", "123456");
        final Map<String, Object> account = server.account("bc1");
        place(26.6, 106.7);
        // The server stores the coordinates as strings, so the test compares against "106.7".
        waitUntil(() -> "106.7".equals(account.get("Longitude")));
        assertEquals("26.6", account.get("Latitude"));

        // Resetting the stored value shows whether the next, identical fix is sent again.
        account.put("Longitude", "0");
        place(26.6, 106.7);
        settle();
        // The same position is not reported again.
        assertEquals("0", account.get("Longitude"));

        click("个人中心");
        click("退出账户");
        click("确定");
        place(26.9, 106.9);
        settle();
        // Once signed out, new positions no longer reach the account.
        assertEquals("0", account.get("Longitude"));
    }

    @Test
    public void closedAppReportsNoMorePositions() {
        login("bc1", "123456");
        Map<String, Object> account = server.account("bc1");
        Object longitude = account.get("Longitude");
        // Pausing, stopping and destroying the activity must stop the location updates.
        controller.pause().stop().destroy();
        place(26.8, 106.8);
        settle();
        assertEquals(longitude, account.get("Longitude"));
    }
}
