/*
 * Runs a settings screen with two switches, one for a PIN and one for fingerprint sign-in, and
 * keeps them in step with the stored current user. Setup writes the user's state as "Y" or "N"
 * into the screen's fields before the base class builds the views, and only then attaches
 * listeners. Flipping either switch stores a success and a failure callback in onSuccess and
 * onFailure, then opens the shared PIN modal either to verify the existing PIN or to set a new
 * one. The shared pinScreenActions delegate runs whichever callback matches the outcome, and each
 * callback clears both fields when it finishes.
 */
package com.gardafen.members.sdk.controllers;

import android.view.View;
import android.widget.CompoundButton;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.controllers.shared.PinScreenViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.User;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.views.CallToActionButton;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.FormCellWithSwitch;

public final class PinTouchIDSettingsViewController extends BaseViewController {
    public static final String NAME = "PinTouchIDSettingsViewController";

    private FormCellWithSwitch pinCell;
    private FormCellWithSwitch fingerprintSiCell;
    private Field fingerprintSiField;
    /**
     * Read again from the device on setup and on every resume; it picks the screen title and
     * decides whether the fingerprint row is shown.
     */
    private boolean canUseFingerprintSI;
    /**
     * Pending outcome callbacks for the PIN modal opened through pinScreenActions; both are
     * assigned together before the modal opens, and both are nulled by whichever one runs.
     */
    private Runnable onSuccess;
    private Runnable onFailure;

    private CallToActionButton changePinButton;

