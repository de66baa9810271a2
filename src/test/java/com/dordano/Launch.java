/*
 * Writes a text dump and a PNG of the home screen for a person to look at, and asserts nothing.
 * The fixed qualifiers give a 360 by 640 dp screen. Native graphics mode makes drawing the decor
 * view fill the bitmap with real pixels. print walks the view tree and prints web view HTML and
 * non-empty texts, indented by depth.
 */
package com.dordano;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as Android would, against the API server stand-in, prints what its screen shows
 * and saves a picture of the window to target/screen.png. Run with: mvn -B test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Launch {

    @Test
    public void launch() throws Exception {
        HomeActivity activity = AppTest.startHome();
        System.out.println("Action bar: " + activity.getSupportActionBar().getTitle());
        System.out.println("Menu (drawer open on first run):");
        print(activity.menuFragment.getView(), "  ");
        System.out.println("Page " + activity.contentFragment.getUrl() + " (behind the drawer):");
        print(activity.contentFragment.getView(), "  ");

        View window = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so this relies on setup having laid the
        // window out.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the window: " + file.getAbsolutePath());
    }

    private static void print(View view, String indent) {
        // Hidden views and views with no visible area on screen are skipped along with all their
        // children. Web views are kept even without a visible rectangle.
        if (view == null || view.getVisibility() != View.VISIBLE
                || !(view instanceof WebView || view.getGlobalVisibleRect(new Rect()))) {
            return;
        }
        if (view instanceof WebView) {
            String html = AppTest.html((WebView) view);
            // Runs of whitespace in the HTML collapse to single spaces, so the page prints on one
            // line.
            System.out.println(indent + "[web view] " + (html == null ? "" : html.replaceAll("\\s+", " ").trim()));
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Empty text views print nothing.
            if (text.length() > 0) {
                System.out.println(indent + text);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // The indent grows only when a group has more than one child, so chains of
                // single-child wrappers print at the same depth.
                print(group.getChildAt(i), indent + (group.getChildCount() > 1 ? "  " : ""));
            }
        }
    }
}
