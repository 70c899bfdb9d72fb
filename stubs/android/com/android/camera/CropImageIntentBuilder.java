/*
 * Stand-in for lvillani's android-cropimage (CropImageIntentBuilder), which no registry here
 * serves: builds the system's crop intent for a source image, an output size and an output Uri.
 */
package com.android.camera;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

public class CropImageIntentBuilder {

    private final int outputX;
    private final int outputY;
    private final Uri output;
    private Uri source;

    public CropImageIntentBuilder(int outputX, int outputY, Uri output) {
        this.outputX = outputX;
        this.outputY = outputY;
        this.output = output;
    }

    public void setSourceImage(Uri source) {
        this.source = source;
    }

    public Intent getIntent(Context context) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(source, "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", outputX);
        intent.putExtra("aspectY", outputY);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra("scale", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        return intent;
    }
}
