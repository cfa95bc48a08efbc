// Stand-in for AppUpdater's UpdateFrom enum (not served here), with the constant this project uses.
package com.github.javiersantos.appupdater.enums;

public enum UpdateFrom {
    GOOGLE_PLAY
}
