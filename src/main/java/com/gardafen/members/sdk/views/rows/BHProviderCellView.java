/*
 * Builds one list row for a behavioral-health provider by inflating a provider layout, filling it
 * from ProviderTableRowData, and then running the shared row handlers inherited from TableRow. The
 * constructor stores the activity, controller, container and row index, inflates the layout, tags
 * the row and then calls performSetup. Inside performSetup the provider handlers run first and in
 * a fixed order: initProviderVpcpLabel sets providerVpcpLabelView, and handleProviderImage and
 * handleProviderVpcpLabel later read it. handleProviderSpecialties may clear the row's showCarrot
 * and enabled flags before the shared handlers run. onConfigurationChanged reapplies fonts and
 * sizes only to the views that setup found and made visible.
 */
package com.gardafen.members.sdk.views.rows;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.ListViewController;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.data.rows.ProviderTableRowData;
import com.gardafen.members.sdk.data.rows.TableRowData;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.CustomTypefaceSpan;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.utils.TooltipManager;
import com.gardafen.members.sdk.views.TDTextView;
import com.gardafen.members.sdk.views.WebImageView;

public final class BHProviderCellView extends TableRow {
    private MainActivity mainActivity;
    private ListViewController listViewController;
    private LinearLayout showMoreViewsContainer;
    /**
     * Row position in the list, passed on to handleBackgroundColor and handleViewFinalizingTasks.
     */
    private int counter;
    /**
     * Each view is kept after setup so onConfigurationChanged can restyle it.
     * providerVpcpLabelView stays null unless the row has a non-empty vpcp label, and several
     * handlers use that null as their test.
     */
    private TextView providerLanguageView, providerLocationView, providerProfileButton, providerVpcpLabelView;
    /**
     * All three icons are tinted with the brand colour in setIconsBHIcons;
     * handleProviderCapabilities makes the video and prescribe icons visible when the provider
     * supports them.
     */
    private ImageView iconAcceptsVideo, iconAcceptsPhone, iconCanPrescribe;
    private TextView providerAvailableNow;

    public BHProviderCellView(MainActivity context, TableRowData row, ListViewController lvc, LinearLayout showMoreViewsContainer, int counter) {
        super(context);

        rowData = row;
        mainActivity = context;
        listViewController = lvc;
        this.showMoreViewsContainer = showMoreViewsContainer;
        this.counter = counter;

        // The layout must be inflated and attached first, because every later findViewById call in
        // setup searches this row's children.
        initView();
        // Stores the row data on the view under table_row_key so it can be read back from the view
        // later.
        setTag(R.id.table_row_key, rowData);
        performSetup();
    }

    private void initView() {
        LayoutInflater mInflater = (LayoutInflater) mainActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // Inflates with a null root, so the root view gets no parent layout params here; addView
        // supplies them when the view is attached.
        rowView = mInflater.inflate(R.layout.gardafen_row_list_view_bh_provider, null);

        // Essential for the background color and divider color
        rowView.setDuplicateParentStateEnabled(true);

        addView(rowView);
    }

    /**
     * Every step reads views from the inflated layout, so this runs only after initView. A null
     * row skips all provider-specific steps, but the shared handlers below still run.
     */
    @Override
    protected void performSetup() {
        // setup the icons and colors
        setIconsBHIcons();
        // setup views
        ProviderTableRowData providerTableRowData = (ProviderTableRowData) rowData;

        // setup views with information
        if (providerTableRowData != null) {
            // Must come before handleProviderImage and handleProviderVpcpLabel, because both
            // decide what to do by checking whether providerVpcpLabelView is null.
            initProviderVpcpLabel(providerTableRowData.vpcpLabel);
            handleProviderCapabilities(providerTableRowData);
            handleProviderLocation(providerTableRowData);
            handleProviderImage(providerTableRowData);
            handleProviderLanguage(providerTableRowData);
            handleProfileButton();
            // May set rowData.showCarrot and rowData.enabled to false, and these changes are in
            // place before setRowClickListener and handleCarrot run below.
            handleProviderSpecialties(providerTableRowData);
            // Runs after handleProviderImage, so its BELOW rule on the sub label is added to the
            // params that the image step may already have changed.
            handleProviderAvailability(providerTableRowData);
            handleProviderVpcpLabel(providerTableRowData);
        }

        setRowClickListener(listViewController, rowData, this);

        handleCarrot(rowData);
        handleThumbnailGlide(listViewController, rowData);
        handleRightLabel(rowData);
        handleLinks(listViewController, rowData);

        // Name Label
        handleNameLabel(rowData);

        // Sub Label
        handleSublabel(rowData);

        // Set background
        handleBackgroundColor(listViewController, rowData, counter);

        // handle specialties thumbnails
        handleThumbnails(listViewController, rowData);

        // handle the ellipsize of the title and subtitle fields
        handleEllipsize(rowData);

        // Runs last, after every child view is configured.
        handleViewFinalizingTasks(listViewController, rowData, counter, showMoreViewsContainer);
    }

