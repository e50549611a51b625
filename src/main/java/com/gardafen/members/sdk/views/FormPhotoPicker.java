package com.gardafen.members.sdk.views;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;
import android.util.Base64OutputStream;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.PhotoModalViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Photo;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.ImageUploader;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.PhotoHandler;
import com.gardafen.members.sdk.utils.PhotoModalViewControllerAction;
import com.gardafen.members.sdk.utils.TDFonts;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The definition of a form item for selecting and displaying photos.
 * <p>
 * Will have a box with a +, when tapped the user can select a photo from
 * the library or take a photo with the camera.
 */
public final class FormPhotoPicker extends LinearLayout implements FieldValueHandler, PhotoModalViewControllerAction {

    public static String TYPE = "photoPicker";
    public static int DEFAULT_PHOTO_LIMIT = 3;

    public static boolean create(MainActivity mainAct, ViewGroup superView, Field field, int index) {
        FormPhotoPicker fpp = new FormPhotoPicker(mainAct, field);
        boolean dontRemovePadding = UIFactory.Helpers.addFieldWithParams(mainAct, superView, index, fpp, field);
        UIFactory.Helpers.applyFieldLayoutParams(mainAct, field);
        return dontRemovePadding;
    }

    private ArrayList<LinearLayout> layoutRowsArray = new ArrayList<>();
    private MainActivity mainAct;
    private PhotoHandler photoHandler;
    private LinearLayout layoutsContainer;
    private Field field;
    private int photoLimit = DEFAULT_PHOTO_LIMIT;
    private ArrayList<Photo> photosArray = new ArrayList<>();
    private ArrayList<PhotoPickerImageView> pickersArray = new ArrayList<>();
    private FormTextLabelTextView titleLabel;

    public FormPhotoPicker(MainActivity mainAct, final Field field) {
        super(mainAct);
        this.mainAct = mainAct;
        this.field = field;

        field.view = this;

        this.photoHandler = new PhotoHandler(mainAct, photo -> presentPhotoEditScreen(photo));

        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setOrientation(LinearLayout.VERTICAL);

        // if we have passed a value with the special field id
        Field photoLimitField = Field.getFieldByName(field.screen.hiddenFields, "photo_upload_limit");

        // The hidden field only overrides the limit when the field also carries
        // TDFieldOptionAllowMoreImages. Text that is not a whole number makes parseInt throw here,
        // during construction.
        if(photoLimitField != null && !photoLimitField.text.isEmpty() && field.params.contains("TDFieldOptionAllowMoreImages")) {
            this.photoLimit = Integer.parseInt(photoLimitField.text);
        } else {
            this.photoLimit = DEFAULT_PHOTO_LIMIT;
        }

        // there is a single display label above the photos
        String title = ApiInstance.activityHelper.getLocalizedString("Share up to %s photos with the doctor", this.photoLimit);
        if(field.title != null && field.title.length() > 0) {
            title = field.title;
        }
        this.titleLabel = new FormTextLabelTextView(mainAct);
        titleLabel.setText(title);

        // show the label when the field sets its own title or the default limit is used
        if((title.length() > 0 && title.equals(field.title)) || this.photoLimit == DEFAULT_PHOTO_LIMIT) {

            // the font is also re-applied when the config changes
            setTextSize();
            this.titleLabel.setTextColor(ColorUtils.colorForColorString(mainAct, "darkGray"));
            addView(titleLabel);
        }

        // then the rows and columns are stacked up
        layoutsContainer = new LinearLayout(mainAct);
        layoutsContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        layoutsContainer.setOrientation(LinearLayout.VERTICAL);
        // Cells come in rows of three, so the row count rounds up: a limit of 3 gives 1 row, 4
        // gives 2 and 7 gives 3. The weight sum is one per row.
        int numRows = (int) Math.ceil(this.photoLimit / 3.0);
        layoutsContainer.setWeightSum(numRows);
        addView(layoutsContainer);

        int limit = this.photoLimit;
        String color = field.color;
        if(color.isEmpty() && field.screen != null) {
            color = field.screen.barColor;
        }
        int colorInt = ColorUtils.colorForColorString(mainAct, color);

        for(int i = 0; i < numRows; i++) {
            // Now add the columns rows of three - the number needed will be calculated
            LinearLayout layoutsRow = new LinearLayout(mainAct);
            LayoutParams rowParams2 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            rowParams2.topMargin = Math.round(10.0f * mainAct.getResources().getDisplayMetrics().density);
            layoutsRow.setWeightSum(3.0f);
            layoutsRow.setLayoutParams(rowParams2);
            layoutRowsArray.add(layoutsRow);

            layoutsContainer.addView(layoutsRow);

            // default all but the first row to hide
            if(i > 0 && photosArray.size() < 3) {
                layoutsRow.setVisibility(GONE);
            }

            // now add the columns - these rows of three
            while(layoutsRow.getChildCount() < 3 && limit > 0) {
                PhotoPickerImageView pickerImageView = addPhotoPickerViewToLayout(layoutsRow, colorInt);
                pickersArray.add(pickerImageView);
                // This index is read after the new cell has been added, so it is one higher than
                // the cell's position: the first cell of row 0 gets tag 1.
                int photoIndex = (i * 3) + layoutsRow.getChildCount();
                if(ApiInstance.isAutomatedTesting) {
                    pickerImageView.setTag(R.integer.photo_picker_index, photoIndex);
                }
                limit--;
            }
        }
    }

