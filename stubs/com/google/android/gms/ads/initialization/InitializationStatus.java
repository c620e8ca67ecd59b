// Stand-in for the Google Mobile Ads SDK, which no registry serves in a usable version here: a plain
// local ad service that serves blank test ads and reaches no network.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
