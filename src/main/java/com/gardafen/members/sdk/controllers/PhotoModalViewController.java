package com.gardafen.members.sdk.controllers;

import android.os.Build;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.api.ResponseFile;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Photo;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.FileUploadTask;
import com.gardafen.members.sdk.utils.PhotoModalViewControllerAction;
import com.gardafen.members.sdk.views.CallToActionButton;
import com.gardafen.members.sdk.views.FormImagePreview;
import com.gardafen.members.sdk.views.FormPhotoPicker;
import com.gardafen.members.sdk.views.FormTextFieldContainer;

import java.util.HashMap;

public final class PhotoModalViewController extends BaseViewController {

    public static final String NAME = "PhotoModalViewController";
    /**
     * Resolved once when the class loads, so the string follows the locale at that moment.
     */
    public static final String PHOTO_UPLOAD_ERROR = ApiInstance.activityHelper.getLocalizedString("Upload Error");

    private Field nameField;
    private Field typeField;
    public Photo photo;
    public View progressOverlay;
    public CallToActionButton submitButton;

    public BaseViewController callingController;

    // This should track whether or not the photo has been uploaded. Shouldn't be posted again from the device if it has already been posted.
    public String photoUuid;

    // When set, the photo is not uploaded.
    public boolean dontUpload;

