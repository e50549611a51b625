/*
 * Shows an agreement in a modal web view and decides when its accept button becomes usable.
 * setupScreenWithData finds the cancel, accept, web view and title views inside inflatedView, then
 * useAgreementData applies the agreementData map. The accept button starts grey and disabled. It
 * is enabled at once unless the action code asks for reading; in that case it waits until
 * setDidFinishLoading(true) has been called and the page either fits in its parent or has been
 * scrolled to the bottom. A missing file URL shows an error and enables the button, and popping
 * the screen runs onCancel if one is set.
 */
package com.gardafen.members.sdk.controllers;

import android.view.View;
import android.widget.TextView;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.ObservableWebView;
import com.gardafen.members.sdk.views.TDTextView;

import java.util.HashMap;

public final class AgreementViewController extends BaseViewController {

    public BaseViewController presentingVC;
    public View inflatedView;
    View cancelButton;
    TDTextView acceptButton;
    private ObservableWebView webView;
    private TextView webViewTitle;
    /**
     * Changed only through setDidFinishLoading; each setAgreementData resets it to false, so a new
     * agreement waits for its own load.
     */
    private boolean webViewDidLoad;

    public HashMap agreementData;
    public String agreementField;
    public String readRequiredHelpText;

    /**
     * Runs when the pop transition starts, that is, whenever this screen is dismissed by going
     * back.
     */
    public Runnable onCancel = null;

    @Override
    public void onStartPopTransition(){
        super.onStartPopTransition();
        if (onCancel != null){
            onCancel.run();
        }
    }

    @Override
    public void setupScreenWithData(Screen screen) {
        super.setupScreenWithData(screen);

        // Without inflatedView the view fields stay null; useAgreementData then skips the button
        // logic but still checks the file URL.
        if (inflatedView != null) {
            cancelButton = inflatedView.findViewById(R.id.modal_webview_cancel_button);

            acceptButton = inflatedView.findViewById(R.id.modal_webview_done_button);
            acceptButton.setEnabled(false);

            webView = inflatedView.findViewById(R.id.modal_webview);
            webViewTitle = inflatedView.findViewById(R.id.modal_webview_title);
        }


        // Called here so agreement data stored before the views were found is applied now that
        // they exist.
        useAgreementData();
    }

    public void setAgreementData(HashMap agreementData) {
        // Clears the load flag without reapplying; a read-required agreement stays locked until
        // the next setDidFinishLoading(true).
        setDidFinishLoading(false);
        this.agreementData = agreementData;
    }

    public void setDidFinishLoading(boolean didFinishLoading){
        webViewDidLoad = didFinishLoading;
        // Only true re-runs useAgreementData; false just clears the flag.
        if(didFinishLoading){
            useAgreementData();
        }
    }

    public boolean isWebViewDidLoad(){
        return webViewDidLoad;
    }

    public void useAgreementData() {

        if (agreementData != null) {

            if (inflatedView != null && webView != null) {
                // Every pass starts from the disabled grey state, so only the branches below can
                // re-enable the button.
                acceptButton.setTextColor(mainAct.getResources().getColor(R.color.gray_80p));
                acceptButton.setEnabled(false);
                if (isReadRequired()) {

                    // Before the load nothing enables the button; a later
                    // setDidFinishLoading(true) re-enters this method.
                    if (isWebViewDidLoad()) {

                        mainAct.hideError();
                        int webViewHeight = webView.getHeight();
                        View webViewParent = (View) webView.getParent();
                        int webViewParentHeight = webViewParent.getHeight();
                        // A parent taller than the web view means the whole page is already
                        // visible, e.g. parent 800 px and web view 600 px enables at once;
                        // otherwise acceptance waits for onBottomReached.
                        if (webViewParentHeight > webViewHeight) {
                            enableAcceptButton();
                        } else {
                            webView.setScrollCallback(new ObservableWebView.ScrollCallback() {
                                @Override
                                public void onBottomReached() {
                                    enableAcceptButton();
                                }
                            });
                        }

                        mainAct.showError(readRequiredHelpText());
                    }
                } else {
                    enableAcceptButton();
                }

            }

            String fileUrl = null;
            if (agreementData.containsKey("file_url")) {
                fileUrl = (String) agreementData.get("file_url");
            }
            // A missing key, null or empty URL all count as not found, and the button is still
            // enabled so the user can proceed; the null check covers views that were never found.
            if(fileUrl == null || fileUrl.isEmpty()) {
                mainAct.showError(ApiInstance.activityHelper.getLocalizedString("File not found"));
                if (acceptButton != null) {
                    enableAcceptButton();
                }
            }

            if (agreementData.containsKey("agreement_name")) {
                String agreementName = (String) agreementData.get("agreement_name");

                // The existing title is kept when the name is missing or empty.
                if (agreementName != null && !agreementName.isEmpty() && webViewTitle != null) {
                    webViewTitle.setText(agreementName);
                }
            }
        }
    }

    /**
     * Custom help text is used when non-empty; otherwise the localized default is returned.
     */
    public String readRequiredHelpText(){
        if(readRequiredHelpText != null && !readRequiredHelpText.isEmpty()){
            return readRequiredHelpText;
        }else{
            return ApiInstance.activityHelper.getLocalizedString("Please review the agreement completely before accepting");
        }
    }

    private void enableAcceptButton() {
        acceptButton.setTextColor(mainAct.getResources().getColor(R.color.webview_button_color));
        acceptButton.setEnabled(true);
    }

    public boolean isReadRequired(){
        boolean res = false;
        if (agreementData != null && agreementData.containsKey("action_code")) {
            String actionCode = (String) agreementData.get("action_code");
            // Both substrings must appear somewhere and case matters: "ReadRequired" or "Required
            // Read" match, "Read" alone does not. A missing key gives false.
            if(actionCode.contains("Read") && actionCode.contains("Required")){
                res = true;
            }
        }
        return res;
    }

}
