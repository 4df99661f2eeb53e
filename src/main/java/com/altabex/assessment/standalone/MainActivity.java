/*
 * Registers ReportPdfPlugin and AppUpdatePlugin with the Capacitor bridge before super.onCreate,
 * so both are available when the bridge starts.
 */
package com.altabex.assessment.standalone;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(ReportPdfPlugin.class);
    registerPlugin(AppUpdatePlugin.class);
    super.onCreate(savedInstanceState);
  }
}
