/*
 * Builds the screen where the signed-in user writes a post for the current event, with at most one
 * picture or video attached, and hands it to a background feed service. onCreate reads the user
 * and event from the global store and routes keyboard show and hide into updateLayout.
 * onViewCreated wires the buttons to the capture helper, and onActivityResult fills the media file
 * fields and the extraPicture and extraVideo flags that updateLayout and CreatePost read. The
 * create menu action builds a CreatePost, which posts a FeedProcessEvent on the default EventBus
 * and either closes the screen behind an alert or waits for the service's success or error event.
 */
package com.dalmeria.inevent.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.easyvideoplayer.EasyVideoPlayer;
import com.dalmeria.inevent.FeedNewActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.BitmapHelper;
import com.dalmeria.inevent.helper.Codes;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.TakePhotoOrPickImageHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.FeedService;
import com.dalmeria.view.Picture;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Fragment for new feed item
 */
public class FeedNewFragment extends Fragment {
	//Top Context
	private ToolbarActivity mainActivity = null;

	// Utils
	private GlobalContents globalContents;
	
	//Data
	private Person user;
	private Event event;
	/**
	 * Which kind of media is attached. updateLayout and CreatePost test the picture side first, so
	 * if both flags were set the post would go out as a picture.
	 */
	private boolean extraPicture = false;
	private boolean extraVideo = false;
	private String extraContent = "";
	private String actionTitle = "";
	private String actionUrl = "";
	/**
	 * croppedImageFile is the file sent with a picture post, and trimmedVideoFile is the file sent
	 * in every other case, including text-only posts, where it may be null.
	 */
	private File croppedImageFile = null;
	private File trimmedVideoFile = null;
	/**
	 * PNG encoding of selectedImage. CreatePost only tests it for null to decide whether a picture
	 * post skips the progress dialog.
	 */
	private ByteArrayOutputStream imageBytes = null;
	/**
	 * Static, so one bitmap is shared by every instance and outlives recreation. updateLayout uses
	 * it to redraw the picture into a freshly inflated ImageView after rotation.
	 */
	private static Bitmap selectedImage;

	//Views
	private ImageView personImage;
	private TextView personName;
	private ImageView picture;
	private EasyVideoPlayer video;
	private EditText editText;
	private View layoutControls;
	private View layoutControlsExpanded;
	private View layoutInnerControls;
	private View buttonPicture;
	private View buttonVideo;
	private View buttonCheckIn;
	private View buttonPictureQuick;
	private View buttonVideoQuick;
	private View buttonCheckInQuick;
	private View removeExtra;

	//Helpers
	TakePhotoOrPickImageHelper takePhotoOrPickImageHelper;

	//States
	private boolean keyboardOpen = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call onCreateOptionsMenu and onOptionsItemSelected are never invoked, and
		// the post button would not appear.
		setHasOptionsMenu(true);
		
		//Retrieve global
		globalContents = GlobalContents.getGlobalContents(getActivity());
		// Read once and dereferenced without checks in onViewCreated and CreatePost, so an event
		// and a signed-in user must already exist.
		event = globalContents.getCurrentEvent();
		user = globalContents.getAuthenticatedUser();
		// The cast requires the host to be a ToolbarActivity; any other host throws
		// ClassCastException here.
		mainActivity = (ToolbarActivity) getActivity();