    @Override
    public void setupScreenWithData(Screen screenData) {

        // Get the photo.
        photo = (Photo)screenData.data.get("photo_data");

        // Set the name of the photo.
        nameField = Field.getFieldByName(screenData.fields, "photoName");
        if (photo != null && nameField != null) {
            nameField.text = photo.title;
            nameField.color = screenData.barColor;
        }

        // Get the file type of the photo.
        typeField = Field.getFieldByName(screenData.fields, "ref_attachment_type_cd");

        // Determine if a preview can be made.
        ResponseFile.Extensions extensionType = photo != null ? photo.getFileExtension(mainAct) : null;
        boolean isAnImagePhoto = true;
        // Only PNG, GIF, JPG and JPEG get a real preview; every other type gets an icon.
        if (photo != null && extensionType != ResponseFile.Extensions.PNG && extensionType != ResponseFile.Extensions.GIF && extensionType != ResponseFile.Extensions.JPG && extensionType != ResponseFile.Extensions.JPEG) {
            isAnImagePhoto = false;
        }

        // Add the icon for the filetype to the image preview if a preview cannot be made.
        Field photoPreviewField = Field.getFieldByName(screenData.fields, "photoPreview");
        // The field is changed before super.setupScreenWithData builds the views, so the icon
        // version is created in place of the preview.
        if (photoPreviewField != null && !isAnImagePhoto) {
            photoPreviewField.type = "webImage";
            photoPreviewField.params.add("TDFieldOptionTextAlignCenter");
            photoPreviewField.image = "/api/v2/images/" + extensionType.getExt() + "_icon.png";
            // The text holds the icon size as "{width,height}", here 400 by 400.
            photoPreviewField.text = "{400,400}";
        }

        // Build the screen's views.
        super.setupScreenWithData(screenData);

        // Now do the preview if we need to.
        if (isAnImagePhoto && photo != null && photoPreviewField != null && photoPreviewField.view instanceof FormImagePreview) {
            ((FormImagePreview)photoPreviewField.view).setPhoto(photo);

            // Set an accessibility description.
            photoPreviewField.view.setContentDescription(ApiInstance.activityHelper.getLocalizedString("Image Preview"));
        }

        // Get the submit button.
        Field submitField = Field.getFieldByName(screenData.fields, "addToConsultButton");
        if (submitField != null && submitField.view instanceof CallToActionButton) {
            submitButton = (CallToActionButton) submitField.view;

            // If we are editing, label the button for saving changes.
            if (photoUuid != null) {
                submitButton.setText(ApiInstance.activityHelper.getLocalizedString("Save changes"));
            }

            // Give it the same color as the bar.
            submitButton.setBackgroundColor(barColor);

            // Create the progress overlay, which is simply a relative layout with the same background color as the bar.
            if (submitButton.getField().view.findViewWithTag("image_upload_progress_indicator") == null) {

                progressOverlay = new RelativeLayout(activity);
                int height = activity.pixDimen(R.dimen.gardafen_call_to_action_button_height);
                // The overlay starts at zero width and has the button's height, so its width can
                // later show upload progress.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, height);
                progressOverlay.setLayoutParams(params);
                progressOverlay.setTag("image_upload_progress_indicator");
                progressOverlay.setBackgroundColor(barColor);
                // Index 0 puts the overlay behind the button's other children.
                submitButton.addView(progressOverlay, 0);
            } else {
                progressOverlay = submitButton.getField().view.findViewWithTag("image_upload_progress_indicator");
            }
        }

        // Close the modal and show an error if the file cannot be used.
        if (!isValidFile(photo)) {
            // The close is delayed 500 ms rather than done during setup.
            activity.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.navigationController.hideModalScreen();
                    activity.showError(ApiInstance.activityHelper.getLocalizedString("Download Error"));
                }
            }, 500);
        }
    }

    public boolean isValidFile(Photo photo) {
        if (photo == null) return false;

        // Build up logic to determine if the provided file is valid.
        boolean fileIsValid = false;
        // From Android Q only the uri counts; a file path alone is not enough.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Only the uri can be checked.
            fileIsValid = photo.uri != null;
        } else {
            // Check the path or uri.
            fileIsValid |= photo.pathTo != null && !photo.pathTo.isEmpty();
            fileIsValid |= photo.uri != null;
        }
        return fileIsValid;
    }

    public FormTextFieldContainer getNameFieldView() {
        if (nameField != null && nameField.view != null) {
            if (nameField.view instanceof FormTextFieldContainer) {
                return (FormTextFieldContainer) nameField.view;
            }
        }

        return null;
    }

    private FormTextFieldContainer getTypeFieldView() {
        if (typeField != null && typeField.view != null) {
            if (typeField.view instanceof FormTextFieldContainer) {
                return (FormTextFieldContainer) typeField.view;
            }
        }

        return null;
    }

    /**
     * In this case the user has tapped on the call to action button and we upload the file to submit to the consult.
     * @param action	Action to handle
     * @param source	If not null, the field that can be regarded as the source of an action.
     */
    @Override
    public void handleAction(Action action, Field source) {
        // We need to look for the API type.
        if (action.value.equals("/photo_uploads")) {
            // Only this exact endpoint triggers the upload; any other action goes to the base
            // controller.
            addPhotoToConsult();
        } else {
            super.handleAction(action, source);
        }
    }

    @Override
    public void invokeSelector(String action) {
        if (action.equals("addPhotoToConsult")) {
            addPhotoToConsult();
        } else {
            super.invokeSelector(action);
        }
    }

    private void addPhotoToConsult() {
        // Update the photo with the selected type.
        if (getTypeFieldView() != null) {
            photo.type = getTypeFieldView().getFieldValue();
        }

        // If this is the edit photo screen, then we don't submit the request, we just go back.
        if (photoUuid == null && !dontUpload || !(screenData.data.get("photo_modal_action_data") instanceof FormPhotoPicker)) {

            // If we're choosing this for the first time and not for the edit photo,
            if (screenData.name.equals("PhotoModal")) {
                // Add extra params if necessary.
                addParamsToUrlRequest(urlRequest);
            }

            // Upload the file.
            FileUploadTask fileUploadTask = new FileUploadTask(this);
            // The upload runs as a task with an empty parameter array.
            fileUploadTask.execute(new HashMap[0]);

        } else {
            // If we're editing the photo, we just need to direct the FormPhotoPicker to update itself.
            PhotoModalViewControllerAction delegate = (PhotoModalViewControllerAction)screenData.data.get("photo_modal_action_data");
            // The existing uuid is carried over so the picker updates its entry instead of adding
            // a new one.
            photo.uuid = photoUuid;
            if (getNameFieldView() != null) {
                photo.title = getNameFieldView().getFieldValue();
            }
            delegate.photoModalDidFinishWithImage(photo, dontUpload);

            // The modal is closed only after the delegate has received the updated photo.
            activity.onBackPressed();
        }
    }

    @Override
    public void setLastFieldActionGo() {
        if (getNameFieldView() != null && getNameFieldView().editTextView != null) {
            // The name field is the last input, so its keyboard shows Done.
            getNameFieldView().editTextView.setImeOptions(EditorInfo.IME_ACTION_DONE);
        }
    }

}
