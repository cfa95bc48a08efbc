/*
 * Checks that the single configuration item is read, completed and written back consistently by
 * the phone screen, its preview, the watch settings pages and the watch face service. Each test
 * prepares state through Hosts: starting the watch face, seeding keys with putConfig, or opening
 * the phone screen. It then acts on a control, or on UserConfiguration directly, and advances the
 * main looper. Finally it inspects the stored DataMap or private fields read by reflection. The
 * timing assertions depend on how far Hosts.idleFor moves the looper clock, so the millisecond
 * values here mark out the windows under test.
 */
package fr.braratec.pictureswatchface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.Wearable;

import fr.braratec.pictureswatchface.shared.UserConfiguration;
import fr.braratec.pictureswatchface.utils.WatchFaceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The configuration shared by the phone screen, its preview, the watch settings and the watch face. */
@RunWith(RobolectricTestRunner.class)
public class ConfigSyncTest {

    @Test
    public void p1_phoneScreenLoadsTheWatchConfiguration() {
        // The watch face starts first, so its defaults are already stored when putConfig
        // overwrites the two keys.
        Hosts.startWatchFace(400);
        Hosts.putConfig("ALPHA", 128, "ENABLE_DATE", 0);
        PicturesWatchFaceConfigActivity phone = Hosts.openPhoneScreen();
        // The seek bar shows an index rather than the raw alpha, so the stored 128 is expected to
        // appear as position 2. ENABLE_DATE at 0 must hide the date format spinner.
        assertEquals(2, ((SeekBar) phone.findViewById(R.id.seekBar_alpha)).getProgress());
        assertFalse(((CheckBox) phone.findViewById(R.id.checkBox_display_date)).isChecked());
        assertEquals(View.GONE, phone.findViewById(R.id.spinner_dateformat).getVisibility());
    }

    @Test
    public void p1_missingKeysAreFilledAndWrittenBack() {
        // No watch face runs here, so any keys that get filled in can only come from the phone
        // screen itself.
        Hosts.putConfig("ALPHA", 128);
        Hosts.openPhoneScreen();
        DataMap stored = Hosts.storedConfig();
        assertEquals(128, stored.getInt("ALPHA"));
        // The default colour comes from a resource rather than a literal, so this check follows
        // whatever the resource holds.
        assertEquals(RuntimeEnvironment.getApplication().getColor(R.color.config_default_seconds_circle), stored.getInt("SECONDS_COLOR"));
        assertEquals(0, stored.getStringArray("APPLICATIONS").length);
    }

    @Test
    public void p1_withoutPeerIdTheNoDeviceDialogShows() {
        // The activity is built without the companion intent, so it has no PEER_ID extra.
        PicturesWatchFaceConfigActivity phone = Robolectric.buildActivity(PicturesWatchFaceConfigActivity.class).setup().get();
        Hosts.draw(phone.getWindow().getDecorView());
        // The first frame is drawn and 200 ms pass before the test looks for the dialog.
        Hosts.idleFor(200);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.title_no_device_connected),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void p2_w3_aPhoneChangeReachesTheWatchFaceAndThePreview() {
        Hosts.WatchFace face = Hosts.startWatchFace(400);
        PicturesWatchFaceConfigActivity phone = Hosts.openPhoneScreen();
        // Ticking the box is expected to store ENABLE_CIRCLES_BLUR as 1. Both the watch face
        // engine and the preview must show it as a mask filter on their hours circle paint.
        phone.findViewById(R.id.checkBox_circlesBlur).performClick();
        // The change travels through asynchronous data layer callbacks, so the test polls instead
        // of asserting at once.
        Hosts.waitFor(() -> face.<Paint>field("mHoursCirclePaint").getMaskFilter() != null);
        assertNotNull(ReflectionHelpers.<Paint>getField(phone.findViewById(R.id.view_preview), "mHoursCirclePaint").getMaskFilter());
        assertEquals(1, Hosts.storedConfig().getInt("ENABLE_CIRCLES_BLUR"));
    }

