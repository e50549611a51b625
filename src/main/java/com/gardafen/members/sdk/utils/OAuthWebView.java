/*
 * Drives a hidden WebView through a web login form and collects OAuth tokens from the final
 * redirect. The constructor reads credentials, form element ids and URL substring conditions from
 * a JSON object, loads the start URL and starts a 20-second timeout. Each finished page goes to
 * onJSEvaluated, which reads the page's error element and then does one of four things: fails,
 * switches to change-password state, injects JavaScript that fills and submits the login form, or
 * parses access and refresh tokens from the URL fragment and saves them. Results go to the
 * OnOauthLogin callback, and onFailure also detaches the view from rootView.
 */
package com.gardafen.members.sdk.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;

import java.net.URI;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OAuthWebView extends WebView {

   /**
    * Parent the view attaches itself to; onFailure removes the first OAuthWebView child it finds
    * here.
    */
   private ViewGroup rootView;
    /**
     * Receives login results; changePassword replaces it with the callback passed there.
     */
    private OnOauthLogin completionFunc;
    /**
     * Posts timeoutAction; each removeCallbacksAndMessages(null) on it cancels the pending
     * timeout.
     */
    private Handler handler;
    private MainActivity mainAct;
    /**
     * Counts finished page loads; onJSEvaluated compares it with maxRedirects, and changePassword
     * decrements it.
     */
    private int redirectsCount;

    /**
     * When false, failures are only logged and reported to the callback, with no error shown to
     * the user.
     */
    private boolean showErrors = true;

    /**
     * URL substrings; a page whose URL contains any one of them ends the login as a failure.
     */
    private JSONArray stopConditions;
    /**
     * URL substrings; a URL containing all of them is treated as the final redirect and tokens are
     * read from it.
     */
    private JSONArray conditions;
    /**
     * -1 means unset, which makes the constructor reject the parameters.
     */
    private int maxRedirects = -1;

    /**
     * Element ids spliced into getElementById calls in the injected JavaScript.
     */
    private String formElementUsername = "";
    private String formElementPassword = "";
    private String formElementLoginButton = "";
    private String formElementError = "";

    /**
     * URL substring that marks the change-password page; empty disables that branch.
     */
    private String formElementChangePasswordUrlMatch = "";
    private String formElementChangePassword = "";
    private String formElementChangePasswordConfirm = "";
    private String formElementChangePasswordSubmit = "";
    /**
     * Class name; the first element with it holds the change-password error text.
     */
    private String formElementChangePasswordErrorClass = "";

    private String username = "";
    private String password = "";

    /**
     * Set once the change-password page is reached; nothing here clears it.
     */
    public boolean stateChangePassword;

    /**
     * Runs 20 seconds after the last setTimeOutAction call: stops loading and fails with view
     * removal.
     */
    private Runnable timeoutAction = () -> {
        stopLoading();
        onFailure("webview loading timeout", true);
    };

    /**
     * Creates a plain view with no login flow; handler, rootView and the callback stay null.
     */
    public OAuthWebView(Context context) {
        super(context);
    }

    public OAuthWebView(MainActivity mainAct, String url, JSONObject oauthParams, ViewGroup rootView, boolean showErrors, OnOauthLogin completionFunc) {
        super(mainAct);

        this.rootView = rootView;
        this.completionFunc = completionFunc;
        this.mainAct = mainAct;
        this.showErrors = showErrors;

        // Created before validation because onFailure uses it; bound to the calling thread's
        // looper, so the timeout runs on that thread.
        handler = new Handler();

        // Zero size keeps the view invisible while it is attached to rootView and loading.
        setLayoutParams(new ViewGroup.LayoutParams(0, 0));

        username = oauthParams.optString("username");
        password = oauthParams.optString("password");

        formElementUsername = oauthParams.optString("form_element_username");
        formElementPassword = oauthParams.optString("form_element_password");
        formElementLoginButton = oauthParams.optString("form_element_login_button");
        formElementError = oauthParams.optString("form_element_error");

        formElementChangePasswordUrlMatch = oauthParams.optString("oauth_change_password_url_match");
        formElementChangePassword = oauthParams.optString("form_element_change_password");
        formElementChangePasswordConfirm = oauthParams.optString("form_element_change_password_confirm");
        formElementChangePasswordSubmit = oauthParams.optString("form_element_change_password_submit");
        formElementChangePasswordErrorClass = oauthParams.optString("form_element_change_password_error_class");

        maxRedirects = oauthParams.optInt("max_redirects", -1);
        stopConditions = oauthParams.optJSONArray("stop_conditions");
        conditions = oauthParams.optJSONArray("conditions");

        // optString yields an empty string and optInt the -1 default for absent keys, so these
        // checks catch missing entries; formElementError is not required.
        if (username.isEmpty() ||
                password.isEmpty() ||
                formElementUsername.isEmpty() ||
                formElementPassword.isEmpty() ||
                formElementLoginButton.isEmpty() ||
                conditions == null || conditions.length() == 0 ||
                stopConditions == null ||
                maxRedirects == -1) {
            // Fails before the WebView is configured, attached or given any URL.
            onFailure("error processing oauth params", true);
            return;
        }

        setWebChromeClient(new WebChromeClient());

        // Clears stored SSL choices, cache and form data so state from an earlier login does not
        // carry over.
        clearSslPreferences();
        clearCache(true);
        clearFormData();

        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setAppCacheEnabled(false);
        getSettings().setLoadsImagesAutomatically(false);
        getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Clears every cookie in the app's WebView cookie store, so the login starts without an
        // existing session.
        clearCookies(mainAct);

        setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // A null URL is ignored without restarting the timeout or counting a page.
                if (url == null)
                    return;
                // Restarts the 20-second timeout on every finished page.
                setTimeOutAction();
                Logger.TDLogI(this, "oauth redirect, url: " + url);
                // evaluateJavascript hands back a JSON-encoded result, or the text null when the
                // element is missing; below KitKat no error check is made.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    evaluateJavascript("document.getElementById('" + formElementError + "').textContent;", result -> onJSEvaluated(result, url));
                else
                    onJSEvaluated(null, url);
                // On KitKat and later the callback runs after this increment, so the first page is
                // checked with a count of 1; below KitKat onJSEvaluated runs first and sees 0.
                redirectsCount++;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only main-frame errors fail the login; failed subresources are ignored.
                if (request.isForMainFrame())
                    onFailure("web resource error", true);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The default implementation cancels the load, then the login fails with view
                // removal.
                super.onReceivedSslError(view, handler, error);
                onFailure("ssl error", true);
            }

            // Returning false lets the WebView follow each redirect itself, so every target page
            // reaches onPageFinished.
            @TargetApi(Build.VERSION_CODES.N)
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return false;
            }
        });

        rootView.addView(this);
        // The view is attached before loading, and the timeout starts as soon as the first load is
        // requested.
        loadUrl(url);
        setTimeOutAction();
    }

    private void setTimeOutAction() {
        // Drops any pending timeout, and any other message on this handler, before posting a fresh
        // one.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(timeoutAction, 20 * 1000);
    }

    private void clearCookies(Context context) {
        // API 22 and later clear cookies through CookieManager and flush them to storage; older
        // versions go through CookieSyncManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private static String escapeJs(String value) {
        // Backslashes are doubled first, so the backslash added before each quote is not doubled
        // again; for example a'b becomes a\'b.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Decides the next step for a finished page. Any error text other than "null" fails without
     * view removal. Otherwise the checks run in a fixed order: redirect limit, stop conditions,
     * change-password URL, then whether all conditions are met. The first that applies wins, so a
     * URL matching both a stop condition and every condition is still a failure.
     */
    private void onJSEvaluated(String error, String url) {
        // The literal string "null" is what evaluateJavascript returns when the element or its
        // text is absent, so it counts as no error.
        if (error != null && !error.equals("null")) {
            if (showErrors)
                mainAct.showError(ApiInstance.activityHelper.getLocalizedString("Incorrect Username or Password"));

            onFailure(error, false);
        } else {
            // Example: with max_redirects 3 on KitKat or later, the third finished page fails here
            // before any token check.
            if (redirectsCount >= maxRedirects) {
                onFailure("oauth max redirects count reached", true);
            } else if (anyConditionMet(url, stopConditions)) {
                onFailure("oauth stop condition detected", true);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !formElementChangePasswordUrlMatch.isEmpty() && url.contains(formElementChangePasswordUrlMatch)) {
                // The timeout is cancelled so the page can wait for changePassword; the page's
                // error text decides the callback flags.
                stateChangePassword = true;
                handler.removeCallbacksAndMessages(null);

                evaluateJavascript("document.getElementsByClassName('" + formElementChangePasswordErrorClass + "')[0].textContent;", response -> {
                    Logger.TDLogI(this, formElementChangePasswordErrorClass + " element value: " + response);
                    // Error text is shown and reported as a failure; otherwise the callback gets
                    // changePassword true, so the caller can supply a new password through
                    // changePassword.
                    if (response != null && !response.isEmpty() && !response.equals("null")) {
                        ApiInstance.activityHelper.logException(new Exception("OAuthFailed: " + response));
                        if (showErrors)
                            mainAct.showError(response.replace("\"", ""));
                        if (completionFunc != null)
                            completionFunc.onCompletion(false, false);
                    } else {
                        completionFunc.onCompletion(false, true);
                    }
                });

            } else if (!allConditionsMet(url, conditions)) {
                StringBuilder injectedJs = new StringBuilder();
                injectedJs.append("javascript:");
                injectedJs.append("var eUsername = document.getElementById('")
                        .append(formElementUsername)
                        .append("').value='")
                        .append(escapeJs(username))
                        .append("'; ");
                injectedJs.append("var ePassword = document.getElementById('")
                        .append(formElementPassword)
                        .append("').value='")
                        .append(escapeJs(password))
                        .append("'; ");
                injectedJs.append("var eLoginButton = document.getElementById('")
                       .append(formElementLoginButton)
                        .append("').click();");
                // loadUrl percent-decodes javascript: URLs, so a literal % is encoded as %25; a
                // password such as 50%off therefore reaches the field unchanged.
                loadUrl(injectedJs.toString().replace("%", "%25"));
            } else {
                handler.removeCallbacksAndMessages(null);

                try {
                    URI uri = new URI(url);
                    // Tokens come from the fragment split on &; for example
                    // #access_token=abc&refresh_token=def gives token abc and refreshToken def. A
                    // URL with no fragment makes getFragment null and ends in the catch.
                    String[] parts = uri.getFragment().split("&");

                    String token = "";
                    String refreshToken = "";

                    for (String part : parts)
                        if (part.startsWith("refresh_token="))
                            refreshToken = part.replace("refresh_token=", "");
                        else if (part.startsWith("access_token="))
                            token = part.replace("access_token=", "");

                    // Both tokens are required; a missing one fails with view removal.
                    if (token.isEmpty() || refreshToken.isEmpty()) {
                        onFailure("error retrieving oauth tokens", true);
                        return;
                    }

                    ApiInstance.setPref("pref_did_log_in", true);

                    Logger.TDLogI(this, "oauth login success");

                    JSONObject object = new JSONObject();
                    object.put("jwt_token", token);
                    object.put("refresh_token", refreshToken);
                    ApiInstance.gardafenAPI.saveCredentialWithOauth(object);

                    // On success the view is not removed from rootView.
                    completionFunc.onCompletion(true, false);
                } catch (Exception e) {
                    onFailure("error parsing oauth response", true);
                }
            }
        }
    }

    /**
     * Logs and tracks the reason, cancels the timeout, detaches the first OAuthWebView child of
     * rootView, then passes removeWebview as the first callback argument and false as the second.
     */
    private void onFailure(String error, boolean removeWebview) {
        Logger.TDLogE(this, "oauthFallback, reason: " + error);

        if (ApiInstance.activityHelper != null)
            ApiInstance.activityHelper.trackEvent("Oauth login fallback", error, "");

        handler.removeCallbacksAndMessages(null);

        // Removes only the first OAuthWebView found, which need not be this instance if rootView
        // holds several.
        for (int i = 0; i < rootView.getChildCount(); i++) {
            if (rootView.getChildAt(i) instanceof OAuthWebView) {
                rootView.removeViewAt(i);
                break;
            }
        }
        if (completionFunc != null)
            completionFunc.onCompletion(removeWebview, false);
    }

    /**
     * An empty array counts as all met; the constructor rejects an empty conditions array.
     */
    private boolean allConditionsMet(String url, JSONArray conditions) {
        for (int i = 0; i < conditions.length(); i++)
            if (!url.contains(conditions.optString(i)))
                return false;
        return true;
    }

    /**
     * An empty stop_conditions array never matches.
     */
    private boolean anyConditionMet(String url, JSONArray conditions) {
        for (int i = 0; i < conditions.length(); i++)
            if (url.contains(conditions.optString(i)))
                return true;
        return false;
    }

    /**
     * Fills the new password into both fields and sends an Enter keyup on the confirm field. Once
     * that script returns, it clicks the submit button by loading a javascript: URL. It expects
     * the change-password page to be loaded, as reported by onCompletion(false, true). The page
     * that follows goes through onPageFinished and reports to the new callback.
     */
    public void changePassword(String newPassword, OnOauthLogin onCompletion) {
        completionFunc = onCompletion;
        evaluateJavascript("document.getElementById('" + formElementChangePassword + "').value='" + escapeJs(newPassword) +
                "';document.getElementById('" + formElementChangePasswordConfirm + "').value='" + escapeJs(newPassword) +
                "';document.getElementById('" + formElementChangePasswordConfirm +
                "').dispatchEvent(new KeyboardEvent('keyup',{'key':'Enter'}));", result -> {
            StringBuilder injectedJs = new StringBuilder();
            injectedJs.append("javascript:var Submit = document.getElementById('").append(formElementChangePasswordSubmit).append("').click();");
            loadUrl(injectedJs.toString());
        });
        // Runs right away, before the submit, so the page load the submit triggers does not count
        // towards maxRedirects.
        redirectsCount--;
    }
}
