/*
 * Fills a card and billing-address form from values already in the request parameters, and can add
 * a camera button that scans a card into the form. setupScreenWithData writes parameter values
 * into the screen's field definitions before the base setup runs. setScreenData then resolves each
 * field view under one of two alternative names and sets up the scan button. onPushTransitionStart
 * writes parameter values into the resolved views once, guarded by didAutoPopulate. The scan
 * result comes back through an activity result callback that fills the card number and expiry
 * views.
 */
package com.gardafen.members.sdk.controllers.shared;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.ActivityResultCallback;
import com.gardafen.members.sdk.utils.CreditCardScanInfo;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.RequestPermissionResultCallback;
import com.gardafen.members.sdk.utils.TDRequestCodes;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.FormTextFieldContainer;
import com.gardafen.members.sdk.views.FormTextLabel;

public class CreditCardController extends BaseViewController {

    public static final String NAME = "CreditCardController";

    /**
     * Field views resolved by setScreenData; each is null when neither of its two names is on the
     * screen, and every later use checks for that.
     */
    protected FormTextFieldContainer firstName;
    protected FormTextFieldContainer lastName;
    protected FormTextFieldContainer creditCardNumber;
    protected FormTextFieldContainer creditCardMonth;
    protected FormTextFieldContainer creditCardYear;
    protected FormTextFieldContainer address1;
    protected FormTextFieldContainer address2;
    protected FormTextFieldContainer city;
    protected FormTextFieldContainer state;
    protected FormTextFieldContainer postal;

    /**
     * Set at the end of onPushTransitionStart, so the prefill from request parameters runs only on
     * the first push transition and later transitions keep what the user has typed.
     */
    boolean didAutoPopulate;

    /**
     * Each text field is filled only when its text is empty, so a value the screen already carries
     * is kept. Request keys use addresses.0 while the form uses addresses.2 or cc_info names, e.g.
     * a param addresses.0.city of "Reno" fills an empty addresses.2.city or cc_info.city field.
     */
    @Override
    public void setupScreenWithData(Screen data) {

        // patch the screen to prefill values so we can still go through screens action processor
        // in the push transition start, we populate them again once we get the view

        for (Field f : data.fields) {

            if ((f.name.equals("billing.first_name") || f.name.equals("cc_info.first_nm")) && f.text.isEmpty()) {
                Object value = urlRequest.params.get("first_name");
                if (value != null) {
                    f.text = value.toString();
                }
            }

            if ((f.name.equals("billing.last_name") || f.name.equals("cc_info.last_nm")) && f.text.isEmpty()) {
                Object value = urlRequest.params.get("last_name");
                if (value != null) {
                    f.text = value.toString();
                }
            }

            if ((f.name.equals("addresses.2.address_line_1") || f.name.equals("cc_info.address1")) && f.text.isEmpty()) {
                Object value = urlRequest.params.get("addresses.0.address_line_1");
                if (value != null) {
                    f.text = value.toString();
                }
            }

            if ((f.name.equals("addresses.2.address_line_2") || f.name.equals("cc_info.address2")) && f.text.isEmpty()) {
                Object value = urlRequest.params.get("addresses.0.address_line_2");
                if (value != null) {
                    f.text = value.toString();
                }
            }

            if ((f.name.equals("addresses.2.city") || f.name.equals("cc_info.city")) && f.text.isEmpty()) {
                Object value = urlRequest.params.get("addresses.0.city");
                if (value != null) {
                    f.text = value.toString();
                }
            }

            // The state field is a list of options rather than text, so there is no emptiness
            // check: every option whose value equals the param is marked selected, and selections
            // already present are not cleared.
            if (f.name.equals("addresses.2.state") || f.name.equals("cc_info.state")) {
                Object value = urlRequest.params.get("addresses.0.state");
                if (value != null) {
                    for (FieldOption o : f.options) {
                        if (o.value.equals(value.toString())) {
                            o.selected = true;
                        }
                    }
                }
            }

            if ((f.name.equals("addresses.2.postal") || f.name.equals("cc_info.zip")) && f.text.isEmpty()) {
                Object value = urlRequest.params.get("addresses.0.postal");
                if (value != null) {
                    f.text = value.toString();
                }
            }
        }

        // Runs after the patching, so the base class sees the patched text and selections.
        super.setupScreenWithData(data);

        setScreenData(data);
    }

