/*
 * Uploads the photo held by a PhotoModalViewController as a multipart API call on a background
 * thread, widening an overlay across the submit button as bytes go out. onPreExecute blocks
 * interaction, dims the button and checks the file and its size, cancelling so that onCancelled
 * runs when either check fails. doInBackground chooses the API name and sends, and onPostExecute
 * reads the returned uuid and passes the result to the photo picker action or the calling
 * controller. The controller's fields are shared by every phase, and response carries the call's
 * result from the background thread to onPostExecute.
 */
package com.gardafen.members.sdk.utils;

import android.os.AsyncTask;
import android.util.Pair;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.controllers.PhotoModalViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.views.FormPhotoPicker;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FileUploadTask extends AsyncTask<HashMap, Integer, Boolean> {

    /**
     * Compared in bytes as 15 * 1048576 = 15,728,640 using int arithmetic, so any value above 2047
     * would overflow before the comparison.
     */
    private static final int FILE_SIZE_MAX_MB = 15;

    /**
     * Submit-button width in pixels, read in onPreExecute; it stays 0 without a button, which
     * keeps every computed overlay width at 0.
     */
    private int buttonSize;
    /**
     * Photo size in bytes; it is checked against the size limit and is the denominator of the
     * progress percentage.
     */
    private long totalSize;
    /**
     * Starts at -1 so the first published percentage, even 0, always resizes the overlay; repeated
     * equal values after that are skipped.
     */
    private int lastUpdate = -1;
    private PhotoModalViewController pmvc;
    /**
     * Written by doInBackground and read in onPostExecute; first is the success flag and second
     * the body, which later code casts to JSONObject.
     */
    private Pair<Boolean, ?> response;

    public FileUploadTask(PhotoModalViewController vc) {
        this.pmvc = vc;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);

        // Many byte callbacks can truncate to the same integer percent, so only a changed value
        // touches the layout.
        if (lastUpdate != values[0]) {
            lastUpdate = values[0];
            // Multiplication happens first: a 250 px button at 50% draws 125 px; 100 uses the full
            // width so the bar always ends flush.
            int width = lastUpdate == 100 ? buttonSize : lastUpdate * buttonSize / 100;
            pmvc.progressOverlay.getLayoutParams().width = width;
            pmvc.progressOverlay.setMinimumWidth(width);
            pmvc.progressOverlay.invalidate();
        }
    }

    @Override
    protected void onPreExecute() {
        // Cleared before any check; both onCancelled and onPostExecute set it back to true, and
        // AsyncTask runs exactly one of them.
        ApiInstance.userInteractionEnabled = false;
        super.onPreExecute();

        if (pmvc.isValidFile(pmvc.photo)) {
            buttonSize = 0;
            if (pmvc.submitButton != null) {
                pmvc.submitButton.setClickable(false);
                // Width is read before the upload starts, so overlay widths scale to the button as
                // it is currently laid out; a button not yet measured reports 0.
                buttonSize = pmvc.submitButton.getField().view.getWidth();
                pmvc.submitButton.getField().view.setBackgroundColor(pmvc.barColor);
                // Alpha 155 of 255 dims the button during the upload; both end paths restore 255.
                pmvc.submitButton.getField().view.getBackground().setAlpha(155);
                pmvc.submitButton.startActivityIndicatorView();
            }

            if(pmvc.getNameFieldView() != null) {
                // Copying the name field's value now lets the photo carry its title into the
                // multipart call.
                pmvc.photo.title = pmvc.getNameFieldView().getFieldValue();
            }

            totalSize = ImageUploader.getPhotoFileSize(pmvc.mainAct, pmvc.photo);
            // Exactly 15,728,640 bytes still passes, because the test is strictly greater than.
            if (totalSize > FILE_SIZE_MAX_MB * 1048576) {    // 15 mb max
                // cancel(true) here makes onCancelled run instead of onPostExecute, which restores
                // the interaction flag and the submit button set above.
                cancel(true);
                pmvc.activity.navigationController.hideModalScreen();
                pmvc.activity.showError(ApiInstance.activityHelper.getLocalizedString("File size must be less then 15mb"));
            }
        } else {
            cancel(true);
            pmvc.activity.navigationController.hideModalScreen();
            pmvc.activity.showError(ApiInstance.activityHelper.getLocalizedString("Upload Error"));
        }
    }

    @Override
    protected void onCancelled(Boolean result) {
        super.onCancelled(result);
        // This is the same button reset as at the end of onPostExecute; it also runs after the
        // invalid-file branch, where the button was never changed.
        ApiInstance.userInteractionEnabled = true;
        if (pmvc.submitButton != null) {
            pmvc.submitButton.getField().view.setBackgroundColor(pmvc.barColor);
            pmvc.submitButton.getField().view.getBackground().setAlpha(255);
            pmvc.submitButton.setClickable(true);
            pmvc.submitButton.stopActivityIndicatorView();
        }
    }

    @Override
    protected Boolean doInBackground(HashMap... params) {
        // Naming the worker makes it identifiable in thread dumps and logs.
        Thread.currentThread().setName("td__PhotoUploadTask");

        if (pmvc.isValidFile(pmvc.photo)) {
            String apiName = pmvc.screenData.action.value;    // upload photo api

            // A null or empty action value falls back to the photo_uploads name.
            if (apiName == null || apiName.isEmpty()) apiName = "photo_uploads";

            // Controller parameters are added to the request only when the screen has a field
            // named attachment_type_cd.
            if(Field.getFieldByName(pmvc.screenData.fields, "attachment_type_cd") != null) {
                pmvc.urlRequest.addParamsFromBaseViewController(pmvc);
            }

            // The listener runs on this background thread, and publishProgress hands each percent
            // to onProgressUpdate on the main thread. For example, 3,145,728 of 12,582,912 bytes
            // gives 25.0, published as 25; the int cast truncates, so 99.9 shows as 99.
            response = ApiInstance.gardafenAPI.makeMultiPartApiCall(apiName, pmvc.photo, pmvc.urlRequest.params, bytesSent -> {
                float percentage = (float) bytesSent / totalSize * 100;
                publishProgress((int) percentage);    // Calling onProgressUpdate
            });

            // True only means the call was made; onPostExecute judges success from response.
            return true;
        }

        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        ApiInstance.userInteractionEnabled = true;
        pmvc.progressOverlay.announceForAccessibility("Upload complete");

        // This branch needs the stored object to be a FormPhotoPicker that is also a
        // PhotoModalViewControllerAction, or the cast below throws ClassCastException.
        if (result && pmvc.screenData.data.get("photo_modal_action_data") instanceof FormPhotoPicker) {

            PhotoModalViewControllerAction action = (PhotoModalViewControllerAction)pmvc.screenData.data.get("photo_modal_action_data");

            // A false flag or a null body shows the photo upload error and leaves the modal open.
            if (response != null && response.first && response.second != null) {
                try {

                    // A body without data.uuid throws JSONException, which shows the error and
                    // still reaches onBackPressed below.
                    pmvc.photo.uuid = ((JSONObject) response.second).getJSONObject("data").getString("uuid");

                    if(pmvc.getNameFieldView() != null) {
                        // Read again so the photo handed on carries the name field's current
                        // value.
                        pmvc.photo.title = pmvc.getNameFieldView().getFieldValue();
                    }

                    action.photoModalDidFinishWithImage(pmvc.photo, pmvc.dontUpload);
                } catch (JSONException e) {
                    Logger.TDLogE(this, "error uploading photo: " + e.getMessage());
                    pmvc.activity.showError(PhotoModalViewController.PHOTO_UPLOAD_ERROR);
                }
                pmvc.activity.onBackPressed();
            } else {
                pmvc.activity.showError(PhotoModalViewController.PHOTO_UPLOAD_ERROR);
            }
        } else if (result) {
            if (response != null && response.first && response.second != null) {

                // There are two response shapes: a top-level data object holds the uuid, and
                // otherwise the payload is looked for at screens[0].data.
                if (((JSONObject) response.second).has("data")) {
                    try {
                        pmvc.photo.uuid = ((JSONObject) response.second).getJSONObject("data").getString("uuid");

                        if(pmvc.getNameFieldView() != null) {
                            pmvc.photo.title = pmvc.getNameFieldView().getFieldValue();
                        }

                    } catch (JSONException e) {
                        Logger.TDLogE(this, "error uploading photo: " + e.getMessage());
                        pmvc.activity.showError(PhotoModalViewController.PHOTO_UPLOAD_ERROR);
                    }

                    // This runs even when uuid parsing failed; the listener is called only when
                    // data is a JSONObject, and other types are skipped.
                    if (pmvc.callingController instanceof ImageUploader.OnPhotoUploadCompleteListener) {
                        try {
                            Object data = ((JSONObject) response.second).get("data");
                            if (data instanceof JSONObject)
                                ((ImageUploader.OnPhotoUploadCompleteListener) pmvc.callingController).onUploadComplete((JSONObject) data);
                        } catch (JSONException ex) {
                            Logger.TDLogE(this, ex.getMessage());
                        }
                    }
                    pmvc.activity.onBackPressed();

                } else {
                    JSONObject data = null;

                    try {

                        if (pmvc.callingController instanceof ImageUploader.OnPhotoUploadCompleteListener) {
                            // getJSONArray and getJSONObject throw on a missing key or an empty
                            // screens array; the broad catch then shows Upload Error and leaves
                            // data null.
                            data = ((JSONObject) response.second).getJSONArray("screens").getJSONObject(0).getJSONObject("data");
                        }
                    } catch (Exception ex) {
                        Logger.TDLogE(this, "error uploading photo: " + ex.getMessage());
                        pmvc.activity.showError(ApiInstance.activityHelper.getLocalizedString("Upload Error"));
                    }

                    // data is non-null only when callingController is a listener, which the cast
                    // relies on; in that case the modal is not closed here.
                    if (data != null) {
                        ((ImageUploader.OnPhotoUploadCompleteListener) pmvc.callingController).onUploadComplete(data);
                    } else {
                        pmvc.activity.onBackPressed();
                    }
                }
            } else {
                pmvc.activity.showError(ApiInstance.activityHelper.getLocalizedString("Upload Error"));
            }
        } else {
            pmvc.activity.showError(ApiInstance.activityHelper.getLocalizedString("Upload Error"));
        }

        // Runs after every branch and restores the button the same way onCancelled does.
        if (pmvc.submitButton != null) {
            pmvc.submitButton.getField().view.setBackgroundColor(pmvc.barColor);
            pmvc.submitButton.getField().view.getBackground().setAlpha(255);
            pmvc.submitButton.setClickable(true);
            pmvc.submitButton.stopActivityIndicatorView();
        }
    }
}
