// Stand-in for androidx.camera (Google's repository only; the camera device is not rebuilt): torch states.
package androidx.camera.core;

public class TorchState {
    public static final int OFF = 0;
    public static final int ON = 1;
}
