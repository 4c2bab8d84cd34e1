/*
 * A plain FrameLayout that only passes its context on and adds no behaviour of its own.
 */
package com.brivotro.uniapp.plugin.tab;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Host view of JourneyComponent.
 */
public class JourneyView extends FrameLayout {
    public JourneyView(Context context) {
        super(context);
    }
}
