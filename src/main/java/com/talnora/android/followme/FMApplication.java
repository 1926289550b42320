/*
 * Starts ACRA crash reporting when the process launches, with a toast shown on a crash. It
 * attaches two values to every report: the show abbreviation string and the FMID saved in the
 * "Prefs" preferences, which is an empty string when none is stored.
 */
package com.talnora.android.followme;

import android.app.Application;
import android.content.SharedPreferences;

import com.talnora.android.followme.tristar_aua11.R;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey="", formUri="http://crash-reports.example/api/acrareport",
                mode = ReportingInteractionMode.TOAST,
                resToastText = R.string.crash)
public class FMApplication extends Application {
  public void onCreate() {
      // The following line triggers the initialization of ACRA
      ACRA.init(this);
      super.onCreate();
      ErrorReporter.getInstance().putCustomData("show_abbreviation", getString(R.string.fm_abbreviation));
      SharedPreferences prefs = getSharedPreferences(
              "Prefs", MODE_PRIVATE);
      ErrorReporter.getInstance().putCustomData("fmid", prefs.getString("FMID", ""));
  }  
}
