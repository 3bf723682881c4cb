/*
 * Shows one child view at a time inside a container, fading the child in, and fades the whole
 * container out on hide after removing its children at once. An optional callback given with show
 * runs once, when that view is hidden, including when a later show replaces it. HideListener
 * finishes each fade-out by setting the container GONE.
 */
package com.brirozo;

import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class OverlayController {
    private final ViewGroup container;
    private Function0<Unit> pendingCallback;

    public OverlayController(final ViewGroup container) {
        Intrinsics.checkNotNullParameter(container, "container");
        this.container = container;
        // Starts hidden, on opaque white.
        container.setVisibility(View.GONE);
        container.setBackgroundColor(Color.WHITE);
    }

    // Bit 2 of mask means the callback argument was left out.
    public static void show$default(final OverlayController overlayController, final View view, Function0<Unit> callback, final int mask, final Object unused) {
        // With mask 2, as show(View) passes, the callback becomes null whatever was given; with
        // mask 0 it is kept.
        if ((mask & 2) != 0) {
            callback = null;
        }
        overlayController.show(view, callback);
    }

    public final void show(final View view) {
        show$default(this, view, null, 2, null);
    }

    public final void hide() {
        // Children are removed before the fade starts, so only the empty white background fades
        // out.
        container.removeAllViews();
        ViewPropertyAnimator alpha = container.animate().alpha(0.0f);
        Resources resources = container.getResources();
        int duration = resources.getInteger(android.R.integer.config_shortAnimTime);
        alpha.setDuration(duration)
                .setListener(new HideListener(container));

        // The callback is cleared, so only the hide() of the view it came with calls it.
        Function0<Unit> callback = this.pendingCallback;
        this.pendingCallback = null;
        if (callback != null) {
            callback.invoke();
        }
    }

    public final boolean hasChild() {
        return this.container.getChildCount() > 0;
    }

    public final void show(final View view, final Function0<Unit> pendingCallback) {
        Intrinsics.checkNotNullParameter(view, "childView");
        // Replacing a view goes through hide(), so the previous view's callback runs before the
        // new one is stored.
        if (hasChild()) {
            hide();
        }
        this.pendingCallback = pendingCallback;
        container.addView(view);
        // A fade that hide() started would hide the container when it ends, so it ends here.
        container.animate().cancel();
        container.setVisibility(View.VISIBLE);
        // The child starts fully transparent and fades to 1 over config_shortAnimTime;
        // setListener(null) clears any listener left on this view's animator.
        view.setAlpha(0.0f);
        view.setVisibility(View.VISIBLE);
        ViewPropertyAnimator alpha = view.animate().alpha(1.0f);
        Resources resources = view.getResources();
        int duration = resources.getInteger(android.R.integer.config_shortAnimTime);
        alpha.setDuration(duration)
                .setListener(null);
    }
}
