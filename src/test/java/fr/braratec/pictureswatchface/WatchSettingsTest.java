/*
 * Drives the watch settings activity under Robolectric. openSettings builds the activity and waits
 * until its configuration is loaded and the first page's list exists. The row helpers then lay a
 * list out at a fixed tall size so view holders exist, tap rows, and open by hand the picker that
 * a tap started. pick sends the picker's result back to the settings through receiveResult and
 * idles, so the stored configuration can then be read with Hosts.storedConfig. Column numbers are
 * SettingsScreen ordinals.
 */
package fr.braratec.pictureswatchface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.support.wearable.view.CircledImageView;
import android.support.wearable.view.GridViewPager;
import android.support.wearable.view.WearableListView;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.wearable.DataMap;

import fr.braratec.pictureswatchface.settings.SettingsAdapter;
import fr.braratec.pictureswatchface.settings.SettingsScreen;
import fr.braratec.pictureswatchface.shared.WearBitmapUtils;
import fr.braratec.pictureswatchface.utils.LocaleConfigurationUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

/** The watch settings' jobs S1 to S8, opened as the Wear system opens them. */
@RunWith(RobolectricTestRunner.class)
public class WatchSettingsTest {

    static PicturesWatchFaceSettingsPagesActivity openSettings() {
        PicturesWatchFaceSettingsPagesActivity activity = Robolectric.buildActivity(PicturesWatchFaceSettingsPagesActivity.class).setup().get();
        // Both conditions are needed: rows show values from the user configuration, and list
        // returns null until the pager has made the first page.
        Hosts.waitFor(() -> activity.getUserConfiguration() != null && list(activity, 0) != null);
        return activity;
    }

    /** The list of the page at the given column. */
    static WearableListView list(PicturesWatchFaceSettingsPagesActivity activity, int column) {
        GridViewPager pager = activity.findViewById(R.id.settings_pager);
        // Returns null instead of failing while the pager has fewer pages than the column asks
        // for, which lets waitFor poll it.
        if (pager.getChildCount() <= column) {
            return null;
        }
        return pager.getChildAt(column).findViewById(R.id.listView);
    }

