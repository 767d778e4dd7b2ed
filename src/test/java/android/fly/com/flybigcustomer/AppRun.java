package android.fly.com.flybigcustomer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The README's start command: the app under Robolectric against the server replacement.
 * With -Dapp.user and -Dapp.password it signs in and opens 个人中心. Prints the screen's texts and writes target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun extends AppTest {

    @Test
    public void run() throws Exception {
        String userName = System.getProperty("app.user");
        if (userName != null) {
            login(userName, System.getProperty("app.password", ""));
            index.mTabHost.setCurrentTab(3);
            idle(1000);
        }
        View activityView = index.getWindow().getDecorView();
        // the splash ended gone with its faded-out animation kept; Robolectric's canvas would draw it again
        index.findViewById(R.id.EnterContent).clearAnimation();
        List<String> activityTexts = new ArrayList<String>();
        collect(activityView, activityTexts, null);
        System.out.println("Screen texts: " + activityTexts);
        Bitmap bitmap = Bitmap.createBitmap(activityView.getWidth(), activityView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        activityView.draw(canvas);
        View dialogView = screen();
        if (dialogView != activityView) {
            System.out.println("Dialog texts: " + texts());
            canvas.drawColor(0x80000000);
            canvas.translate((bitmap.getWidth() - dialogView.getWidth()) / 2f, (bitmap.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        FileOutputStream output = new FileOutputStream("target/screen.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        output.close();
        System.out.println("Screen picture: target/screen.png");
    }
}