    @Override
    public void setScreenData(Screen data) {
        // Each lookup below tries the billing or addresses.2 name first and falls back to the
        // cc_info or bare name; a field present under neither leaves its member null.
        super.setScreenData(data);

        firstName = (FormTextFieldContainer) fields.get("billing.first_name");
        if (firstName == null) {
            firstName = (FormTextFieldContainer) fields.get("cc_info.first_nm");
        }

        lastName = (FormTextFieldContainer) fields.get("billing.last_name");
        if (lastName == null) {
            lastName = (FormTextFieldContainer) fields.get("cc_info.last_nm");
        }

        // The card number falls back to the masked number field, and the expiry fields below fall
        // back to bare exp_month and exp_year with no prefix.
        creditCardNumber = (FormTextFieldContainer) fields.get("billing.card_number");
        if (creditCardNumber == null) {
            creditCardNumber = (FormTextFieldContainer) fields.get("cc_info.masked_card_number");
        }

        creditCardMonth = (FormTextFieldContainer) fields.get("billing.exp_month");
        if (creditCardMonth == null) {
            creditCardMonth = (FormTextFieldContainer) fields.get("exp_month");
        }

        creditCardYear = (FormTextFieldContainer) fields.get("billing.exp_year");
        if (creditCardYear == null) {
            creditCardYear = (FormTextFieldContainer) fields.get("exp_year");
        }

        address1 = (FormTextFieldContainer) fields.get("addresses.2.address_line_1");
        if (address1 == null) {
            address1 = (FormTextFieldContainer) fields.get("cc_info.address1");
        }

        address2 = (FormTextFieldContainer) fields.get("addresses.2.address_line_2");
        if (address2 == null) {
            address2 = (FormTextFieldContainer) fields.get("cc_info.address2");
        }

        city = (FormTextFieldContainer) fields.get("addresses.2.city");
        if (city == null) {
            city = (FormTextFieldContainer) fields.get("cc_info.city");
        }

        state = (FormTextFieldContainer) fields.get("addresses.2.state");
        if (state == null) {
            state = (FormTextFieldContainer) fields.get("cc_info.state");
        }

        postal = (FormTextFieldContainer) fields.get("addresses.2.postal");
        if (postal == null) {
            postal = (FormTextFieldContainer) fields.get("cc_info.zip");
        }

        // Called last, because the scan button is attached to creditCardNumber and needs it
        // resolved first.
        setScanCCButton();
    }

