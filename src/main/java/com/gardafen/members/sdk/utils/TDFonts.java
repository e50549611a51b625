/*
 * Builds TDFont objects for named UI roles from four base weights (light, regular, medium, bold),
 * each sized from a dimension resource through ApiInstance.getContext(). Role fonts start from a
 * base weight and then apply a size method on TDFont, and fontFromString maps string keys onto
 * these builders. Every call creates a new TDFont, so callers can change one without touching
 * another.
 */
package com.gardafen.members.sdk.utils;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.TDFont;

public final class TDFonts {
    // Predefined TDFonts corresponding to field title labels
    public static TDFont fieldTitleLabelFont() {
        return regularFont();
    }

    // Predefined TDFonts corresponding to field body text
    public static TDFont fieldBodyFont() {
        return regularFont();
    }

    // Predefined TDFonts corresponding to round text field titles
    public static TDFont roundTextFieldTitleFont() {
        return lightFont();
    }

    // Predefined TDFonts corresponding to Call To Action cells
    public static TDFont callToActionButtonFont() {
        // Starts at the regular body size and then applies withSmallBodySize to the result.
        return mediumFont().withSmallBodySize(ApiInstance.getContext());
    }

    public static TDFont pinButtonFont() {
        // fontWithSize receives the dimension resource ID, not a resolved pixel value; resolving
        // it is left to TDFont.
        return lightFont().fontWithSize(ApiInstance.getContext(), R.dimen.tdfont_pin_button_size);
    }

    // Predefined TDFonts corresponding to dialogs
    private static TDFont dialogTitleFont() {
        // The dialog fonts are private, so fontFromString is the only way to reach them from
        // outside.
        return mediumFont().fontWithSize(ApiInstance.getContext(), R.dimen.tdfont_dialog_title_size);
    }

    private static TDFont dialogTextFont() {
        return regularFont().fontWithSize(ApiInstance.getContext(), R.dimen.tdfont_dialog_text_size);
    }

    private static TDFont dialogButtonFont() {
        // Uses the dialog text size, not the title size, in bold weight.
        return boldFont().fontWithSize(ApiInstance.getContext(), R.dimen.tdfont_dialog_text_size);
    }

    // Base fonts by weight
    public static TDFont lightFont() {
        // getDimensionPixelSize rounds the dimension to whole pixels before it reaches the TDFont
        // constructor.
        return new TDFont(ApiInstance.EFFRA_LIGHT, ApiInstance.getContext().getResources().getDimensionPixelSize(R.dimen.tdfont_regular_body_size));
    }

    public static TDFont regularFontLocked() {
        // The locked variants differ from their base fonts only in the dimension resource they
        // read.
        return new TDFont(ApiInstance.EFFRA_REGULAR, ApiInstance.getContext().getResources().getDimensionPixelSize(R.dimen.tdfont_regular_body_size_locked));
    }

    public static TDFont regularFont() {
        return new TDFont(ApiInstance.EFFRA_REGULAR, ApiInstance.getContext().getResources().getDimensionPixelSize(R.dimen.tdfont_regular_body_size));
    }

    public static TDFont mediumFont() {
        return new TDFont(ApiInstance.EFFRA_MEDIUM, ApiInstance.getContext().getResources().getDimensionPixelSize(R.dimen.tdfont_regular_body_size));
    }

    public static TDFont boldFont() {
        return new TDFont(ApiInstance.EFFRA_BOLD, ApiInstance.getContext().getResources().getDimensionPixelSize(R.dimen.tdfont_regular_body_size));
    }


    public static TDFont boldFontLocked() {
        return new TDFont(ApiInstance.EFFRA_BOLD, ApiInstance.getContext().getResources().getDimensionPixelSize(R.dimen.tdfont_regular_body_size_locked));
    }

    public static TDFont datePickerFont() {
        // The extra parentheses around the resource ID have no effect.
        return regularFont().fontWithSize(ApiInstance.getContext(),(R.dimen.tdfont_date_picker_text_size));
    }

    // Other specific fonts
    public static TDFont errorFont() {
        return mediumFont();
    }

    public static TDFont sliderOptionFont() {
        return regularFont().withSmallBodySize(ApiInstance.getContext());
    }

    public static TDFont tagLabelFont() {
        return mediumFont().fontWithSize(ApiInstance.getContext(), R.dimen.tdfont_tag_size);
    }

    public static TDFont fieldHeaderFont() {
        return regularFont().withHeaderSize(ApiInstance.getContext());
    }

    // Fonts for list cells
    public static TDFont listCellTitleFont() {
        return mediumFont().withMediumBodySize(ApiInstance.getContext());
    }

