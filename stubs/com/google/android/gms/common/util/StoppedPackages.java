// Stand-in for play-services-basement's internal stopped-package check, which has no public
// served twin: a package is stopped when its ApplicationInfo carries FLAG_STOPPED.
package com.google.android.gms.common.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public final class StoppedPackages {
  private StoppedPackages() {}

  public static boolean isStopped(Context context, String packageName) {
    try {
      ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
      return (info.flags & ApplicationInfo.FLAG_STOPPED) != 0;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }
}
