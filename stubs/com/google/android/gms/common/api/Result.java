// Stand-in for Google Play services' Result, which is not served here: what a PendingResult holds.
package com.google.android.gms.common.api;

public interface Result {

    Status getStatus();
}
