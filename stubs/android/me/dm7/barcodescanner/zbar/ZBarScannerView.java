/*
 * Stand-in for dm77's barcodescanner ZBarScannerView, whose camera and native ZBar decoder are
 * a device that is not rebuilt here. scan(text) plays the camera's part: while the camera is
 * started and its preview running, it hands the handler a Result. As with the camera, the
 * preview then waits until resumeCameraPreview.
 */
package me.dm7.barcodescanner.zbar;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ZBarScannerView extends FrameLayout {

    public interface ResultHandler {
        void handleResult(Result result);
    }

    private ResultHandler handler;
    private boolean started;
    private boolean previewing;

    public ZBarScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
    }

    public void setResultHandler(ResultHandler handler) {
        this.handler = handler;
    }

    public void startCamera() {
        started = true;
        previewing = true;
    }

    /** The camera id picks a lens, which this stand-in has none of. */
    public void startCamera(int cameraId) {
        startCamera();
    }

    public void stopCamera() {
        started = false;
        previewing = false;
    }

    public void resumeCameraPreview(ResultHandler handler) {
        this.handler = handler;
        previewing = started;
    }

    /** Hands a scanned text to the handler as the camera would; false when nothing received it. */
    public boolean scan(String text) {
        if (!started || !previewing || handler == null) {
            return false;
        }
        previewing = false;
        handler.handleResult(new Result(text));
        return true;
    }
}
