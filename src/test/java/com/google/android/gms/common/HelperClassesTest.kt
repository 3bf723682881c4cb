/*
 * Exercises three helper classes, through the aliases given in the imports, and pins their
 * behaviour by what they log, bind, unbind and look up. The logger tests read ShadowLog entries
 * for a tag as type and message pairs. The tracker tests bind against the shadow application and
 * inspect the tracker's private connections map by reflection to see what was kept. The package
 * tests set up packages and uid mappings in the shadow PackageManager and expect
 * NameNotFoundException for missing names.
 */
package com.google.android.gms.common

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.IBinder
import android.os.Process
import android.util.Log
import com.google.android.gms.common.internal.zzt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import com.google.android.gms.common.k.a as Logger
import com.google.android.gms.common.l.a as ConnectionTracker
import com.google.android.gms.common.m.a as PackageManagerWrapper

/** Jobs 15 to 17: the helper classes under com.google.android.gms.common. */
@RunWith(RobolectricTestRunner::class)
class HelperClassesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val tracker = ConnectionTracker.a()
    private val service = ComponentName(app.packageName, "com.brirozo.SyncService")

    /** Equal to any connection of the same name, as a connection rebuilt by its owner is. */
    private class Connection(val name: String) : ServiceConnection {
        override fun onServiceConnected(component: ComponentName, binder: IBinder) {}
        override fun onServiceDisconnected(component: ComponentName) {}
        // Equality by name lets the test pass a fresh but equal connection to b and then check
        // which instance was actually unbound.
        override fun equals(other: Any?) = other is Connection && other.name == name
        override fun hashCode() = name.hashCode()
    }

    /**
     * Also implements zzt; the test expects such a connection to be bound without being stored in
     * the map, and still to be unbound by b.
     */
    private class Untracked : ServiceConnection, zzt {
        override fun onServiceConnected(component: ComponentName, binder: IBinder) {}
        override fun onServiceDisconnected(component: ComponentName) {}
    }

    private fun messages(tag: String) = ShadowLog.getLogsForTag(tag).map { it.type to it.msg }

    /**
     * Reads the tracker's private field connections reflectively; the test relies on it being a
     * map keyed by the caller's connection.
     */
    private fun tracked(connection: ServiceConnection) =
        ReflectionHelpers.getField<Map<ServiceConnection, ServiceConnection>>(tracker, "connections").containsKey(connection)

    /**
     * Binds to service unless another component is given, with the tag sync and BIND_AUTO_CREATE,
     * and returns the tracker's Boolean answer.
     */
    private fun bind(connection: ServiceConnection, component: ComponentName = service) =
        tracker.c(app, "sync", Intent().setComponent(component), connection, Context.BIND_AUTO_CREATE)

    @Test
    fun loggerPrefixesScopesAndLogsDebugWhenLoggable() {
        // DEBUG must be enabled for the tag, or a debug line is dropped, as loggerRules shows.
        ShadowLog.setLoggable("Sync", Log.DEBUG)
        Logger("Sync", "auth", "token").a("refreshed %d of %s", 2, "3")
        // The scopes are joined by a comma inside square brackets, ahead of the formatted message.
        assertEquals(listOf(Log.DEBUG to "[auth,token] refreshed 2 of 3"), messages("Sync"))
    }

    @Test
    fun loggerRules() {
        // The empty scope is expected to be left out, so only [x] prefixes the message.
        val quiet = Logger("Quiet", "", "x")
        quiet.a("hidden")
        // With no arguments the text is kept as is, so the percent sign needs no escaping.
        quiet.b("100% failed")
        // With no scopes, there is no bracket prefix at all.
        Logger("Quiet").b("plain %s", "error")
        // No level was set for this tag, so d is expected to be false for DEBUG and true for INFO,
        // and the call to a above logged nothing.
        assertFalse(quiet.d(Log.DEBUG))
        assertTrue(quiet.d(Log.INFO))
        assertEquals(listOf(Log.ERROR to "[x] 100% failed", Log.ERROR to "plain error"), messages("Quiet"))
    }

    @Test
    fun trackerIsSharedAndUnbindsTheStoredConnection() {
        assertSame(tracker, ConnectionTracker.a())
        val stored = Connection("job-16")
        assertTrue(bind(stored))
        assertTrue(tracked(stored))
        tracker.b(app, Connection("job-16"))
        // The unbound instance must be the stored one, not the equal connection passed to b, and
        // its map entry must be gone.
        assertSame(stored, shadowOf(app).unboundServiceConnections.single())
        assertFalse(tracked(stored))
    }

    @Test
    fun trackerRefusesStoppedPackagesAndForgetsFailedBinds() {
        val stopped = PackageInfo().apply {
            packageName = "com.example.stopped"
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.stopped"; flags = ApplicationInfo.FLAG_STOPPED }
        }
        shadowOf(app.packageManager).installPackage(stopped)
        val refused = Connection("stopped")
        // A stopped package is refused before bindService, so the shadow records no bound
        // connection.
        assertFalse(bind(refused, ComponentName(stopped.packageName, "x.Service")))
        assertTrue(shadowOf(app).boundServiceConnections.isEmpty())

        shadowOf(app).declareComponentUnbindable(service)
        val failed = Connection("failed")
        // When bindService returns false, the connection is not kept.
        assertFalse(bind(failed))
        assertFalse(tracked(failed))

        shadowOf(app).setThrowInBindService(SecurityException("denied"))
        val thrown = Connection("thrown")
        // An exception from bindService propagates unchanged and leaves nothing stored.
        assertThrows(SecurityException::class.java) { bind(thrown) }
        assertFalse(tracked(thrown))
    }

    @Test
    fun trackerBindsMarkedConnectionsDirectly() {
        val untracked = Untracked()
        assertTrue(bind(untracked))
        assertFalse(tracked(untracked))
        tracker.b(app, untracked)
        assertSame(untracked, shadowOf(app).unboundServiceConnections.single())
    }

    @Test
    fun packageWrapperLooksUpInstalledPackages() {
        val packages = PackageManagerWrapper(app)
        assertEquals(app.packageName, packages.a(app.packageName, 0).packageName)
        // For this app, b's label reads BriroZo and c's result carries versionName 1.2.
        assertEquals("BriroZo", packages.b(app.packageName).toString())
        assertEquals("1.2", packages.c(app.packageName, 0).versionName)
        // All three lookups throw NameNotFoundException for a package that is not installed.
        assertThrows(PackageManager.NameNotFoundException::class.java) { packages.a("com.example.missing", 0) }
        assertThrows(PackageManager.NameNotFoundException::class.java) { packages.b("com.example.missing") }
        assertThrows(PackageManager.NameNotFoundException::class.java) { packages.c("com.example.missing", 0) }
    }

    @Test
    fun packageWrapperTellsWhetherUidOwnsPackage() {
        val packages = PackageManagerWrapper(app)
        // d holds for the uid that owns the package; the next uid up is refused.
        assertTrue(packages.d(Process.myUid(), app.packageName))
        assertFalse(packages.d(Process.myUid() + 1, app.packageName))

        val sdk = Build.VERSION.SDK_INT
        // Under SDK_INT 18, d is expected to follow the shadow's uid-to-packages mapping, where
        // uid 4242 owns only com.example.owned; finally restores the shared static.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 18)
        try {
            shadowOf(app.packageManager).setPackagesForUid(4242, "com.example.owned")
            assertTrue(packages.d(4242, "com.example.owned"))
            assertFalse(packages.d(4242, app.packageName))
            assertFalse(packages.d(4243, "com.example.owned"))
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }
}
