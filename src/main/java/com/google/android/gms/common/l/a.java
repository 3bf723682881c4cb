/*
 * Process-wide singleton that binds and unbinds services, recording each bound ServiceConnection
 * in a concurrent map so that unbinding finds the instance that was stored. Binding refuses
 * targets in packages StoppedPackages reports as stopped, and zzt connections bypass the map in
 * both directions. c binds and b undoes it. Unbinding swallows the exceptions unbindService raises
 * for a connection that is not bound.
 */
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
import com.google.android.gms.common.util.StoppedPackages;

import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

public class a {
  @Nullable
  private static volatile a instance;
  private static final Object lock = new Object();
  /**
   * putIfAbsent keeps the first instance stored, so an equal but distinct connection is still
   * bound while the map holds the earlier one.
   */
  private ConcurrentHashMap<ServiceConnection, ServiceConnection> connections = new ConcurrentHashMap<>();

  private a() {}

  @RecentlyNonNull
  public static a a() {
    // Double-checked locking; instance is volatile so the second read sees a fully built instance.
    if (instance == null) {
      synchronized (lock) {
        if (instance == null) {
          instance = new a();
        }
      }
    }
    return Preconditions.checkNotNull(instance);
  }

  @SuppressLint({"UntrackedBindService"})
  private final boolean bind(@RecentlyNonNull Context context, @RecentlyNonNull String action,
      @RecentlyNonNull Intent intent, @RecentlyNonNull ServiceConnection serviceConnection, int flags,
      boolean tracked) {
    ServiceConnection conn;
    // An intent with no explicit component skips the stopped-package check.
    ComponentName componentName = intent.getComponent();
    boolean inStoppedPackage = false;
    if (componentName != null) {
      // Binding into a package that StoppedPackages.isStopped flags returns false without calling
      // bindService.
      inStoppedPackage = StoppedPackages.isStopped(context, componentName.getPackageName());
    }
    if (inStoppedPackage) {
      Log.w("ConnectionTracker", "Attempted to bind to a service in a STOPPED package.");
      return false;
    }
    boolean result;
    // zzt connections are never recorded; they are bound directly.
    if (!isTracked(serviceConnection)) {
      result = context.bindService(intent, serviceConnection, flags);
    } else {
      // Each connection maps to itself; a warning is logged when an equal but different instance
      // is already stored.
      conn = connections.putIfAbsent(serviceConnection, serviceConnection);
      if (conn != null && serviceConnection != conn) {
        Log.w("ConnectionTracker", String.format("Duplicate binding with the same ServiceConnection: %s, %s, %s.",
            serviceConnection, action, intent.getAction()));
      }
      try {
        boolean bound = context.bindService(intent, serviceConnection, flags);
        if (!bound) {
          // A bind that fails or throws removes its entry before returning or rethrowing, so b
          // does not look for a binding that never happened.
          connections.remove(serviceConnection, serviceConnection);
        }
        result = bound;
      } catch (Throwable throwable) {
        connections.remove(serviceConnection, serviceConnection);
        throw throwable;
      }
    }
    return result;
  }

  private static boolean isTracked(ServiceConnection serviceConnection) {
    return !(serviceConnection instanceof zzt);
  }

  @SuppressLint({"UntrackedBindService"})
  public void b(@RecentlyNonNull Context context, @RecentlyNonNull ServiceConnection serviceConnection) {
    if (isTracked(serviceConnection) && connections.containsKey(serviceConnection)) {
      try {
        ServiceConnection conn = connections.get(serviceConnection);
        try {
          // The stored instance is unbound, and it may differ from the argument when equal
          // connections were bound; the finally clause drops the entry even if unbindService
          // throws something other than the three caught types.
          context.unbindService(conn);
        } catch (IllegalArgumentException | IllegalStateException | NoSuchElementException e) {
        }
      } finally {
        connections.remove(serviceConnection);
      }
      return;
    }
    try {
      // Untracked connections, and tracked ones missing from the map, are unbound directly.
      context.unbindService(serviceConnection);
    } catch (IllegalArgumentException | IllegalStateException | NoSuchElementException e) {
    }
  }

  public final boolean c(@RecentlyNonNull Context context, @RecentlyNonNull String resolvedName,
      @RecentlyNonNull Intent bindIntent,
      @RecentlyNonNull ServiceConnection serviceConnection,
      int bindFlags) {
    // resolvedName reaches bind only as the action text in the duplicate-binding warning.
    return bind(context, resolvedName, bindIntent, serviceConnection, bindFlags, true);
  }
}
