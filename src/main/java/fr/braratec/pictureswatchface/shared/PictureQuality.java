/*
 * Scale factors for picture quality, from 1.00 for STANDARD up to 1.60 for ULTRA.
 */
package fr.braratec.pictureswatchface.shared;

/**
 * Picture quality.
 */
public enum PictureQuality {

  STANDARD (1.00f),
  HIGH     (1.30f),
  ULTRA    (1.60f),
  ;

  float mQualityFactor;

  PictureQuality(float qualityFactor) {
    mQualityFactor = qualityFactor;
  }

  public float getQualityFactor() {
    return mQualityFactor;
  }
}