    /**
     * Add card.io button if library exists and it can be used
     */
    protected void setScanCCButton() {
        // The button is added only when Misc reports the card.io library and either the helper
        // says it can read cards or the OS is above Android 5.1 (API 22), where camera permission
        // is asked for at runtime below.
        if (Misc.doesHaveCardIO() && (ApiInstance.activityHelper.canReadCardWithCardIO() || Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)) { // add the Credit card button with the scanner

            // A Field built locally rather than sent by the server; its colour follows the
            // screen's bar colour and falls back to lightBlue when that is empty.
            Field scanCardButton = new Field();
            scanCardButton.params.add("TDFieldOptionBold");
            scanCardButton.name = "scanCardButton";
            scanCardButton.title = ApiInstance.activityHelper.getLocalizedString("SCAN CARD");
            if (!screenData.barColor.isEmpty()) {
                scanCardButton.color = screenData.barColor;
            } else {
                scanCardButton.color = "lightBlue";
            }

            scanCardButton.image = "icn-camera";
            scanCardButton.clickActionListener = new ClickActionListener() {
                @Override
                public void onFieldClicked(Field view) {
                    // Tracks button click
                    if (ApiInstance.activityHelper != null) {
                        ApiInstance.activityHelper.trackEvent("Scan Credit Card", screenData.name, "");
                    }

                    // Android 6.0 (23) has fundamentally changed permissions to need to request them while app is running rather at installation
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {

                        // The camera request code links this request to the callback below, and the
                        // callback ignores every other code. doNotShowPinPrompt stays true while
                        // the system dialog is shown and is reset when the result arrives. It is
                        // set to true again only when permission is granted, because the scanner
                        // activity is about to open.
                        if (mainAct.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                            runCardIOIntent();
                        } else {

                            mainAct.setOnRequestPermissionResultCallback(new RequestPermissionResultCallback() {
                                @Override
                                public void onPermissionRequestResult(int requestCode, String[] permissions, int[] grantResults) {
                                    mainAct.doNotShowPinPrompt = false;
                                    if (requestCode == TDRequestCodes.CAMERA_PERMISSIONS_REQUEST_CODE) {
                                        // An empty grantResults array counts as a denial; on
                                        // denial nothing opens and the scanner is not started.
                                        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                            mainAct.doNotShowPinPrompt = true;
                                            mainAct.permissionFlag = true;
                                            runCardIOIntent();
                                        }
                                    }
                                }
                            });

                            mainAct.doNotShowPinPrompt = true;
                            mainAct.requestPermissions(new String[]{Manifest.permission.CAMERA}, TDRequestCodes.CAMERA_PERMISSIONS_REQUEST_CODE);
                        }

                    } else {
                        runCardIOIntent();
                    }
                }
            };

            FormTextLabel cell = new FormTextLabel(mainAct, scanCardButton);

            // Moves the camera icon 8dp from its label, converted to pixels with the screen
            // density, e.g. 8 × 2.0 = 16 px; the label's parent and its children are hidden from
            // accessibility services.
            if (cell.image != null) {
                LinearLayout.LayoutParams cellLp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                cellLp.leftMargin = Math.round(8 * ApiInstance.density);
                cell.image.setLayoutParams(cellLp);
                ((View)cell.label.getParent()).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            }


            // With no card-number field, the button cell is built but attached nowhere, though the
            // result callback below is still registered.
            if (creditCardNumber != null) {

                // modify the credit card field so that a container gets added to the credit card number field
                // and then a scanning button gets appended to it.

                RelativeLayout labelRow = new RelativeLayout(mainAct);
                // A row holding the button aligned right is inserted at index 0, so it sits above
                // the field's other children.
                labelRow.setId(R.id.gardafen_cell_multiple_relative_layout);
                LinearLayout.LayoutParams linearLp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                labelRow.setLayoutParams(linearLp);

                RelativeLayout.LayoutParams cellLp = new RelativeLayout.LayoutParams(
                                                            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                cellLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                cell.setLayoutParams(cellLp);
                labelRow.addView(cell);

                creditCardNumber.addView(labelRow, 0);

                // The field's own label moves into that same row, so the label and the scan button
                // share one line.
                if (creditCardNumber.labelView != null) {
                    creditCardNumber.removeView(creditCardNumber.labelView);
                    labelRow.addView(creditCardNumber.labelView);
                }
            }

            // Replaces any activity result callback already registered on the activity. The code checked
            // below must match the request code that runCardIOIntent uses.
            mainAct.setActivityResultCallback(new ActivityResultCallback() {
                @Override
                public void onActivityResult(int requestCode, int resultCode, Intent data) {

                    // The keyboard is hidden for every activity result, before the request code is
                    // checked.
                    Misc.hideSoftKeyboard(mainAct);

                    // check if returning from the card.io scan
                    if (requestCode == TDRequestCodes.CARD_IO_REQUEST_CODE) {

                        // Nothing is filled unless the helper and the card-number field both
                        // exist; when the helper returns no scan info, the fields stay unchanged.
                        if (ApiInstance.activityHelper != null && creditCardNumber != null) {

                            CreditCardScanInfo scanCardInfo = ApiInstance.activityHelper.getCreditCardInfo(data);

                            if (scanCardInfo == null) {
                                return;
                            }

                            // fill in the scanned card number
                            String ccItemValue = creditCardNumber.checkCCType(scanCardInfo.formattedCardNumber);
                            // The value written is the one checkCCType returns, not the raw
                            // formatted number from the scan.
                            creditCardNumber.setTextValue(ccItemValue);

                            // fill in the expiry if it is valid
                            if (scanCardInfo.isExpiryValid && creditCardMonth != null && creditCardYear != null) {
                                // Expiry is written only when the scan marks it valid and both
                                // expiry fields exist. The month is zero-padded to two digits,
                                // e.g. 3 becomes "03", and the year is written as the scanner
                                // reports it.
                                String monthString = String.format("%02d", scanCardInfo.expiryMonth);
                                creditCardMonth.setTextValue(monthString);
                                creditCardYear.setTextValue(scanCardInfo.expiryYear + "");
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Fills the resolved views, since setupScreenWithData only changed field definitions. A field
     * is skipped when its view is missing, when the request already has the short key (first_nm,
     * address1, city, zip and so on), or when the long key is absent or not a String.
     */
    @Override
    public void onPushTransitionStart() {
        super.onPushTransitionStart();

        if (didAutoPopulate) {
            return;
        }

        if (firstName != null && !urlRequest.params.containsKey("first_nm") && urlRequest.params.containsKey("first_name")) {
            Object val = urlRequest.params.get("first_name");
            if (val instanceof String) {
                firstName.setTextValue((String)val);
            }
        }

        if (lastName != null && !urlRequest.params.containsKey("last_nm") && urlRequest.params.containsKey("last_name")) {
            Object val = urlRequest.params.get("last_name");
            if (val instanceof String) {
                lastName.setTextValue((String)val);
            }
        }

        if (address1 != null && !urlRequest.params.containsKey("address1") && urlRequest.params.containsKey("addresses.0.address_line_1")) {
            Object val = urlRequest.params.get("addresses.0.address_line_1");
            if (val instanceof String) {
                address1.setTextValue((String)val);
            }
        }

        if (address2 != null && !urlRequest.params.containsKey("address2") && urlRequest.params.containsKey("addresses.0.address_line_2")) {
            Object val = urlRequest.params.get("addresses.0.address_line_2");
            if (val instanceof String) {
                address2.setTextValue((String)val);
            }
        }

        if (city != null && !urlRequest.params.containsKey("city") && urlRequest.params.containsKey("addresses.0.city")) {
            Object val = urlRequest.params.get("addresses.0.city");
            if (val instanceof String) {
                city.setTextValue((String)val);
            }
        }

        if (state != null && !urlRequest.params.containsKey("state") && urlRequest.params.containsKey("addresses.0.state")) {
            Object val = urlRequest.params.get("addresses.0.state");
            if (val instanceof String) {
                state.setTextValue((String)val);
            }
        }

        if (postal != null && !urlRequest.params.containsKey("zip") && urlRequest.params.containsKey("addresses.0.postal")) {
            Object val = urlRequest.params.get("addresses.0.postal");
            if (val instanceof String) {
                String zip = (String)val;
                // A nine-character postal value gets a dash after the fifth character, e.g.
                // 123456789 becomes 12345-6789; any other length is written unchanged.
                if (zip.length() == 9) {
                    zip = zip.substring(0, 5) + '-' + zip.substring(5, 9);
                }
                postal.setTextValue(zip);
            }
        }

        // Set even when no field was filled, so later transitions never retry the prefill.
        didAutoPopulate = true;
    }
}
