/*
 * Builds and shows a dialog that lets the user take a photo, pick an existing photo or choose a
 * file, and opens photo data as streams. showAddPhotoOptions fills in the dialog title and creates
 * one radio button per option. Each button either acts as soon as it is tapped or, when TalkBack
 * is on, acts only after an OK confirmation that goes through onAddPhotoOptionConfirmed. On API 23
 * and up it checks camera and storage permissions first, and the buttons are added and the dialog
 * shown only once the permission outcome is known, sometimes from inside a permission callback.
 * The static helpers below create timestamped files under the public Pictures folder, open a photo
 * as a stream (re-encoding JPEG and PNG content to JPEG at MAINTAIN_QUALITY_PERCENT) and measure
 * that stream's byte count. While the dialog is in play, MainActivity.doNotShowPinPrompt is set to
 * true; cancel and the arrival of a permission result set it back to false.
 */
package com.gardafen.members.sdk.utils;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Photo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public final class ImageUploader {

    public static final int EV_GALLERY_REQUEST = 33331;
    public static final int EV_CAPTURE_REQUEST = 33332;
    public static final int EV_PICKER_REQUEST = 33334;

    public static final String PHOTO_DATA_KEY = "photo_data";
    public static final String PHOTO_MODAL_ACTION_KEY = "photo_modal_action_data";

    private static final String JPEG_FILE_PREFIX = "IMG_";
    /**
     * Package-visible suffix; File.createTempFile places its own random digits between the name
     * prefix and this suffix.
     */
    static final String JPEG_FILE_SUFFIX = ".JPG";

    private static final String DEFAULT_ALLOWED_EXTENSIONS = "JPG, JPEG, PNG, GIF, PDF, DOCX, DOC, XLSX, XLS";
    /**
     * The %s receives either the caller's extension list or DEFAULT_ALLOWED_EXTENSIONS, and the
     * fully formatted sentence, not this template, is what gets passed to getLocalizedString.
     */
    private static final String ACCEPTABLE_FILE_TYPES_TITLE = "Acceptable file types: %s. 15 MB max per file.";

    /**
     * JPEG quality on the 0 to 100 scale used by compressBitmapToInputStream; it is a mutable
     * static, so changing it affects every later compression.
     */
    static int MAINTAIN_QUALITY_PERCENT = 70;

    /**
     * Overload with no file selector and the default extension list, so the dialog shows the plain
     * photo title and offers at most the two photo options.
     */
    public static void showAddPhotoOptions(final ActivityBase activity, final Runnable takePhoto, final Runnable fromGallery) {
        showAddPhotoOptions(activity, takePhoto, fromGallery, null, null);
    }

    /**
     * A non-null openFileSelector switches the dialog to the document-and-image title layout and
     * adds a Choose File option; allowableExtensions only changes the file-type text and falls
     * back to the default list when it is null or empty.
     */
    public static void showAddPhotoOptions(final ActivityBase activity,
                                           final Runnable takePhoto, final Runnable fromGallery,
                                           final Runnable openFileSelector, final String allowableExtensions) {
        Dialog dialog = activity.createOptionsDialog();

        final boolean isMainActivity = activity instanceof MainActivity;

        // The flag is raised before anything is shown; every branch below that shows the dialog or
        // sends a permission request sets it again, and cancel or the permission callback clears
        // it.
        if (isMainActivity) {
            ((MainActivity)activity).doNotShowPinPrompt = true;
        }

        TextView title = (TextView) dialog.findViewById(R.id.dialog_title);

        String allowableTypes = DEFAULT_ALLOWED_EXTENSIONS;
        // For example, a null or "" argument keeps "JPG, JPEG, PNG, GIF, PDF, DOCX, DOC, XLSX,
        // XLS" in the formatted title.
        if (allowableExtensions!=null && !allowableExtensions.isEmpty()) {
            allowableTypes = allowableExtensions;
        }
        String acceptableFileTypes = String.format(ACCEPTABLE_FILE_TYPES_TITLE, allowableTypes);

        if (openFileSelector != null) {
            //This is a new prompt, being used for image and document upload
            TextView superTitle = (TextView) dialog.findViewById(R.id.dialog_super_title);
            superTitle.setVisibility(View.VISIBLE);
            superTitle.setText(ApiInstance.activityHelper.getLocalizedString("Document and Image Upload"));

            //Set title text to acceptable file descriptions
            title.setVisibility(View.VISIBLE);
            title.setText(ApiInstance.activityHelper.getLocalizedString(acceptableFileTypes));
            title.setTypeface(TDFonts.mediumFont().inLight().getTypeface());
            title.setGravity(Gravity.CENTER_HORIZONTAL);

            title = superTitle; //and super title will now be accessibility annotated
        } else {
            title.setText(ApiInstance.activityHelper.getLocalizedString("Add Existing Photo or Take New Photo"));
        }


        // Whichever view title refers to at this point is reported as a heading: the super title
        // in file mode, the plain title otherwise.
        ViewCompat.setAccessibilityDelegate(title, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                // mark this view as a heading for accessibility
                info.setHeading(true);
            }
        });

        TextView cancel = (TextView) dialog.findViewById(R.id.dialog_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is cleared before dismissing, so cancelling leaves the activity with
                // prompts enabled again.
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).doNotShowPinPrompt = false;
                }
                activity.dismissOptionsDialog();
            }
        });

        final RadioGroup rgDialogOptions = (RadioGroup) dialog.findViewById(R.id.dialog_radio_group);
        // All three buttons are created up front, even when their callbacks are null, but none is
        // attached yet; they are added to the radio group only after the permission outcome, and a
        // button whose Runnable is null is never added.
        final RadioButton rbTakePhoto = Misc.createRadioButton(activity);
        rbTakePhoto.setText(ApiInstance.activityHelper.getLocalizedString("Take Photo"));
        final RadioButton rbFromGallery = Misc.createRadioButton(activity);
        rbFromGallery.setText(ApiInstance.activityHelper.getLocalizedString("Choose Existing Photo"));
        final RadioButton rbOpenFileSelector = Misc.createRadioButton(activity);
        if (openFileSelector != null) {
            rbOpenFileSelector.setText(ApiInstance.activityHelper.getLocalizedString("Choose File"));
        }

        // With TalkBack on, tapping a radio button only selects it, so a screen reader user can
        // move through the options without triggering one; the selection runs only when OK is
        // pressed.
        if (ApiInstance.isTalkbackEnabled()) {
            final TextView ok = (TextView) dialog.findViewById(R.id.dialog_ok);

            rgDialogOptions.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // checkedId is -1 when the group's selection is cleared, which hides OK again.
                    if (checkedId != -1) {
                        ok.setVisibility(View.VISIBLE);
                    } else {
                        ok.setVisibility(View.GONE);
                    }
                }
            });

            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onAddPhotoOptionConfirmed(rbTakePhoto, takePhoto,
                            rbFromGallery, fromGallery, openFileSelector, activity, v);
                }
            });
        } else {
            // Without TalkBack, a tap on a radio button runs its Runnable at once and then closes
            // the dialog.
            if (takePhoto != null) {
                rbTakePhoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        takePhoto.run();
                        activity.dismissOptionsDialog();
                    }
                });
            }
            if (fromGallery != null) {
                rbFromGallery.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fromGallery.run();
                        activity.dismissOptionsDialog();
                    }
                });
            }
            if (openFileSelector != null) {
                rbOpenFileSelector.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (openFileSelector != null) {
                            openFileSelector.run();
                        }
                        activity.dismissOptionsDialog();
                    }
                });
            }
        }

        // Button tint lists need API 21, so older devices keep the default radio button colors.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int[][] states = new int[][] {
                new int[] {android.R.attr.state_pressed}, // pressed
                new int[] { -android.R.attr.state_enabled}, // disabled
                new int[] { android.R.attr.state_enabled} // enabled
            };

            // Order matches states: pressed, disabled, enabled. The first matching state wins, so
            // pressed is listed first to take precedence over enabled.
            int[] colors = new int[] { activity.getResources().getColor(R.color.brandPurpleColorPressed),
                    activity.getResources().getColor(R.color.brandPurpleColor),
                    activity.getResources().getColor(R.color.brandPurpleColor) };


            // One ColorStateList is shared by the buttons; only buttons with a non-null Runnable
            // are tinted, since only those are ever added to the group.
            ColorStateList myList = new ColorStateList(states, colors);
            if (takePhoto != null) {
                rbTakePhoto.setButtonTintList(myList);
                rbTakePhoto.invalidate();
            }
            if (fromGallery != null) {
                rbFromGallery.setButtonTintList(myList);
                rbFromGallery.invalidate();
            }
            if (openFileSelector != null) {
                rbOpenFileSelector.setButtonTintList(myList);
                rbOpenFileSelector.invalidate();
            }
        }

        // Runtime permissions start above LOLLIPOP_MR1 (API 22). Below that they are granted at
        // install time, and the else branch shows the dialog straight away.
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            boolean writeFilePermissionGranted = activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            boolean cameraPermissionGranted = activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;

            // Only missing permissions are requested, so an empty list means camera and storage
            // are both already held.
            List<String> permissionsToBeRequested = new ArrayList<>();
            if (!cameraPermissionGranted) {
                permissionsToBeRequested.add(Manifest.permission.CAMERA);
            }
            if (!writeFilePermissionGranted) {
                permissionsToBeRequested.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            String[] permissions = permissionsToBeRequested.toArray(new String[permissionsToBeRequested.size()]);


            RequestPermissionResultCallback permissionsCallback = new RequestPermissionResultCallback() {
                @Override
                public void onPermissionRequestResult(int requestCode, String permissions[], int[] grantResults) {
                    if (activity instanceof MainActivity) {
                        ((MainActivity)activity).doNotShowPinPrompt = false;
                    }
                    switch (requestCode) {
                        // This code must match the request code passed to requestPermissions below.
                        case TDRequestCodes.CAMERA_PERMISSIONS_REQUEST_CODE: {
                            // The grant state is read again from the activity instead of from
                            // grantResults, so the decision reflects both permissions even when
                            // only one was requested.
                            boolean writeFilePermissionGranted = activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                            boolean cameraPermissionGranted = activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
                            // Without storage permission no dialog is shown, only an error. With
                            // storage but no camera, the dialog opens without the Take Photo
                            // option.
                            if (!writeFilePermissionGranted) {
                                activity.showError(ApiInstance.activityHelper.getLocalizedString("Permission denial error"));
                            } else if (!cameraPermissionGranted) {
                                if (activity instanceof MainActivity) {
                                    ((MainActivity)activity).doNotShowPinPrompt = true;
                                }
                                if (fromGallery != null) {
                                    rgDialogOptions.addView(rbFromGallery);
                                }
                                if (openFileSelector != null) {
                                    rgDialogOptions.addView(rbOpenFileSelector);
                                }
                                dialog.show();
                            } else {
                                if (activity instanceof MainActivity) {
                                    ((MainActivity)activity).doNotShowPinPrompt = true;
                                }
                                if (takePhoto != null) {
                                    rgDialogOptions.addView(rbTakePhoto);
                                }
                                if (fromGallery != null) {
                                    rgDialogOptions.addView(rbFromGallery);
                                }
                                if (openFileSelector != null) {
                                    rgDialogOptions.addView(rbOpenFileSelector);
                                }
                                dialog.show();
                            }
                            break;

                        }
                    }
                }
            };

            // Both permissions are already held: every option with a callback is added and the
            // dialog is shown with no prompt.
            if (permissions.length == 0) {
                if (isMainActivity) {
                    ((MainActivity)activity).doNotShowPinPrompt = true;
                }
                if (takePhoto != null) {
                    rgDialogOptions.addView(rbTakePhoto);
                }
                if (fromGallery != null) {
                    rgDialogOptions.addView(rbFromGallery);
                }
                if (openFileSelector != null) {
                    rgDialogOptions.addView(rbOpenFileSelector);
                }
                dialog.show();
            } else
            {
                if (isMainActivity) {
                    ((MainActivity)activity).doNotShowPinPrompt = true;
                }
                // The callback is registered on the activity before the request is sent, so it is
                // in place when the result returns; in this branch the dialog is shown only from
                // inside that callback.
                activity.setOnRequestPermissionResultCallback(permissionsCallback);
                activity.requestPermissions(permissions, TDRequestCodes.CAMERA_PERMISSIONS_REQUEST_CODE);
            }

        } else {
            if (isMainActivity) {
                ((MainActivity)activity).doNotShowPinPrompt = true;
            }
            if (takePhoto != null) {
                rgDialogOptions.addView(rbTakePhoto);
            }
            if (fromGallery != null) {
                rgDialogOptions.addView(rbFromGallery);
            }
            if (openFileSelector != null) {
                rgDialogOptions.addView(rbOpenFileSelector);
            }
            dialog.show();
        }
    }

    /**
     * Used by the OK button in TalkBack mode. It checks Take Photo first, then gallery, and treats
     * any other state as the file option, so a checked file button, or no checked button, runs
     * openFileSelector when it is present. The dialog is dismissed in every case, even when the
     * chosen Runnable is null.
     */
    static void onAddPhotoOptionConfirmed(RadioButton rbTakePhoto, Runnable takePhoto,
                                          RadioButton rbFromGallery, Runnable fromGallery,
                                          Runnable openFileSelector, ActivityBase activity, View v) {
        if (rbTakePhoto.isChecked()) {
            if (takePhoto != null) {
                takePhoto.run();
            }
        } else if (rbFromGallery.isChecked()){
            if (fromGallery != null) {
                fromGallery.run();
            }
        } else {
            if (openFileSelector != null) {
                openFileSelector.run();
            }

        }
        activity.dismissOptionsDialog();
    }



    public static String getPhotoFileName() {
        // The timestamp has one-second resolution and uses the default locale and time zone, so
        // two calls in the same second return the same name.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        return JPEG_FILE_PREFIX + timeStamp;
    }

    /**
     * Creates an empty file named prefix, random digits, then ".JPG", so files stay distinct even
     * when the prefix repeats. If getAlbumDir returns null, File.createTempFile uses the system
     * temp directory instead; an IOException reaches the caller.
     */
    public static File setUpPhotoFile(Activity activity) throws IOException {
        return File.createTempFile(
                getPhotoFileName(),
                JPEG_FILE_SUFFIX,
                getAlbumDir(activity)
        );
    }


    /**
     * Uses Pictures/<app name> on shared external storage. mkdirs returns false both on failure
     * and when the directory already exists, hence the exists check. Null is returned only when
     * creation fails on mounted storage; when storage is not mounted, the path is still returned
     * after logging.
     */
    private static File getAlbumDir(Activity activity) {
        File storageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), activity.getString(R.string.gardafen_app_name));

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (!storageDir.mkdirs()) {
                if (!storageDir.exists()) {
                    Logger.TDLogE(ImageUploader.class, "failed to create directory");
                    return null;
                }
            }
        } else {
            Logger.TDLogE(ImageUploader.class, "External storage is not mounted READ/WRITE.");
        }
        return storageDir;
    }

    /**
     * Opens the stream from getCompressedInputStreamFromPhoto, takes available() as the byte
     * count, stores it in photo.fileSize and returns it. In the re-encoded case the stream is a
     * ByteArrayInputStream, whose available() is the whole compressed length. Any exception is
     * logged and 0 is returned; photo.fileSize is left as it was if the failure comes before the
     * assignment.
     */
    public static long getPhotoFileSize(Context context, Photo photo)
    {
        long photoSize = 0;
        try {
            InputStream iStream = getCompressedInputStreamFromPhoto(context, photo);
            try {
                photo.fileSize = iStream.available();
            } finally {
                // Closing in finally releases the file or content stream even when available()
                // throws.
                iStream.close();
            }
            photoSize = photo.fileSize;
        }
        catch (Exception E)
        {
            Logger.TDLogE(ImageUploader.class, "error getting file size for uri: " + photo.uri);
        }
        return photoSize;
    }

    public static InputStream compressBitmapToInputStream(Bitmap bitmap)
    {
        // The whole JPEG is held in memory, and toByteArray makes a second copy before it is
        // wrapped for reading.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, MAINTAIN_QUALITY_PERCENT, baos);
        byte[] b = baos.toByteArray();
        return new ByteArrayInputStream(b);
    }

    public static InputStream compressInputStreamToInputStream(InputStream inputStream)
    {
        // BitmapFactory.decodeStream returns null for data it cannot decode, and the compress call
        // in compressBitmapToInputStream then throws NullPointerException to the caller.
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
        return compressBitmapToInputStream(bitmap);
    }

    /**
     * Below Android 10, when a file path is set, the file is opened directly and its bytes are
     * returned unchanged. Otherwise the content URI is read: JPEG and PNG content is decoded and
     * re-encoded as JPEG at MAINTAIN_QUALITY_PERCENT, and any other type is returned as the raw
     * stream. The caller owns the returned stream and must close it.
     */
    public static InputStream getCompressedInputStreamFromPhoto(Context context,  Photo photo) throws FileNotFoundException {

        InputStream iStream;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && photo.pathTo!=null)
        {
            iStream = new FileInputStream(new File(photo.pathTo));
        }
        else {
            ContentResolver cr = context.getContentResolver();
            if (isAPhotoFile(photo))
            {
                InputStream rawStream = cr.openInputStream(photo.uri);
                try {
                    iStream = compressInputStreamToInputStream(rawStream);
                } finally {
                    try {
                        // The source can be closed once compression is done because the result
                        // lives entirely in memory; a close failure is only logged because the
                        // compressed stream already exists.
                        rawStream.close();
                    } catch (IOException e) {
                        Logger.TDLogE(ImageUploader.class, "error closing stream for uri: " + photo.uri);
                    }
                }
            } else {
                iStream = cr.openInputStream(photo.uri);
            }
        }
        return iStream;
    }

    public static boolean isAPhotoFile(Photo photo)
    {
        // Matches on the extension alone, ignoring case: for example "PNG" gives true, while "gif"
        // or "pdf" give false, so GIFs and documents pass through without re-encoding.
        String ext = photo.fileExtension.getExt();
        if (ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg") || ext.equalsIgnoreCase("png"))
        {
            return true;
        }
        return false;
    }
    public interface  OnPhotoUploadCompleteListener {
        void onUploadComplete(JSONObject response);
    }
}
