/*
 * Test scaffolding that plays the parts the Wear system and the companion app normally play, all
 * on Robolectric's main looper. startWatchFace drives a watch face engine through its start-up
 * callbacks onto a bitmap-backed SurfaceHolder. openPhoneScreen builds the config activity with
 * the watch's node id. putConfig and storedConfig write and read the shared configuration through
 * WatchFaceUtils, each with a freshly connected client. Asynchronous work is awaited by waitFor,
 * which alternates moving the looper clock forward with real sleeps so background threads can
 * progress. idle and idleFor only work the looper.
 */
package fr.braratec.pictureswatchface;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowInsets;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.Wearable;

import fr.braratec.pictureswatchface.utils.WatchFaceUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * Does the hosts' part for tests and the start example: the Wear system's for the watch face, the
 * companion app's for the phone screen. Robolectric hosts the Android code.
 */
public final class Hosts {

    /** The screen that the Wear system gives the watch face: a bitmap of the given size. */
    public static final class ScreenHolder implements SurfaceHolder {
        /**
         * Every canvas wraps this same bitmap, so successive frames draw onto the same pixels, and
         * tests read the result here.
         */
        public final Bitmap screen;
        /** While false, the surface is not created yet and gives no canvas. */
        public boolean surfaceReady = true;

        public ScreenHolder(int size) {
            screen = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        }

        /**
         * A null canvas stands for a surface that does not exist yet. Clearing surfaceReady
         * exercises that path.
         */
        @Override public Canvas lockCanvas() { return surfaceReady ? new Canvas(screen) : null; }
        @Override public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
        /**
         * There is nothing to post, because drawing has already landed in the bitmap.
         */
        @Override public void unlockCanvasAndPost(Canvas canvas) { }
        @Override public Rect getSurfaceFrame() { return new Rect(0, 0, screen.getWidth(), screen.getHeight()); }
        /**
         * No real Surface exists, so code asking for one gets null.
         */
        @Override public Surface getSurface() { return null; }
        @Override public void addCallback(Callback callback) { }
        @Override public void removeCallback(Callback callback) { }
        /**
         * Always reports a settled surface, never one still being created.
         */
        @Override public boolean isCreating() { return false; }
        @Override public void setType(int type) { }
        @Override public void setFixedSize(int width, int height) { }
        @Override public void setSizeFromLayout() { }
        @Override public void setFormat(int format) { }
        @Override public void setKeepScreenOn(boolean screenOn) { }
    }

    /** A started watch face: the service, its engine and its screen. */
    public static final class WatchFace {
        public final PicturesWatchfaceService service;
        public final CanvasWatchFaceService.Engine engine;
        public final ScreenHolder holder;

        WatchFace(PicturesWatchfaceService service, CanvasWatchFaceService.Engine engine, ScreenHolder holder) {
            this.service = service;
            this.engine = engine;
            this.holder = holder;
        }

        /**
         * T is inferred at the call site. A wrong type only fails, with a ClassCastException,
         * where the caller uses the value.
         */
        @SuppressWarnings("unchecked")
        public <T> T field(String name) {
            // Reads a private field of the engine by name, including state that has no getter.
            return (T) ReflectionHelpers.getField(engine, name);
        }

        public void call(String method) {
            ReflectionHelpers.callInstanceMethod(engine, method);
        }
    }

    /**
     * Starts the watch face as the Wear system does: creates the service and its engine, then
     * onCreate, round window insets, properties and visibility, with a screen of the given size.
     */
    public static WatchFace startWatchFace(int size) {
        return startWatchFace(new ScreenHolder(size));
    }

    /** The same, on the given screen. */
    public static WatchFace startWatchFace(ScreenHolder holder) {
        PicturesWatchfaceService service = Robolectric.setupService(PicturesWatchfaceService.class);
        CanvasWatchFaceService.Engine engine = service.onCreateEngine();
        // Each call is a lifecycle callback the engine receives from the system, given in this
        // order: create, then round insets and empty properties, then visible.
        engine.onCreate(holder);
        engine.onApplyWindowInsets(new WindowInsets.Builder().setRound(true).build());
        engine.onPropertiesChanged(new Bundle());
        engine.onVisibilityChanged(true);
        WatchFace watchFace = new WatchFace(service, engine, holder);
        // Waits until the engine's mReadyToPaint turns true, then runs whatever is due on the
        // looper. While the field is still null, unboxing throws, and waitFor turns that into an
        // immediate AssertionError.
        waitFor(() -> (Boolean) watchFace.field("mReadyToPaint"));
        idle();
        return watchFace;
    }

    /** The id of the watch in the data layer, which the companion app puts in PEER_ID. */
    public static String watchNodeId() {
        // Blocks on the node query and takes the first connected node. With no node connected,
        // get(0) throws.
        return Wearable.NodeApi.getConnectedNodes(client()).await().getNodes().get(0).getId();
    }

