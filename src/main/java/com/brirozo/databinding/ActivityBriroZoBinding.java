/*
 * Inflates activity_briro_zo with no parent and keeps its root FrameLayout, looking up the main
 * frame, the GIF container and the overlay container once, by id, in the private constructor. If a
 * child is missing from the layout, its field stays null.
 */
package com.brirozo.databinding;

import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.brirozo.R;

/**
 * View binding of activity_briro_zo.xml, written by hand as Android's Gradle plugin would
 * generate it.
 */
public final class ActivityBriroZoBinding {
    private final FrameLayout rootView;
    public final FrameLayout mainFrame;
    public final ConstraintLayout gifContainer;
    public final RelativeLayout mainOverlayContainer;

    private ActivityBriroZoBinding(final FrameLayout rootView) {
        this.rootView = rootView;
        this.mainFrame = rootView.findViewById(R.id.mainFrame);
        this.gifContainer = rootView.findViewById(R.id.gifContainer);
        this.mainOverlayContainer = rootView.findViewById(R.id.mainOverlayContainer);
    }

    public static ActivityBriroZoBinding inflate(final LayoutInflater inflater) {
        // The cast requires the layout's root element to be a FrameLayout; any other root throws
        // ClassCastException.
        return new ActivityBriroZoBinding((FrameLayout) inflater.inflate(R.layout.activity_briro_zo, null, false));
    }

    public FrameLayout getRoot() {
        return rootView;
    }
}