    /**
     * Finds the three capability icons and stores them in fields so handleProviderCapabilities can
     * toggle them; it must run before that method.
     */
    private void setIconsBHIcons() {
        int iconsColor = ColorUtils.brandPrimaryColor(mainActivity);
        iconAcceptsVideo = rowView.findViewById(R.id.bh_row_accepts_video);
        iconAcceptsVideo.setColorFilter(iconsColor);

        iconAcceptsPhone = rowView.findViewById(R.id.bh_row_accepts_phone);
        iconAcceptsPhone.setColorFilter(iconsColor);

        iconCanPrescribe = rowView.findViewById(R.id.bh_row_can_prescribe);
        iconCanPrescribe.setColorFilter(iconsColor);
    }

    /**
     * Runs only when the row data is non-null. The click opens the detail view with the row's raw
     * data.
     */
    private void handleProfileButton() {
        providerProfileButton = findViewById(R.id.bh_row_profile);
        providerProfileButton.setTextColor(ColorUtils.brandPrimaryColor(mainActivity));
        providerProfileButton.setText(ApiInstance.activityHelper.getLocalizedString("Profile"));

        // The lambda reads rowData when the button is clicked, not when the listener is set.
        providerProfileButton.setOnClickListener(v -> listViewController.openDetailView(rowData.rawData));
    }

    private void handleProviderCapabilities(ProviderTableRowData providerTableRowData) {
        // Set the capabilities icons if they are supported by the provider
        if (providerTableRowData.bhAcceptsVideo) iconAcceptsVideo.setVisibility(View.VISIBLE);
        if (providerTableRowData.bhCanPrescribe) iconCanPrescribe.setVisibility(View.VISIBLE);
    }

