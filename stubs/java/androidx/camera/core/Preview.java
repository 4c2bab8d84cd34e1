// Stand-in for androidx.camera (Google's repository only; the camera device is not rebuilt): the preview use case; it hands the bound camera's picture to the surface provider.
package androidx.camera.core;

public class Preview extends UseCase {
    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        if (surfaceProvider != null && getCamera() != null) surfaceProvider.onSurfaceRequested(getCamera().getLensFacing());
    }

    public interface SurfaceProvider {
        void onSurfaceRequested(int lensFacing);
    }

    public static class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
