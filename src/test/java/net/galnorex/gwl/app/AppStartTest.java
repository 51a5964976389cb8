/*
 * Starts the app the way the launcher does, through the manifest's launch intent. It checks the
 * bottom navigation tabs and the URL loaded for each page, draws the first screen to an image and
 * switches to the buy-car tab. A second test recreates the main activity and checks that only the
 * home fragment stays visible.
 */
package net.galnorex.gwl.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, as Android does it: the launcher activity of the manifest under the real MyApplication.
 * Also the README's start example: it draws the first screen to target/screen.png and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void launcherShowsFourTabsWithTheirPages() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MyApplication);
        // The launcher class comes from the manifest's launch intent rather than from a fixed
        // class, so the test follows whatever the manifest declares.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<?> launcher = Class.forName(launch.getComponent().getClassName());
        MainActivity main = (MainActivity) Robolectric.buildActivity(launcher.asSubclass(Activity.class), launch).setup().get();

        BottomNavigationView navigation = main.findViewById(R.id.navigation);
        Menu tabs = navigation.getMenu();
        assertEquals(4, tabs.size());
        String home = app.getString(R.string.url_home);
        // The home tab's WebView must have loaded `R.string.url_home` right after setup.
        assertEquals(home, shadowOf(main.currentWebView()).getLastLoadedUrl());

        View screen = main.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and drawing into it renders the whole
        // window.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder has to exist there.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder shown = new StringBuilder();
        // Joins the tab titles with " | ", with no separator before the first one.
        for (int i = 0; i < tabs.size(); i++) {
            shown.append(i == 0 ? "" : " | ").append(tabs.getItem(i).getTitle());
        }
        System.out.println(launcher.getSimpleName() + " \"" + main.getTitle() + "\", tabs: " + shown
                + ", page: " + home + " (drawn to target/screen.png)");

        navigation.setSelectedItemId(R.id.navigation_buycar);
        // Idling lets the queued fragment switch run before the current fragment and title are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(main.buyCarFragment, main.currentFragment);
        assertEquals(app.getString(R.string.title_buyCar), main.getTitle().toString());
        assertEquals(app.getString(R.string.url_buycar), shadowOf(main.currentWebView()).getLastLoadedUrl());
        // Switching tabs hides the home fragment rather than removing it.
        assertTrue(main.homeFragment.isHidden());
    }

    @Test
    public void recreatedMainShowsOnlyItsHomePage() {
        // `Pages.main()` is called first so that the permission provider and the FileProvider
        // cache are set up for this test's application.
        Pages.main();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
        // After recreation, every fragment the manager restores other than home must be hidden.
        for (Fragment page : main.getSupportFragmentManager().getFragments()) {
            assertTrue(page == main.homeFragment || page.isHidden());
        }
    }
}
