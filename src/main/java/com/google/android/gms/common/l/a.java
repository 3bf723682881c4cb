package com.google.android.gms.common.l;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.util.Log;

import androidx.annotation.RecentlyNonNull;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.internal.zzt;
import com.google.android.gms.common.util.b_2;

import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

public class a {
  @Nullable
  private static volatile a b;
  private static final Object a = new Object();
  private ConcurrentHashMap<ServiceConnection, ServiceConnection> c = new ConcurrentHashMap<>();

  private a() {}

  @RecentlyNonNull
  public static a a() {
    // Double-checked locking; b is volatile so the second read sees a fully built instance.
    if (b == null) {
      synchronized (a) {
        if (b == null) {
          b = new a();
        }
      }
    }
    return Preconditions.checkNotNull(b);
  }

  @SuppressLint({"UntrackedBindService"})
  private final boolean d(@RecentlyNonNull Context context, @RecentlyNonNull String action,
      @RecentlyNonNull Intent intent, @RecentlyNonNull ServiceConnection serviceConnection, int flags,
      boolean tracked) {
    ServiceConnection conn;
    ComponentName componentName = intent.getComponent();
    boolean inStoppedPackage = false;
    if (componentName != null) {
      // Binding into a package that b_2.a flags is refused and returns false without calling
      // bindService.
      inStoppedPackage = b_2.a(context, componentName.getPackageName());
    }
    if (inStoppedPackage) {
      Log.w("ConnectionTracker", "Attempted to bind to a service in a STOPPED package.");
      return false;
    }
    boolean result;
    // zzt connections are never recorded in c; they are bound directly.
    if (!e(serviceConnection)) {
      result = context.bindService(intent, serviceConnection, flags);
    } else {
      // c maps each connection to itself; a warning is logged when an equal but different instance
      // is already stored.
      conn = c.putIfAbsent(serviceConnection, serviceConnection);
      if (conn != null && serviceConnection != conn) {
        Log.w("ConnectionTracker", String.format("Duplicate binding with the same ServiceConnection: %s, %s, %s.",
            serviceConnection, action, intent.getAction()));
      }
      try {
        boolean bound = context.bindService(intent, serviceConnection, flags);
        if (!bound) {
          // The two-argument remove drops the entry only while it still maps to this instance.
          c.remove(serviceConnection, serviceConnection);
        }
        result = bound;
      } catch (Throwable throwable) {
        // A bind that throws leaves no entry behind before the exception propagates.
        c.remove(serviceConnection, serviceConnection);
        throw throwable;
      }
    }
    return result;
  }

  private static boolean e(ServiceConnection serviceConnection) {
    return !(serviceConnection instanceof zzt);
  }

  @SuppressLint({"UntrackedBindService"})
  public void b(@RecentlyNonNull Context context, @RecentlyNonNull ServiceConnection serviceConnection) {
    // Unbinds the stored instance; the finally block drops the entry even if unbindService throws.
    if (e(serviceConnection) && c.containsKey(serviceConnection)) {
      try {
        ServiceConnection conn = c.get(serviceConnection);
        try {
          context.unbindService(conn);
        } catch (IllegalArgumentException | IllegalStateException | NoSuchElementException e) {
        }
      } finally {
        c.remove(serviceConnection);
      }
      return;
    }
    try {
      context.unbindService(serviceConnection);
    } catch (IllegalArgumentException | IllegalStateException | NoSuchElementException e) {
    }
  }

  public final boolean c(@RecentlyNonNull Context context, @RecentlyNonNull String resolvedName,
      @RecentlyNonNull Intent bindIntent,
      @RecentlyNonNull ServiceConnection serviceConnection,
      int bindFlags) {
    return d(context, resolvedName, bindIntent, serviceConnection, bindFlags, true);
  }
}
