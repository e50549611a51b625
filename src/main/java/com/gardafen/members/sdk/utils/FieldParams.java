/*
 * Declares the string keys for field and screen options as public static final constants, each
 * value spelled exactly like its identifier. The class holds no state and no logic, so what an
 * option does is decided wherever these keys are read.
 */
package com.gardafen.members.sdk.utils;

public final class FieldParams {

    /**
     * Each value equals its identifier, case included: TDFieldOptionLocked holds
     * "TDFieldOptionLocked", and since String.equals is case-sensitive, "tdfieldoptionlocked"
     * would not match it.
     */
    public static final String TDFieldOptionLocked = "TDFieldOptionLocked";
    public static final String TDFieldOptionIsLast = "TDFieldOptionIsLast";
    public static final String TDFieldOptionOutline = "TDFieldOptionOutline";
    public static final String TDFieldOptionReadRequired = "TDFieldOptionReadRequired";
    public static final String TDFieldOptionDisableEdit = "TDFieldOptionDisableEdit";
    public static final String TDFieldOptionAvoidSavingFieldValue = "TDFieldOptionAvoidSavingFieldValue";

    /**
     * A static final String set from a literal is a compile-time constant, so javac copies its
     * text into every class that uses it; after changing a value, those classes must be recompiled
     * to see the new text.
     */
    public static final String TDFieldOptionAdjustIcon = "TDFieldOptionAdjustIcon";
    public static final String TDFieldOptionDropdownFirst = "TDFieldOptionDropdownFirst";
    public static final String TDFieldOptionFirstResponder = "TDFieldOptionFirstResponder";
    public static final String TDFieldOptionReturnArray = "TDFieldOptionReturnArray";
    public static final String TDFieldOptionNewMessageIndicator = "TDFieldOptionNewMessageIndicator";

    /**
     * A prefix test on TDFieldOptionIs would match both of these and many others, such as IsLast,
     * IsOptional, IsAllergy and IsPublicUrl; only whole-string comparison tells them apart.
     */
    public static final String TDFieldOptionIsTreatment = "TDFieldOptionIsTreatment";
    public static final String TDFieldOptionIsMedicine = "TDFieldOptionIsMedicine";

    public static final String TDFieldOptionHideTitle= "TDFieldOptionHideTitle";
    public static final String TDFieldOptionDismissKeyboard = "TDFieldOptionDismissKeyboard";
    /**
     * DatePicker, CalendarPicker, TimePicker further down and GetTimeAfterDateSelection near the
     * end are four distinct strings, and none is a prefix of another.
     */
    public static final String TDFieldOptionDatePicker = "TDFieldOptionDatePicker";
    public static final String TDFieldOptionCalendarPicker = "TDFieldOptionCalendarPicker";
    /**
     * The mixed-case spelling UItimer is part of the value, so any string compared against it must
     * use that exact case.
     */
    public static final String TDFieldOptionUItimer = "TDFieldOptionUItimer";
    /**
     * One of three capitalization keys; CapitalizeNone and CapitalizeWords are declared further
     * down, and nothing in this class makes them exclusive.
     */
    public static final String TDFieldOptionCapitalizeCharacters = "TDFieldOptionCapitalizeCharacters";
    public static final String TDFieldOptionNextAvailable = "TDFieldOptionNextAvailable";
    public static final String TDFieldOptionSingleConditional = "TDFieldOptionSingleConditional";
    public static final String TDFieldOptionAutoScroll = "TDFieldOptionAutoScroll";

    public static final String TDFieldOptionIgnore = "TDFieldOptionIgnore";
    public static final String TDFieldOptionAllowMoreImages = "TDFieldOptionAllowMoreImages";
    public static final String TDFieldOptionButtonCall = "TDFieldOptionButtonCall";
    public static final String TDFieldOptionButtonFax = "TDFieldOptionButtonFax";
    public static final String TDFieldOptionLabelFax = "TDFieldOptionLabelFax";
    public static final String TDFieldOptionIsCircleShape = "TDFieldOptionIsCircleShape";
    public static final String TDFieldOptionRoundCorners = "TDFieldOptionRoundCorners";
    /**
     * TDFieldOptionFontButton is the only Font key in this group; the other seven Font keys are
     * declared later among the text options.
     */
    public static final String TDFieldOptionFontButton = "TDFieldOptionFontButton";

    public static final String TDFieldOptionPassword = "TDFieldOptionPassword";
    public static final String TDFieldOptionAutocomplete = "TDFieldOptionAutocomplete";
    public static final String TDFieldOptionIsOptional = "TDFieldOptionIsOptional";
    public static final String TDFieldOptionValidateOptions = "TDFieldOptionValidateOptions";

