/*
 * Runs photo and video capture for a fragment in steps, each gated by a runtime permission check.
 * Every public check method gets the PermissionsManager from the fragment's activity and registers
 * callbacks for the request code if the manager has none. It then asks for the permissions, and
 * the granted callbacks do the real work. The photo chooser starts with Codes.FOR_PICTURE, and
 * checkPermissionsAndHandleResultFromPicture turns that result into a crop request with
 * Codes.FOR_PICTURE_CROP. checkPermissionsAndHandleResultFromCrop then hands off to a
 * ResultFromCropListener. The cropped file is kept in GlobalContents, so getCroppedImageFile reads
 * back the last one set.
 */
package com.dalmeria.inevent.helper;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.afollestad.materialcamera.MaterialCamera;
import com.android.camera.CropImageIntentBuilder;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.listener.ActionPermission;
import com.dalmeria.inevent.listener.PermissionCallbacks;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Launches camera, gallery, crop and video flows from a fragment after a permission check.
 * photoFile is static, shared by all instances, so the camera's file outlives a recreated fragment.
 */
public class TakePhotoOrPickImageHelper {
    /**
     * Set when the photo chooser opens, and replaced by the picked Uri's text in
     * handleResultFromPicture; the next picture result reads whatever it last held.
     */
    private static File photoFile = null;
    private Fragment fragment;

    /**
     * The fragment must be attached whenever a method runs, since each one reads
     * fragment.getActivity().
     */
    public TakePhotoOrPickImageHelper(Fragment fragment) {
        this.fragment = fragment;
    }

    public void checkPermissionAndTakeAPicture(int requestCode) {
        // A detached fragment returns a null activity, which also fails this test and throws.
        if (!(fragment.getActivity() instanceof ActionPermission)) {
            throw new IllegalArgumentException("The activity must implements ActionPermission");
        }

        PermissionsManager permissionsManager =
            ((ActionPermission) fragment.getActivity()).getPermissionManager();

        PermissionCallbacks permissionCallbacks =
            permissionsManager.getPermissionCallbacks(requestCode);

        final String[] permissionsNeeded = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA};

        // Callbacks are registered only when the manager has none for this code; otherwise those
        // already registered stay in use.
        if (permissionCallbacks == null) {
            permissionsManager.registerPermissionCallbacks(requestCode,
                new PermissionCallbacks() {
                    @Override
                    public void onPermissionsAlreadyGranted(int requestCode, List<String> perms) {
                        Log.d("TPOPIH", "onPermissionsAlreadyGranted");
                        // getActivity() is evaluated when the callback fires, not when it was
                        // registered.
                        startTakePictureAndPickPhotoIntent(fragment.getActivity());
                    }

                    @Override
                    public void onPermissionsGranted(int requestCode, List<String> perms) {
                        Log.d("TPOPIH", "onPermissionsGranted");
                        startTakePictureAndPickPhotoIntent(fragment.getActivity());
                    }

                    @Override
                    public void onPermissionsDenied(int requestCode, List<String> perms) {
                        Log.d("TPOPIH", "onPermissionsDenied");
                        SnackbarHelper.make(fragment.getView(),
                            R.string.all_permissions_denied);
                    }
                });
        }