    /**
     * Callback that updates the list of photos from any confirmed edit photo view.
     * @param photo the photo data
     * @param isPixate - whether the photo is matched by its base64 hash (and encoded) rather than its uuid
     */
    @Override
    public void photoModalDidFinishWithImage(final Photo photo, boolean isPixate) {
        // The encoding runs on its own thread, and the matching loop below waits for it, so the
        // hash compared there is this photo's.
        if (isPixate) {
            // encode the photo in the background
            Thread encoder = new Thread(new Runnable() {
                @Override
                public void run() {
                    getBase64string(photo);
                }
            }, "td__getBase64String");
            encoder.start();
            try {
                encoder.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        // go through all the photos and check if the photo
        // passed back was a re-edit of an existing photo or not
        for(int i = 0; i < photosArray.size(); i++) {
            // get the existing photo item
            Photo existingPhoto = photosArray.get(i);
            if (isPixate) {
                if (existingPhoto.base64hashCode == photo.base64hashCode) {
                    // it's _probably_ a re-edit of an existing photo
                    // so remove the old one
                    photosArray.remove(existingPhoto);
                }
            } else {
                // if that photo is the same as the one passed to the delegate
                // but it has been edited
                if (existingPhoto.uuid.equals(photo.uuid)) {
                    // so remove the old one
                    photosArray.remove(existingPhoto);
                }
            }
        }

        // add it to the list
        photosArray.add(photo);

        // update the photos displayed
        updatePhotos();
    }

    private void setTextSize() {
        // re-set the font in case it was set after the original title was set
        if(this.titleLabel != null) {
            TDFont.setFont(this.titleLabel, TDFonts.fieldTitleLabelFont());
        }
    }

    /** The listener attached to every PhotoPickerImageView: edits an existing photo or adds a new one */
    private android.view.View.OnClickListener clickListener = new android.view.View.OnClickListener() {
        public void onClick(View v) {

            // get the layout the view is attached to..
            int photoIndex = -1;
            for(int i = 0; i < layoutRowsArray.size(); i++) {
                LinearLayout currLayoutItem = layoutRowsArray.get(i);
                if(currLayoutItem.indexOfChild(v) != -1) {
                    // it's any of the preceding rows * 3 + '0' or '1' or '2'
                    photoIndex = (i * 3) + currLayoutItem.indexOfChild(v);
                    break; // get out, got it
                }
            }

            mainAct.hideError();

            // a view with a preview image holds an existing photo
            if(((PhotoPickerImageView) v).isPreviewImageSet()) {

                // show this image's edit options
                showEditPhotoOptions(photoIndex);

            } else {
                // or show the 'Choose from Library or Take Photo' view
                photoHandler.updateUploadOptions(field.params.contains("TDFieldOptionShowFilePicker"), field.params.contains("TDFieldOptionSuppressPhotoOptions"));
            }
        }
    };

    public PhotoPickerImageView addPhotoPickerViewToLayout(LinearLayout layoutsRow, int color) {
        // A row's third cell is created with false and the first two with true. This keeps the
        // last cell of each row different from the others.
        if(layoutsRow.getChildCount() == 2) {

            // the third item of the row
            PhotoPickerImageView pp = new PhotoPickerImageView(mainAct, false, color);
            pp.setOnClickListener(clickListener);
            layoutsRow.addView(pp);
            return pp;

        } else {

            PhotoPickerImageView pp = new PhotoPickerImageView(mainAct, true, color);
            pp.setOnClickListener(clickListener);
            layoutsRow.addView(pp);
            return pp;
        }
    }

    /**
     Updates all the shown (the preview images bit) photos.
     Adds the preview images from the photo store.
     Shows the add photo icon after the last photo.
     */
    private void updatePhotos() {
        // the last known non-zero width is reused for views not yet laid out
        int ppivWidth = 0;
        for(PhotoPickerImageView ppiv : pickersArray) {

            // the index should come from the item,
            // not from the photos list
            if(pickersArray.indexOf(ppiv) < photosArray.size()) {

                Photo p = photosArray.get(pickersArray.indexOf(ppiv));
                if (ppiv.getWidth() != 0) {
                    ppivWidth = ppiv.getWidth();
                }
                PhotoHandler.setPreviewImage(getContext(), ppivWidth, ppiv, p.uri, p.pathTo);
            } else {

                // there isn't a photo for this item
                ppiv.resetPreviewPhoto();
            }
        }

        // hide or display the 'add photo button'
        // one cell for each existing photo plus one for the add button
        int countCells = photosArray.size() + 1;
        for(int i = 0; i < layoutRowsArray.size(); i++) {

            if(countCells > 0) {
                // display
                layoutRowsArray.get(i).setVisibility(View.VISIBLE);
                // When three or fewer cells are left, the first count % 3 cells that the row holds
                // are made visible. A count of exactly 3 gives 0 here, and the row's third cell is
                // handled below.
                if(countCells < 4) {
                    for (int j = 0; j < (countCells % 3) && j < layoutRowsArray.get(i).getChildCount(); j++) {
                        layoutRowsArray.get(i).getChildAt(j).setVisibility(VISIBLE);
                    }
                }

                // Cells past the add button are hidden on later rows only. INVISIBLE keeps their
                // space, so the visible cells keep the same one-third width.
                if(i > 0 && layoutRowsArray.get(i).getChildCount() == 3) {
                    // hide the cells after the add button
                    if(countCells == 1) {
                        layoutRowsArray.get(i).getChildAt(countCells % 3).setVisibility(INVISIBLE);
                        layoutRowsArray.get(i).getChildAt(2).setVisibility(INVISIBLE);
                    } else if(countCells == 2) {
                        layoutRowsArray.get(i).getChildAt(2).setVisibility(INVISIBLE);
                    } else if(countCells == 3) {
                        layoutRowsArray.get(i).getChildAt(2).setVisibility(VISIBLE);
                    }
                }
            } else {
                // hide
                layoutRowsArray.get(i).setVisibility(View.GONE);
            }
            countCells -= 3;
        }
    }

    /** Shows the edit photo modal screen */
    private void presentPhotoEditScreen(Photo photoData) {
        // if we are testing in a headless environment, grab a known image from the bundled logo
        // and create a fake photo object that can be passed to the edit screen.
        if (ApiInstance.isAutomatedTesting && (photoData.pathTo == null || !photoData.pathTo.endsWith("testingimage.png"))) {
            setTestingImage();
            return;
        }

        String screenName = getPhotoModalScreenName();

        // stash the photo data
        Screen screenData = ApiInstance.data.getScreenByName(screenName);
        // Without a configured modal screen, the photo is dropped and nothing is shown.
        if (screenData == null) {
            return;
        }

        screenData.data.put("photo_data", photoData);

        // set the data block
        screenData.data.put("photo_modal_action_data", this);

        // create the view controller
        PhotoModalViewController controller = new PhotoModalViewController();
        controller.screenData = screenData;
        controller.photoUuid = photoData.uuid;
        controller.dontUpload = this.field.params.contains("TDFieldOptionSendBase64");

        // if we are overloading the background colour
        if(this.field.screen.barColor != null) {
            controller.screenData.barColor = this.field.screen.barColor;
        }

        // show the modal
        if(mainAct.navigationController.presentedViewController != null && mainAct.navigationController.presentedViewController.navigationController != null) {
            mainAct.navigationController.presentedViewController.navigationController.showModalScreen(controller, null);
        } else {
            mainAct.navigationController.showModalScreen(controller, null);
        }
    }

    private String getPhotoModalScreenName() {
        // check if a screen has been configured explicitly over-riding the default
        Object screenOverrideName = Misc.screenDataObject(field.screen, "modal_screen");
        return (screenOverrideName instanceof String) ? (String) screenOverrideName : "ConsultationPhotoModal";
    }

    private void setTestingImage() {
        Bitmap result = BitmapFactory.decodeResource(mainAct.getResources(), R.drawable.plain_gardafen_logo);
        try {
            File getDir = getTestingDir();
            File f = new File(getDir, "testingimage.png");
            FileOutputStream out = new FileOutputStream(f);
            result.compress(Bitmap.CompressFormat.PNG, 85, out);
            out.flush();
            out.close();

            Photo p = new Photo(f.getAbsolutePath(), "", null);
            presentPhotoEditScreen(p);
        } catch (IOException ioe) {
            // the testing image is skipped when it can't be written
        }
    }

    /** Returns the directory for the testing image, or null if external storage is unavailable */
    public static File getTestingDir() {
        File to = null;
        String publicDirType = Environment.DIRECTORY_DOWNLOADS;
        // From API 19 the Documents folder is used, and Downloads before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            publicDirType = Environment.DIRECTORY_DOCUMENTS;
        }

        to = new File(Environment.getExternalStoragePublicDirectory(publicDirType), ApiInstance.activityHelper.getDisplayBrand() + " Documents");
        String state = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(state)) {
            // mkdirs returns false when the folder already exists. The path is only discarded when
            // creation failed and the folder is also absent.
            if(!to.mkdirs() && !to.exists()) {
                to = null;
            }
        } else {
            to = null;
        }

        return to;
    }