    public static final String TDFieldOptionCreditCard = "TDFieldOptionCreditCard";
    public static final String TDFieldOptionShowFilePicker = "TDFieldOptionShowFilePicker";
    public static final String TDFieldOptionMessagingSystem = "TDFieldOptionMessagingSystem";
    public static final String TDFieldOptionStyleChat = "TDFieldOptionStyleChat";
    public static final String TDFieldOptionNeedsDarkHighlight = "TDFieldOptionNeedsDarkHighlight";
    public static final String TDFieldOptionMessagingActionList = "TDFieldOptionMessagingActionList";
    public static final String TDFieldOptionMessagingLastActiveLink = "TDFieldOptionMessagingLastActiveLink";
    public static final String TDFieldOptionSuppressPhotoOptions = "TDFieldOptionSuppressPhotoOptions";
    public static final String TDFieldOptionMessagingAutoResponse = "TDFieldOptionMessagingAutoResponse";
    /**
     * This key and TDScreenOptionIsTopCard use the TDScreenOption prefix while sitting among field
     * options, so a filter on the TDFieldOption prefix misses both.
     */
    public static final String TDScreenOptionStickyFooter = "TDScreenOptionStickyFooter";

    //other values
    public static final String TDFieldOptionSubtitle = "TDFieldOptionSubtitle";
    public static final String TDFieldOptionIncludesOptions = "TDFieldOptionIncludesOptions";
    public static final String TDFieldOptionAutoCorrectNone = "TDFieldOptionAutoCorrectNone";
    public static final String TDFieldOptionDefaultEmpty = "TDFieldOptionDefaultEmpty";
    public static final String TDFieldOptionHTML = "TDFieldOptionHTML";
    public static final String TDFieldOptionSingleLine = "TDFieldOptionSingleLine";
    public static final String TDFieldOptionRegexValidation = "TDFieldOptionRegexValidation";
    public static final String TDFieldOptionLargeBody = "TDFieldOptionLargeBody";
    public static final String TDFieldOptionHeading = "TDFieldOptionHeading";
    public static final String TDFieldOptionSameLine = "TDFieldOptionSameLine";
    public static final String TDFieldOptionBold = "TDFieldOptionBold";
    public static final String TDFieldOptionDateOfBirth = "TDFieldOptionDateOfBirth";
    public static final String TDFieldOptionIsAllergy = "TDFieldOptionIsAllergy";
    public static final String TDFieldOptionIncludeIfNotEmpty = "TDFieldOptionIncludeIfNotEmpty";
    public static final String TDFieldOptionTrackAction = "TDFieldOptionTrackAction";
    public static final String TDFieldOptionRetainFontCase = "TDFieldOptionRetainFontCase";
    public static final String TDFieldOptionCapitalizeNone = "TDFieldOptionCapitalizeNone";
    public static final String TDFieldOptionCapitalizeWords = "TDFieldOptionCapitalizeWords";
    /**
     * Left, Right and Center are separate keys, and TDFieldOptionTextAlignCenter below is a fourth
     * string distinct from TDFieldOptionCenter; nothing here marks any pair as exclusive.
     */
    public static final String TDFieldOptionLeft = "TDFieldOptionLeft";
    public static final String TDFieldOptionRight = "TDFieldOptionRight";
    public static final String TDFieldOptionCenter = "TDFieldOptionCenter";
    public static final String TDFieldOptionIndent = "TDFieldOptionIndent";
    public static final String TDFieldOptionMarkdown = "TDFieldOptionMarkdown";
    public static final String TDFieldOptionCustomFormat = "TDFieldOptionCustomFormat";
    /**
     * A contains test for the text InternationalFormat matches both this key and
     * TDFieldOptionPhoneInternationalFormat; comparing whole strings keeps them apart.
     */
    public static final String TDFieldOptionInternationalFormat = "TDFieldOptionInternationalFormat";
    public static final String TDFieldOptionNumber = "TDFieldOptionNumber";
    public static final String TDFieldOptionKeyboardEmail = "TDFieldOptionKeyboardEmail";
    /**
     * Seven Font keys sit together here, each a distinct string; FontHeader and FontMediumHeader
     * share only the TDFieldOptionFont prefix and the Header ending.
     */
    public static final String TDFieldOptionFontMediumHeader = "TDFieldOptionFontMediumHeader";
    public static final String TDFieldOptionFontHeader = "TDFieldOptionFontHeader";
    public static final String TDFieldOptionFontRegular = "TDFieldOptionFontRegular";
    public static final String TDFieldOptionFontDefault = "TDFieldOptionFontDefault";
    public static final String TDFieldOptionFontLink = "TDFieldOptionFontLink";
    public static final String TDFieldOptionFontFormInput = "TDFieldOptionFontFormInput";
    public static final String TDFieldOptionFontPharmacy = "TDFieldOptionFontPharmacy";
    public static final String TDFieldOptionTextAlignCenter = "TDFieldOptionTextAlignCenter";
    public static final String TDFieldOptionPastDate = "TDFieldOptionPastDate";
    public static final String TDFieldOptionAsyncValidation = "TDFieldOptionAsyncValidation";
    /**
     * Month and Year are independent keys; nothing in this class links one to the other.
     */
    public static final String TDFieldOptionMonth = "TDFieldOptionMonth";
    public static final String TDFieldOptionYear = "TDFieldOptionYear";
    public static final String TDFieldOptionNativeAutofill = "TDFieldOptionNativeAutofill";
    public static final String TDFieldOptionTimePicker = "TDFieldOptionTimePicker";
    public static final String TDFieldOptionIsAgreement = "TDFieldOptionIsAgreement";
    /**
     * TDFieldOptionReturnFullBool is a different string from TDFieldOptionConvertBool near the
     * end, despite the shared Bool ending.
     */
    public static final String TDFieldOptionReturnFullBool = "TDFieldOptionReturnFullBool";

