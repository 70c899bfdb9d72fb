/*
 * Starts a DownloadManager download only after the storage permissions are granted, using one
 * shared PermissionsManager keyed by a fixed request code. Each call removes the previous
 * callbacks under that code and registers new ones holding this call's activity and request, then
 * asks the manager to check the permissions. A granted or already-granted result enqueues the
 * request, and a denial shows a toast.
 */
package com.dalmeria.inevent.helper;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.listener.PermissionCallbacks;

import java.util.List;

public class DownloadHelper {

	/**
	 * Same key for registering callbacks and for the permission check, so the manager's result
	 * reaches these callbacks.
	 */
	private static final int DOWNLOAD_REQUEST_CODE = 1394;

	/**
	 * Shared across all calls; it holds the callbacks of the latest download.
	 */
	private static final PermissionsManager PERMISSIONS_MANAGER = new PermissionsManager();

	public static void startDownload(final Activity ctx, final DownloadManager.Request request) {

		// Each call registers its own callbacks, so they hold this activity and request.
		PERMISSIONS_MANAGER.removePermissionCallbacks(DOWNLOAD_REQUEST_CODE);
		PermissionCallbacks callbacks = PERMISSIONS_MANAGER.getPermissionCallbacks(DOWNLOAD_REQUEST_CODE);

		String[] permissionsNeeded = new String[] {
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE
		};

		// Only registers when nothing is stored under the code, which the removal above is meant
		// to ensure for this call.
		if (callbacks == null) {
			PERMISSIONS_MANAGER.registerPermissionCallbacks(DOWNLOAD_REQUEST_CODE, new PermissionCallbacks() {
				@Override
				public void onPermissionsAlreadyGranted(int requestCode, List<String> perms) {
					// Uses the activity captured by this call, so a later call's activity is never
					// used for this request.
					DownloadManager dm = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
					dm.enqueue(request);
				}

				@Override
				public void onPermissionsGranted(int requestCode, List<String> perms) {
					DownloadManager dm = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
					dm.enqueue(request);
				}

				@Override
				public void onPermissionsDenied(int requestCode, List<String> perms) {
					toastPermissionDenied(ctx);
				}
			});
		}

		// Runs after registration, so the callbacks are in place when the manager reports the
		// result.
		checkDownloadPermission(permissionsNeeded, ctx);
	}

	private static void toastPermissionDenied(Activity ctx) {
		ToastHelper.make(R.string.access_storage_permission_denied, ctx);
	}

	private static void checkDownloadPermission(String[] permissionsNeeded, Activity ctx) {
		PERMISSIONS_MANAGER.doCheckForPermissions(ctx, DOWNLOAD_REQUEST_CODE, R.string.access_storage_rationale, permissionsNeeded);
	}

}
