/*
 * Stand-in for afollestad's MaterialCamera (material-camera), which no registry here serves: the
 * builder's intent starts the system's video capture with the builder's settings as extras.
 */
package com.afollestad.materialcamera;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;

public class MaterialCamera {

    private final Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

    public MaterialCamera(Activity activity) {
    }

    /** 1 records in high quality, 0 in low quality. */
    public MaterialCamera qualityProfile(int profile) {
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, profile);
        return this;
    }

    public MaterialCamera autoSubmit(boolean autoSubmit) {
        intent.putExtra("auto_submit", autoSubmit);
        return this;
    }

    public MaterialCamera allowRetry(boolean allowRetry) {
        intent.putExtra("allow_retry", allowRetry);
        return this;
    }

    public MaterialCamera showPortraitWarning(boolean show) {
        intent.putExtra("show_portrait_warning", show);
        return this;
    }

    public Intent getIntent() {
        return intent;
    }
}
