package com.lansator.sublauncher.sidelauncher;

import android.content.Context;
import android.view.SurfaceView;

/**
 * A SurfaceView with nothing added beyond the base constructor.
 */
public class PlaceholderSurfaceView extends SurfaceView {
    /**
     * The constructor.
     * @param context The context.
     */
    public PlaceholderSurfaceView(Context context) {
        super(context);
    }
}
