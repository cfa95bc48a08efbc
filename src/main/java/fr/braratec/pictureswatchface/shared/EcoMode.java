/*
 * Three levels of drawing reduction, each fixing two flags: DISABLED keeps normal drawing and
 * forced anti-aliasing, STANDARD keeps only anti-aliasing, and FULL_ECO drops both.
 */
package fr.braratec.pictureswatchface.shared;

/**
 * Eco modes (reducing draw operations).
 */
public enum EcoMode {

  DISABLED(true, true),
  STANDARD(false, true),
  FULL_ECO(false, false),
  ;

  boolean mNormalDraw;
  boolean mForceAntiAlias;

  EcoMode(boolean normalDraw, boolean forceAntiAlias) {
    mNormalDraw = normalDraw;
    mForceAntiAlias = forceAntiAlias;
  }

  public boolean shouldDrawNormalScreen() {
    return mNormalDraw;
  }

  public boolean shouldForceAntiAlias() {
    return mForceAntiAlias;
  }

}
