/*
 * Wraps the Context's PackageManager to look up application info, labels and package info by
 * package name; each lookup throws NameNotFoundException for an unknown package. It also checks
 * whether a uid owns a given package name, using AppOpsManager on KitKat and later and the uid's
 * package list on older releases.
 */
package com.google.android.gms.common.m;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.RecentlyNonNull;

import com.google.android.gms.common.util.PlatformVersion;

public class a {
  private final Context context;

  public a(@RecentlyNonNull Context context) {
    this.context = context;
  }

  @RecentlyNonNull
  public ApplicationInfo a(@RecentlyNonNull String packageName, int flags)
      throws PackageManager.NameNotFoundException {
    return context.getPackageManager().getApplicationInfo(packageName, flags);
  }

  @RecentlyNonNull
  public CharSequence b(@RecentlyNonNull String packageName)
      throws PackageManager.NameNotFoundException {
    PackageManager pm = context.getPackageManager();
    // Flags 0 is enough here, because only the label is read from the result.
    return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0));
  }

  @RecentlyNonNull
  public PackageInfo c(@RecentlyNonNull String packageName, int flags)
      throws PackageManager.NameNotFoundException {
    return context.getPackageManager().getPackageInfo(packageName, flags);
  }

  @TargetApi(Build.VERSION_CODES.KITKAT)
  public final boolean d(int callingUid, @RecentlyNonNull String calling) {
    // When PlatformVersion.isAtLeastKitKat() holds, AppOpsManager.checkPackage decides: a
    // SecurityException means the uid does not own the package.
    if (PlatformVersion.isAtLeastKitKat()) {
      try {
        AppOpsManager appOpsManager =
            (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        if (appOpsManager == null) {
          // A missing service throws NullPointerException instead of returning false, since only
          // SecurityException is caught.
          throw new NullPointerException("context.getSystemService(Context.APP_OPS_SERVICE) is null");
        }
        appOpsManager.checkPackage(callingUid, calling);
        return true;
      } catch (SecurityException e) {
        return false;
      }
    }
    // On older releases, the uid's package list is searched for an exact match; a null package
    // name, or a uid with no packages, gives false.
    String[] packagesForUid = context.getPackageManager().getPackagesForUid(callingUid);
    if (calling != null && packagesForUid != null) {
      for (String aPackagesForUid : packagesForUid) {
        if (calling.equals(aPackagesForUid)) {
          return true;
        }
      }
    }
    return false;
  }
}