		//Helper for taking, picking and cropping pictures and videos
		takePhotoOrPickImageHelper = new TakePhotoOrPickImageHelper(this);
		
		
		// updateLayout touches view fields, so these callbacks depend on onCreateView having bound
		// the views.
		mainActivity.setOnKeyboardDisplayListener(new ToolbarActivity.OnKeyboardDisplayListener() {
			@Override
			public void onShow() {
				keyboardOpen = true;
				updateLayout();
			}

			@Override
			public void onHide() {
				keyboardOpen = false;
				updateLayout();
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// Extras are kept while paused and cleared in onDestroy.
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		//Clear extras unless the screen is only being recreated
		if (getActivity() == null || !getActivity().isChangingConfigurations()) {
			clearState();
		}
	}

	/**
	 * Chooses one of three states. A picture takes priority, then a video, otherwise no media.
	 * With no media, an open keyboard shows the compact layoutControls and a closed one shows
	 * layoutControlsExpanded.
	 */
	private void updateLayout() {
		if ((extraPicture) || (selectedImage != null)) {
			// After recreation the new ImageView is empty while the static bitmap survives, so
			// selectImage redraws it. selectImage calls back into updateLayout, and that second
			// call stops here because the drawable is now set.
			if(picture.getDrawable() == null){
				if(selectedImage != null)
					selectImage();
			}
			picture.setVisibility(View.VISIBLE);
			layoutControls.setVisibility(View.VISIBLE);
			layoutControlsExpanded.setVisibility(View.GONE);
			layoutInnerControls.setVisibility(View.GONE);
			removeExtra.setVisibility(View.VISIBLE);
		}else {
			if(extraVideo) {
				video.setVisibility(View.VISIBLE);
				layoutControls.setVisibility(View.VISIBLE);
				layoutControlsExpanded.setVisibility(View.GONE);
				layoutInnerControls.setVisibility(View.GONE);
				removeExtra.setVisibility(View.VISIBLE);
			}else {
				layoutInnerControls.setVisibility(View.VISIBLE);
				removeExtra.setVisibility(View.GONE);
				picture.setVisibility(View.GONE);
				video.setVisibility(View.GONE);
				if (keyboardOpen) {
					layoutControls.setVisibility(View.VISIBLE);
					layoutControlsExpanded.setVisibility(View.GONE);
				} else {
					layoutControls.setVisibility(View.GONE);
					layoutControlsExpanded.setVisibility(View.VISIBLE);
				}
			}

		}
	}
	
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = null;
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		root = inflater.inflate(R.layout.fragment_feed_create, container, false);
		
		//Setup component references
		personImage = (ImageView) root.findViewById(R.id.personImage);
		personName = (TextView) root.findViewById(R.id.personName);
		editText = (EditText) root.findViewById(R.id.editText);
		layoutControls = root.findViewById(R.id.layoutControls);
		layoutControlsExpanded = root.findViewById(R.id.layoutControlsExpanded);
		layoutInnerControls = root.findViewById(R.id.layoutInnerControls);
		buttonPicture = root.findViewById(R.id.buttonPicture);
		buttonVideo = root.findViewById(R.id.buttonVideo);
		buttonCheckIn = root.findViewById(R.id.buttonCheckIn);
		buttonPictureQuick = root.findViewById(R.id.buttonPictureQuick);
		buttonVideoQuick = root.findViewById(R.id.buttonVideoQuick);
		buttonCheckInQuick = root.findViewById(R.id.buttonCheckInQuick);
		removeExtra = root.findViewById(R.id.removeExtra);
		picture = (ImageView) root.findViewById(R.id.picture);
		video = (EasyVideoPlayer) root.findViewById(R.id.video);

		
		return root;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		//Change actionbar title
		mainActivity.setToolbarTitle(getString(R.string.new_post));
		mainActivity.setToolbarSubtitle(event.getName());
		
		//Populate view
		personName.setText(user.getName());
		// An empty image string means the user has no photo, so a bitmap drawn from the name text
		// is shown instead.
		if(!user.getImage().equals("")) {
			//Load user image
			globalContents.getImageLoader(user.getImage(), personImage);
		}else {
			personImage.setImageBitmap(Picture.drawTextToBitmap(mainActivity, user.getName(), true));
		}		
		
		//Listeners for buttons
		buttonPicture.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				// selectImage only decodes a file when selectedImage is null, so the old bitmap is
				// dropped here so that the next capture is decoded.
				selectedImage = null;
				takePhotoOrPickImageHelper.checkPermissionAndTakeAPicture(FeedNewActivity.FEED_NEW_FRAG_TAKE_PICTURE_REQ_CODE);
			}
		});

		buttonPictureQuick.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectedImage = null;
				takePhotoOrPickImageHelper.checkPermissionAndTakeAPicture(FeedNewActivity.FEED_NEW_FRAG_TAKE_PICTURE_REQ_CODE);
			}
		});

		buttonVideo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				takePhotoOrPickImageHelper.checkPermissionAndTakeAVideo(FeedNewActivity.FEED_NEW_FRAG_TAKE_VIDEO_REQ_CODE);
			}
		});

		buttonVideoQuick.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				takePhotoOrPickImageHelper.checkPermissionAndTakeAVideo(FeedNewActivity.FEED_NEW_FRAG_TAKE_VIDEO_REQ_CODE);
			}

		});
		
		buttonCheckIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setCheckInString();
			}
		});
		buttonCheckInQuick.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setCheckInString();
			}
		});
		
		removeExtra.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// clearState resets only the data, not the views. The following updateLayout hides
				// the picture and video views and brings the capture controls back.
				clearState();
				updateLayout();
			}
		});
	}

	/**
	 * Overwrites whatever text was typed with "<user name> <didCheckInAtEvent text> <event name>".
	 * It re-reads the user and event from the global store instead of using the fields.
	 */
	private void setCheckInString() {
		Person user = globalContents.getAuthenticatedUser();
		Event event = globalContents.getCurrentEvent();
		
		StringBuilder text = new StringBuilder();
		text.append(user.getName()).append(" ");
		text.append(getString(R.string.didCheckInAtEvent)).append(" ");
		text.append(event.getName());
		
		editText.setText(text.toString());
	}

	/**
	 * Resets the attachment flags, both media files, the PNG bytes and the shared static bitmap.
	 */
	public void clearState() {
		extraPicture = false;
		extraVideo = false;
		croppedImageFile = null;
		trimmedVideoFile = null;
		imageBytes = null;
		selectedImage = null;
	}
		
	@Override
	public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
		// Any exception from a branch is printed and swallowed, and the finally block still
		// forwards the result to super.
		try {

			if (requestCode == Codes.FOR_VIDEO) {
				if (data != null) {
					String url = data.getDataString();
					try {
						File rawVideoFile = new File(url.replace("file:///",""));
						trimmedVideoFile = rawVideoFile;
						video.setSource(Uri.parse(url));
						extraVideo = true;
						updateLayout();
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			else if (requestCode == Codes.FOR_VIDEO_GALLERY) {
				if (data != null) {
					InputStream inputStream = null;
					FileOutputStream fileOutputStream = null;
					try {
						//Copy the picked video into app storage
						inputStream = getActivity().getContentResolver().openInputStream(data.getData());
						fileOutputStream = getActivity().openFileOutput("movie.mp4", Context.MODE_PRIVATE);
						byte[] buf = new byte[1024];
						int len;
						while ((len = inputStream.read(buf)) != -1) {
							fileOutputStream.write(buf, 0, len);
						}

						trimmedVideoFile = getActivity().getFileStreamPath("movie.mp4");
						Log.d("PATH", trimmedVideoFile.getPath());
						video.setSource(Uri.parse("file:///" +trimmedVideoFile.getPath()));
						extraVideo = true;
						updateLayout();
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					finally {
						try {
							if (inputStream != null) inputStream.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							if (fileOutputStream != null) fileOutputStream.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			else if (requestCode == Codes.FOR_PICTURE) {
				// A null intent or a failed path lookup both give "", which does not end in ".gif"
				// and so is passed to the crop flow. For example, "/sdcard/a.gif" skips cropping
				// and is used as the picture directly.
				String filePath = (data == null) ? "" : getRealPathFromURI(getActivity(), data.getData());

				//GIFs are used as they are, other pictures go to crop
				if (!(filePath.endsWith(".gif"))) {
					takePhotoOrPickImageHelper.checkPermissionsAndHandleResultFromPicture(FeedNewActivity.FEED_NEW_FRAG_ACCESS_STORAGE_REQ_CODE_PICK, data);
				}
				else {
					croppedImageFile = new File(filePath);
					selectImage();
				}
			}
			else if (requestCode == Codes.FOR_PICTURE_CROP) {
				// The helper checks storage permission before running the listener. The listener
				// takes the result from the helper's cropped file, and the exists() test only
				// logs.
				takePhotoOrPickImageHelper.checkPermissionsAndHandleResultFromCrop(FeedNewActivity.FEED_NEW_FRAG_ACCESS_STORAGE_REQ_CODE_CROP, data, new TakePhotoOrPickImageHelper.ResultFromCropListener() {
					@Override
					public void run(Activity activity) {

						Log.d("FOR_PICTURE_CROP", (data != null) ? String.valueOf(data.getAction()) : " Intent Null");
						croppedImageFile = takePhotoOrPickImageHelper.getCroppedImageFile();
						if (croppedImageFile.exists()) {
							Log.d("FOR_PICTURE_CROP", "croppedImageFile exits ");
						}
						Log.d("FOR_PICTURE_CROP", croppedImageFile.getAbsolutePath());
						selectImage();
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Decodes the file only when no bitmap is held, requesting 480 by 480 from the helper. If
	 * decoding yields null, extraPicture is not set, but the layout is still refreshed. PNG is
	 * lossless, so the quality value of 100 has no effect on the output.
	 */
	public void selectImage() {
		if ((selectedImage == null) && (croppedImageFile != null)) {
			String filePath = croppedImageFile.getAbsolutePath();
			selectedImage = BitmapHelper.decodeSampledBitmapFromFile(filePath, 480, 480);
		}
		if (selectedImage != null) {
			imageBytes = new ByteArrayOutputStream();
			selectedImage.compress(Bitmap.CompressFormat.PNG, 100, imageBytes);
			picture.setImageBitmap(selectedImage);
			extraPicture = true;
		}

		updateLayout();
	}

	/**
	 * Looks up the DATA column for the URI. A null cursor, a missing column or an empty cursor all
	 * end in an exception, which returns "".
	 */
	public String getRealPathFromURI(Context context, Uri contentUri) {
		Cursor cursor = null;
		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		} catch (Exception e) {
			return "";
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clears items the host already added so that new_post does not appear next to them or
		// appear twice.
		if (menu.hasVisibleItems()) {
			menu.clear();
		}
		inflater.inflate(R.menu.new_post, menu);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean status = false;
		switch (item.getItemId()) {
			case R.id.action_create:
				// Text shorter than five characters is rejected with an error, so "Hi!" (3)
				// creates no post. The action still counts as handled.
				if(editText.getText().toString().length() < 5) {
					editText.setError(getString(R.string.errTextTooShort));
				}else {
					// All work happens in the constructor. In the text-only case the bus
					// registration keeps the instance alive until a result event arrives.
					new CreatePost();
				}
				
				status = true;
				break;
		}

		return  status;
	}
	
	// Public: EventBus calls its handlers by reflection, which a JVM refuses on a private class.
	public class CreatePost {
		private ProgressDialog dialog;

		public CreatePost() {
			String _text = editText.getText().toString();

			// The type follows the same picture-then-video priority as updateLayout. Empty text is
			// sent as null, and the media file is croppedImageFile for a picture and
			// trimmedVideoFile otherwise.
			FeedService.FeedProcessEvent.TYPE type = FeedService.FeedProcessEvent.TYPE.none;
			if (extraPicture) {
				type = FeedService.FeedProcessEvent.TYPE.picture;
			}
			else if (extraVideo) {
				type = FeedService.FeedProcessEvent.TYPE.video;
			}
			
			//Send to service to process
			EventBus.getDefault().post(new FeedService.FeedProcessEvent(user.getTokenID(),
					"",
					(_text.equals("")) ? null : _text, //text
					extraContent, //extra content
					type, //extra type
					actionTitle, //action title
					actionUrl, //action url
					(extraPicture) ? croppedImageFile:trimmedVideoFile, //media file
					event, //optional event
					mainActivity //context
					));
			
			// Since && binds tighter than ||, this reads as (imageBytes != null && extraPicture)
			// || extraVideo. Media posts show an alert and finish the activity when it is
			// dismissed, without waiting for the upload. Text-only posts wait for the result
			// below.
			if (imageBytes != null && extraPicture || extraVideo) {
				//Display alert telling user to wait a bit before post finished
				new AlertDialog.Builder(mainActivity)
				.setTitle(R.string.dialog_post_creation_title)
				.setMessage(R.string.dialog_post_creation_text)
					.setPositiveButton(R.string.buttonOk, null)
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface arg0) {
							mainActivity.finish();
						}
					}).create().show();
			}
			else {
				// The progress dialog cannot be dismissed by an outside touch. After it is shown,
				// this instance registers on the bus and stays on screen until one of the two
				// handlers below fires.
				dialog = new ProgressDialog(mainActivity);
				dialog.setMessage(getString(R.string.progress_please_wait));
				dialog.setIndeterminate(true);
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();

				//Register for events
				EventBusHelper.register(EventBus.getDefault(), this);
			}
		}

		/**
		 * Delivered on the main thread because it touches dialogs and views. The dialog is always
		 * set here, since only the text-only branch registers. Unregistering stops further
		 * deliveries before the activity finishes.
		 */
		@Subscribe(threadMode = ThreadMode.MAIN)
		public void onFeedCreated(FeedService.FeedCreatedEvent event) {
			dialog.dismiss();
			EventBusHelper.unregister(EventBus.getDefault(), this);
			SnackbarHelper.success(mainActivity.coordinatorLayout, R.string.snackbar_text_post_created);
			mainActivity.finish();
		}

		/**
		 * Failure also closes the activity after showing the network error snackbar, so the typed
		 * text is not kept for a retry.
		 */
		@Subscribe(threadMode = ThreadMode.MAIN)
		public void onFeedCreateError(FeedService.FeedCreateErrorEvent event) {
			dialog.dismiss();
			EventBusHelper.unregister(EventBus.getDefault(), this);
			SnackbarHelper.error(mainActivity.coordinatorLayout, R.string.toastNetworkError);
			mainActivity.finish();
		}
	}
	
}
