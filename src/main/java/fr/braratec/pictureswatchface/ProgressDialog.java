/*
 * Shows a progress screen that is driven by intents. The first intent sets an optional message and
 * the starting progress. Intents delivered later through onNewIntent either update the progress or
 * close the screen. Touching outside does not close it.
 */
package fr.braratec.pictureswatchface;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import fr.braratec.pictureswatchface.utils.Logger;

public class ProgressDialog extends Activity {

    public static final String EXTRA_CLOSE_PROGRESS_DIALOG = "extra.stop_progress_dialog";
    public static final String EXTRA_MESSAGE_VALUE = "extra.message_value";
    public static final String EXTRA_PROGRESS_VALUE = "extra.progress_value";
    private static final String TAG = "ProgressDialog";

    private TextView mTvMessage;
    private ProgressBar mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.vv(TAG, "onCreate");

        super.onCreate(savedInstanceState);
        // Without extras there is nothing to show, so the activity finishes before the layout is
        // set. The return skips the rest of setup.
        if (getIntent().getExtras() == null) {
            finish();
            return;
        }

        setFinishOnTouchOutside(false);

        setContentView(R.layout.progress_dialog);
        mTvMessage = findViewById(R.id.textView_message);
        mProgressDialog = findViewById(R.id.progress_bar);
        if (getIntent().getExtras().containsKey(EXTRA_MESSAGE_VALUE)) {
            mTvMessage.setText(getIntent().getExtras().getString(EXTRA_MESSAGE_VALUE));
        }
        // Progress starts at 0 when the extra is missing.
        mProgressDialog.setProgress(getIntent().getExtras().getInt(EXTRA_PROGRESS_VALUE, 0));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Logger.vv(TAG, "onNewIntent");
        super.onNewIntent(intent);
        if (intent.getExtras() == null) {
            return;
        }

        // Progress takes precedence. An intent that carries both keys updates the bar and leaves
        // the screen open.
        if (intent.getExtras().containsKey(EXTRA_PROGRESS_VALUE)) {
            updateProgress(intent.getExtras().getInt(EXTRA_PROGRESS_VALUE));
        }
        else if (intent.getExtras().containsKey(EXTRA_CLOSE_PROGRESS_DIALOG)) {
            finish();
            overridePendingTransition(R.anim.animation_in_alpha_rtl, R.anim.animation_out_alpha_ltr);
        }
    }

    private void updateProgress(final int progress) {
        // The bar is null when onCreate finished early without setting the layout.
        if (mProgressDialog != null) {
            mProgressDialog.setProgress(progress);
        }
    }
}
