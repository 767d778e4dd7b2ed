/*
 * Runs the app under Robolectric, optionally signs in with the app.user and app.password system
 * properties, opens 个人中心 and waits for the account's name from the stub server. It then prints the
 * screen's texts and writes target/screen.png. Runner turns on native graphics on x86_64 hosts
 * before Robolectric is configured, and run reads that same property to choose between drawing
 * through an Android Canvas and the AWT fallback in paint. paint walks the view tree and draws
 * only plain colour backgrounds and single-line text.
 */
package android.fly.com.flybigcustomer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

/**
 * The README's start command: the app under Robolectric against the server replacement.
 * With -Dapp.user and -Dapp.password it signs in and opens 个人中心. Prints the screen's texts and writes target/screen.png.
 */
@RunWith(AppRun.Runner.class)
public class AppRun extends AppTest {

    /** Draws with Robolectric's native graphics where its runtime exists (x86_64); Linux on Arm lacks it. */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            // The property has to be set before RobolectricTestRunner's constructor runs, so a
            // static helper runs inside the super call's argument.
            super(withGraphicsMode(testClass));
        }

        private static Class<?> withGraphicsMode(Class<?> testClass) {
            String arch = System.getProperty("os.arch");
            // On any other architecture the property stays unset and run takes the AWT path.
            if (arch.equals("amd64") || arch.equals("x86_64")) {
                System.setProperty("robolectric.graphicsMode", "NATIVE");
            }
            return testClass;
        }
    }

    @Test
    public void run() throws Exception {
        String userName = System.getProperty("app.user");
        if (userName != null) {
            login(userName, System.getProperty("app.password", ""));
            click("个人中心");
            // String.valueOf turns a null Name into "null", and an account the stub does not know
            // makes it wait for an empty text.
            waitForText(String.valueOf(server.account(userName) == null ? "" : server.account(userName).get("Name")));
        }
        System.out.println("Screen texts: " + texts());
        // Always the activity's decor view, even when a dialog is showing.
        View screen = index.getWindow().getDecorView();
        File file = new File("target/screen.png");
        if ("NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            // the splash ended gone with its faded-out animation kept; the canvas would draw it again
            index.findViewById(R.id.EnterContent).clearAnimation();
            // Sized to the decor view; the quality argument of 100 has no effect on lossless PNG
            // output.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            FileOutputStream output = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
            output.close();
        } else {
            // Filled white first because a TYPE_INT_RGB image starts black, and views without a
            // plain colour background draw nothing over it.
            BufferedImage image = new BufferedImage(screen.getWidth(), screen.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = image.createGraphics();
            graphics.setColor(Color.WHITE);
            graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
            paint(screen, graphics, 0, 0);
            ImageIO.write(image, "png", file);
        }
        System.out.println("Screen picture: " + file);
    }

    /** Without native graphics: each view's plain background and text where the layout put them. */
    private void paint(View view, Graphics2D graphics, int x, int y) {
        // A view that is not visible is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Positions accumulate down the tree, less the parent's scroll: a child with top 100
        // inside a parent at y 0 scrolled by 40 lands at y 60.
        x += view.getLeft() - (view.getParent() instanceof View ? ((View) view.getParent()).getScrollX() : 0);
        y += view.getTop() - (view.getParent() instanceof View ? ((View) view.getParent()).getScrollY() : 0);
        // Only a ColorDrawable, or a GradientDrawable with a solid colour, is filled; images,
        // selectors and gradients are left out.
        if (view.getBackground() instanceof ColorDrawable) {
            // The second argument keeps the Android colour's alpha channel.
            graphics.setColor(new Color(((ColorDrawable) view.getBackground()).getColor(), true));
            graphics.fillRect(x, y, view.getWidth(), view.getHeight());
        } else if (view.getBackground() instanceof GradientDrawable && ((GradientDrawable) view.getBackground()).getColor() != null) {
            graphics.setColor(new Color(((GradientDrawable) view.getBackground()).getColor().getDefaultColor(), true));
            graphics.fillRect(x, y, view.getWidth(), view.getHeight());
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            graphics.setColor(new Color(textView.getCurrentTextColor(), true));
            graphics.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, (int) textView.getTextSize()));
            // Places the baseline at (height + textSize) / 2, so a 40 px view with 20 px text gets
            // its baseline 30 px below the top; there is no wrapping and gravity is ignored.
            graphics.drawString(textView.getText().toString(), x + textView.getPaddingLeft(),
                    y + (view.getHeight() + (int) textView.getTextSize()) / 2);
        }
        // Children are painted after their parent in child order, so later views cover earlier
        // ones.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                paint(((ViewGroup) view).getChildAt(i), graphics, x, y);
            }
        }
    }
}
