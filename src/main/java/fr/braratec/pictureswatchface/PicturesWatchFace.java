/*
 * Sets up app-wide services once per process start: the logger first, then the rate-this-app
 * prompt. The prompt's wait in days, launch count, title and message all come from resources, so
 * they can change without code changes.
 */
package fr.braratec.pictureswatchface;

import android.app.Application;
import android.content.res.Resources;

import com.kobakei.ratethisapp.RateThisApp;

import fr.braratec.pictureswatchface.utils.Logger;

/**
 * Main Application class.
 */
public class PicturesWatchFace extends Application {

  @Override
  public void onCreate() {

    super.onCreate();

    Resources res = getResources();

    Logger.initLogger(this);

    final RateThisApp.Config config = new RateThisApp.Config(res.getInteger(R.integer.config_rate_this_app_criteria_days), res.getInteger(R.integer.config_rate_this_app_criteria_launches));
    config.setTitle(R.string.rate_this_app_title);
    config.setMessage(R.string.rate_this_app_message);

    RateThisApp.init(config);
  }
}
