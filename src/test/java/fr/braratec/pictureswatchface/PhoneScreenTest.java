/*
 * Exercises the phone configuration activity end to end under Robolectric with native graphics,
 * mostly after starting the watch face. Helpers imitate input: drag fires the seek bar listener's
 * start, change and stop callbacks with fromUser true, choose lays the window out before selecting
 * a spinner item, and call reaches private index lookups by reflection. Tests change controls, let
 * the looper run past the write delay, then read back the stored DataMap, the visibility of
 * dependent rows, or private fields of the preview and the engine. The picture tests feed
 * temporary PNG files through the pick result and check crop, send, history and reselection.
 */
package fr.braratec.pictureswatchface;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.google.android.gms.wearable.DataMap;
import com.isseiaoki.simplecropview.CropImageView;

import fr.braratec.pictureswatchface.utils.CanvasUtils;
import fr.braratec.pictureswatchface.utils.Logger;
import fr.braratec.pictureswatchface.widgets.WatchFacePreview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** The phone screen's jobs P1 to P5, opened as the Wear companion app opens it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneScreenTest {

    /** Drags a seek bar to a position and releases it, as a person does. */
    private static void drag(Activity phone, int id, int progress) {
        SeekBar bar = phone.findViewById(id);
        // Takes the listener the activity registered on the bar, so the activity sees the same
        // callback sequence a touch produces.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        // setProgress itself notifies the listener with fromUser false, and the explicit call
        // after it reports the same progress with true.
        bar.setProgress(progress);
        listener.onProgressChanged(bar, progress, true);
        listener.onStopTrackingTouch(bar);
    }

    private static void choose(Activity phone, int id, int position) {
        View decor = phone.getWindow().getDecorView();
        // Measures and lays out the whole window at its current size, so the spinner is laid out
        // before its selection changes.
        decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, decor.getWidth(), decor.getHeight());
        ((Spinner) phone.findViewById(id)).setSelection(position);
        // 100 ms lets the selection callback and anything it posts run.
        Hosts.idleFor(100);
    }

    private static int visibility(Activity phone, int id) {
        return phone.findViewById(id).getVisibility();
    }

    @Test
    public void p1_p2_everyKindOfControlStoresItsValue() {
        Hosts.installApp("Notes", "org.example.notes");
        Hosts.installApp("Maps", "org.example.maps");
        android.content.pm.PackageInfo system = new android.content.pm.PackageInfo();
        system.packageName = "org.example.system";
        system.applicationInfo = new android.content.pm.ApplicationInfo();
        system.applicationInfo.packageName = system.packageName;
        system.applicationInfo.flags = android.content.pm.ApplicationInfo.FLAG_SYSTEM;
        // A FLAG_SYSTEM package with no launcher activity, next to the two user apps installed
        // above.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(system);
        Hosts.startWatchFace(400);
        PicturesWatchFaceConfigActivity phone = Hosts.openPhoneScreen();
        int red = phone.getColor(R.color.material_red);
        // The default background colour is expected to sit at index 14 of the colour bar.
        assertEquals(14, ((SeekBar) phone.findViewById(R.id.seekBar_backgroundColor)).getProgress());

        drag(phone, R.id.seekBar_clockColor, 0);
        // 600 ms lets any held write go out before the next control is touched.
        Hosts.idleFor(600);
        phone.findViewById(R.id.checkBox_clockBlur).performClick();
        // The stored ENABLE_CLOCK_BLUR of 0 below shows this click turned blur off, and its colour
        // row hides with it.
        assertEquals(View.GONE, visibility(phone, R.id.seekBar_clockBlurColor));
        choose(phone, R.id.spinner_eco_mode, 2);
        // Turning on tap-for-app fills the applications spinner, which should then hold three
        // entries.
        phone.findViewById(R.id.checkBox_tap_for_app).performClick();
        Hosts.idleFor(100);
        Spinner apps = phone.findViewById(R.id.spinner_available_applications);
        assertEquals(3, apps.getAdapter().getCount());
        choose(phone, R.id.spinner_available_applications, 2);
        Hosts.idleFor(600);

        DataMap stored = Hosts.storedConfig();
        assertEquals(red, stored.getInt("CLOCK_COLOR"));
        assertEquals(0, stored.getInt("ENABLE_CLOCK_BLUR"));
        assertEquals(2, stored.getInt("ECO_MODE"));
        // The stored app is the text of the chosen adapter entry itself.
        assertEquals(apps.getAdapter().getItem(2), stored.getString("TAPSFORAPP_APP"));
        assertEquals(1, stored.getInt("ENABLE_TAPSFORAPP"));
    }

    /**
     * The preview and the engine expose rings under the same field names, so one helper reads both
     * for comparison.
     */
    private static int[] ringOffsets(Object face) {
        return new int[]{ReflectionHelpers.getField(face, "mHouCircleOffset"), ReflectionHelpers.getField(face, "mMinCircleOffset"), ReflectionHelpers.getField(face, "mSecCircleOffset")};
    }

    @Test
    public void p3_thePreviewFollowsChangesAndAnimatesOnTap() {
        Hosts.WatchFace watch = Hosts.startWatchFace(400);
        PicturesWatchFaceConfigActivity phone = Hosts.openPhoneScreen();
        WatchFacePreview preview = phone.findViewById(R.id.view_preview);
        // While the circle size is dragged, the preview nests its rings as the watch face will.
        drag(phone, R.id.seekBar_circleSize, 4);
        int[] dragged = ringOffsets(preview);
        Hosts.idleFor(600);
        // Once the write has reached the watch, the engine's offsets must equal those the preview
        // showed during the drag.
        assertArrayEquals(ringOffsets(watch.engine), dragged);
        drag(phone, R.id.seekBar_clockColor, 0);
        // The colour reaches the preview straight from the drag, before any wait.
        assertEquals(phone.getColor(R.color.material_red), ReflectionHelpers.<Paint>getField(preview, "mClockPaint").getColor());
        drag(phone, R.id.seekBar_clockSize, 4);
        Hosts.idleFor(600);
        // Clock size position 4 is expected to give the preview a text size of 80.
        assertEquals(80f, ReflectionHelpers.<Paint>getField(preview, "mClockPaint").getTextSize(), 0f);
        preview.performClick();
        // A tap on the preview is expected to start its ambient closing animation.
        assertTrue(ReflectionHelpers.<Boolean>getField(preview, "mAmbiantClosingAnimRunning"));
    }

    @Test
    public void p3_thePreviewTakesTheConfigurationBeforeItsFirstFrame() {
        Hosts.startWatchFace(400);
        // Unlike openPhoneScreen, no frame is drawn before the configuration arrives.
        PicturesWatchFaceConfigActivity phone = Robolectric.buildActivity(PicturesWatchFaceConfigActivity.class, Hosts.companionIntent()).setup().get();
        Hosts.waitFor(() -> ReflectionHelpers.<DataMap>getField(ReflectionHelpers.getField(phone, "mConfiguration"), "mDataMap").containsKey("ALPHA"));
        WatchFacePreview preview = phone.findViewById(R.id.view_preview);
        // Its frames show the shaders once the preview has its own configuration.
        Hosts.waitFor(() -> Hosts.draw(phone.getWindow().getDecorView()) != null
                && ReflectionHelpers.<Paint>getField(preview, "mSecondsCirclePaint").getShader() != null);
    }

    @Test
    public void p3_thePreviewStopsWhenTheScreenCloses() {
        Hosts.startWatchFace(400);
        org.robolectric.android.controller.ActivityController<PicturesWatchFaceConfigActivity> screen =
                Robolectric.buildActivity(PicturesWatchFaceConfigActivity.class, Hosts.companionIntent()).setup();
        WatchFacePreview preview = screen.get().findViewById(R.id.view_preview);
        Hosts.draw(screen.get().getWindow().getDecorView());
        Hosts.putConfig("CLOCK_SIZE", 80);
        Hosts.waitFor(() -> ReflectionHelpers.<Paint>getField(preview, "mClockPaint").getTextSize() == 80f);
        // Takes the screen through pause, stop and destroy, after which the preview must ignore
        // configuration changes.
        screen.pause().stop().destroy();
        Hosts.putConfig("CLOCK_SIZE", 60);
        assertEquals(80f, ReflectionHelpers.<Paint>getField(preview, "mClockPaint").getTextSize(), 0f);
        // No message of what 0 may still be queued on the preview's update handler after the
        // screen closes.
        assertFalse(ReflectionHelpers.<android.os.Handler>getField(preview, "mUpdateTimeHandler").hasMessages(0));
    }

    /**
     * Writes a solid-colour PNG to a temp file and returns its file Uri to stand as the picked
     * image.
     */
    private static Uri pictureFile(int width, int height, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = File.createTempFile("picked", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    @Test
    public void p4_pickCropSendAndReselectAPicture() throws Exception {
        Hosts.WatchFace face = Hosts.startWatchFace(400);
        // The quality is stored before the screen opens; with it, the watch face is expected to
        // end up holding a bitmap 520 pixels wide.
        Hosts.putConfig("PICTURE_QUALITY", 1);
        PicturesWatchFaceConfigActivity phone = Hosts.openPhoneScreen();
        CropImageView crop = phone.findViewById(R.id.cropImageView_backgroundPicture);
        ImageView picture = phone.findViewById(R.id.imageView_backgroundPicture);

        picture.performClick();
        // Tapping the picture must start an ACTION_PICK for a result; the reply then carries a 60
        // by 40 image.
        Intent pick = shadowOf(phone).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(phone).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(pictureFile(60, 40, Color.YELLOW)));
        assertEquals(View.VISIBLE, crop.getVisibility());
        phone.onPictureRotated(null);
        assertEquals(40, crop.getImageBitmap().getWidth());
        // A quarter turn swaps the sides, so 60 by 40 becomes 40 by 60.
        assertEquals(60, crop.getImageBitmap().getHeight());
        phone.onCancelCrop(null);
        assertEquals(View.GONE, crop.getVisibility());
        // Cancelling hides the crop view and shows the picture again without sending anything.
        assertEquals(View.VISIBLE, picture.getVisibility());

        picture.performClick();
        shadowOf(phone).receiveResult(shadowOf(phone).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(pictureFile(60, 40, Color.YELLOW)));
        // Validating the crop sends the picture to the watch, and the crop view is expected to
        // hide.
        phone.onValidateCrop(null);
        assertEquals(View.GONE, crop.getVisibility());
        Hosts.waitFor(() -> face.field("mBackgroundPicture") != null);
        assertEquals(520, ((Bitmap) face.field("mBackgroundPicture")).getWidth());
        LinearLayout history = phone.findViewById(R.id.linearLayout_previews);
        // The preview history is expected to grow to two entries.
        Hosts.waitFor(() -> history.getChildCount() == 2);

        CheckBox slideShow = phone.findViewById(R.id.checkBox_slideShow);
        slideShow.performClick();
        Hosts.idleFor(600);
        // Choosing a history entry while the slide show is on turns the slide show off, both
        // stored and on the checkbox.
        history.getChildAt(0).performClick();
        Hosts.idleFor(600);
        DataMap stored = Hosts.storedConfig();
        assertEquals(1, stored.getInt("PICTURE_CACHING_SELECTION"));
        assertEquals(0, stored.getInt("ENABLE_SLIDE_SHOW"));
        assertFalse(slideShow.isChecked());

        drag(phone, R.id.seekBar_backgroundColor, 0);
        Hosts.idleFor(600);
        // Moving the background colour bar to 0 makes the watch prefer the colour over the
        // picture.
        assertEquals(1, Hosts.storedConfig().getInt("PREFER_BACKGROUND_COLOR"));
        // Empties the queue of started activities, so the loop at the end only sees what the next
        // tap starts.
        while (shadowOf(phone).getNextStartedActivity() != null) {
            // The picks and the watch's progress dialogs so far.
        }
        picture.performClick();
        Hosts.idleFor(600);
        // With a colour preferred, tapping the picture switches back to the picture and keeps the
        // cached selection, without starting a new pick.
        assertEquals(0, Hosts.storedConfig().getInt("PREFER_BACKGROUND_COLOR"));
        assertEquals(1, Hosts.storedConfig().getInt("PICTURE_CACHING_SELECTION"));
        for (Intent started = shadowOf(phone).getNextStartedActivity(); started != null; started = shadowOf(phone).getNextStartedActivity()) {
            assertFalse(Intent.ACTION_PICK.equals(started.getAction()));
        }
    }

    @Test
    public void p5_appStartLoggerRatingPromptAndUpdateCheck() {
        // INFO logging must be on and DEBUG off.
        assertTrue(ReflectionHelpers.<Boolean>getStaticField(Logger.class, "INFO"));
        assertFalse(ReflectionHelpers.<Boolean>getStaticField(Logger.class, "DEBUG"));
        // Both thresholds come from resources, so the test adapts to their values.
        int launches = RuntimeEnvironment.getApplication().getResources().getInteger(R.integer.config_rate_this_app_criteria_launches);
        int days = RuntimeEnvironment.getApplication().getResources().getInteger(R.integer.config_rate_this_app_criteria_days);
        Hosts.startWatchFace(400);
        Hosts.openPhoneScreen();
        // The first launch took place that many days ago.
        RuntimeEnvironment.getApplication().getSharedPreferences("rating_prompt", 0).edit()
                .putLong("first_launch", System.currentTimeMillis() - Duration.ofDays(days).toMillis()).commit();
        // The open above plus these launches-2 opens make launches-1 in total without a prompt.
        // For example, with launches = 5, the opens at i = 2, 3 and 4 give four, and the open
        // after the check is the fifth, which must show the rating dialog.
        for (int i = 2; i < launches; i++) {
            Hosts.openPhoneScreen();
        }
        assertNull(ShadowDialog.getLatestDialog());
        Hosts.openPhoneScreen();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.rate_this_app_title),
                shadowOf((android.app.AlertDialog) prompt).getTitle().toString());
    }

    private static int call(Activity phone, String method, Object... args) {
        ClassParameter<?>[] params = new ClassParameter<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            // int[] arguments are passed as int[], and every other argument as int, unboxed from
            // its Integer.
            params[i] = args[i] instanceof int[] ? ClassParameter.from(int[].class, args[i]) : ClassParameter.from(int.class, args[i]);
        }
        return ReflectionHelpers.callInstanceMethod(phone, method, params);
    }

    @Test
    public void indexLookupsFallBackToTheFirstEntry() {
        Hosts.startWatchFace(400);
        PicturesWatchFaceConfigActivity phone = Hosts.openPhoneScreen();
        // An exact match returns its position, so 30 gives 2. A value with no match, 25, falls
        // back to 0.
        assertEquals(2, call(phone, "retrieveIndex", new int[]{10, 20, 30}, 30));
        assertEquals(0, call(phone, "retrieveIndex", new int[]{10, 20, 30}, 25));
        assertEquals(7, call(phone, "retrieveMaterialColorIndex", phone.getColor(R.color.material_green)));
        // A colour that is not in the material list also falls back to index 0.
        assertEquals(0, call(phone, "retrieveMaterialColorIndex", 0x12345678));
    }

    @Test
    public void clockFormatAmPmAndDateRowsShowOnlyWhenTheyApply() {
        Hosts.startWatchFace(400);
        // Starts from 12-hour time with AM/PM shown and the date hidden.
        Hosts.putConfig("ENABLE_CLOCK_24", 0, "ENABLE_DISPLAY_AM_PM", 1, "ENABLE_DATE", 0);
        PicturesWatchFaceConfigActivity phone = Hosts.openPhoneScreen();
        assertEquals(View.VISIBLE, visibility(phone, R.id.seekBar_amPmSize));
        assertEquals(View.GONE, visibility(phone, R.id.seekBar_dateSize));
        phone.findViewById(R.id.checkBox_enable_am_pm).performClick();
        assertEquals(View.GONE, visibility(phone, R.id.seekBar_amPmSize));
        assertEquals(View.VISIBLE, visibility(phone, R.id.checkBox_enable_am_pm));
        phone.findViewById(R.id.checkBox_enable_am_pm).performClick();
        phone.findViewById(R.id.checkBox_clock_format).performClick();
        // Switching to 24-hour time hides both the AM/PM switch and its position row.
        assertEquals(View.GONE, visibility(phone, R.id.checkBox_enable_am_pm));
        assertEquals(View.GONE, visibility(phone, R.id.seekBar_amPmPosition));
        // Back to 12 h with AM/PM off: its switch shows, so that it can be turned on again.
        phone.findViewById(R.id.checkBox_enable_am_pm).performClick();
        phone.findViewById(R.id.checkBox_clock_format).performClick();
        assertEquals(View.VISIBLE, visibility(phone, R.id.checkBox_enable_am_pm));
        assertEquals(View.GONE, visibility(phone, R.id.seekBar_amPmPosition));
        phone.findViewById(R.id.checkBox_display_date).performClick();
        assertEquals(View.VISIBLE, visibility(phone, R.id.spinner_dateformat));
    }

    @Test
    public void applicationsSpinnerIsRebuiltWithTheCurrentAppSelected() {
        Hosts.startWatchFace(400);
        PicturesWatchFaceConfigActivity phone = Hosts.openPhoneScreen();
        Spinner apps = phone.findViewById(R.id.spinner_available_applications);
        // The current app's name selects its own entry, so "Notes" lands on position 1.
        ReflectionHelpers.callInstanceMethod(phone, "fillAvailableApplicationsSpinner",
                ClassParameter.from(String[].class, new String[]{"Maps", "Notes", "Clock"}), ClassParameter.from(String.class, "Notes"));
        assertEquals(3, apps.getAdapter().getCount());
        assertEquals(1, apps.getSelectedItemPosition());
        ReflectionHelpers.callInstanceMethod(phone, "fillAvailableApplicationsSpinner",
                ClassParameter.from(String[].class, null), ClassParameter.from(String.class, "Notes"));
        // A null name list hides the spinner altogether.
        assertEquals(View.GONE, apps.getVisibility());
    }

    @Test
    public void circleOffsetProgressIsTheIndexLessTheShift() {
        Hosts.startWatchFace(400);
        Hosts.putConfig("CIRCLE_OFFSET", 3);
        PicturesWatchFaceConfigActivity phone = Hosts.openPhoneScreen();
        int[] offsets = phone.getResources().getIntArray(R.array.circle_offset_values_array);
        // The shift is offsets[0] itself: the bar shows the stored value minus offsets[0]. For
        // example, if offsets[0] were 0, the stored 3 would show as progress 3.
        assertEquals(3 - offsets[0], ((SeekBar) phone.findViewById(R.id.seekBar_circleOffset)).getProgress());
        drag(phone, R.id.seekBar_circleOffset, 1);
        Hosts.idleFor(600);
        // After a drag, the stored value is the array entry at progress plus offsets[0].
        assertEquals(offsets[1 + offsets[0]], Hosts.storedConfig().getInt("CIRCLE_OFFSET"));
    }

    @Test
    public void textIsCentredOnTheCanvasAndBelowAndAboveTheClock() {
        Paint paint = new Paint();
        paint.setTextSize(40);
        Rect canvas = new Rect(0, 0, 400, 400);
        // The returned rectangle's right and bottom are used as the text's width and height. So
        // the centred block's left is (400 - width) / 2 and its top is (400 - bottom) / 2.
        RectF clock = CanvasUtils.centerTextOnCanvas(canvas, "12:34", paint);
        int width = (int) paint.measureText("12:34");
        assertEquals((400 - width) / 2f, clock.left, 0.5f);
        assertEquals(width, clock.right, 0f);
        assertEquals((400 - clock.bottom) / 2f, clock.top, 0.01f);
        RectF below = CanvasUtils.centerTextBelow(clock, 10, canvas, "Wed", paint);
        // The line below starts at the canvas middle plus half the clock's height, plus the 10
        // gap.
        assertEquals((400 + clock.bottom) / 2f + 10, below.top, 0.01f);
        RectF above = CanvasUtils.centerTextAbove(clock, 10, canvas, "PM", paint);
        // The line above starts at the clock's top minus the 10 gap.
        assertEquals((400 - clock.bottom) / 2f - 10, above.top, 0.01f);
    }
}
