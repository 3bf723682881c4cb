/*
 * Forwards WebViewClient page-start, page-finish, SSL-error and navigation callbacks to a
 * CombiWebController, after Intrinsics null checks on the arguments treated as non-null. Both
 * shouldOverrideUrlLoading overloads, the WebResourceRequest one and the older String one, reduce
 * the target to a Uri, so the controller has a single decision path. Its boolean goes back to
 * WebView, where true stops WebView from loading the URL itself.
 */
package com.brirozo;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import kotlin.jvm.internal.Intrinsics;

public final class WebViewClientBridge extends WebViewClient {
    private final CombiWebController client;

    public WebViewClientBridge(final CombiWebController client) {
        Intrinsics.checkNotNullParameter(client, "client");
        this.client = client;
    }

    @Override
    public void onPageFinished(final WebView view, final String url) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(url, "url");
        this.client.onPageFinished(view, url);
    }

    @Override
    public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(url, "url");
        this.client.onPageStarted(view, url, favicon);
    }

    @Override
    public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(handler, "handler");
        Intrinsics.checkNotNullParameter(error, "error");
        // The SslErrorHandler is passed on unanswered; the controller has to call proceed or
        // cancel on it, and the load waits until one of them is called.
        this.client.onReceivedSslError(view, handler, error);
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(request, "request");
        final Uri url = request.getUrl();
        Intrinsics.checkNotNullExpressionValue(url, "request.url");
        return this.client.shouldOverrideUrl(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(url, "url");
        // Uri.parse does not validate its input, so even a malformed string yields a Uri, and the
        // controller may then see a null host.
        final Uri parse = Uri.parse(url);
        Intrinsics.checkNotNullExpressionValue(parse, "parse(url)");
        return this.client.shouldOverrideUrl(view, parse);
    }
}