    /** Lays the list out on a tall screen and returns the row at the given position. */
    static View row(WearableListView list, int position) {
        // Scrolls first so the row falls inside the laid-out range. The exact 320 by 2000 measure
        // makes the list tall enough for many rows to get view holders.
        // findViewHolderForAdapterPosition returns null for rows that were not laid out.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 2000);
        Hosts.idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Shows the page, as a swipe does, and returns the row at the given position. */
    static View row(PicturesWatchFaceSettingsPagesActivity activity, int column, int position) {
        ((GridViewPager) activity.findViewById(R.id.settings_pager)).setCurrentItem(0, column);
        // The page at that column is made current before its row is laid out, as a swipe to it
        // would do.
        return row(list(activity, column), position);
    }

    private static String label(View row) {
        return ((TextView) row.findViewById(R.id.label)).getText().toString();
    }

    /** Taps the row and opens the picker that it starts, as the system does. */
    private static Activity tapForPicker(PicturesWatchFaceSettingsPagesActivity settings, int column, int position) {
        // The tap only records a start-for-result on the shadow. peek leaves it queued, so pick
        // can later take it with getNextStartedActivityForResult and route the result back.
        row(settings, column, position).performClick();
        Intent intent = shadowOf(settings).peekNextStartedActivityForResult().intent;
        try {
            // The picker class is read from the intent's component, so whatever picker the row
            // chose is the one opened.
            return openPicker(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The position that the last opened picker scrolled to at its start, -1 for none. */
    private static int lastFocus;

    /** Opens a picker as the system does, noting where its list was asked to scroll on creation. */
    private static Activity openPicker(Class<? extends Activity> picker, Intent intent) {
        // Only create runs before the layout manager is read. lastFocus therefore catches the
        // scroll asked for during creation, before layout consumes it. It is -1 when no scroll was
        // asked.
        org.robolectric.android.controller.ActivityController<? extends Activity> controller = Robolectric.buildActivity(picker, intent).create();
        WearableListView list = controller.get().findViewById(R.id.listView);
        lastFocus = org.robolectric.util.ReflectionHelpers.getField(list.getLayoutManager(), "mPendingScrollPosition");
        return controller.start().resume().visible().get();
    }

    /** Taps a picker row and hands its result back to the settings, as the system does. */
    private static Intent pick(PicturesWatchFaceSettingsPagesActivity settings, Activity picker, int position) {
        // Tapping a picker row must finish the picker with RESULT_OK. The result is then delivered
        // to the settings against the request that started it.
        row((WearableListView) picker.findViewById(R.id.listView), position).performClick();
        ShadowActivity shadow = shadowOf(picker);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent, shadow.getResultCode(), shadow.getResultIntent());
        // The 600 ms idle lets the settings store the new value and refresh before callers read
        // it.
        Hosts.idleFor(600);
        return shadow.getResultIntent();
    }

    private static Object rowValue(PicturesWatchFaceSettingsPagesActivity settings, SettingsScreen screen, int position) {
        // Reads the adapter's private mCurrentValues list by reflection, so the value a row holds
        // can be checked without binding the row.
        SettingsAdapter adapter = (SettingsAdapter) list(settings, screen.ordinal()).getAdapter();
        return ((java.util.List<?>) org.robolectric.util.ReflectionHelpers.getField(adapter, "mCurrentValues")).get(position);
    }

    @Test
    public void s1_eightPagesOfRowsWithTheirCurrentValues() {
        // Shaders are stored as off before opening, so the pages are built from that
        // configuration.
        Hosts.putConfig("ENABLE_SHADERS", 0);
        PicturesWatchFaceSettingsPagesActivity settings = openSettings();
        GridViewPager pager = settings.findViewById(R.id.settings_pager);
        // There are eight pages, one per SettingsScreen value. Each has as many rows as its labels
        // and is headed by its category.
        assertEquals(8, pager.getChildCount());
        for (SettingsScreen screen : SettingsScreen.values()) {
            assertEquals(screen.getLabels(settings).length, list(settings, screen.ordinal()).getAdapter().getItemCount());
            assertEquals(screen.getCategory(settings), ((TextView) pager.getChildAt(screen.ordinal()).findViewById(R.id.header)).getText().toString());
        }
        View seconds = row(settings, SettingsScreen.CIRCLES.ordinal(), 0);
        assertEquals(settings.getString(R.string.setting_name_seconds_color_reduced), label(seconds));
        assertTrue(seconds.isActivated());
        assertFalse(row(settings, SettingsScreen.CIRCLES.ordinal(), 6).isActivated());
        // Row 8 - 2, which is row 6, shows its value in a CircledImageView.
        assertTrue(row(settings, SettingsScreen.CIRCLES.ordinal(), 8 - 2).findViewById(R.id.circle) instanceof CircledImageView);
        assertNotNull(((CircledImageView) row(settings, SettingsScreen.TYPEFACE.ordinal(), 0).findViewById(R.id.circle)).getDrawable());
    }

    @Test
    public void s2_aBooleanRowFlipsInPlace() {
        PicturesWatchFaceSettingsPagesActivity settings = openSettings();
        // Row 2 of the MORE page is the notifications switch, which starts activated.
        View notifications = row(settings, SettingsScreen.MORE.ordinal(), 2);
        assertTrue(notifications.isActivated());
        // A boolean row flips without opening a picker. The stored key, the locale configuration
        // and the row's activated state all change, while row 0 keeps its value of 1.
        notifications.performClick();
        Hosts.idleFor(600);
        assertEquals(0, Hosts.storedConfig().getInt("ENABLE_NOTIFICATIONS"));
        assertFalse(LocaleConfigurationUtils.getLocaleConfiguration(settings).isNotificationEnabled());
        assertFalse(row(settings, SettingsScreen.MORE.ordinal(), 2).isActivated());
        assertEquals(1, rowValue(settings, SettingsScreen.MORE, 0));
    }

    @Test
    public void s3_colorPicker() {
        PicturesWatchFaceSettingsPagesActivity settings = openSettings();
        // Row 2 of the circles page opens a colour picker focused on row 4. Picking row 7 stores
        // material green as HOURS_COLOR.
        Activity picker = tapForPicker(settings, SettingsScreen.CIRCLES.ordinal(), 2);
        assertEquals(4, lastFocus);
        Intent result = pick(settings, picker, 7);
        assertEquals(settings.getColor(R.color.material_green), result.getIntExtra("extra.picked_color", 0));
        assertEquals(settings.getColor(R.color.material_green), Hosts.storedConfig().getInt("HOURS_COLOR"));
        assertEquals(settings.getColor(R.color.material_green), rowValue(settings, SettingsScreen.CIRCLES, 2));
        // Row 7 of the same page opens a colour picker headed by the reduced shader-colour name.
        Activity shader = tapForPicker(settings, SettingsScreen.CIRCLES.ordinal(), 7);
        assertEquals(settings.getString(R.string.setting_name_shader_color_reduced), ((TextView) shader.findViewById(R.id.header)).getText().toString());
    }

    @Test
    public void s4_dimenPicker() {
        PicturesWatchFaceSettingsPagesActivity settings = openSettings();
        // The clock size picker opens focused on row 2, and picking row 4 stores 80.
        Activity picker = tapForPicker(settings, SettingsScreen.CLOCK.ordinal(), 1);
        assertEquals(2, lastFocus);
        pick(settings, picker, 4);
        assertEquals(80, Hosts.storedConfig().getInt("CLOCK_SIZE"));
    }

    @Test
    public void s5_dateFormatPicker() {
        PicturesWatchFaceSettingsPagesActivity settings = openSettings();
        Activity picker = tapForPicker(settings, SettingsScreen.DATE.ordinal(), 3);
        // The picker's row 1 label must be today's date formatted with pattern 1 from the values
        // array. Picking it stores index 1, not the pattern.
        String pattern = settings.getResources().getStringArray(R.array.date_format_values_array)[1];
        assertEquals(new SimpleDateFormat(pattern).format(new Date()), label(row((WearableListView) picker.findViewById(R.id.listView), 1)));
        pick(settings, picker, 1);
        assertEquals(1, Hosts.storedConfig().getInt("DATE_FORMAT"));
        assertEquals(1, rowValue(settings, SettingsScreen.DATE, 3));
    }

    @Test
    public void s6_typefacePicker() {
        PicturesWatchFaceSettingsPagesActivity settings = openSettings();
        // Picking row 5 of the typeface picker stores 5, so the stored value is the row position.
        Activity picker = tapForPicker(settings, SettingsScreen.TYPEFACE.ordinal(), 0);
        pick(settings, picker, 5);
        assertEquals(5, Hosts.storedConfig().getInt("TYPEFACE"));
    }

    @Test
    public void s7_picturePicker() {
        // Saves two pictures with no listener. Each wait holds until the count grows and the
        // preview in slot before + 1 exists, so both pictures are complete before the picker lists
        // them.
        for (int color : new int[]{Color.RED, Color.GREEN}) {
            Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(color);
            int before = WearBitmapUtils.getNumberOfBitmapInCache(RuntimeEnvironment.getApplication());
            WearBitmapUtils.saveBitmapInCache(RuntimeEnvironment.getApplication(), bitmap, WearBitmapUtils.CacheFlag.CACHE, 0, null);
            Hosts.waitFor(() -> WearBitmapUtils.getNumberOfBitmapInCache(RuntimeEnvironment.getApplication()) > before
                    && WearBitmapUtils.hasBitmapInCache(RuntimeEnvironment.getApplication(), WearBitmapUtils.CacheFlag.PREVIEW, before + 1));
        }
        PicturesWatchFaceSettingsPagesActivity settings = openSettings();
        Activity picker = tapForPicker(settings, SettingsScreen.BACKGROUND.ordinal(), 0);
        assertEquals(2, ((WearableListView) picker.findViewById(R.id.listView)).getAdapter().getItemCount());
        // Row 1 is the second picture. The picked index is 2 because slots count from 1, and
        // picking a picture also turns off the colour preference.
        assertEquals(2, pick(settings, picker, 1).getIntExtra("extra.picked_picture_index", 0));
        assertEquals(2, Hosts.storedConfig().getInt("PICTURE_CACHING_SELECTION"));
        assertEquals(0, Hosts.storedConfig().getInt("PREFER_BACKGROUND_COLOR"));
    }

    @Test
    public void s8_applicationPicker() {
        // Notes is the only installed application, so it is row 0. Picking it also turns the tap
        // gesture on.
        Hosts.installApp("Notes", "org.example.notes");
        PicturesWatchFaceSettingsPagesActivity settings = openSettings();
        Activity picker = tapForPicker(settings, SettingsScreen.GESTURE.ordinal(), 1);
        WearableListView list = picker.findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Notes", label(row(list, 0)));
        pick(settings, picker, 0);
        DataMap stored = Hosts.storedConfig();
        assertEquals("Notes", stored.getString("TAPSFORAPP_APP"));
        assertEquals(1, stored.getInt("ENABLE_TAPSFORAPP"));
        assertEquals("Notes", rowValue(settings, SettingsScreen.GESTURE, 1));
    }

    @Test
    public void adapterReplacesOneValueAndMarginsTheFirstAndLastRows() {
        PicturesWatchFaceSettingsPagesActivity settings = openSettings();
        WearableListView list = list(settings, SettingsScreen.DATE.ordinal());
        SettingsAdapter adapter = (SettingsAdapter) list.getAdapter();
        // Only position 1 is replaced. The list keeps its 4 rows and position 2 keeps its value of
        // 10.
        adapter.changeCurrentValueAt(1, 23);
        assertEquals(4, adapter.getItemCount());
        assertEquals(23, rowValue(settings, SettingsScreen.DATE, 1));
        assertEquals(10, rowValue(settings, SettingsScreen.DATE, 2));
        // The first row gets a top margin and the last row a bottom margin, while middle rows get
        // none.
        int margin = (int) settings.getResources().getDimension(R.dimen.digital_config_color_picker_item_margin);
        assertEquals(margin, ((RecyclerView.LayoutParams) row(list, 0).getLayoutParams()).topMargin);
        assertEquals(0, ((RecyclerView.LayoutParams) row(list, 1).getLayoutParams()).bottomMargin);
        assertEquals(margin, ((RecyclerView.LayoutParams) row(list, 3).getLayoutParams()).bottomMargin);
    }

    /**
     * Builds a picker intent with one current-value extra, stored as a String or an int. It also
     * carries the clock size labels, values and icons.
     */
    private static Intent pickerIntent(Class<? extends Activity> picker, String currentKey, Object current) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), picker).putExtra("extra.setting_name", "name");
        if (current instanceof String) {
            intent.putExtra(currentKey, (String) current);
        } else {
            intent.putExtra(currentKey, (Integer) current);
        }
        intent.putExtra("extra.dimen_labels", RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.clock_size_labels_array));
        intent.putExtra("extra.dimen_values", RuntimeEnvironment.getApplication().getResources().getIntArray(R.array.clock_size_values_array));
        intent.putExtra("extra.dimen_icons", R.array.clock_size_icons_array);
        return intent;
    }

    private static int openedFocus(Class<? extends Activity> picker, String currentKey, Object current) {
        Activity activity = openPicker(picker, pickerIntent(picker, currentKey, current));
        WearableListView list = activity.findViewById(R.id.listView);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only the row nearest the list's centre is focused: the current value (or the first row), clear of the header.
            View row = list.getChildAt(i);
            // A row is central when its middle lies less than one row height from the list's
            // middle. Example: with 100-pixel rows in a 400-pixel list, the middle is 200. A row
            // from 160 to 260 has its middle at 210, 10 away, so it is central.
            boolean central = Math.abs(row.getTop() + row.getHeight() / 2 - list.getHeight() / 2) < row.getHeight();
            // Math.max turns a lastFocus of -1 into row 0.
            assertEquals(central, list.getChildAdapterPosition(row) == Math.max(lastFocus, 0));
            assertEquals(central, row.findViewById(R.id.label).getAlpha() == 1f);
            assertTrue(!central || list.getTop() + row.getTop() >= activity.findViewById(R.id.header).getBottom());
        }
        // Back must cancel the picker, so the settings receive no new value.
        activity.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        return lastFocus;
    }

    @Test
    public void pickersFocusTheCurrentValueOrTheirDefaultAndCancelOnBack() {
        Hosts.installApp("Notes", "org.example.notes");
        Hosts.installApp("Maps", "org.example.maps");
        int blue = RuntimeEnvironment.getApplication().getColor(R.color.material_blue);
        // A colour or size missing from the list, such as 0x12345678 or 65, still makes the picker
        // scroll to row 0. An unknown application and the picture picker ask for no scroll at all,
        // so -1 is returned.
        assertEquals(4, openedFocus(ColorPickerActivity.class, "extra.color_current", blue));
        assertEquals(0, openedFocus(ColorPickerActivity.class, "extra.color_current", 0x12345678));
        assertEquals(3, openedFocus(DimenPickerActivity.class, "extra.dimen_current", 70));
        assertEquals(0, openedFocus(DimenPickerActivity.class, "extra.dimen_current", 65));
        assertEquals(3, openedFocus(TypefacePickerActivity.class, "extra.typeface_current", 3));
        assertEquals(2, openedFocus(DateFormatPickerActivity.class, "extra.date_format_current", 2));
        // The application second in the order PackagesUtils returns must be focused at row 1.
        String second = fr.braratec.pictureswatchface.shared.PackagesUtils.getInstalledApplications(RuntimeEnvironment.getApplication()).get(1).getName();
        assertEquals(1, openedFocus(ApplicationPickerActivity.class, "extra.application_current", second));
        assertEquals(RecyclerView.NO_POSITION, openedFocus(ApplicationPickerActivity.class, "extra.application_current", "Unknown"));
        assertEquals(RecyclerView.NO_POSITION, openedFocus(PicturePickerActivity.class, "extra.picture_index_current", 1));
    }

    @Test
    public void resultsReachTheSetterOfTheirRequestCode() {
        PicturesWatchFaceSettingsPagesActivity settings = openSettings();
        // Each entry holds a request code, the result extra, the value, and the configuration key
        // it must reach. The codes are not consecutive, so each must be routed by its own code.
        Object[][] results = {
                {1000, "extra.picked_color", Color.RED, "BACKGROUND_COLOR"},
                {1001, "extra.picked_color", 0xFF795548, "CLOCK_COLOR"},
                {1002, "extra.picked_color", Color.GREEN, "KEY_CLOCK_BACKGROUND"},
                {1003, "extra.picked_color", Color.BLUE, "SECONDS_COLOR"},
                {1004, "extra.picked_color", Color.CYAN, "MINUTES_COLOR"},
                {1005, "extra.picked_color", Color.YELLOW, "HOURS_COLOR"},
                {1006, "extra.picked_color", Color.GRAY, "SHADER_COLOR"},
                {1007, "extra.picked_color", Color.MAGENTA, "CLOCK_BLUR"},
                {1008, "extra.picked_dimen", 12, "CLOCK_BLUR_INTENSITY"},
                {1031, "extra.picked_dimen", 16, "CIRCLES_BLUR_INTENSITY"},
                {1010, "extra.picked_dimen", 128, "ALPHA"},
                {1011, "extra.picked_dimen", 80, "CLOCK_SIZE"},
                {1012, "extra.picked_dimen", 26, "DATE_SIZE"},
                {1013, "extra.picked_dimen", 20, "DATE_OFFSET"},
                {1014, "extra.picked_dimen", 24, "AM_PM_SIZE"},
                {1015, "extra.picked_dimen", 15, "AM_PM_OFFSET"},
                {1016, "extra.picked_dimen", 16, "CIRCLE_SIZE"},
                {1017, "extra.picked_dimen", 3, "CIRCLE_OFFSET"},
                {1026, "extra.picked_dimen", 2, "ECO_MODE"},
                {999, "extra.picked_dimen", 1, "PICTURE_QUALITY"},
                {1033, "extra.picked_dimen", 30000, "SLIDE_SHOW_INTERVAL"},
                {1009, "extra.picked_typeface", 7, "TYPEFACE"},
                {1018, "extra.picked_date_format", 4, "DATE_FORMAT"},
                {997, "extra.picked_picture_index", 3, "PICTURE_CACHING_SELECTION"},
        };
        for (Object[] result : results) {
            Intent data = new Intent().putExtra((String) result[1], (Integer) result[2]);
            // Called by reflection because onActivityResult is protected in Activity. All results
            // are sent before a single idle.
            org.robolectric.util.ReflectionHelpers.callInstanceMethod(settings, "onActivityResult",
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, result[0]),
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, Activity.RESULT_OK),
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(Intent.class, data));
        }
        Hosts.idleFor(600);
        DataMap stored = Hosts.storedConfig();
        for (Object[] result : results) {
            // The key name is the assertion message, so a failure names the setter that missed.
            assertEquals(result[3].toString(), result[2], stored.getInt((String) result[3]));
        }
        // Code 997 picked a picture, which must also set PREFER_BACKGROUND_COLOR to 0.
        assertEquals(0, stored.getInt("PREFER_BACKGROUND_COLOR"));
    }
}
