/*
 * Runs a payment screen that can pay through PayPal. Setup reads the price from the cost field and
 * wires the paypalButton field to showPaypal. showPaypal posts the payment in an AsyncTask, keeps
 * the returned token and opens the returned URL in a modal web view. When the web view redirects
 * with a PayerID, a background thread confirms success or cancel. On success, the button's own
 * action is replayed and buildURLRequest adds the stored token to that submission. When the
 * response comes from a message room, each MessageRoomViewController on the stack gets it instead
 * of the base handling.
 */
package com.gardafen.members.sdk.controllers.shared;

import android.net.UrlQuerySanitizer;
import android.os.AsyncTask;
import android.util.Pair;
import android.view.View;
import android.webkit.WebView;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.MessageRoomViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.views.CallToActionButton;
import com.gardafen.members.sdk.views.ClickActionListener;

import java.net.URL;
import java.util.HashMap;
import java.util.Stack;

import org.json.JSONObject;

public final class PaymentScreenViewController extends BaseViewController {

    public static final String NAME = "PaymentScreenViewController";

    /**
     * The Field behind the PayPal button view; its action is replayed once PayPal confirms the
     * payment.
     */
    private Field paypalButtonField;
    private View paypalButton;
    /**
     * Stays empty when the cost field is missing, is not a FieldValueHandler, or holds no String.
     */
    private String price = "";
    /**
     * Set from the lookup response and reset to empty when PayPal is cancelled.
     */
    private String paypalToken = "";

    @Override
    public void setupScreenWithData(Screen data) {

        super.setupScreenWithData(data);

        // manually get purchase amount from view
        View costField = fields.get("cost");
        if (costField != null && costField instanceof FieldValueHandler) {
            FieldValueHandler handler = (FieldValueHandler) costField;
            Object value = handler.getFieldValue();
            if (value != null && value instanceof String) {
                price = (String) value;
            }
        }

        paypalButton = fields.get("paypalButton");
        if (paypalButton != null && paypalButton instanceof FieldValueHandler) {
            FieldValueHandler value = (FieldValueHandler) paypalButton;
            paypalButtonField = value.getField();
            if (paypalButtonField != null) {
                paypalButtonField.setOnActionListener(new ClickActionListener() {
                    @Override
                    public void onFieldClicked(Field view) {
                        // show paypal web site
                        showPaypal();
                    }
                });
            }
        }

        // Removes paypal_token and cc_info.masked_card_number from the request parameters once the
        // screen is set up.
        voidPaymentKeys();
    }

    /**
     * Create paypal web session for user to verify purchase
     */
    public void showPaypal() {

        // callback pairs (ignore for now)
        HashMap callbacksAndParamName = new HashMap();
        // Sent as popup_event; neither entry is read back anywhere in this class.
        callbacksAndParamName.put("on_start", "tmp");
        callbacksAndParamName.put("on_complete", "tmp");

        HashMap paymentBodyFields = new HashMap();

        // Every flag is sent as a string; amount is the text taken from the cost field during
        // setup.
        paymentBodyFields.put("amount", price);

        paymentBodyFields.put("digital", "true");

        paymentBodyFields.put("mobile", "true");

        paymentBodyFields.put("recurring", "false");

        paymentBodyFields.put("popup", "false");

        paymentBodyFields.put("popup_event", callbacksAndParamName);

        // member_id is copied only when the request carries one, and logged_in_member_id is added
        // only when a user is signed in.
        if (urlRequest.params.containsKey("member_id"))
            paymentBodyFields.put("member_id", urlRequest.params.get("member_id"));

        // logged in member ID
        if (ApiInstance.currentUser != null) {
            paymentBodyFields.put("logged_in_member_id", ApiInstance.currentUser.getMemberID());
        }

        HashMap bodyParams = new HashMap();
        // The payment fields are nested under "payment", with commit set to Pay beside them.
        bodyParams.put("payment", paymentBodyFields);
        bodyParams.put("commit", "Pay");

        InitialPaypalLookupTask paypalWebTask = new InitialPaypalLookupTask();
        paypalWebTask.execute(bodyParams);
    }

    @Override
    public void actionSuccessCompletion(URLResponse response) {
        if (MessageRoomViewController.isFromMessageRoom(response.responseJSON)) {

            Stack<BaseViewController> viewControllers = mainAct.navigationController.controllers;
            // Every MessageRoomViewController on the navigation stack receives the response, not
            // only the top one, and then the modal is hidden.
            for (int i = 0 ; i < viewControllers.size(); i++) {
                BaseViewController vc = viewControllers.get(i);
                if (vc instanceof MessageRoomViewController) {
                    MessageRoomViewController messageRoomViewController = (MessageRoomViewController) vc;
                    messageRoomViewController.onBillingSuccess(response.responseJSON);
                }
            }

            mainAct.navigationController.hideModalScreen();

        } else {
            super.actionSuccessCompletion(response);
        }
    }

    @Override
    public void handleAction(Action action, Field field) {

        super.handleAction(action, field);

        // stop activity indicator on button if used
        if (paypalButton != null && paypalButton instanceof CallToActionButton) {
            ((CallToActionButton)paypalButton).stopActivityIndicatorView();
        }

        // Payment keys are cleared from the request parameters after each action, following the
        // base handling.
        voidPaymentKeys();
    }

    @Override
    public URLRequest buildURLRequest() {

        // The token is always added, because it starts empty and optString never yields null, so
        // an empty token is sent until a lookup succeeds.
        URLRequest request = super.buildURLRequest();

        // include a paypal token for validation
        if (paypalToken != null)
            request.params.put("paypal_token", paypalToken);

        return request;
    }