    public static final String TDFieldOptionZipCode = "TDFieldOptionZipCode";
    public static final String TDFieldOptionPhoneNumber = "TDFieldOptionPhoneNumber";
    public static final String TDFieldOptionPhoneInternationalFormat = "TDFieldOptionPhoneInternationalFormat";
    public static final String TDFieldOptionSendBase64 = "TDFieldOptionSendBase64";
    public static final String TDFieldOptionDateRangeValidation = "TDFieldOptionDateRangeValidation";
    public static final String TDFieldOptionDropdownConditionalSwitch = "TDFieldOptionDropdownConditionalSwitch";
    /**
     * TDFieldOptionDropdownConditional is a prefix of TDFieldOptionDropdownConditionalSwitch on
     * the line above, so a startsWith test for it also matches the Switch key; use equals to tell
     * them apart.
     */
    public static final String TDFieldOptionDropdownConditional = "TDFieldOptionDropdownConditional";
    public static final String TDFieldOptionNoImage = "TDFieldOptionNoImage";
    public static final String TDFieldOptionAdjustForTimezone = "TDFieldOptionAdjustForTimezone";
    public static final String TDFieldOptionIsFamilyHistory = "TDFieldOptionIsFamilyHistory";
    public static final String TDFieldOptionDismissOnAction = "TDFieldOptionDismissOnAction";

    public static final String TDScreenOptionIsTopCard = "TDScreenOptionIsTopCard";
    public static final String TDFieldOptionEmail = "TDFieldOptionEmail";

    public static final String TDFieldOptionIsLink = "TDFieldOptionIsLink";
    public static final String TDFieldOptionIconLeft = "TDFieldOptionIconLeft";
    public static final String TDFieldOptionRotateIcon180 = "TDFieldOptionRotateIcon180";
    public static final String TDFieldOptionSortAlphabetically = "TDFieldOptionSortAlphabetically";
    public static final String TDFieldOptionSearch = "TDFieldOptionSearch";
    public static final String TDFieldOptionIsInactive = "TDFieldOptionIsInactive";
    public static final String TDFieldOptionEdgeToEdge = "TDFieldOptionEdgeToEdge";
    public static final String TDFieldOptionHasBottomDivider = "TDFieldOptionHasBottomDivider";

    /**
     * Three sizing keys, each its own string; nothing in this class ties them together or makes
     * them exclusive.
     */
    public static final String TDFieldOptionHalfSize = "TDFieldOptionHalfSize";
    public static final String TDFieldOptionThirdSize = "TDFieldOptionThirdSize";
    public static final String TDFieldOptionTwoThirdsSize = "TDFieldOptionTwoThirdsSize";


    public static final String TDFieldOptionGetTimeAfterDateSelection = "TDFieldOptionGetTimeAfterDateSelection";
    public static final String TDFieldOptionShowDividerBetweenItems = "TDFieldOptionShowDividerBetweenItems";
    public static final String TDFieldOptionConvertState = "TDFieldOptionConvertState";
    public static final String TDFieldOptionConvertBool = "TDFieldOptionConvertBool";
    public static final String TDFieldOptionConvertFullDate = "TDFieldOptionConvertFullDate";
    public static final String TDFieldOptionIsPublicUrl = "TDFieldOptionIsPublicUrl";
    public static final String TDFieldOptionZeroPadding = "TDFieldOptionZeroPadding";


}
