// Stand-in for React Native's ReactActivityDelegate (host framework): names the component that the
// activity hosts.
package com.facebook.react;

import android.app.Activity;

public class ReactActivityDelegate {
  private final Activity activity;
  private final String mainComponentName;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    this.activity = activity;
    this.mainComponentName = mainComponentName;
  }

  public Activity getActivity() {
    return activity;
  }

  public String getMainComponentName() {
    return mainComponentName;
  }
}