    /**
     * The availableNow value is used as a localization key. The whole text gets a bold body
     * typeface and the greenAccessible colour, and the sub label is then moved below this label.
     */
    private void handleProviderAvailability(ProviderTableRowData providerTableRowData) {
        if (providerTableRowData.availableNow != null) {
            CustomTypefaceSpan customTypefaceSpan = new CustomTypefaceSpan(TDFonts.fieldBodyFont().inBold().getTypeface());

            SpannableStringBuilder spannableString = new SpannableStringBuilder(ApiInstance.activityHelper.getLocalizedString(providerTableRowData.availableNow));
            // Start 0 and end length make the span cover the whole string.
            spannableString.setSpan(customTypefaceSpan, 0, spannableString.length(), 0);
            spannableString.setSpan(new ForegroundColorSpan(ColorUtils.colorForColorString(MainActivity.mainActivity, "greenAccessible")), 0, spannableString.length(), 0);

            providerAvailableNow = findViewById(R.id.availability_label);
            providerAvailableNow.setText(spannableString);
            // getDimension returns pixels, so the size is set in COMPLEX_UNIT_PX;
            // onConfigurationChanged repeats this step.
            providerAvailableNow.setTextSize(TypedValue.COMPLEX_UNIT_PX, mainActivity.getResources().getDimension(R.dimen.tdfont_small_body_size));
            providerAvailableNow.setVisibility(View.VISIBLE);

            TextView subLabel = findViewById(R.id.common_row_sub_label);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) subLabel.getLayoutParams();
            // Edits the sub label's existing params in place rather than replacing them, so rules
            // added earlier stay.
            params.addRule(RelativeLayout.BELOW, providerAvailableNow.getId());
        }
    }

    /**
     * Composes the sub label from the trimmed specialties text. When the provider is not accepting
     * patients, the text is the localized notice, a blank line, then the specialties. The prefix
     * is made bold, and if the notice text is found, the whole label is greyed, the notice is made
     * black and bold, and the row is disabled.
     */
    private void handleProviderSpecialties(ProviderTableRowData providerTableRowData) {
        if (providerTableRowData.subLabel != null && !providerTableRowData.subLabel.toString().isEmpty()) {
            String subLabel;
            SpannableStringBuilder spannableString;
            String msg = providerTableRowData.subLabel.toString().trim();

            if (providerTableRowData.bhNotAcceptingNewPatients) {
                subLabel = ApiInstance.activityHelper.getLocalizedString("Not accepting new patients");
                subLabel += "\n\n";
                subLabel += msg;
                spannableString = new SpannableStringBuilder(ApiInstance.activityHelper.getLocalizedString(subLabel));

            } else {
                subLabel = msg;
                spannableString = new SpannableStringBuilder(ApiInstance.activityHelper.getLocalizedString(subLabel));
            }
            Misc.applyBoldToPrefix(spannableString, subLabel);
            String notAcceptingNewPatientsLabel = ApiInstance.activityHelper.getLocalizedString("Not accepting new patients");
            // The search runs on subLabel whatever the flag is, so specialties text that itself
            // contains the localized notice also triggers the styling below.
            int indexNotAcceptingNewPatients = subLabel.indexOf(notAcceptingNewPatientsLabel);
            if (indexNotAcceptingNewPatients != -1) {
                spannableString.setSpan(new ForegroundColorSpan(mainActivity.getResources().getColor(R.color.bh_provider_not_accepting_text)), 0, subLabel.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Example: the notice sits at index 0, so with its English text of 26 characters
                // this span covers 0 to 26. It is added after the full-length colour span, so it
                // takes effect over those characters while the rest stay in the not-accepting
                // colour.
                spannableString.setSpan(new ForegroundColorSpan(ColorUtils.colorForColorString(MainActivity.mainActivity, "black")), indexNotAcceptingNewPatients, indexNotAcceptingNewPatients + notAcceptingNewPatientsLabel.length(), 0);
                spannableString.setSpan(new CustomTypefaceSpan(TDFonts.fieldBodyFont().inBold().getTypeface()), indexNotAcceptingNewPatients, indexNotAcceptingNewPatients + notAcceptingNewPatientsLabel.length(), 0);

                // The row is made non-interactive and loses its disclosure arrow.
                rowData.showCarrot = false;
                rowData.enabled = false;
            }
            TextView subTextView = findViewById(R.id.common_row_sub_label);
            subTextView.setText(spannableString);
        }
    }

    /**
     * With an image URL, this shows and loads the image and lays the labels out around it;
     * otherwise it hides the image and left-aligns the name.
     */
    private void handleProviderImage(ProviderTableRowData providerTableRowData) {
        // If the image is available
        if (providerTableRowData.profileImage != null && !providerTableRowData.profileImage.isEmpty()) {
            TextView subLabel = findViewById(R.id.common_row_sub_label);
            TextView providerListLanguage = findViewById(R.id.bh_row_language);
            TextView providerListLocation = findViewById(R.id.bh_row_location);
            // show the location (even if it is empty) to give the same feeling as in full image provider lists
            providerListLocation.setVisibility(View.VISIBLE);

            WebImageView providerImage = findViewById(R.id.bh_row_provider_image);
            providerImage.setVisibility(View.VISIBLE);

            // Load the image
            providerImage.loadImageWithUrl(providerTableRowData.profileImage, false);

            // Add the green border if the provider is available now
            if (providerTableRowData.availableNow != null) {
                // The green border marks the same availableNow condition that
                // handleProviderAvailability shows as text.
                providerImage.setBorder("green", 2);
            }

            RelativeLayout.LayoutParams providerMedicineLabelParams = null;
            // Non-null only when initProviderVpcpLabel found a vpcp label, so the layout below
            // depends on that earlier call.
            if (providerVpcpLabelView != null) {
                providerMedicineLabelParams = (RelativeLayout.LayoutParams) providerVpcpLabelView.getLayoutParams();
            }
            RelativeLayout.LayoutParams accountContainerParams = (RelativeLayout.LayoutParams) subLabel.getLayoutParams();

            // IF TABLET
            if (listViewController.activity.getResources().getBoolean(R.bool.isSmallTablet) || listViewController.activity.getResources().getBoolean(R.bool.isLargeTablet)) {
                // Place the account info on the right side of the account image
                if (providerMedicineLabelParams != null) {
                    providerMedicineLabelParams.addRule(RelativeLayout.RIGHT_OF, providerImage.getId());
                }
                // On tablets the sub label, vpcp label and language tag all move to the right of
                // the image, forming a column beside it.
                accountContainerParams.addRule(RelativeLayout.RIGHT_OF, providerImage.getId());

                // Place the language's tag on the right side of the provider image
                RelativeLayout.LayoutParams languageViewParams = (RelativeLayout.LayoutParams) providerListLanguage.getLayoutParams();
                languageViewParams.addRule(RelativeLayout.RIGHT_OF, providerImage.getId());

                // Add the bottom margin to the provider image
                RelativeLayout.LayoutParams providerImageParams = ((RelativeLayout.LayoutParams) providerImage.getLayoutParams());
                // Converts 20 dp to pixels; for example, at density 2.0 the margin is 40 px.
                providerImageParams.bottomMargin = Math.round(ApiInstance.density * 20);
            }

            // IF PHONE
            else {
                // Place the account info below the account image
                if (providerMedicineLabelParams != null) {
                    providerMedicineLabelParams.addRule(RelativeLayout.BELOW, providerImage.getId());
                    // On phones with a vpcp label, the rows stack as image, then vpcp label, then
                    // sub label.
                    accountContainerParams.addRule(RelativeLayout.BELOW, providerVpcpLabelView.getId());
                } else {
                    // Without a vpcp label, the sub label sits directly below the image.
                    accountContainerParams.addRule(RelativeLayout.BELOW, providerImage.getId());
                }
            }
        }

        // If image is not provided
        else {
            WebImageView providerImage = findViewById(R.id.bh_row_provider_image);
            if (providerImage != null) {
                providerImage.setVisibility(View.GONE);
            }

            // Update name label alignment
            TDTextView nameLabel = findViewById(R.id.common_row_name_label);
            if (nameLabel != null) {
                RelativeLayout.LayoutParams nameLabelParams = (RelativeLayout.LayoutParams) nameLabel.getLayoutParams();
                // With no image, the name label is pinned to the parent's left edge so it takes
                // the space the image would have used.
                nameLabelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            }
        }
    }

    /**
     * Always stores providerLocationView, even when it is hidden. When the provider is not
     * accepting patients, the location text takes the same muted colour as the specialties.
     */
    private void handleProviderLocation(ProviderTableRowData providerTableRowData) {
        providerLocationView = findViewById(R.id.bh_row_location);
        // Location
        if (providerTableRowData.locationSubtitle != null && !providerTableRowData.locationSubtitle.isEmpty()) {
            providerLocationView.setVisibility(View.VISIBLE);
            providerLocationView.setText(providerTableRowData.locationSubtitle);
            TDFont.setFont(providerLocationView, TDFonts.listCellSubtitleFont());

            if (providerTableRowData.bhNotAcceptingNewPatients) {
                providerLocationView.setTextColor(mainActivity.getResources().getColor(R.color.bh_provider_not_accepting_text));
            }
        } else {
            // INVISIBLE keeps the view in the layout, unlike GONE, so rules anchored to it still
            // resolve; zeroing the padding keeps the empty slot small.
            providerLocationView.setVisibility(View.INVISIBLE);
            providerLocationView.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * providerLanguageView is assigned only when graySubtitle is non-empty, so
     * onConfigurationChanged skips it otherwise.
     */
    private void handleProviderLanguage(ProviderTableRowData providerTableRowData) {
        if (providerTableRowData.graySubtitle != null && !providerTableRowData.graySubtitle.isEmpty()) {
            providerLanguageView = findViewById(R.id.bh_row_language);
            providerLanguageView.setVisibility(View.VISIBLE);
            providerLanguageView.setText(providerTableRowData.graySubtitle);
            TDFont.setFont(providerLanguageView, TDFonts.fieldBodyFont());
        }
    }

    /**
     * Only looks up the view; showing it and setting its text are left to handleProviderVpcpLabel.
     */
    private void initProviderVpcpLabel(String vpcpLabel) {
        if (vpcpLabel != null && !vpcpLabel.isEmpty()) {
            providerVpcpLabelView = findViewById(R.id.bh_row_vpcp_label);
        }
    }

    /**
     * Shows the vpcp label with its compound drawable tinted grey using SRC_IN. When a tooltip
     * exists, a click reads it aloud under TalkBack, or otherwise shows it unless it is already
     * showing.
     */
    private void handleProviderVpcpLabel(ProviderTableRowData providerTableRowData) {
        if (providerVpcpLabelView != null) {
            providerVpcpLabelView.setVisibility(View.VISIBLE);
            providerVpcpLabelView.setText(providerTableRowData.vpcpLabel);
            TextViewCompat.setCompoundDrawableTintMode(providerVpcpLabelView, PorterDuff.Mode.SRC_IN);
            TextViewCompat.setCompoundDrawableTintList(providerVpcpLabelView, ColorStateList.valueOf(ContextCompat.getColor(mainActivity, R.color.secondaryGrayColor)));
            String tooltipMessage = providerTableRowData.vpcpTooltip;
            if (tooltipMessage != null && !tooltipMessage.isEmpty()) {
                // One TooltipManager per row, captured by the listener, so repeated clicks check
                // the same tooltip state.
                TooltipManager tooltipManager = new TooltipManager(mainActivity, null);
                providerVpcpLabelView.setOnClickListener((view) -> {
                    if (ApiInstance.isTalkbackEnabled()) {
                        announceForAccessibility(tooltipMessage);
                    } else {
                        if (!tooltipManager.isTooltipShowing()) {
                            tooltipManager.showToolTip(providerVpcpLabelView, tooltipMessage, false, true);
                        }
                    }
                });
            }
        }
    }

    /**
     * Rows for providers not accepting new patients get the messageCellGray background on the
     * inflated row view; other rows keep the background they already have.
     */
    @Override
    protected void handleBackgroundColorSpecialCases(ListViewController listViewController, TableRowData tableRowData) {
        if (tableRowData instanceof ProviderTableRowData &&
                ((ProviderTableRowData) tableRowData).bhNotAcceptingNewPatients) {

            int color = ColorUtils.colorForColorString(listViewController.activity, "messageCellGray");
            rowView.setBackground(getBgDrawable(color));
        }
    }

    /**
     * Each view is restyled only if setup assigned it and left it visible, so hidden or
     * never-found views are untouched.
     */
    @Override
    public void onConfigurationChanged() {
        super.onConfigurationChanged();

        // Language
        if (providerLanguageView != null && providerLanguageView.getVisibility() == View.VISIBLE) {
            TDFont.setFont(providerLanguageView, TDFonts.fieldBodyFont());
        }

        // Location
        if (providerLocationView != null && providerLocationView.getVisibility() == View.VISIBLE) {
            TDFont.setFont(providerLocationView, TDFonts.listCellSubtitleFont());
        }

        // Profile button
        if (providerProfileButton != null && providerProfileButton.getVisibility() == View.VISIBLE) {
            TDFont.setFont(providerProfileButton, TDFonts.fieldBodyFont().inBold());
        }

        // Available Now label
        if (providerAvailableNow != null && providerAvailableNow.getVisibility() == View.VISIBLE) {
            // The dimension is read again because its pixel value can change with the new
            // configuration.
            providerAvailableNow.setTextSize(TypedValue.COMPLEX_UNIT_PX, mainActivity.getResources().getDimension(R.dimen.tdfont_small_body_size));
        }
    }
}
