/*
 * Forwards WebChromeClient callbacks to a CombiWebController, so that controller decides window
 * creation, page progress, fullscreen custom views and the default video poster. Each argument the
 * bridge treats as non-null is checked with Intrinsics first, so a null there fails before the
 * controller is reached. The bridge keeps no state beyond the controller reference.
 */
package com.brirozo;

import android.graphics.Bitmap;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import kotlin.jvm.internal.Intrinsics;

public final class ChromeClientBridge extends WebChromeClient {
    private final CombiWebController client;

    public ChromeClientBridge(final CombiWebController client) {
        Intrinsics.checkNotNullParameter(client, "client");
        this.client = client;
    }

    @Override
    public boolean onCreateWindow(final WebView view, final boolean isDialog, final boolean isUserGesture, final Message resultMsg) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(resultMsg, "resultMsg");
        // The controller's boolean goes back to WebView unchanged; under WebChromeClient, true
        // means the controller takes on delivering resultMsg for the new window.
        return this.client.handleCreateWindow(view, isDialog, isUserGesture, resultMsg);
    }

    @Override
    public void onHideCustomView() {
        // This callback carries no view, so it maps to the controller's hideOverlay rather than to
        // a view-taking handler.
        this.client.hideOverlay();
    }

    @Override
    public void onProgressChanged(final WebView view, final int newProgress) {
        Intrinsics.checkNotNullParameter(view, "view");
        this.client.onProgressChanged(view, newProgress);
    }

    @Override
    public void onShowCustomView(final View view, final CustomViewCallback callback) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(callback, "callback");
        this.client.onShowCustomView(view, callback);
    }

    @Override
    public Bitmap getDefaultVideoPoster() {
        return this.client.getPosterBitmap();
    }
}
