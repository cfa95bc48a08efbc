/*
 * Renders the watch face, the watch settings pages and the phone configuration screen under
 * Robolectric with native graphics. Each is written as a PNG through Hosts.savePng, and the value
 * that call returns is printed. Each method builds its own screen and waits until that screen has
 * content before drawing it.
 */
package fr.braratec.pictureswatchface;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts each of the three programs under Robolectric as its host does and saves its screen as a
 * PNG under target/. Not a test: the README's start commands run it by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void watchFace() throws Exception {
        Hosts.WatchFace watchFace = Hosts.startWatchFace(400);
        System.out.println("watch face drawn: " + Hosts.savePng(watchFace.holder.screen, "watch_face.png"));
    }

    @Test
    @Config(qualifiers = "w200dp-h200dp-round")
    public void watchSettings() throws Exception {
        Activity activity = Robolectric.buildActivity(PicturesWatchFaceSettingsPagesActivity.class).setup().get();
        // The wait holds until the settings list exists, so the saved image shows the page with
        // its list rather than before the list appears.
        Hosts.waitFor(() -> activity.findViewById(R.id.listView) != null);
        System.out.println("watch settings drawn: " + Hosts.savePng(Hosts.draw(activity.getWindow().getDecorView()), "watch_settings.png"));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void phoneScreen() throws Exception {
        // The watch face is started before the phone screen opens. The one-second idle lets
        // pending work settle before the decor view is drawn.
        Hosts.startWatchFace(400);
        Activity activity = Hosts.openPhoneScreen();
        Hosts.idleFor(1000);
        System.out.println("phone screen drawn: " + Hosts.savePng(Hosts.draw(activity.getWindow().getDecorView()), "phone_screen.png"));
    }
}
