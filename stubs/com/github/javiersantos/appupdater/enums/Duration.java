// Stand-in for AppUpdater's Duration enum (not served here), with the constant this project uses.
package com.github.javiersantos.appupdater.enums;

public enum Duration {
    INDEFINITE
}
