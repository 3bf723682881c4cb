/*
 * Ends an overlay fade-out: once the animation finishes, the container is set GONE and its alpha
 * goes back to 1, so the next show starts from an opaque container.
 */
package com.brirozo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewGroup;

import kotlin.jvm.internal.Intrinsics;

public final class HideListener extends AnimatorListenerAdapter {
    final ViewGroup container;

    HideListener(final ViewGroup container) {
        this.container = container;
    }

    @Override
    public void onAnimationEnd(final Animator animation) {
        Intrinsics.checkNotNullParameter(animation, "animation");
        this.container.setVisibility(View.GONE);
        this.container.setAlpha(1.0f);
    }
}
