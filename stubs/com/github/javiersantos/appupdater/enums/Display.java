// Stand-in for AppUpdater's Display enum (not served here), with the constant this project uses.
package com.github.javiersantos.appupdater.enums;

public enum Display {
    SNACKBAR
}