    /**
     * Opens the phone screen as the companion app does, with the watch's id, and draws its first
     * frame as the system does before the data layer answers; then waits for the configuration.
     */
    public static PicturesWatchFaceConfigActivity openPhoneScreen() {
        // setup drives the activity through create, start and resume.
        PicturesWatchFaceConfigActivity activity = Robolectric.buildActivity(PicturesWatchFaceConfigActivity.class, companionIntent()).setup().get();
        // The decor view must already have a size here, because draw creates a bitmap of that
        // size.
        draw(activity.getWindow().getDecorView());
        // The loaded map reaches the configuration and the controls in one callback.
        waitFor(() -> ReflectionHelpers.<DataMap>getField(ReflectionHelpers.getField(activity, "mConfiguration"), "mDataMap").containsKey("ALPHA"));
        return activity;
    }

    /** The intent with which the companion app opens the phone screen. */
    public static Intent companionIntent() {
        return new Intent(RuntimeEnvironment.getApplication(), PicturesWatchFaceConfigActivity.class)
                .putExtra("android.support.wearable.watchface.extra.PEER_ID", watchNodeId());
    }

    public static GoogleApiClient client() {
        // Every call builds and connects a new client. The connect result is ignored, so after a
        // timeout past 1 second the client comes back unconnected.
        GoogleApiClient client = new GoogleApiClient.Builder(RuntimeEnvironment.getApplication())
                .addApi(Wearable.API).build();
        client.blockingConnect(1, java.util.concurrent.TimeUnit.SECONDS);
        return client;
    }

    /** Overwrites keys of the stored configuration, as a screen does, and lets listeners run. */
    public static void putConfig(Object... keysAndValues) {
        DataMap keys = new DataMap();
        // Arguments come in pairs: a key at each even index and its value after it. String values
        // are stored as strings and every other value is cast to Integer. Other types throw
        // ClassCastException, and an odd count throws ArrayIndexOutOfBoundsException. For example,
        // ("ALPHA", 128, "ENABLE_DATE", 0) stores two ints.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] instanceof String) {
                keys.putString((String) keysAndValues[i], (String) keysAndValues[i + 1]);
            } else {
                keys.putInt((String) keysAndValues[i], (Integer) keysAndValues[i + 1]);
            }
        }
        // A one-element array, so the lambda can set the flag from inside.
        boolean[] sent = new boolean[1];
        // Goes through the same read-merge-write as a screen does, so keys not named here keep
        // their stored values.
        WatchFaceUtils.overwriteKeysInConfigDataMap(client(), keys, () -> sent[0] = true);
        waitFor(() -> sent[0]);
        // The extra 10 ms lets data-changed listeners that were posted to the main looper run
        // before the caller goes on.
        idleFor(10);
    }

    /** Installs a non-system application with a launcher activity, as a user would. */
    public static void installApp(String label, String packageName) {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        android.content.pm.PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        org.robolectric.shadows.ShadowPackageManager shadow = shadowOf(pm);
        // No FLAG_SYSTEM is set, so the package counts as non-system.
        shadow.installPackage(info);
        android.content.ComponentName main = new android.content.ComponentName(packageName, packageName + ".Main");
        // A ".Main" activity with a MAIN and LAUNCHER filter, so the package shows up in launcher
        // queries.
        shadow.addActivityIfNotPresent(main);
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadow.addIntentFilterForActivity(main, filter);
    }

    /** The configuration stored in the data layer now. */
    public static DataMap storedConfig() {
        DataMap[] config = new DataMap[1];
        // The fetch hands over an empty map rather than null when nothing is stored, so the wait
        // ends either way.
        WatchFaceUtils.fetchConfigDataMap(client(), map -> config[0] = map);
        waitFor(() -> config[0] != null);
        return config[0];
    }

    public static void idle() {
        // Runs every task on the main looper that is due now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the given time pass on the main looper, running what falls due. */
    public static void idleFor(long ms) {
        // Moves the looper clock forward and runs each task as its time comes.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    /** Runs the main looper until the condition holds, while background tasks work. */
    public static void waitFor(Callable<Boolean> condition) {
        try {
            // At most 500 rounds, each of 10 ms looper time plus a 10 ms real sleep, so roughly 5
            // s of each before giving up. The condition is only checked after an idle, so even a
            // condition that already holds costs 10 ms of looper time.
            for (int i = 0; i < 500; i++) {
                idleFor(10);
                if (condition.call()) {
                    return;
                }
                Thread.sleep(10);
            }
        } catch (Exception e) {
            // An exception from the condition ends the wait at once, wrapped as an assertion
            // failure.
            throw new AssertionError(e);
        }
        throw new AssertionError("condition not reached");
    }

    /** Draws a view as it shows on screen. */
    public static Bitmap draw(View view) {
        // The view must have been laid out with a non-zero size; a zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static File savePng(Bitmap bitmap, String name) throws IOException {
        // Writes into a "target" directory relative to the working directory, which must already
        // exist. A file with the same name is overwritten.
        File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private Hosts() {
    }
}