    @Override
    public void setupScreenWithData(Screen screenData) {
        super.screenData = screenData;
        fingerprintSiField = Field.getFieldByName(super.screenData.fields, "touchIDSwitch");
        canUseFingerprintSI = Misc.canUseFingerprintSI(activity);
        handleFingerprintSIValues();
        // The return value is ignored; the PIN check below reads ApiInstance.currentUser instead.
        ApiInstance.data.currentUser();
        final boolean userHasPin = ApiInstance.currentUser != null && ApiInstance.currentUser.pin != null;

        Field pinSwitch = Field.getFieldByName(screenData.fields, "pinSwitch");
        if (pinSwitch != null) {
            // A stored PIN maps to "Y" and no PIN maps to "N"; the same string becomes the field
            // text and the first option's name and value, and the option is only touched when the
            // list is non-empty.
            String pinSwitchText = userHasPin ? "Y" : "N";
            pinSwitch.text = pinSwitchText;

            if (pinSwitch.options.size() > 0) {
                FieldOption pinSwitchOption = pinSwitch.options.get(0);
                pinSwitchOption.name = pinSwitchText;
                pinSwitchOption.value = pinSwitchText;
            }
        }


        super.setupScreenWithData(screenData);
        handleFingerprintSiField();

        // The change button opens the change-PIN modal, which has its own delegate and leaves
        // onSuccess and onFailure untouched.
        changePinButton = (CallToActionButton) super.fields.get("changeButton");
        changePinButton.getField().clickActionListener = new ClickActionListener() {
            @Override
            public void onFieldClicked(Field field) {
                changePinRequested();
            }
        };

        // With no stored PIN there is nothing to change, so the button starts hidden; the PIN
        // callbacks show or hide it later.
        if (!userHasPin) {
            changePinButton.setVisibility(View.GONE);
        }

        pinCell = (FormCellWithSwitch) super.fields.get("pinSwitch");
        pinCell.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                pinSwitchDidChange(isChecked);
            }
        });

        // Unlike pinSwitch, the fingerprint cell may be absent, so its listener is attached only
        // when the field produced a view.
        fingerprintSiCell = (FormCellWithSwitch) super.fields.get("touchIDSwitch");
        if (fingerprintSiCell != null) {
            fingerprintSiCell.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean newValue) {
                    fingerprintSiSwitchDidChange(newValue);
                }
            });
        }
    }

    /**
     * Shows the fingerprint row only when the device supports it, and sets a switch cell to the
     * user's stored preference. The current listener is removed around setChecked and then
     * restored: on resume the listener is already attached and would otherwise take the refresh
     * for a user toggle and open the PIN modal.
     */
    private void handleFingerprintSiField() {
        if (fingerprintSiField == null || fingerprintSiField.view == null) {
            return;
        }
        if (canUseFingerprintSI) {
            fingerprintSiField.view.setVisibility(View.VISIBLE);

            if (fingerprintSiField.view instanceof FormCellWithSwitch) {
                final FormCellWithSwitch formCell = (FormCellWithSwitch) fingerprintSiField.view;
                CompoundButton.OnCheckedChangeListener originalListener = formCell.getCheckedChangeListener();

                formCell.setOnCheckedChangeListener(null);
                if (isFingerPrintEnabledForUser()) {
                    formCell.setChecked(true);
                } else {
                    formCell.setChecked(false);
                }
                formCell.setOnCheckedChangeListener(originalListener);
            }


        } else {
            fingerprintSiField.view.setVisibility(View.GONE);
        }
    }

    private boolean isFingerPrintEnabledForUser() {
        User user = ApiInstance.data.currentUser();
        return user != null ? user.getFingerprintSI() : false;
    }

    private void setCheckedSilently(FormCellWithSwitch cell, boolean checked) {
        CompoundButton.OnCheckedChangeListener listener = cell.getCheckedChangeListener();
        cell.setOnCheckedChangeListener(null);
        cell.setChecked(checked);
        cell.setOnCheckedChangeListener(listener);
    }

    /**
     * Chooses the localized title "Fingerprint & Pin" or "Pin" by device support, and writes the
     * fingerprint field's "Y" or "N" state the same way as the PIN field's. It only changes
     * screenData, so onActivityResumed copies the title into the header itself.
     */
    private void handleFingerprintSIValues() {
        screenData.title = canUseFingerprintSI ?
                (ApiInstance.activityHelper.getLocalizedString("Fingerprint & Pin")) :
                (ApiInstance.activityHelper.getLocalizedString("Pin"));
        if (fingerprintSiField != null) {
            fingerprintSiField.title = ApiInstance.activityHelper.getLocalizedString("Use Fingerprint");
            String fieldText = isFingerPrintEnabledForUser() ? "Y" : "N";
            fingerprintSiField.text = fieldText;

            if (fingerprintSiField.options.size() > 0) {
                FieldOption fingerprintSIOption = fingerprintSiField.options.get(0);
                fingerprintSIOption.name = fieldText;
                fingerprintSIOption.value = fieldText;
            }
        }
    }

    private void fingerprintSiSwitchDidChange(boolean newValue) {
        if (!MainActivity.isMainActResumed) {
            // If the Main Activity is not visible, don't handle this event
            return;
        }

        // Turning fingerprint on needs a PIN. With one, the PIN is verified. Without one, the user
        // must set a PIN first, and success also checks the PIN switch and shows the change
        // button. Turning fingerprint off always asks for verification, and in every case failure
        // puts the switch back.
        if (newValue) {
            final User user = ApiInstance.data.currentUser();
            boolean hasPinSet = user != null && user.pin != null;

            if (hasPinSet) {
                onSuccess = new Runnable() {
                    @Override
                    public void run() {
                        if (fingerprintSiCell != null) fingerprintSiCell.setChecked(true);

                        User user = ApiInstance.data.currentUser();
                        if (user != null) {
                            user.setFingerprintSI(true);
                            user.save();
                        }
                        onSuccess = null;
                        onFailure = null;
                    }
                };
                onFailure = new Runnable() {
                    @Override
                    public void run() {
                        if (fingerprintSiCell != null) setCheckedSilently(fingerprintSiCell, false);
                        onSuccess = null;
                        onFailure = null;
                    }
                };
                // The callbacks must be assigned before this call because the shared delegate
                // reads the fields when the modal reports back.
                verifyPin();

            } else {
                onSuccess = new Runnable() {
                    @Override
                    public void run() {
                        // set fingerprint to true after successfully setting Pin
                        if (fingerprintSiCell != null) fingerprintSiCell.setChecked(true);

                        User user = ApiInstance.data.currentUser();
                        if (user != null) {
                            user.setFingerprintSI(true);
                            user.save();
                        }
                        changePinButton.setVisibility(View.VISIBLE);
                        setCheckedSilently(pinCell, true);
                        onSuccess = null;
                        onFailure = null;
                    }
                };
                onFailure = new Runnable() {
                    @Override
                    public void run() {
                        // reverse fingerprint to false if user fails to set a Pin
                        if (fingerprintSiCell != null) setCheckedSilently(fingerprintSiCell, false);
                        onSuccess = null;
                        onFailure = null;
                    }
                };
                setNewPin();
            }

        } else {
            onSuccess = new Runnable() {
                @Override
                public void run() {
                    if (fingerprintSiCell != null) fingerprintSiCell.setChecked(false);
                    User user = ApiInstance.data.currentUser();
                    if (user != null) {
                        user.setFingerprintSI(false);
                        user.save();
                    }
                    onSuccess = null;
                    onFailure = null;
                }
            };
            onFailure = new Runnable() {
                @Override
                public void run() {
                    if (fingerprintSiCell != null) setCheckedSilently(fingerprintSiCell, true);
                    onSuccess = null;
                    onFailure = null;
                }
            };
            verifyPin();
        }
    }

    /**
     * Turning the PIN off requires verifying the current PIN. On success the PIN is cleared and
     * saved, the data manager moves to memory, the change button hides, and fingerprint sign-in is
     * switched off and saved, since it depends on a PIN. Turning the PIN on opens the set-PIN
     * flow.
     */
    private void pinSwitchDidChange(boolean newValue) {
        if (!MainActivity.isMainActResumed) {
            // If the Main Activity is not visible, don't handle this event
            return;
        }

        if (!newValue) {
            onSuccess = new Runnable() {
                @Override
                public void run() {
                    pinCell.setChecked(false);
                    ApiInstance.data.currentUser();
                    if (ApiInstance.currentUser != null) {
                        ApiInstance.currentUser.pin = null;
                        ApiInstance.data.saveUser(ApiInstance.currentUser);
                    }
                    ApiInstance.dataManager.migrateToMemory();
                    changePinButton.setVisibility(View.GONE);

                    // if Pin is disabled, Fingerprint/SI is also disabled
                    if (fingerprintSiCell != null) setCheckedSilently(fingerprintSiCell, false);
                    User user = ApiInstance.data.currentUser();
                    if (user != null) {
                        user.setFingerprintSI(false);
                        user.save();
                    }
                    onSuccess = null;
                    onFailure = null;
                }
            };
            onFailure = new Runnable() {
                @Override
                public void run() {
                    setCheckedSilently(pinCell, true);
                    changePinButton.setVisibility(View.VISIBLE);
                    onSuccess = null;
                    onFailure = null;
                }
            };
            verifyPin();

        } else {
            onSuccess = new Runnable() {
                @Override
                public void run() {
                    pinCell.setChecked(true);
                    changePinButton.setVisibility(View.VISIBLE);
                    onSuccess = null;
                    onFailure = null;
                }
            };
            onFailure = new Runnable() {
                @Override
                public void run() {
                    setCheckedSilently(pinCell, false);
                    changePinButton.setVisibility(View.GONE);
                    onSuccess = null;
                    onFailure = null;
                }
            };
            setNewPin();
        }
    }

    /**
     * Resyncs the PIN switch and change button with the stored PIN only when no failure callback
     * is pending; when one is pending, that callback restores the UI instead. Example: with no
     * pending pair and pin null, the button hides and the switch unchecks.
     */
    private void onCancelledByUser() {
        if (onFailure != null) {
            return;
        }
        ApiInstance.data.currentUser();
        if (ApiInstance.currentUser != null) {
            if (ApiInstance.currentUser.pin == null) {
                changePinButton.setVisibility(View.GONE);
                pinCell.setChecked(false);
            } else {
                changePinButton.setVisibility(View.VISIBLE);
                pinCell.setChecked(true);
            }
        }
    }

    /**
     * Only validation is handled, by closing the modal; if "SettingsPinScreen" is not defined,
     * nothing opens.
     */
    private void changePinRequested() {

        PinScreenViewController pinScreenView = new PinScreenViewController();
        pinScreenView.screenData = ApiInstance.data.getScreenByName("SettingsPinScreen");

        if (pinScreenView.screenData == null) {
            return;
        }

        pinScreenView.screenData.delegate = new PinScreenViewController.PinScreenActions() {
            @Override
            public void pinScreenCanceledByUser() {

            }

            @Override
            public void pinScreenValidatedUser() {
                mainAct.navigationController.hideModalScreen();
            }

            @Override
            public void pinScreenLogOutUser() {

            }
        };

        pinScreenView.isChangingPin = true;
        navigationController.showModalScreen(pinScreenView, null);
    }

    /**
     * verifyPin and setNewPin differ only in the mode flag they set. Both hand the modal the
     * shared delegate and return without opening anything if "SettingsPinScreen" is not defined.
     */
    private void verifyPin() {
        PinScreenViewController pinScreenView = new PinScreenViewController();
        pinScreenView.screenData = ApiInstance.data.getScreenByName("SettingsPinScreen");
        if (pinScreenView.screenData == null) {
            return;
        }
        pinScreenView.screenData.delegate = pinScreenActions;
        pinScreenView.isVerifying = true;
        navigationController.showModalScreen(pinScreenView, null);
    }

    private void setNewPin() {
        PinScreenViewController pinScreenView = new PinScreenViewController();
        pinScreenView.screenData = ApiInstance.data.getScreenByName("SettingsPinScreen");
        if (pinScreenView.screenData == null) {
            return;
        }
        pinScreenView.screenData.delegate = pinScreenActions;
        pinScreenView.isSettingNew = true;
        navigationController.showModalScreen(pinScreenView, null);
    }

    /**
     * On cancel, onCancelledByUser runs first and acts only while onFailure is null; after it,
     * onFailure runs if set. On validation, onSuccess runs if set. Log-out is ignored.
     */
    private PinScreenViewController.PinScreenActions pinScreenActions =
            new PinScreenViewController.PinScreenActions() {

                @Override
                public void pinScreenCanceledByUser() {
                    onCancelledByUser();
                    if (onFailure != null) {
                        onFailure.run();
                    }
                }

                @Override
                public void pinScreenValidatedUser() {
                    if (onSuccess != null) {
                        onSuccess.run();
                    }
                }

                @Override
                public void pinScreenLogOutUser() {

                }
            };

    @Override
    public void onActivityResumed() {
        super.onActivityResumed();
        canUseFingerprintSI = Misc.canUseFingerprintSI(activity);
        handleFingerprintSIValues();
        if (header != null)
            header.setText(screenData.title);
        handleFingerprintSiField();
    }

    @Override
    public void onActivityPaused() {
        navigationController.hideModalScreen();
        onCancelledByUser();
    }
}
