// Stand-in for the wearable support library's CanvasWatchFaceService (not served here). The Wear
// system that binds a watch face and drives its Engine is not rebuilt: the host (the README's
// start, a test) creates the service, takes its engine and calls the engine's callbacks itself.
// The engine keeps what the host told it (visible, ambient) and draws through onDraw on the
// canvas of the SurfaceHolder that the host handed to onCreate, as the system draws on its surface.
package android.support.wearable.watchface;

import android.app.Service;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.WindowInsets;

public abstract class CanvasWatchFaceService extends Service {

    public static final int TAP_TYPE_TAP = 2;
    public static final String PROPERTY_LOW_BIT_AMBIENT = "low_bit_ambient";

    public abstract Engine onCreateEngine();

    @Override
    public IBinder onBind(Intent intent) {
        // No binder, so the system cannot bind this face; the library's service is a
        // WallpaperService that the system binds.
        return null;
    }

    /**
     * Extends nothing here, where the library's engine is a WallpaperService engine with a surface
     * of its own.
     */
    public class Engine {

        private final Handler mDrawHandler = new Handler(Looper.getMainLooper());
        private SurfaceHolder mSurfaceHolder;
        private boolean mVisible;
        private boolean mInAmbientMode;
        private boolean mDrawPending;

        private final Runnable mDrawRunnable = new Runnable() {
            @Override
            public void run() {
                mDrawPending = false;
                if (mSurfaceHolder == null) {
                    return;
                }
                Canvas canvas = mSurfaceHolder.lockCanvas();
                if (canvas != null) {
                    try {
                        onDraw(canvas, mSurfaceHolder.getSurfaceFrame());
                    } finally {
                        mSurfaceHolder.unlockCanvasAndPost(canvas);
                    }
                }
            }
        };

        public void onCreate(SurfaceHolder holder) {
            mSurfaceHolder = holder;
        }

        public void onDestroy() {
            mDrawHandler.removeCallbacks(mDrawRunnable);
        }

        public void onVisibilityChanged(boolean visible) {
            mVisible = visible;
        }

        public void onApplyWindowInsets(WindowInsets insets) {
        }

        public void onPropertiesChanged(Bundle properties) {
        }

        public void onTimeTick() {
        }

        public void onAmbientModeChanged(boolean inAmbientMode) {
            mInAmbientMode = inAmbientMode;
        }

        public void onTapCommand(int tapType, int x, int y, long eventTime) {
        }

        public void onDraw(Canvas canvas, Rect bounds) {
        }

        /**
         * Asks for a frame: onDraw runs on the main looper, once for any number of requests made
         * before it.
         */
        public void invalidate() {
            if (!mDrawPending) {
                mDrawPending = true;
                mDrawHandler.post(mDrawRunnable);
            }
        }

        public boolean isVisible() {
            return mVisible;
        }

        public boolean isInAmbientMode() {
            return mInAmbientMode;
        }

        /**
         * The style is dropped here, where the library hands it to the system.
         */
        public void setWatchFaceStyle(WatchFaceStyle watchFaceStyle) {
        }
    }
}
