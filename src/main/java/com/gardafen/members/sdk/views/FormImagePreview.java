/*
 * Shows an image field, either a drawable named by the field or a photo preview decoded at the
 * view's measured width. The constructor sets scale type and layout params from the field's
 * padding and an optional image_size. setPhoto and onMeasure both call setImage, which hands the
 * stored uri, path and width to PhotoHandler and records success in imageSet. The view carries no
 * field value.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Photo;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.PhotoHandler;

public final class FormImagePreview extends ImageView implements FieldValueHandler {

    public static String TYPE = "formImage";
    /**
     * Measured width, zero until the first measure pass; imageSet holds PhotoHandler's last
     * result, so a failed load is tried again on a later measure or setPhoto.
     */
    String previewImage;
    Uri previewImageUri;
    int width;
    boolean imageSet;
    private Field field;

    /**
     * Always returns true, whatever the helper does when adding the view.
     */
    public static boolean create(Context context, ViewGroup group, Field field, int layoutIndex) {

        FormImagePreview imagePreview = new FormImagePreview(context, field);
        UIFactory.Helpers.addToRootView(imagePreview, group, layoutIndex);
        UIFactory.Helpers.applyFieldLayoutParams(context, field);

        return true;
    }

    public FormImagePreview(Context context, Field f) {
        super(context);

        this.field = f;
        this.field.view = this;

        this.setScaleType(ScaleType.CENTER_CROP);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        int defaultPadding = getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
        // The drawable name is field.image lowercased with hyphens turned into underscores, so
        // "Logo-Main" looks up "logo_main"; a result of zero means no such resource and no image
        // is set.
        int rid = context.getResources().getIdentifier(field.image.toLowerCase().replace("-", "_"), "drawable", context.getPackageName());
        if (rid != 0) {
            setImageResource(rid);

        }
        float d = this.getResources().getDisplayMetrics().density;

        // Example: image_size "{100,50}" at density 2 gives 200 by 100 pixel params and
        // FIT_CENTER. Any other part count or an unparsable number is logged, leaving the
        // full-width params and CENTER_CROP in place.
        if (field.action != null && field.action.data != null && !field.action.data.optString("image_size").isEmpty()) {
            String imageSize = field.action.data.optString("image_size");

            try {
                String noBrackets = imageSize.replace("{", "").replace("}", "");
                String[] sizes = noBrackets.split(",");

                if (sizes.length == 2) {
                    float w = Float.parseFloat(sizes[0]);
                    float h = Float.parseFloat(sizes[1]);
                    params = new LinearLayout.LayoutParams(Math.round(w * d), Math.round(h * d));
                    setScaleType(ScaleType.FIT_CENTER);
                } else {
                    throw new Exception();
                }
            } catch (Exception e) {
                Logger.TDLogE(this, " error parsing image_size: " + imageSize + " | " + e.getMessage());
            }
        }

        // Footer images drop the horizontal default margin and keep only the field's own padding.
        if (field.isFooter()) {
            defaultPadding = 0;
        }

        // Padding values are in dp and scaled by density, with 10 dp added on top; at density 2 a
        // left padding of 5 adds 10 pixels to the default margin.
        params.setMargins(
                defaultPadding + Math.round(field.padding.left * d),
                Math.round(10 * d) + Math.round(field.padding.top * d),
                defaultPadding + Math.round(field.padding.right * d),
                Math.round(field.padding.bottom * d)
        );
        this.setLayoutParams(params);
    }

    public void conditionalFieldAction() {}

    /**
     * Stores the uri and path. If the view has been measured and no image is shown yet, load now;
     * otherwise onMeasure loads it later.
     */
    public void setPhoto(Photo p) {
        this.previewImageUri = p.uri;
        this.previewImage = p.pathTo;

        if (!this.imageSet && this.width > 0) {
            setImage();
        }
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Height is forced to the measured width, so the view is always drawn square.
        this.width = getMeasuredWidth();
        setMeasuredDimension(this.width, this.width);

        // Loading waits until the width is known, because the preview is decoded at that width.
        // imageSet stops repeated loads on later measure passes, and nothing loads before a photo
        // is set.
        if (!this.imageSet && this.width > 0 && this.previewImageUri != null) {
            setImage();
        }
    }

    private void setImage() {
        this.imageSet = PhotoHandler.setPreviewImage(getContext(), this.width, this, this.previewImageUri, this.previewImage);
    }

    public int getBottomMargin() {
        return getResources().getDimensionPixelSize(R.dimen.gardafen_image_bottom_padding);
    }

    public Object getFieldValue() {
        return null;
    }

    public void setFieldValue(Object fieldValue) {}

    public Field getField() {
        return field;
    }

    public void onConfigurationChanged() {}
}
