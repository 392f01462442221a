/*
 * A runnable entry that drives the real app under Robolectric. It sets up the activity, drains the
 * main looper, then walks the visible view tree printing its texts and renders the decor view to a
 * PNG.
 */
package com.syvono.app.huawei2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * The start command (README): starts the shop server stand-in and points the app at it, then under
 * Robolectric creates HwApplication, launches MainActivity, prints the texts on screen and saves a
 * screenshot as target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends ShopTest {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains posted work, so texts that are set after setup appear in the output.
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        System.out.println("shop server: " + server.url());
        System.out.println("== " + activity.getApplication().getClass().getSimpleName() + " / "
                + activity.getClass().getSimpleName() + " ==");
        printTexts(root);
        // Measures and lays out at a fixed 1080x1920 so the drawing has a real size whatever the
        // test window has.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream throws if the target directory does not exist.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screenshot.png");
    }

    private static void printTexts(View view) {
        // Skips hidden subtrees: isShown is false when the view or any ancestor is not visible.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are skipped, so only labels that have content are printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            // Recurses depth first, printing in child order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
