// Stand-in for androidx.camera (Google's repository only; the camera device is not rebuilt): the view that shows the camera's picture (a solid colour per camera).
package androidx.camera.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.Preview;

public class PreviewView extends FrameLayout {
    public PreviewView(Context context) {
        super(context);
    }

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Preview.SurfaceProvider getSurfaceProvider() {
        return lensFacing -> setBackgroundColor(lensFacing == CameraSelector.LENS_FACING_BACK ? Color.DKGRAY : Color.GRAY);
    }
}