    /** Shows a menu with options (including remove) for editing a photo */
    private void showEditPhotoOptions(final int index) {
        final Dialog dialog = mainAct.createOptionsDialog();
        dialog.show();

        // setup the title and the cancel button
        TextView title = (TextView)dialog.findViewById(R.id.dialog_title);
        title.setVisibility(View.GONE);

        TextView cancel = (TextView)dialog.findViewById(R.id.dialog_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainAct.dismissOptionsDialog();
            }
        });

        RadioGroup radioGroup = (RadioGroup)dialog.findViewById(R.id.dialog_radio_group);

        // first add the 'Remove Photo' first
        RadioButton removeButton = Misc.createRadioButton(mainAct);
        removeButton.setText(ApiInstance.activityHelper.getLocalizedString("Remove Photo"));
        removeButton.setTextColor(this.getResources().getColor(R.color.radio_button_red));
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // remove the selected item and update
                photosArray.remove(index);
                updatePhotos();

                // and close the menu
                mainAct.dismissOptionsDialog();
            }
        });

        radioGroup.addView(removeButton);

        // now add the 'Edit Photo' if allowed
        if(!field.params.contains("TDFieldOptionDisableEdit")) {
            RadioButton editButton = Misc.createRadioButton(mainAct);
            editButton.setText(ApiInstance.activityHelper.getLocalizedString("Edit Photo"));
            editButton.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View view) {

                    // present the edit screen with this image
                    presentPhotoEditScreen(photosArray.get(index));

                    // and close the menu
                    mainAct.dismissOptionsDialog();
                }
            });

            radioGroup.addView(editButton);
        }
    }

    public void getBase64string(Photo p) {
        try {
            // get compressed input stream from photo
            InputStream is = ImageUploader.getCompressedInputStreamFromPhoto(mainAct, p);

            // encode the stream into base64
            byte[] buffer = new byte[10240];
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            Base64OutputStream b64os = new Base64OutputStream(bout, Base64.DEFAULT);

            int n;
            // The stream is read in 10 KB chunks through a Base64 encoder. Closing the encoder
            // flushes the final partial group before the text is read.
            while ((n = is.read(buffer)) != -1) {
                b64os.write(buffer, 0, n);
            }
            is.close();
            b64os.close();
            p.base64 = bout.toString();
            // The hash of the encoded text is what a re-edited photo is matched against in
            // photoModalDidFinishWithImage.
            p.base64hashCode = p.base64.hashCode();
        } catch (Exception e) {
            // On failure base64 keeps its old value, so no image_base64 is sent for a photo that
            // was never encoded.
            Logger.TDLogE(this, "error encoding base64");
        }
    }

    public void conditionalFieldAction() {
    }

    public Object getFieldValue() {
        return getFieldValue(false);
    }

    public HashMap getFieldValue(boolean asResponse) {
        ArrayList<HashMap> mapArray = new ArrayList<>();
        for (Photo p : this.photosArray) {
            HashMap photoMap = new HashMap();
            // Missing uuid and description are sent as empty strings, while uri is left out
            // completely when absent.
            photoMap.put("uuid", (p.uuid != null) ? p.uuid : "");
            photoMap.put("description",(p.title != null) ? p.title : "");
            if (p.uri != null) photoMap.put("uri", p.uri);

            // if submitting form data as a response include the path to the image.
            if(asResponse) {
                // The local path is only included when the value is built as a response.
                photoMap.put("image", p.pathTo);
            }

            // is base64 encoding required?
            if(this.field.params.contains("TDFieldOptionSendBase64") && p.base64 != null) {
                photoMap.put("image_base64", p.base64);
            }

            mapArray.add(photoMap);
        }

        HashMap fieldValueHash = new HashMap();
        fieldValueHash.put(this.field.name, mapArray);

        return fieldValueHash;
    }

    public void setFieldValue(Object fieldValue) {
        if (!(fieldValue instanceof HashMap)) {
            return;
        }

        // Values come from the attached_images key, not from this field's own name. Each entry's
        // image, description and uuid are cast straight to String.
        Object photoValues = ((HashMap)fieldValue).get("attached_images");
        if (!(photoValues instanceof ArrayList)) {
            return;
        }

        // build up the list of images to display
        for(Object values: (ArrayList<HashMap>) photoValues) {
            Photo p = new Photo((String) ((HashMap<Object, Object>) values).get("image"), (String) ((HashMap<Object, Object>) values).get("description"), (String) ((HashMap<Object, Object>) values).get("uuid"));
            Object uri = ((HashMap<Object, Object>) values).get("uri");
            if(uri instanceof Uri) {
                p.uri = (Uri) uri;
            }

            photosArray.add(p);
        }

        // listen for when the layout is placed and
        // then run the updatePhotos() command
        // as the setPreviewImage() stage tries to
        // work out what the width of the item is
        this.layoutsContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if(layoutsContainer.getWidth() != 0) {
                    updatePhotos();
                    layoutsContainer.removeOnLayoutChangeListener(this);
                }
            }
        });
    }

    public ArrayList<Photo> getPhotosArray() {
        return photosArray;
    }

    public int getBottomMargin() {
        return getResources().getDimensionPixelSize(R.dimen.gardafen_form_photo_picker_bottom_margin);
    }

    public Field getField() {
        return field;
    }

    @Override
    public void onConfigurationChanged() {
        setTextSize();
    }
}