    public static TDFont listCellSubtitleFont() {
        return regularFont().withMediumBodySize(ApiInstance.getContext());
    }

    public static TDFont chatBubbleTimestampFont() {
        return regularFont().fontWithSize(ApiInstance.getContext(), R.dimen.tdfont_chat_bubble_timestamp);
    }

    public static TDFont formCellSubtitleFont() {
        return lightFont();
    }

    public static TDFont messageThreadNameFont() {
        return regularFont();
    }

    public static TDFont messageThreadSubLabelFont() {
        return regularFont().withSmallBodySize(ApiInstance.getContext());
    }

    public static TDFont messageThreadDateFont() {
        return regularFont().withSmallBodySize(ApiInstance.getContext());
    }

    public static TDFont messageHeaderTitleFont() {
        return mediumFont().withMediumBodySize(ApiInstance.getContext());
    }

    public static TDFont messageTitleFont() {
        return regularFont();
    }

    public static TDFont messageSubtitleFont() {
        return regularFont();
    }

    public static TDFont messageBodyFont() {
        // Delegates to fieldBodyFont, so a change there also changes message bodies.
        return fieldBodyFont();
    }

    public static TDFont initialsFont() {
        return boldFont();
    }

    // Conversion function for getting a TDFont object from its string representation
    public static TDFont fontFromString(String string) {
        // The regular font is the result for any key not listed below.
        TDFont ret = TDFonts.regularFont();

        // Switching on a null string throws NullPointerException, so callers must pass a non-null
        // key.
        switch (string) {
            case "field_body_font":
                ret = TDFonts.fieldBodyFont();
                break;

            case "regular_font":
                ret = TDFonts.regularFont();
                break;

            case "bold_font":
                ret = TDFonts.boldFont();
                break;

            case "medium_font":
                ret = TDFonts.mediumFont();
                break;

            case "error_font":
                ret = TDFonts.errorFont();
                break;

            case "field_title_label_font":
                ret = TDFonts.fieldTitleLabelFont();
                break;

            case "list_cell_title_font":
                ret = TDFonts.listCellTitleFont();
                break;

            case "list_cell_subtitle_font":
                ret = TDFonts.listCellSubtitleFont();
                break;

            case "medium_font_medium_size":
                // These three keys build the mixed variants inline instead of through a named role
                // method.
                ret = TDFonts.mediumFont().withMediumBodySize(ApiInstance.getContext());
                break;

            case "regular_font_medium_size":
                ret = TDFonts.regularFont().withMediumBodySize(ApiInstance.getContext());
                break;

            case "light_font_medium_size":
                ret = TDFonts.lightFont().withMediumBodySize(ApiInstance.getContext());
                break;

            case "light_font":
                ret = TDFonts.lightFont();
                break;

            case "slider_option_font":
                ret = TDFonts.sliderOptionFont();
                break;

            case "field_body_font_in_bold":
                // Applies inBold to the field body font, not to boldFont.
                ret = TDFonts.fieldBodyFont().inBold();
                break;

            // The key is spelled "cell_to_action_button_font", so callers must use that exact
            // spelling to get callToActionButtonFont.
            case "cell_to_action_button_font":
                ret = TDFonts.callToActionButtonFont();
                break;

            case "field_header_font":
                ret = TDFonts.fieldHeaderFont();
                break;

            case "pin_button_font":
                ret = TDFonts.pinButtonFont();
                break;

            case "dialog_title_font":
                ret = TDFonts.dialogTitleFont();
                break;

            case "dialog_text_font":
                ret = TDFonts.dialogTextFont();
                break;

            case "dialog_button_font":
                ret = TDFonts.dialogButtonFont();
                break;

            case "form_cell_subtitle_font":
                ret = TDFonts.formCellSubtitleFont();
                break;

            case "tag_label_font":
                ret = TDFonts.tagLabelFont();
                break;

            case "message_thread_name_font":
                ret = TDFonts.messageThreadNameFont();
                break;

            case "message_thread_sublabel_font":
                ret =  TDFonts.messageThreadSubLabelFont();
                break;

            case "message_thread_date_font":
                ret = TDFonts.messageThreadDateFont();
                break;

            case "message_header_title_font":
                ret = TDFonts.messageHeaderTitleFont();
                break;

            case "message_title_font":
                ret = messageTitleFont();
                break;

            case "message_subtitle_font":
                ret = TDFonts.messageSubtitleFont();
                break;

            case "message_body_font":
                ret = TDFonts.messageBodyFont();
                break;

            case "initials_font":
                ret = TDFonts.initialsFont();
                break;
        }

        return ret;
    }
}
