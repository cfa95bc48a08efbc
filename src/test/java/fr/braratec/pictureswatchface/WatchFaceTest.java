/*
 * Checks the watch face service under Robolectric. Each test starts a fresh face on a 400-pixel
 * screen, then changes its synced configuration with Hosts.putConfig or sends it channel data. The
 * outcome is read from engine fields by reflection through face.field, or from screen pixels.
 * Pixels are sampled only after invalidate and an idle loop, so the frame reflects the latest
 * configuration. Tests that select or step through pictures first fill the watch's cache with
 * cachePictures; the selection key PICTURE_CACHING_SELECTION names cache slots counted from 1.
 */
package fr.braratec.pictureswatchface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.support.wearable.watchface.CanvasWatchFaceService;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Channel;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.Wearable;

import fr.braratec.pictureswatchface.shared.WearBitmapUtils;
import fr.braratec.pictureswatchface.utils.TimeUtils;
import fr.braratec.pictureswatchface.utils.WatchFaceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** The watch face's jobs W1 to W7, started as the Wear system starts it, and the rules under them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchFaceTest {

    /**
     * Replaced before every test by start, so no engine object carries over from one test to the
     * next.
     */
    private Hosts.WatchFace face;

    @Before
    public void start() {
        face = Hosts.startWatchFace(400);
    }

    private Paint paint(String name) {
        return face.field(name);
    }

    /**
     * Forces a redraw and runs the looper before sampling, so the pixel shows the configuration
     * set just before the call rather than the previous frame.
     */
    private int pixel(int x, int y) {
        face.engine.invalidate();
        Hosts.idle();
        return face.holder.screen.getPixel(x, y);
    }

    /** Drawn pictures are filtered and dithered, so their colours come out nearly as given. */
    private static boolean near(int expected, int actual) {
        // Allows a difference of under 24 on each of red, green and blue, and ignores alpha.
        // Example: expected 0xFF00FF00 against actual 0xFF05F010 differs by 5, 15 and 16, all
        // under 24, so the two count as near.
        return Math.abs(Color.red(expected) - Color.red(actual)) < 24
                && Math.abs(Color.green(expected) - Color.green(actual)) < 24
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 24;
    }

    private static Bitmap picture(int color) {
        // A 40 by 40 picture of one colour, so any pixel sampled inside the drawn area should come
        // out close to that colour.
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** Hears what WearBitmapUtils reports. */
    private static class Listener implements WearBitmapUtils.BitmapReadyListener {
        final List<Bitmap> received = new ArrayList<>();
        /**
         * Each saved picture reports here twice, once for itself and once for its preview, which
         * is why cachePictures waits until two flags are present.
         */
        final List<WearBitmapUtils.CacheFlag> saved = new ArrayList<>();

        @Override public void onBitmapIncoming(int percent) { }
        @Override public void onBitmapReady(Bitmap bitmap) { received.add(bitmap); }
        @Override public void onBitmapLengthReady(int length) { }
        @Override public void onBitmapChannelOpened(Channel c, int index) { }
        @Override public void onBitmapSavedInCache(WearBitmapUtils.CacheFlag flag, int index) { saved.add(flag); }
        @Override public void onCachedBitmapReady(Bitmap bitmap, WearBitmapUtils.CacheFlag flag, int index) { }
    }

    /** Saves pictures in the cache one after the other, each once it and its preview are written. */
    private static void cachePictures(int... colors) {
        // Pictures are saved one at a time and each is waited for, so they take consecutive slots
        // in the order given. The tests rely on the first colour landing in slot 1, the second in
        // slot 2, and so on.
        for (int color : colors) {
            Listener listener = new Listener();
            WearBitmapUtils.saveBitmapInCache(RuntimeEnvironment.getApplication(), picture(color), WearBitmapUtils.CacheFlag.CACHE, 0, listener);
            Hosts.waitFor(() -> listener.saved.size() == 2);
        }
    }

    @Test
    public void w1_drawsTheFaceFromTheSyncedConfiguration() {
        // The face has already stored its configuration when it starts, so default keys such as
        // ALPHA at 255 and the APPLICATIONS list exist before any change.
        DataMap stored = Hosts.storedConfig();
        assertEquals(255, stored.getInt("ALPHA"));
        assertNotNull(stored.getStringArray("APPLICATIONS"));
        assertEquals(Color.BLACK, pixel(2, 2));
        Calendar now = Calendar.getInstance();
        // The default clock text is the 24-hour time, zero-padded, such as 09:05.
        assertEquals(String.format(Locale.ROOT, "%02d:%02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE)), face.field("mClockStr"));
        assertNotNull(paint("mSecondsCirclePaint").getShader());

        // The 12-hour clock and a blue background are set in one configuration write before the
        // zone is moved.
        Hosts.putConfig("ENABLE_CLOCK_24", 0, "BACKGROUND_COLOR", Color.BLUE);
        TimeZone previous = TimeZone.getDefault();
        try {
            // In a zone where it is now noon, the 12 h clock reads 12.
            TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.ROOT, "GMT%+03d:00",
                    12 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY))));
            // The offset is 12 minus the current UTC hour. At 15 UTC the zone is GMT-03:00, and at
            // 04 UTC it is GMT+08:00. The broadcast makes the face read the new default zone.
            face.service.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
            Hosts.idle();
            assertEquals(String.format(Locale.ROOT, "12:%02d", Calendar.getInstance().get(Calendar.MINUTE)), face.field("mClockStr"));
            // Noon on the 12-hour clock shows as 12 and is marked PM.
            assertEquals("PM", face.field("mAmPmStr"));
        } finally {
            TimeZone.setDefault(previous);
        }
        // The blue background set before the zone change is still what gets drawn after it.
        assertEquals(Color.BLUE, pixel(2, 2));
    }

    @Test
    public void shadersWaitForTheFirstFrame() {
        // The Wear system may hand over the configuration before the surface can be drawn on.
        Hosts.ScreenHolder holder = new Hosts.ScreenHolder(400);
        // The surface is reported as not ready while the face starts, so the configuration arrives
        // before any frame can be drawn. The shaders must then be built when the first real frame
        // is drawn.
        holder.surfaceReady = false;
        Hosts.WatchFace late = Hosts.startWatchFace(holder);
        holder.surfaceReady = true;
        late.engine.invalidate();
        Hosts.idle();
        assertNotNull(late.<Paint>field("mSecondsCirclePaint").getShader());
    }

    @Test
    public void w2_ambientModeFollowsTheEcoMode() {
        // This handler drives the per-second updates. A pending message with what 0 is how the
        // test tells that the interactive timer is running.
        Handler timer = face.field("mUpdateTimeHandler");
        // ECO_MODE 2 with a red clock and a blue background. In ambient the face must still draw a
        // black background and a white, non-anti-aliased clock, whatever these colours are.
        Hosts.putConfig("ECO_MODE", 2, "CLOCK_COLOR", Color.RED, "BACKGROUND_COLOR", Color.BLUE);
        Bundle lowBit = new Bundle();
        lowBit.putBoolean(CanvasWatchFaceService.PROPERTY_LOW_BIT_AMBIENT, true);
        // Low-bit ambient is declared before entering ambient mode. With it set, the clock paint
        // loses anti-aliasing once the face goes ambient.
        face.engine.onPropertiesChanged(lowBit);

        face.engine.onAmbientModeChanged(true);
        assertEquals(Color.BLACK, pixel(2, 2));
        assertEquals(0xFFFFFFFF, paint("mClockPaint").getColor());
        assertFalse(paint("mClockPaint").isAntiAlias());
        assertFalse(timer.hasMessages(0));

        // Leaving ambient restores anti-aliasing and posts the timer again.
        face.engine.onAmbientModeChanged(false);
        assertTrue(paint("mClockPaint").isAntiAlias());
        assertTrue(timer.hasMessages(0));

        // With ECO_MODE 0, ambient keeps the timer running and keeps the configured blue
        // background, so the eco mode alone decides whether ambient is stripped down.
        Hosts.putConfig("ECO_MODE", 0);
        face.engine.onAmbientModeChanged(true);
        assertTrue(timer.hasMessages(0));
        assertEquals(Color.BLUE, pixel(2, 2));
    }

    @Test
    public void w3_aChangedKeyIsAppliedLive() {
        // All three keys take effect on the running engine without a restart: a text size of 70, a
        // blur mask on the circles, and round stroke caps.
        Hosts.putConfig("CLOCK_SIZE", 70, "ENABLE_CIRCLES_BLUR", 1, "ENABLE_ROUND_CAP", 1);
        assertEquals(70f, paint("mClockPaint").getTextSize(), 0f);
        assertNotNull(paint("mHoursCirclePaint").getMaskFilter());
        assertEquals(Paint.Cap.ROUND, paint("mHoursCirclePaint").getStrokeCap());
    }

    @Test
    public void w4_receivesAPictureFromThePhone() {
        // The phone crops a green picture and sends it. The wait holds until the face has a
        // background picture and the stored selection points at slot 1.
        PicturesWatchFaceConfigActivity phone = Hosts.openPhoneScreen();
        com.isseiaoki.simplecropview.CropImageView crop = phone.findViewById(R.id.cropImageView_backgroundPicture);
        crop.setImageBitmap(picture(Color.GREEN));
        phone.onValidateCrop(null);
        Hosts.waitFor(() -> face.field("mBackgroundPicture") != null && Hosts.storedConfig().getInt("PICTURE_CACHING_SELECTION") == 1);

        // Drains every started activity and keeps only the ProgressDialog intents, in the order
        // they were started.
        List<Intent> dialogs = new ArrayList<>();
        for (Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); i != null; i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) {
            if (i.getComponent().getClassName().equals(ProgressDialog.class.getName())) {
                dialogs.add(i);
            }
        }
        // If the close intent came first, reversing the list puts the opening intent first and the
        // close intent last. The steps below depend on that order.
        if (dialogs.get(0).hasExtra(ProgressDialog.EXTRA_CLOSE_PROGRESS_DIALOG)) {
            java.util.Collections.reverse(dialogs);
        }
        org.robolectric.android.controller.ActivityController<ProgressDialog> dialog =
                org.robolectric.Robolectric.buildActivity(ProgressDialog.class, dialogs.get(0)).setup();
        // The first intent opens the dialog with the downloading message.
        assertEquals(phone.getString(R.string.downloading_picture),
                ((android.widget.TextView) dialog.get().findViewById(R.id.textView_message)).getText().toString());
        // The intents between the first and the last update the progress, and after them the bar
        // must read 100.
        for (Intent next : dialogs.subList(1, dialogs.size() - 1)) {
            dialog.newIntent(next);
        }
        assertEquals(100, ((android.widget.ProgressBar) dialog.get().findViewById(R.id.progress_bar)).getProgress());
        // The last intent carries the close request and finishes the dialog.
        dialog.newIntent(dialogs.get(dialogs.size() - 1));
        assertTrue(dialog.get().isFinishing());

        // The round watch asked the phone for a circular crop: its corners are transparent.
        Hosts.putConfig("ENABLE_CLOCK_CIRCLE", 0);
        // The point (200, 100) lies on the vertical centre line, inside the circular crop. It is
        // sampled with the clock circle switched off just before.
        assertTrue(near(Color.GREEN, pixel(200, 100)));
        assertTrue(WearBitmapUtils.hasBitmapInCache(face.service, WearBitmapUtils.CacheFlag.CACHE, 1));
        // The full picture is asserted at once, but the preview is only waited for, because it may
        // be written after the full picture.
        Hosts.waitFor(() -> WearBitmapUtils.hasBitmapInCache(face.service, WearBitmapUtils.CacheFlag.PREVIEW, 1));
    }

    @Test
    public void w5_showsTheSelectedCachedPictureAndStepsTheSlideShow() {
        // Slots 1 to 3 hold red, green and yellow.
        cachePictures(Color.RED, Color.GREEN, Color.YELLOW);
        // Pictures are preferred over the colour and slot 2 is selected, so green should show.
        Hosts.putConfig("PREFER_BACKGROUND_COLOR", 0, "PICTURE_CACHING_SELECTION", 2);
        Hosts.waitFor(() -> face.field("mBackgroundPicture") != null);
        assertTrue(near(Color.GREEN, pixel(3, 3)));

        // Starting from slot 3 with a 10-second interval, one step after the interval wraps to
        // slot 1, so red should show.
        Hosts.putConfig("PICTURE_CACHING_SELECTION", 3, "SLIDE_SHOW_INTERVAL", 10000, "ENABLE_SLIDE_SHOW", 1);
        Hosts.idleFor(10000);
        Hosts.waitFor(() -> Hosts.storedConfig().getInt("PICTURE_CACHING_SELECTION") == 1);
        Hosts.waitFor(() -> near(Color.RED, pixel(3, 3)));
    }

    @Test
    public void w6_tapsAnimateAndLaunchTheChosenApplication() {
        // Installs a launchable application named Notes for the tap gesture to open.
        Hosts.installApp("Notes", "org.example.notes");
        Hosts.putConfig("ENABLE_TAPSFORAPP", 1, "TAPSFORAPP_APP", "Notes");
        // The first tap starts the closing animation, and the third tap in a row launches the
        // chosen application.
        face.engine.onTapCommand(CanvasWatchFaceService.TAP_TYPE_TAP, 10, 10, 0);
        assertTrue(face.<Boolean>field("mAmbiantClosingAnimRunning"));
        face.engine.onTapCommand(CanvasWatchFaceService.TAP_TYPE_TAP, 10, 10, 0);
        face.engine.onTapCommand(CanvasWatchFaceService.TAP_TYPE_TAP, 10, 10, 0);
        Intent launched = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("org.example.notes", launched.getComponent().getPackageName());

        // With 700 ms of idling between them, three taps launch nothing, so taps that far apart do
        // not count as one series.
        for (int i = 0; i < 3; i++) {
            face.engine.onTapCommand(CanvasWatchFaceService.TAP_TYPE_TAP, 10, 10, 0);
            Hosts.idleFor(700);
        }
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void w7_timeZoneAndScreenFormat() {
        DataMap stored = Hosts.storedConfig();
        // WEAR_FORMAT 1 and WEAR_DIMENSION 400 are what the face stored for the round 400-pixel
        // screen it was started on.
        assertEquals(1, stored.getInt("WEAR_FORMAT"));
        assertEquals(400, stored.getInt("WEAR_DIMENSION"));

        TimeZone previous = TimeZone.getDefault();
        try {
            // Picks a zone whose raw offset differs from the current default: Tokyo, unless the
            // default is already at +9 h, in which case New York.
            TimeZone other = TimeZone.getTimeZone(previous.getRawOffset() == 9 * 3600000 ? "America/New_York" : "Asia/Tokyo");
            TimeZone.setDefault(other);
            face.service.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
            Hosts.idle();
            Calendar there = Calendar.getInstance(other);
            // The clock text must show the hour and minute of the new zone, not of the old one.
            assertEquals(String.format(Locale.ROOT, "%02d:%02d", there.get(Calendar.HOUR_OF_DAY), there.get(Calendar.MINUTE)), face.field("mClockStr"));
        } finally {
            TimeZone.setDefault(previous);
        }
    }

    @Test
    public void ringOffsetsAndRectsFollowStrokeAndNestOffset() {
        // With the default settings, the rings are offset 6, 16 and 26 for hours, minutes and
        // seconds, a step of 10. The ambient offsets are 2 and 6, a step of 4. The seconds
        // rectangle is inset 26 from each edge of the 400 square, so it runs from 26 to 374.
        assertEquals(6, (int) face.<Integer>field("mHouCircleOffset"));
        assertEquals(16, (int) face.<Integer>field("mMinCircleOffset"));
        assertEquals(26, (int) face.<Integer>field("mSecCircleOffset"));
        assertEquals(2, (int) face.<Integer>field("mHouCircleOffsetAmbiant"));
        assertEquals(6, (int) face.<Integer>field("mMinCircleOffsetAmbiant"));
        assertEquals(new RectF(26, 26, 374, 374), face.field("mSecCircleRect"));

        // CIRCLE_OFFSET 4 cuts the step from 10 to 8. Minutes move to 14 and seconds to 22, so the
        // seconds rectangle grows to run from 22 to 378.
        Hosts.putConfig("CIRCLE_OFFSET", 4);
        assertEquals(14, (int) face.<Integer>field("mMinCircleOffset"));
        assertEquals(new RectF(22, 22, 378, 378), face.field("mSecCircleRect"));
    }

    @Test
    public void closingAnimationStepsEveryArcAndClampsAtItsGoal() {
        // The goals are set directly so that one step can be measured. After one call, seconds and
        // minutes advance by 10 and hours stops at its goal of 5, so each arc moves at most 10 per
        // step.
        ReflectionHelpers.setField(face.engine, "mAmbiantClosingAnimRunning", true);
        ReflectionHelpers.setField(face.engine, "mSecDegreesAnimGoal", 95);
        ReflectionHelpers.setField(face.engine, "mMinDegreesAnimGoal", 15);
        ReflectionHelpers.setField(face.engine, "mHouDegreesAnimGoal", 5);
        face.call("handleUpdateAmbiantClosingAnimationMessage");
        assertEquals(10, (int) face.<Integer>field("mSecDegreesAnimCpt"));
        assertEquals(10, (int) face.<Integer>field("mMinDegreesAnimCpt"));
        assertEquals(5, (int) face.<Integer>field("mHouDegreesAnimCpt"));
        // Idling lets the posted steps run on. Seconds stop at 95 rather than 100 and minutes at
        // 15, and the running flag clears once the arcs reach their goals.
        Hosts.idleFor(1000);
        assertEquals(95, (int) face.<Integer>field("mSecDegreesAnimCpt"));
        assertEquals(15, (int) face.<Integer>field("mMinDegreesAnimCpt"));
        assertFalse(face.<Boolean>field("mAmbiantClosingAnimRunning"));
    }

    @Test
    public void slideShowKeepsOneStepPerIntervalWhateverTheKeyOrder() {
        // Slots 1 to 3 hold red, green and yellow.
        cachePictures(Color.RED, Color.GREEN, Color.YELLOW);
        // The data layer keeps no key order: here the interval comes before the switch.
        DataMap config = new DataMap();
        config.putInt("SLIDE_SHOW_INTERVAL", 10000);
        config.putAll(Hosts.storedConfig());
        // putAll has just overwritten the interval with the stored value, so it is set to 10000
        // again.
        config.putInt("SLIDE_SHOW_INTERVAL", 10000);
        config.putInt("ENABLE_SLIDE_SHOW", 1);
        config.putInt("PREFER_BACKGROUND_COLOR", 0);
        config.putInt("PICTURE_CACHING_SELECTION", 1);
        // Written directly with WatchFaceUtils, so the face receives exactly this map.
        WatchFaceUtils.putConfigDataItem(Hosts.client(), config);
        Hosts.idleFor(10);
        // Another change applies the whole configuration again.
        Hosts.putConfig("CLOCK_SIZE", 70);
        // After one 10-second interval the selection must leave slot 1. After another 600 ms it
        // must read 2, meaning one step was taken, not two.
        Hosts.idleFor(10000);
        Hosts.waitFor(() -> Hosts.storedConfig().getInt("PICTURE_CACHING_SELECTION") != 1);
        Hosts.idleFor(600);
        assertEquals(2, Hosts.storedConfig().getInt("PICTURE_CACHING_SELECTION"));
    }

    @Test
    public void slideShowWrapsAndStopsWithoutAPicture() {
        cachePictures(Color.RED, Color.GREEN);
        // The slide-show step is taken from the engine so it can be run on demand instead of
        // waiting for its interval.
        Runnable step = face.field("mDisplayNextPictureRunnable");
        Hosts.putConfig("PREFER_BACKGROUND_COLOR", 0, "ENABLE_SLIDE_SHOW", 1, "PICTURE_CACHING_SELECTION", 2);
        // With two pictures, a step from slot 2 wraps to 1, and the next step goes back to 2.
        step.run();
        Hosts.waitFor(() -> Hosts.storedConfig().getInt("PICTURE_CACHING_SELECTION") == 1);
        step.run();
        Hosts.waitFor(() -> Hosts.storedConfig().getInt("PICTURE_CACHING_SELECTION") == 2);

        // While the background colour is preferred a step changes nothing. The same holds once the
        // slide show is switched off.
        Hosts.putConfig("PREFER_BACKGROUND_COLOR", 1);
        step.run();
        Hosts.idleFor(100);
        assertEquals(2, Hosts.storedConfig().getInt("PICTURE_CACHING_SELECTION"));
        Hosts.putConfig("PREFER_BACKGROUND_COLOR", 0, "ENABLE_SLIDE_SHOW", 0);
        step.run();
        Hosts.idleFor(100);
        assertEquals(2, Hosts.storedConfig().getInt("PICTURE_CACHING_SELECTION"));
    }

    @Test
    public void sweepAngles() {
        Calendar time = Calendar.getInstance();
        // At 03:30:15.500 the expected values match sweeps that include the smaller units.
        // Seconds: 15.5 × 6 = 93. Minutes: (30 + 15.5/60) × 6 ≈ 181.55, kept as 181. Hours: (3 +
        // 30.26/60) × 30 ≈ 105.1, kept as 105.
        time.set(2026, Calendar.JANUARY, 1, 3, 30, 15);
        time.set(Calendar.MILLISECOND, 500);
        assertEquals(93, TimeUtils.getSecondsSweepAngle(time));
        assertEquals(181, TimeUtils.getMinutesSweepAngle(time));
        assertEquals(105, TimeUtils.getHoursSweepAngle(time));
    }

    @Test
    public void cacheIsARingOfMaxSlots() {
        // Writes one picture more than the cache holds. Each colour differs in red by 20 so the
        // slots can be told apart. Slots fill from 1 to max, and the extra picture wraps to slot
        // 1. So the next write goes to slot 2, the count stays at max, and slot 1 holds the last
        // colour.
        int max = RuntimeEnvironment.getApplication().getResources().getInteger(R.integer.config_max_pictures_in_cache);
        int[] colors = new int[max + 1];
        for (int i = 0; i <= max; i++) {
            colors[i] = Color.rgb(i * 20, 0, 0);
        }
        cachePictures(colors);
        assertEquals(2, WearBitmapUtils.getNextBitmapIndexToWrite(RuntimeEnvironment.getApplication()));
        assertEquals(max, WearBitmapUtils.getNumberOfBitmapInCache(RuntimeEnvironment.getApplication()));
        Bitmap first = WearBitmapUtils.getBitmapInCache(RuntimeEnvironment.getApplication(), WearBitmapUtils.CacheFlag.CACHE, 1, false, null);
        assertEquals(colors[max], first.getPixel(5, 5));
    }

    /** Opens a channel to the watch, as the phone does, and writes the bytes on it. */
    private static Channel send(GoogleApiClient client, String path, byte[] bytes) throws Exception {
        // Opens the channel on the given path to the watch's node. Closing the stream after
        // writing marks the end of the data for the reader.
        Channel channel = Wearable.ChannelApi.openChannel(client, Hosts.watchNodeId(), path).await().getChannel();
        OutputStream out = channel.getOutputStream(client).await().getOutputStream();
        out.write(bytes);
        out.close();
        return channel;
    }

    @Test
    public void anImageChannelBeforeItsLengthIsIgnored() throws Exception {
        // Blue and cyan fill slots 1 and 2. They show that the face still switches pictures after
        // the bad channel input below.
        cachePictures(Color.BLUE, Color.CYAN);
        GoogleApiClient client = Hosts.client();
        byte[] png = WearBitmapUtils.bitmapToByteArray(picture(Color.RED), Bitmap.CompressFormat.PNG, 100);
        Channel channel = send(client, "/image", png);
        Listener listener = new Listener();
        List<Bitmap> received = listener.received;
        // Retrieval with a length of 0 delivers no bitmap within 200 ms, so the channel opened
        // without an announced length yields nothing.
        WearBitmapUtils.retrieveBitmapFromChannel(client, channel, 0, listener);
        Hosts.idleFor(200);
        assertTrue(received.isEmpty());
        // Neither that channel nor an announced length followed by bytes that are no picture keeps a cached picture from showing.
        Hosts.putConfig("PREFER_BACKGROUND_COLOR", 0, "PICTURE_CACHING_SELECTION", 1);
        Hosts.waitFor(() -> near(Color.BLUE, pixel(3, 3)));
        // A length channel that ends before its four bytes announces nothing.
        send(client, "/image_length", new byte[2]);
        send(client, "/image_length", java.nio.ByteBuffer.allocate(4).putInt(500).array());
        Hosts.waitFor(() -> face.<Integer>field("mNextBitmapLength") == 500);
        // 500 zero bytes are not a picture, yet the face still clears the announced length back to
        // 0.
        send(client, "/image", new byte[500]);
        Hosts.waitFor(() -> face.<Integer>field("mNextBitmapLength") == 0);
        // Switching to slot 2 must still show cyan after that failed transfer.
        Hosts.putConfig("PICTURE_CACHING_SELECTION", 2);
        Hosts.waitFor(() -> near(Color.CYAN, pixel(3, 3)));

        // The same channel, read again with the real PNG length, now yields the red picture.
        WearBitmapUtils.retrieveBitmapFromChannel(client, channel, png.length, listener);
        Hosts.waitFor(() -> !received.isEmpty());
        assertEquals(Color.RED, received.get(0).getPixel(1, 1));
    }
}