        // The check runs on every call, whether or not callbacks were just registered.
        permissionsManager.doCheckForPermissions(fragment.getActivity(), requestCode,
            R.string.access_storage_take_picture_rationale,
            permissionsNeeded);
    }

    public void checkPermissionAndTakeAVideo(int requestCode) {
        if (!(fragment.getActivity() instanceof ActionPermission)) {
            throw new IllegalArgumentException("The activity must implements ActionPermission");
        }

        PermissionsManager permissionsManager =
            ((ActionPermission) fragment.getActivity()).getPermissionManager();

        PermissionCallbacks permissionCallbacks =
            permissionsManager.getPermissionCallbacks(requestCode);

        // Same as the photo path plus RECORD_AUDIO, since recording includes sound.
        final String[] permissionsNeeded = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO};

        if (permissionCallbacks == null) {
            permissionsManager.registerPermissionCallbacks(requestCode,
                new PermissionCallbacks() {
                    @Override
                    public void onPermissionsAlreadyGranted(int requestCode, List<String> perms) {
                        // Granting leads to a choice dialog, not straight to a camera.
                        displayTakeVideoAndPickVideoDialog(fragment.getActivity());
                    }

                    @Override
                    public void onPermissionsGranted(int requestCode,
                        List<String> perms) {
                        displayTakeVideoAndPickVideoDialog(fragment.getActivity());
                    }

                    @Override
                    public void onPermissionsDenied(int requestCode,
                        List<String> perms) {
                        SnackbarHelper.make(fragment.getView(),
                            R.string.all_permissions_denied);
                    }
                });
        }

        permissionsManager.doCheckForPermissions(fragment.getActivity(), requestCode,
            R.string.access_storage_take_picture_rationale,
            permissionsNeeded);
    }

    public void checkPermissionsAndHandleResultFromPicture(int requestCode, final Intent data) {
        if (!(fragment.getActivity() instanceof ActionPermission)) {
            throw new IllegalArgumentException("The activity must implements ActionPermission");
        }

        Log.d("THPOSI", "checkPermissionsAndHandleResultFromPicture");

        PermissionsManager permissionsManager =
            ((ActionPermission) fragment.getActivity()).getPermissionManager();

        // Each result brings its own data, so callbacks that captured an earlier one are dropped
        // and registered again below.
        permissionsManager.removePermissionCallbacks(requestCode);

        PermissionCallbacks permissionCallbacks =
            permissionsManager.getPermissionCallbacks(requestCode);

        // Handling a result needs only storage access, not the camera.
        final String[] permissionsNeeded = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};

        if (permissionCallbacks == null) {
            permissionsManager.registerPermissionCallbacks(requestCode,
                new PermissionCallbacks() {
                    @Override
                    public void onPermissionsAlreadyGranted(int requestCode,
                        List<String> perms) {
                        Log.d("THPOSI", "onPermissionsAlreadyGranted");

                        // An IOException is only printed, and no crop is started.
                        try {
                            handleResultFromPicture(data, fragment.getActivity());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onPermissionsGranted(int requestCode,
                        List<String> perms) {
                        Log.d("THPOSI", "onPermissionsGranted");
                        try {
                            handleResultFromPicture(data, fragment.getActivity());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onPermissionsDenied(int requestCode,
                        List<String> perms) {
                        SnackbarHelper.make(fragment.getView(),
                            R.string.access_storage_permission_denied);
                    }
                });
        }

        permissionsManager.doCheckForPermissions(fragment.getActivity(), requestCode,
            R.string.access_storage_rationale,
            permissionsNeeded);
    }

    public void checkPermissionsAndHandleResultFromCrop(int requestCode,
        final Intent data, final ResultFromCropListener resultFromCropListener) {
        if (!(fragment.getActivity() instanceof ActionPermission)) {
            throw new IllegalArgumentException("The activity must implements ActionPermission");
        }

        PermissionsManager permissionsManager =
            ((ActionPermission) fragment.getActivity()).getPermissionManager();

        // This path doesn't remove earlier callbacks, so if some are already registered for this
        // code, the listener they captured runs instead of the one passed now.
        PermissionCallbacks permissionCallbacks =
            permissionsManager.getPermissionCallbacks(requestCode);

        final String[] permissionsNeeded = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};

        if (permissionCallbacks == null) {
            permissionsManager.registerPermissionCallbacks(requestCode,
                new PermissionCallbacks() {
                    @Override
                    public void onPermissionsAlreadyGranted(int requestCode,
                        List<String> perms) {
                        handleResultFromCrop(fragment.getActivity(), resultFromCropListener);
                    }

                    @Override
                    public void onPermissionsGranted(int requestCode,
                        List<String> perms) {
                        handleResultFromCrop(fragment.getActivity(), resultFromCropListener);
                    }

                    @Override
                    public void onPermissionsDenied(int requestCode,
                        List<String> perms) {
                        SnackbarHelper.make(fragment.getView(),
                            R.string.access_storage_permission_denied);
                    }
                });
        }

        permissionsManager.doCheckForPermissions(fragment.getActivity(), requestCode,
            R.string.access_storage_rationale,
            permissionsNeeded);
    }

    /**
     * Returns null if the temp file can't be made. If getExternalFilesDir returns null,
     * createTempFile uses the default temp directory.
     */
    private File createImageFile(Activity activity) {
        File storageDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (storageDir != null && !storageDir.exists()) {
            Log.d("TPOPIH", storageDir.getAbsolutePath() + " not exists, creating");
            if (storageDir.mkdirs()) {
                Log.d("TPOPIH", storageDir.getAbsolutePath() + " created");
            }
        }

        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
            .format(new Date());
        // createTempFile appends a unique number after this prefix and then ".jpg", so two calls
        // in the same second still get different files.
        String imageFileName = "JPEG_" + timeStamp + "_";

        File image = null;
        try {
            // The file already exists on disk when this returns.
            image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
            );
        } catch (IOException e) {
            e.printStackTrace();
        }

        return image;
    }

    /**
     * Record starts the MaterialCamera recorder, Gallery opens a video picker, and Cancel only
     * dismisses the dialog.
     */
    private void displayTakeVideoAndPickVideoDialog(final Activity activity) {
        AlertDialog alertDialog = new AlertDialog.Builder(activity)
            .setMessage("You wish to take a video from gallery or record?")
            .setPositiveButton("Record", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startTakeVideoIntent(activity);
                }
            })
            .setNegativeButton("Gallery", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startPickVideoIntent();
                }
            })
            .setNeutralButton(R.string.buttonCancel, null)
            .create();

        alertDialog.show();
    }

    private void startTakePictureAndPickPhotoIntent(Activity activity) {
        Log.d("TPOPIH", "startTakePictureAndPickPhotoIntent");

        // ACTION_PICK on the external image store, limited to image types.
        Intent pickPhoto = new Intent(Intent.ACTION_PICK,
            android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickPhoto.setType("image/*");

        Intent chooserIntent = Intent.createChooser(pickPhoto,
            activity.getString(R.string.intent_title_select_picture));

        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Replaces any earlier photoFile; if creation failed, the camera intent gets no
        // EXTRA_OUTPUT.
        photoFile = createImageFile(activity);

        if (photoFile != null) {
            Uri photoURI = getUri(activity, photoFile);
            takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
        }

        // The camera intent appears as an extra choice in the gallery chooser, so both camera and
        // gallery results come back under Codes.FOR_PICTURE.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takePhotoIntent});

        // Started through the fragment, so the result goes to the fragment, not only the activity.
        fragment.startActivityForResult(chooserIntent, Codes.FOR_PICTURE);
    }

    private void startTakeVideoIntent(Activity activity) {
        Intent intent = new MaterialCamera(activity)
            .qualityProfile(1)
            .autoSubmit(false)
            .allowRetry(true)
            .showPortraitWarning(false)
            .getIntent();
        fragment.startActivityForResult(intent, Codes.FOR_VIDEO);
    }

    private void startPickVideoIntent() {
        Intent intent = new Intent();
        intent.setType("video/*");
        // GET_CONTENT with a video type lets any content provider supply the file, under
        // Codes.FOR_VIDEO_GALLERY.
        intent.setAction(Intent.ACTION_GET_CONTENT);
        fragment.startActivityForResult(Intent.createChooser(intent, "Select Video"), Codes.FOR_VIDEO_GALLERY);
    }

    /**
     * Passes the activity current when the permission resolved.
     */
    private void handleResultFromCrop(Activity activity,
        ResultFromCropListener resultFromCropListener) {

        resultFromCropListener.run(activity);
    }

    private void handleResultFromPicture(Intent data, Activity activity)
        throws IOException {

        Log.d("ASGasga", "handleResultFromPicture");
        // A new empty file that the crop activity writes its output into.
        File croppedImageFile = createImageFile(activity);

        // Stored globally so getCroppedImageFile on any helper instance reads it after the crop
        // returns.
        GlobalContents.setCroppedImageFile(croppedImageFile);

        // createImageFile already creates the file, so the else branch only runs if it is gone by
        // now.
        if (croppedImageFile.exists()) {
            Log.d("ASGasga", "croppedImageFile created ");
        } else {
            boolean newFile = croppedImageFile.createNewFile();
            if (newFile) {
                Log.d("ASGasga", "croppedImageFile created ");
            }
        }

        Uri source = null;

        // A data Uri means the result came from a picker, and that Uri becomes the crop source.
        // Otherwise the camera's photoFile is used.
        if ((data != null) && (data.getData() != null)) {
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            // The media scan is sent for a path built from the data string as written.
            File f = new File(data.getDataString());
            Uri contentUri = Uri.fromFile(f);
            mediaScanIntent.setData(contentUri);
            activity.sendBroadcast(mediaScanIntent);

            source = data.getData();

            // photoFile now holds the Uri's text as a path, so a later result with no data builds
            // its source from this.
            photoFile = new File(source.toString());
        } else if (photoFile == null) {
            // With no earlier file, a fresh empty image file becomes the source.
            source = getUri(activity, createImageFile(activity));
        } else {
            source = getUri(activity, photoFile);
        }

        Log.d("ASGasga", "Source " + source.toString());

        //create a intent for the crop activity
        Uri croppedImage = Uri.fromFile(croppedImageFile);

        Log.d("ASGasga", "cropped " + croppedImage.toString());
        Log.d("ASGasga", "cropped real " + source.toString());

        // The crop result is 480 by 480 pixels, written to the cropped file's Uri.
        CropImageIntentBuilder cropImage = new CropImageIntentBuilder(480, 480, croppedImage);
        cropImage.setSourceImage(source);

        // Started through the fragment under Codes.FOR_PICTURE_CROP.
        fragment.startActivityForResult(cropImage.getIntent(activity), Codes.FOR_PICTURE_CROP);
    }

    /** A content Uri for a file in the app's external files folder, as its FileProvider shares it. */
    public static Uri getUri(Context activity, File f) {
        // The authority is the app's package name plus ".fileprovider" and must match a provider
        // declared for the app; FileProvider throws IllegalArgumentException for a file outside
        // its configured paths.
        Uri source = FileProvider.getUriForFile(activity,
            activity.getPackageName() + ".fileprovider",
            f);
        return source;
    }

    /**
     * Asks the content resolver for the MediaStore DATA column of the Uri and returns the first
     * row's value.
     */
    public String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            // A null cursor throws NullPointerException here, which the catch turns into "".
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            // With no rows, moveToFirst fails and getString throws, which also yields "".
            return cursor.getString(column_index);
        } catch (Exception e) {
            // Any failure returns "" rather than null; the finally block still closes an opened
            // cursor.
            return "";
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Reads the shared value, so it returns the file from the last handleResultFromPicture run by
     * any instance.
     */
    public File getCroppedImageFile() {
        return GlobalContents.getCroppedImageFile();
    }

    /**
     * Called with the activity once storage permission is granted after a crop.
     */
    public interface ResultFromCropListener {
        void run(Activity activity);
    }
}