    /**
     * The cancel call runs on its own thread, and its result is not used.
     */
    private void paypalCancelPaymentWithToken() {
        Thread paypalThread = new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Object> paramsAndBody = new HashMap();
                paramsAndBody.put("token", paypalToken);
                ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.GET, "paypal/payments/cancel", paramsAndBody, false);
            }
        }, "td__paypalCancelPaymentWithToken");

        paypalThread.start();
    }

    private void paypalSuccessPaymentWithToken(final String payerId) {

        Thread paypalThread = new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Object> paramsAndBody = new HashMap();
                paramsAndBody.put("token", paypalToken);
                paramsAndBody.put("PayerID", payerId);
                // The success call runs off the main thread, so its result is posted to the
                // activity handler for the UI work below.
                final Pair<Boolean, ?> result = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.GET, "paypal/payments/success", paramsAndBody, false);

                activity.getHandler().post(new Runnable() {
                    public void run() {
                        // The modal is hidden whatever the outcome; only a successful call replays
                        // the button's action, otherwise an error is shown.
                        navigationController.hideModalScreen();
                        if (result.first) {

                            // start activity indicator on button if used
                            if (paypalButton != null && paypalButton instanceof CallToActionButton) {
                                ((CallToActionButton)paypalButton).startActivityIndicatorView();
                            }

                            // submit form now that paypal token exists
                            PaymentScreenViewController.this.handleAction(paypalButtonField.action, paypalButtonField);

                        } else {
                            activity.showError(ApiInstance.activityHelper.getLocalizedString("Something went wrong with Paypal. Please try again later or select a different payment method."));
                        }
                    }
                });
            }
        }, "td__paypalSuccessPaymentWithToken");

        paypalThread.start();
    }

    /**
     * Each key is removed only when present.
     */
    private void voidPaymentKeys() {
        if (urlRequest.params.containsKey("paypal_token"))
            urlRequest.params.remove("paypal_token");
        if (urlRequest.params.containsKey("cc_info.masked_card_number"))
            urlRequest.params.remove("cc_info.masked_card_number");
    }

    /**
     * Perform an asynchronous task to show the paypal web site
     */
    protected class InitialPaypalLookupTask extends AsyncTask<HashMap, Void, Pair<Boolean, ?>> {

        /**
         * Runs on the main thread before the network call and starts the button spinner.
         */
        @Override
        protected void onPreExecute() {
            if (paypalButton != null && paypalButton instanceof CallToActionButton) {
                ((CallToActionButton)paypalButton).startActivityIndicatorView();
            }
        }

        @Override
        protected Pair<Boolean, ?> doInBackground(HashMap... paypalBodyParams) {
            Thread.currentThread().setName("td__InitialPaypalLookupTask");
            final Pair<Boolean, ?> responseObject = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST,"paypal/payments", paypalBodyParams[0], false);
            return responseObject;
        }

        @Override
        protected void onPostExecute(Pair<Boolean, ?> result) {
            if (paypalButton != null && paypalButton instanceof CallToActionButton) {
                ((CallToActionButton) paypalButton).stopActivityIndicatorView();
            }

            // A failed lookup ends here once the spinner is stopped; no error is shown and no web
            // view opens.
            if (!result.first) {
                return;
            }

            JSONObject json = (JSONObject)result.second;
            // optString returns an empty string when a key is missing, so a response without a
            // token leaves paypalToken empty.
            final String requestURL = json.optString("request_url");
            paypalToken = json.optString("token");

            if (ApiInstance.activityHelper != null) {
                ApiInstance.activityHelper.trackScreen("Paypal");
            }

            navigationController.showWebViewModal(requestURL, new NavigationController.WebViewHandler() {
                @Override
                public void onViewInflated(View v) {
                    // The cancel button tells the server to cancel, closes the modal and clears
                    // the token, so the next request sends an empty paypal_token.
                    v.findViewById(R.id.modal_webview_cancel_button).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                                // mark paypal payment as cancelled
                                paypalCancelPaymentWithToken();

                            // remove modal webview
                            navigationController.hideModalScreen();

                            // cancel paypal token
                            paypalToken = "";
                        }
                    });
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {

                    // Only URLs carrying a PayerID query value are intercepted; all others return
                    // false and load normally in the web view.
                    boolean handled = false;
                    try {
                        // Check for the paypal success or cancel redirect which has the PayerID returned
                        URL pathURL = new URL(url);
                        UrlQuerySanitizer urlQuery = new UrlQuerySanitizer(url);
                        String payerId = urlQuery.getValue("PayerID");
                        if (payerId == null) {
                            return false;
                        }

                        // A path such as .../paypal/payments/success?PayerID=X takes the success
                        // branch; a PayerID URL whose path matches neither is still reported as
                        // handled, so it does not load.
                        boolean wasSuccess = pathURL.getPath().contains("paypal/payments/success");
                        boolean wasCancel = pathURL.getPath().contains("paypal/payments/cancel");

                        if (wasSuccess) {
                            paypalSuccessPaymentWithToken(payerId);
                        } else if (wasCancel) {
                                paypalCancelPaymentWithToken();
                            navigationController.hideModalScreen();
                            paypalToken = "";
                        }

                        handled = true;
                    } catch(Exception e) {
                        // if attempting to load bad url for some reason, then handle error here or button won't ever re-enable
                        Logger.TDLogE(this, " error in webview callback: "+e.getMessage());
                    }

                    // Stays false when parsing throws, e.g. a malformed URL, and the web view then
                    // loads the URL itself.
                    return handled;
                }

                // No page-load hooks are needed; both callbacks are empty.
                @Override
                public void onPageStarted(View v, WebView view, String url) {
                }

                @Override
                public void onPageFinished(View v, WebView view, String url) {
                }
            });
        }
    }

}