    @Test
    public void watchSettingsWritesReachTheWatchFace() {
        Hosts.WatchFace face = Hosts.startWatchFace(400);
        PicturesWatchFaceSettingsPagesActivity settings = WatchSettingsTest.openSettings();
        // Clicking the settings row that WatchSettingsTest.row picks must end with the watch face
        // drawing its hours circle with a round stroke cap.
        WatchSettingsTest.row(settings, 0, 8).performClick();
        Hosts.waitFor(() -> face.<Paint>field("mHoursCirclePaint").getStrokeCap() == Paint.Cap.ROUND);
    }

    /**
     * Builds a UserConfiguration around the given client, starting from the given map.
     */
    private static UserConfiguration configuration(GoogleApiClient client, DataMap map) {
        return new UserConfiguration(RuntimeEnvironment.getApplication(), client, map);
    }

    @Test
    public void protectionWindowSendsTheFirstChangeAtOnceAndMergesTheNext() {
        GoogleApiClient client = Hosts.client();
        List<DataMap> puts = new ArrayList<>();
        // Records the map of every data-changed event, so the size of puts counts the writes that
        // actually went out.
        Wearable.DataApi.addListener(client, events -> events.forEach(e -> puts.add(
                com.google.android.gms.wearable.DataMapItem.fromDataItem(e.getDataItem()).getDataMap())));
        UserConfiguration configuration = configuration(client, new DataMap());
        configuration.setAlpha(100);
        Hosts.idleFor(50);
        // Starting from an empty map, the first change goes out within 50 ms.
        assertEquals(1, puts.size());

        configuration.setAlpha(110);
        configuration.setClockSize(70);
        Hosts.idleFor(100);
        // Two changes made 50 to 150 ms after the first send are held back, while the local value
        // already reads 110.
        assertEquals(1, puts.size());
        assertEquals(110, configuration.getAlpha());
        Hosts.idleFor(500);
        assertEquals(2, puts.size());
        // After another 500 ms a single second put carries both held changes: ALPHA 110 and
        // CLOCK_SIZE 70.
        assertEquals(110, puts.get(1).getInt("ALPHA"));
        assertEquals(70, puts.get(1).getInt("CLOCK_SIZE"));

        configuration.setAlpha(120);
        Hosts.idleFor(50);
        // 650 ms after the first send the window has passed, so a new change is sent at once again
        // as the third put.
        assertEquals(3, puts.size());

        // Changes made while a flush is on its way: the first goes at once, the next is held.
        configuration.setClockSize(80);
        // Another 400 ms lets the held CLOCK_SIZE change come close to due. runOneTask then runs
        // only the next queued looper task, without moving time further.
        Hosts.idleFor(400);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).runOneTask();
        configuration.setAlpha(130);
        configuration.setClockSize(90);
        Hosts.idleFor(600);
        // Only the final outcome is checked: the last values, 130 and 90, end up stored, so no
        // held change is lost.
        assertEquals(130, Hosts.storedConfig().getInt("ALPHA"));
        assertEquals(90, Hosts.storedConfig().getInt("CLOCK_SIZE"));
    }

    @Test
    public void aChangeIsDroppedWhileDisconnected() {
        GoogleApiClient client = Hosts.client();
        client.disconnect();
        UserConfiguration configuration = configuration(client, new DataMap());
        configuration.setAlpha(100);
        Hosts.idleFor(600);
        // Built from an empty map, the configuration reports 255 for ALPHA. With a disconnected
        // client the setter leaves it there and stores nothing.
        assertEquals(255, configuration.getAlpha());
        assertFalse(Hosts.storedConfig().containsKey("ALPHA"));
    }

    @Test
    public void theWatchFaceFillsOnlyTheMissingKeys() {
        // Two keys are seeded before the watch face starts. Starting it must keep them and add
        // defaults only for the keys that are missing.
        Hosts.putConfig("ALPHA", 100, "CLOCK_COLOR", Color.RED);
        Hosts.startWatchFace(400);
        DataMap stored = Hosts.storedConfig();
        assertEquals(100, stored.getInt("ALPHA"));
        assertEquals(Color.RED, stored.getInt("CLOCK_COLOR"));
        assertEquals(RuntimeEnvironment.getApplication().getColor(R.color.config_default_hours_circle), stored.getInt("HOURS_COLOR"));
        assertEquals(12, stored.getInt("CIRCLE_SIZE"));
    }
}
