/*
 * Holds one bitmap until a listener asks for it. stampBitmap stores the bitmap, and performAction
 * sets the listener and then runs. run hands the bitmap over once, then clears both fields.
 */
package fr.braratec.pictureswatchface.utils;

import android.graphics.Bitmap;

import fr.braratec.pictureswatchface.shared.WearBitmapUtils;

public class BitmapPendingAction implements Runnable {

    private Bitmap                      mBitmap   = null;
    private WearBitmapUtils.BitmapReadyListener mListener = null;

    public BitmapPendingAction() {}

    public boolean hasPendingAction() {
        return mBitmap != null;
    }

    public void stampBitmap(final Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public void performAction(final WearBitmapUtils.BitmapReadyListener listener) {
        mListener = listener;
        run();
    }

    @Override
    public void run() {
        // Without a listener, run does nothing and the stamped bitmap stays pending for a later
        // performAction.
        if (mListener != null) {
            mListener.onBitmapReady(mBitmap);
            mListener = null;
            mBitmap = null;
        }
    }
}
