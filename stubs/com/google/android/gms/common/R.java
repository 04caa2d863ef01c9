package com.google.android.gms.common;

/**
 * Stand-in for the R class that Gradle generates for play-services-basement; no build here
 * generates it. FirebaseApp uses this id only for the package of the app's resources, where it
 * finds the Firebase strings, so it is the app's app_name.
 */
public final class R {
  private R() {}

  public static final class string {
    public static int common_google_play_services_unknown_issue = com.lorratro.app.R.string.app_name;

    private string() {}
  }
}
