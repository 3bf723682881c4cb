/*
 * Decides whether a URL should be overridden rather than loaded in place, allowing hosts on a
 * fixed domain list. It also reports whether the active network is connected. Sharer links and
 * URIs without a host are always overridden, whatever their domain.
 */
package com.brirozo;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.List;
import java.util.Locale;

public final class UrlFilter {
    /**
     * Each entry matches its exact host or any subdomain of it; see matchesHost.
     */
    private static final List<String> trustedHosts = CollectionsKt.listOf(new String[]{"app.trainingsite.example", "facebook.com", "google.com", "apple.com", "flow.polar.com", "garmin.com", "suunto.com", "wahoofitness.com", "devstudio.example"});

    public static final boolean isNetworkConnected(final ConnectivityManager manager) {
        Intrinsics.checkNotNullParameter(manager, "<this>");
        final NetworkInfo activeNetworkInfo = manager.getActiveNetworkInfo();
        // No active network, reported as null, counts as disconnected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    // Logging is a no-op; only the argument is null-checked.
    public static final void logMessage(final String s) {
        Intrinsics.checkNotNullParameter(s, "value");
    }

    public static final boolean shouldOverrideUrl(final Uri uri) {
        Intrinsics.checkNotNullParameter(uri, "url");
        logMessage(Intrinsics.stringPlus("trying to decide override on url ", uri));
        final String string = uri.toString();
        Intrinsics.checkNotNullExpressionValue(string, "url.toString()");
        // This runs before the host loop, so sharer links are overridden even though facebook.com
        // is on the list.
        if (StringsKt.contains(string, "facebook.com/sharer/", false)) {
            return true;
        }
        final String host = uri.getHost();
        // URIs that have no host cannot be matched, so they are overridden.
        if (host == null) {
            return true;
        }
        for (final String trustedHost : trustedHosts) {
            if (matchesHost(host, trustedHost)) {
                return false;
            }
        }
        return true;
    }

    private static boolean matchesHost(final String host, final String domain) {
        final String name = host.toLowerCase(Locale.ROOT);
        // The leading dot keeps look-alike names out: "m.google.com" ends with ".google.com" and
        // matches, while "notgoogle.com" does not. Only the host is lowercased; the list entries
        // are already lowercase.
        return name.equals(domain) || name.endsWith("." + domain);
    }
}
