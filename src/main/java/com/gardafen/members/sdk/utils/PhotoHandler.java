/*
 * Lets the user pick or capture a file for upload and turns the result into a Photo passed to
 * OnPhotoReady. updateUploadOptions stores a PhotoHandlerConfiguration and gives ImageUploader one
 * Runnable for each enabled source: camera, gallery or file picker. Each source starts an activity
 * for result on MainActivity and registers a callback that builds the Photo with its URI, upload
 * file name and extension. doNotShowPinPrompt is set while the external activity is open and
 * cleared in the callback. Static helpers derive file names and extensions from URIs and set a
 * preview icon or image.
 */
package com.gardafen.members.sdk.utils;

import static android.app.Activity.RESULT_OK;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.api.ResponseFile;
import com.gardafen.members.sdk.data.Photo;
import com.gardafen.members.sdk.internal.Graphics;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class PhotoHandler {

    private MainActivity mainAct;
    /**
     * Path of the file used by the pre-Q camera path; onPhotoIntentResult reads it and then clears
     * it. The Q path never sets it.
     */
    private String mCurrentPhotoPath;
    /**
     * Set by updateUploadOptions; chooseFromAnywhere reads it, so it must be set before that runs.
     */
    private PhotoHandlerConfiguration configuration = null;
    private OnPhotoReady onPhotoReady;
    /**
     * Optional; only unsupported file-picker types are reported to it.
     */
    private OnError onPhotoError;

    public PhotoHandler(MainActivity mainAct, OnPhotoReady onPhotoReady) {
        this(mainAct, onPhotoReady, null);
    }

    public PhotoHandler(MainActivity mainAct, OnPhotoReady onPhotoReady, OnError onPhotoError) {
        this.mainAct = mainAct;
        this.onPhotoReady = onPhotoReady;
        this.onPhotoError = onPhotoError;
    }

    /**
     * Returns the text after the last dot of the file name, or the whole name if it has no dot;
     * for example a.b.pdf gives pdf, and scan gives scan.
     */
    private static String getFileExtFromUri(Context context, Uri uri) {
        String fileName = getFileNameFromUri(context, uri);
        return fileName.substring(fileName.lastIndexOf(".") + 1);
    }

    public static String getFileNameFromUri( Context context, Uri uri ) {
        String result = null;
        if (uri.getScheme().equals("content")) {
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null );
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1)
                result = result.substring(cut + 1);
        }
        return result;
    }

    /**
     * Opens the system image picker. The callback ignores other request codes, cancelled picks and
     * null data.
     */
    private void chooseFromGallery() {
        if (mainAct != null)
            mainAct.doNotShowPinPrompt = true;
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        mainAct.startActivityForResult(photoPickerIntent, ImageUploader.EV_GALLERY_REQUEST);
        mainAct.setActivityResultCallback(((requestCode, resultCode, data) -> {

            if (mainAct != null)
                mainAct.doNotShowPinPrompt = false;

            if (ImageUploader.EV_GALLERY_REQUEST == requestCode && RESULT_OK == resultCode && data != null) {
                // The Photo keeps both a file path resolved from the intent and the content URI
                // itself.
                String path = Misc.getFilePathFromIntentData(mainAct, data);
                Photo p = new Photo(path, "", null);
                p.uri = data.getData();
                p.uploadFilename = getFileNameFromUri(mainAct, p.uri);
                // Gallery picks are labeled by their name's extension, or JPG if it is not recognised.
                ResponseFile.Extensions galleryExt = Photo.getExtensionFromString(getFileExtFromUri(mainAct, p.uri));
                p.fileExtension = galleryExt != null ? galleryExt : ResponseFile.Extensions.JPG;
                onPhotoReady.photoReady(p);
            }
        }));
    }

    private void chooseFromAnywhere() {
        if (mainAct != null)
            mainAct.doNotShowPinPrompt = true;

        // Allowed extensions are lowercased before lookup, so matching ignores case.
        List<String> allowedExtensions = configuration.getAllowedExtensions();

        final StringBuilder allExtensionsBuilder = new StringBuilder();
        final List<ResponseFile.Extensions> availableExtensions = new ArrayList<>();

        // Takes allowed extensions the enum recognises and collects their content types.
        // Unknown ones are skipped.
        for (int i = 0; i < allowedExtensions.size(); i++) {
            ResponseFile.Extensions extension = ResponseFile.Extensions.findByExtension(allowedExtensions.get(i).toLowerCase());
            if (extension != null) {
                availableExtensions.add(extension);
                allExtensionsBuilder.append(extension.getContentType());
                // The size check includes the type just added, so it is always false and no "|" is
                // written. With several types, setType gets "*/*" and EXTRA_MIME_TYPES lists them
                // separately.
                if (i < availableExtensions.size() - 1)
                    allExtensionsBuilder.append("|");
            }
        }

        if (availableExtensions.isEmpty()) {
            availableExtensions.addAll(Arrays.asList(ResponseFile.Extensions.values()));
            allExtensionsBuilder.append("*/*");
        }

        // These content types go into EXTRA_MIME_TYPES to narrow what the picker offers.
        String[] extensionsToDisplay = new String[availableExtensions.size()];

        for (int i = 0; i < availableExtensions.size(); i++)
            extensionsToDisplay[i] = availableExtensions.get(i).getContentType();

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // With exactly one recognised type, for example only pdf allowed, setType gets that type's
        // content type.
        intent.setType(availableExtensions.size() == 1 ? allExtensionsBuilder.toString() : "*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, extensionsToDisplay);
        mainAct.startActivityForResult(intent, ImageUploader.EV_PICKER_REQUEST);
        mainAct.setActivityResultCallback(((requestCode, resultCode, data) -> {
            if (mainAct != null)
                mainAct.doNotShowPinPrompt = false;

            if (ImageUploader.EV_PICKER_REQUEST == requestCode && RESULT_OK == resultCode && data != null) {
                String path = Misc.getFilePathFromIntentData(mainAct, data);
                Photo p = new Photo(path, "", null);
                p.uri = data.getData();
                p.uploadFilename = getFileNameFromUri(mainAct, p.uri);
                // There is no JPG fallback here; the extension must be one of availableExtensions,
                // or the error callback gets UNSUPPORTED_FILE_TYPE.
                p.fileExtension = Photo.getExtensionFromString(getFileExtFromUri(mainAct, p.uri));

                // When onPhotoError is null, a rejected pick is not reported at all.
                if(!availableExtensions.contains(p.fileExtension)) {
                    if (onPhotoError != null)
                        onPhotoError.onError(OnError.FileChoosingError.UNSUPPORTED_FILE_TYPE);
                } else {
                    onPhotoReady.photoReady(p);
                }
            }
        }));
    }

    private void takePhoto() {
        // Android Q and later capture into a new MediaStore entry; earlier versions capture into a
        // file from ImageUploader.setUpPhotoFile.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            takePhotoUri();
        else
            takePhotoFile();
    }

    private void takePhotoFile() {
        // use file provider
        try {
            File photoFile = ImageUploader.setUpPhotoFile(mainAct);
            this.mCurrentPhotoPath = photoFile.getAbsolutePath();
            Uri photoUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                photoUri = FileProvider.getUriForFile(mainAct, mainAct.getPackageName() + ".teladocpicturesprovider", photoFile);
            else
                photoUri = Uri.fromFile(photoFile);
            takePhotoIntent(photoUri, photoFile.getName());
        } catch (Exception e) {
            Logger.TDLogE(this, "error setting temp photo file: " + e.getMessage());
        }
    }

    private void takePhotoUri() {
        // Creates a pending JPEG entry in shared images and opens it once for writing. It then
        // clears the pending flag before launching the camera with that URI.
        ContentValues contentValues = new ContentValues();
        String targetFileName = ImageUploader.getPhotoFileName() + ".JPG";
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);
        contentValues.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, targetFileName);
        ContentResolver resolver = mainAct.getContentResolver();
        Uri photoUri = resolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), contentValues);
        Logger.TDLogI(this, "photoUri: " + photoUri);
        // If the insert fails, the error is only logged and the camera is not opened.
        if (photoUri == null) {
            Logger.TDLogE(this, "photoUri null");
            return;
        }
        try (ParcelFileDescriptor pfd =resolver.openFileDescriptor(photoUri, "w", null)) {
            contentValues.clear();
            contentValues.put(MediaStore.Images.Media.IS_PENDING, 0);
            resolver.update(photoUri, contentValues,null, null);
            takePhotoIntent(photoUri, targetFileName);
        } catch (IOException e) {
            Logger.TDLogE(this, "error opening file descriptor: " + e.getMessage());
        }
    }

    private void takePhotoIntent(Uri photoUri, String photoFileName) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Set after the resolve check, so an unresolved intent leaves the pin prompt as it was.
        if (takePictureIntent.resolveActivity(mainAct.getPackageManager()) == null) {
            Logger.TDLogE(this, "takePictureIntent activity not resolved");
            return;
        }
        mainAct.doNotShowPinPrompt = true;
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        mainAct.startActivityForResult(takePictureIntent, ImageUploader.EV_CAPTURE_REQUEST);
        // On Q and later, a cancelled or failed capture deletes the MediaStore entry created for
        // it.
        mainAct.setActivityResultCallback((requestCode, resultCode, data) -> {
            mainAct.doNotShowPinPrompt = false;
            Logger.TDLogI(this, "takePhotoIntent, resultCode: " + resultCode);
            if (ImageUploader.EV_CAPTURE_REQUEST == requestCode && RESULT_OK == resultCode)
                onPhotoIntentResult(photoUri, photoFileName);
            else if (ImageUploader.EV_CAPTURE_REQUEST == requestCode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                mainAct.getContentResolver().delete(photoUri, null, null);
        });
    }

    private void onPhotoIntentResult(Uri photoUri, String photoFileName) {
        // Uses mCurrentPhotoPath, which is null on the Q path, and always labels the capture as
        // JPG.
        Photo p = new Photo(mCurrentPhotoPath, "", null );
        p.uri = photoUri;
        p.uploadFilename = photoFileName;
        p.fileExtension = ResponseFile.Extensions.JPG;
        onPhotoReady.photoReady(p);
        mCurrentPhotoPath = null;
    }

    private static boolean fileExists(String filePath) {
        return filePath != null && new File(filePath).exists();
    }

    /**
     * Picks a preview by extension: fixed icons for PDF, Word and Excel files, a bitmap turned by
     * its EXIF orientation for JPG, JPEG, PNG and GIF, and a fallback icon for anything else.
     * Returns false when the stream cannot be read or setImageWithOrientation reports failure.
     */
    public static boolean setPreviewImage(Context context, int iconWidth, ImageView previewIcon, Uri uri, String photoFilePath) {
        String fileExtension = getFileExtFromUri(context, uri);
        ResponseFile.Extensions ext = Photo.getExtensionFromString(fileExtension);

        boolean error = false;

        if (ext == ResponseFile.Extensions.PDF) {
            previewIcon.setImageResource(R.drawable.icn_pdf);
        } else if (ext == ResponseFile.Extensions.DOC || ext == ResponseFile.Extensions.DOCX) {
            previewIcon.setImageResource(R.drawable.icn_doc);
        }else if (ext == ResponseFile.Extensions.XLS || ext == ResponseFile.Extensions.XLSX ) {
            previewIcon.setImageResource(R.drawable.icn_xls);
        }else if (ext == ResponseFile.Extensions.JPG || ext == ResponseFile.Extensions.JPEG
                || ext == ResponseFile.Extensions.PNG || ext == ResponseFile.Extensions.GIF) {
            ExifInterface exif;
            Bitmap bitmap;

            // Q and later always read from the URI; earlier versions use the file path when the
            // file exists and otherwise decode the URI stream.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                bitmap = Graphics.getBitmapFromUri(context, uri);
                exif = Graphics.getExifInterfaceForUri(context, uri);
            } else {
                if (fileExists(photoFilePath)) {
                    bitmap = Graphics.getBitmapFromFilePath(context, photoFilePath);
                    exif = Graphics.getExifInterfaceForFilePath(photoFilePath);
                } else {
                    try {
                    // The inner try closes the stream; the outer catch turns any exception from
                    // opening or reading it into a false result.
                    try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                        bitmap = BitmapFactory.decodeStream(in);
                    }
                    } catch (Exception e) {
                        return false;
                    }
                    exif = Graphics.getExifInterfaceForUri(context, uri);
                }
            }
            error = !Graphics.setImageWithOrientation(iconWidth, bitmap, exif, previewIcon);
        } else {
            previewIcon.setImageResource(R.drawable.icn_heart);
        }
        return !error;
    }

    public void updateUploadOptions(boolean showFilesPickerOption, boolean showDefaultAndroidOptions) {
        // The camera and gallery options are shown only when showDefaultAndroidOptions is false.
        // No allowed extensions are given, so the file picker accepts every type.
        updateUploadOptions(new PhotoHandler.PhotoHandlerConfiguration(!showDefaultAndroidOptions, !showDefaultAndroidOptions, showFilesPickerOption, null));
    }

    public void updateUploadOptions(@NonNull PhotoHandlerConfiguration configuration) {
        // Stored before the runnables are built because chooseFromAnywhere reads it when it runs;
        // disabled sources are passed as null.
        this.configuration = configuration;
        Runnable runnableFileChooser = configuration.isShowFilePickerOption() ? this::chooseFromAnywhere : null;
        Runnable runnableCamera = configuration.isShowCameraOption() ? this::takePhoto : null;
        Runnable runnableGallery = configuration.isShowGalleryOption() ? this::chooseFromGallery : null;

        ImageUploader.showAddPhotoOptions(mainAct, runnableCamera, runnableGallery, runnableFileChooser, configuration.getAllowedExtensionsAsString());
    }

    public interface OnPhotoReady {
        void photoReady(Photo photo);
    }

    /**
     * Reports file-picker failures; its only error kind is an unsupported file type.
     */
    public interface OnError {
        enum FileChoosingError {
            UNSUPPORTED_FILE_TYPE
        }
        void onError(@NonNull FileChoosingError error);
    }

    /**
     * The source flags are final; allowed extension strings are copied from the JSON array at
     * construction.
     */
    public static  class PhotoHandlerConfiguration {

        private final boolean showCameraOption;
        private final boolean showGalleryOption;
        private final boolean showFilePickerOption;

        private final ArrayList<String> allowedExtensions = new ArrayList<>();

        public PhotoHandlerConfiguration(boolean showCameraOption, boolean showGalleryOption, boolean showFilePickerOption, JSONArray allowedExtensions){
            this.showCameraOption = showCameraOption;
            this.showGalleryOption = showGalleryOption;
            this.showFilePickerOption = showFilePickerOption;

            // A null array leaves the list empty, which chooseFromAnywhere treats as allowing
            // every type; entries that getString rejects are logged and skipped.
            if (allowedExtensions != null) {
                for (int i = 0; i < allowedExtensions.length(); i++) {
                    try {
                        this.allowedExtensions.add(allowedExtensions.getString(i));
                    } catch (JSONException e) {
                        Logger.TDLogE(this, e.getMessage());
                    }
                }
            }
        }

        public boolean isShowFilePickerOption() {
            return showFilePickerOption;
        }

        public boolean isShowGalleryOption() {
            return showGalleryOption;
        }

        public boolean isShowCameraOption() {
            return showCameraOption;
        }

        /**
         * Returns the list itself, so changes by the caller affect this configuration.
         */
        public ArrayList<String> getAllowedExtensions() {
            return allowedExtensions;
        }

        /**
         * Uppercases and joins with a comma and a space; for example pdf and png give "PDF, PNG",
         * and an empty list gives an empty string.
         */
        @NonNull
        public String getAllowedExtensionsAsString() {
            StringBuilder result = new StringBuilder();
            for (int i = 0; i < allowedExtensions.size(); i++) {
                    result.append(allowedExtensions.get(i).toUpperCase());
                    if (i != allowedExtensions.size() - 1) result.append(", ");
            }
            return result.toString();
        }
    }

    /**
     * Lets a caller supply a PhotoHandlerConfiguration, or null when there is none.
     */
    public interface  ConfigurationProvider {
        @Nullable
        PhotoHandlerConfiguration getConfiguration();
    }
}
