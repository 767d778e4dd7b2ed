/*
 * Checks the update prompt shown on resume: a server VersionCode of 3 offers 1.2 and its download
 * link, while VersionCode 1 offers nothing.
 */
package android.fly.com.flybigcustomer;

import android.content.Intent;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UpdateTest extends AppTest {

    private void resumeAndWait() throws Exception {
        controller.pause().resume();
        // Pause and resume start the version check; three idle seconds and settle let its dialog
        // appear.
        idle(3000);
        settle();
    }

    @Test
    public void newerVersionIsOfferedAfterEachResumeAndTheSameVersionIsNot() throws Exception {
        server.app.put("VersionCode", 3);
        server.app.put("VersionName", "1.2");
        resumeAndWait();
        assertTrue(texts().contains("发现新版本 1.2"));
        click("立即更新");
        Intent download = shadowOf(index).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(server.baseUrl() + server.app.get("DownloadUrl"), download.getDataString());

        server.app.put("VersionCode", 1);
        resumeAndWait();
        assertNull(find("立即更新"));
    }
}
