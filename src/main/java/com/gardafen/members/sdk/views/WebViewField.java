/*
 * Shows a form field as an embedded web page and passes messages from that page back to the form's
 * controller. The constructor loads the field's text as a URL. After each page finishes loading,
 * injected script forwards window message events to the "Android" bridge and reports the
 * document's scroll height. The bridge resizes the view to that height on the UI thread. It also
 * matches each message's action name against action lists read from field_data.message_catch and
 * sends every matching action to the controller. A request to open a new window becomes an openUrl
 * action only when the current page URL contains an allowed entry.
 */
package com.gardafen.members.sdk.views;

import android.app.Activity;
import android.os.Message;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.FieldValueHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebViewField extends WebView implements FieldValueHandler {
    public static String TYPE = "webViewField";

    private Field field;
    /**
     * Filled from field_data.message_catch.action when the bridge is built; it stays empty when
     * that path is absent, and then receiveMessage drops every message.
     */
    private JSONArray storedActionsArray = new JSONArray();
    BaseViewController vc;

    /**
     * Builds the view, inserts it into root at index, then applies the field's layout parameters;
     * returns true whenever no exception is thrown.
     */
    public static boolean create(Activity activity, ViewGroup root, Field field, int index, BaseViewController controller) {
        WebViewField view = new WebViewField(activity, controller, field);
        UIFactory.Helpers.addToRootView(view, root, index);
        UIFactory.Helpers.applyFieldLayoutParams(activity, field);
        return true;
    }

    public WebViewField(Activity activity, BaseViewController vc, Field field) {
        super(activity);
        // Starts at full width and height; the bridge's resize later replaces these params with
        // the page's measured content height.
        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        this.field = field;
        // Back-reference used by resize, which sets layout params through field.view, that is,
        // this view.
        field.view = this;
        this.vc = vc;

        this.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs after every page load. It first hooks a message listener on window.parent
                // so posted messages reach receiveMessage as JSON strings; for a top-level page,
                // window.parent is the page's own window. It then reports scrollHeight so resize
                // can fit the view to the content.
                view.loadUrl("javascript:(function() {" +
                        "window.parent.addEventListener ('message', function(event) { " +
                        "Android.receiveMessage(JSON.stringify(event.data));" +
                        "});})()");
                view.loadUrl("javascript:Android.resize(document.documentElement.scrollHeight)");
                super.onPageFinished(view, url);
            }
        });
        this.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // Entries in field_data.allow_open_external_url are substrings, and the first one
                // contained in the current page URL turns that URL into an openUrl action for the
                // controller. For example, the entry "checkout" matches a page whose URL contains
                // "/checkout/".
                Object fieldData = WebViewField.this.field.data.get("field_data");
                if(fieldData instanceof JSONObject) {
                    try {
                        JSONArray json = ((JSONObject) fieldData).getJSONArray("allow_open_external_url");
                        if (json instanceof JSONArray) {
                            for (int i = 0; i < json.length(); i++) {
                                String url = json.getString(i);
                                if (view.getUrl().contains(url)) {
                                    Action action = new Action();
                                    action.type = "openUrl";
                                    action.value = view.getUrl();
                                    vc.handleAction(action, WebViewField.this.field);
                                    // Returning false tells WebView that no new window was
                                    // created, so resultMsg is never sent.
                                    return false;
                                }
                            }
                        }
                    } catch (JSONException ex) {
                        // Reached when allow_open_external_url is missing or is not an array; like
                        // the no-match path below, it returns true.
                        return true;
                    }
                }

                return true;
            }
        });
        WebSettings settings = this.getSettings();
        // JavaScript and multiple-window support must stay on, because the injected scripts, the
        // Android bridge and onCreateWindow all depend on them.
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);
        // The name "Android" must match the calls in the scripts injected by onPageFinished.
        this.addJavascriptInterface(new WebBridgeInterface(this), "Android");
        loadWebUrl(field.text);
    }

    /**
     * Loads the page the field names; subclasses prepare the load first.
     */
    protected void loadWebUrl(String url) {
        this.loadUrl(url);
    }

    @Override
    public Field getField() {
        return field;
    }

    @Override
    public void conditionalFieldAction() { }

    @Override
    public int getBottomMargin() {
        return 0;
    }

    /**
     * This field holds no form value: getFieldValue returns null and setFieldValue ignores its
     * input.
     */
    @Override
    public Object getFieldValue() {
        return null;
    }

    @Override
    public void setFieldValue(Object value) { }

    @Override
    public void onConfigurationChanged() { }

    /**
     * If the input starts with a quote, drops its first and last characters, then deletes every
     * backslash. For example, "{\"action\":\"go\"}" becomes {"action":"go"}. Backslashes inside
     * string values are removed as well.
     */
    private String fixTextForJsonParsing(String inputString) {
        String finalString = "";
        //remove surrounding quotes if present
        if(inputString.startsWith("\"")) {
            finalString = inputString.substring(1);
            finalString = finalString.substring(0,(finalString.length() - 1));
        } else {
            finalString = inputString;
        }
        //remove backslashes
        return finalString.replaceAll("\\\\","");
    }

    /**
     * Checks every stored entry whose value equals actionName, so duplicate entries each fire. For
     * each of that entry's actions it builds an Action of the given type and value, with data set
     * to {data: {action: type, data: message.data}}, and passes it to the controller. A missing
     * value, actions, type or value key, or a message without a data object, throws JSONException
     * and stops any remaining actions.
     */
    private void handleActionIfPresent(String actionName, JSONObject jsonObject) throws JSONException {
        for (int index = 0; index < storedActionsArray.length(); index++) {
            JSONObject action = storedActionsArray.getJSONObject(index);
            String actionValue = action.getString("value");
            if (actionValue.equals(actionName)) {
                JSONArray actions = action.getJSONArray("actions");
                for (int i = 0; i < actions.length(); i++) {
                    JSONObject actionData = actions.getJSONObject(i);
                    Action gardafenAction = new Action();
                    gardafenAction.type = actionData.getString("type");
                    gardafenAction.value = actionData.getString("value");
                    JSONObject actionValues = new JSONObject();
                    actionValues.put("action", gardafenAction.type);
                    actionValues.put("data", jsonObject.getJSONObject("data"));
                    gardafenAction.data = new JSONObject().put("data", actionValues);
                    vc.handleAction(gardafenAction, field);
                }
            }
        }
    }

    /**
     * When message_catch or its action array is missing or has the wrong type, the JSONException
     * is ignored and the previous array is kept.
     */
    private void storeDataActions() {
        Object fieldData = field.data.get("field_data");
        if (fieldData instanceof JSONObject) {
            try {
                storedActionsArray = ((JSONObject) fieldData).getJSONObject("message_catch").getJSONArray("action");
            } catch (JSONException ignored) { }
        }
    }

    private class WebBridgeInterface {
        WebViewField webViewField;
        public WebBridgeInterface(WebViewField aView) {
            webViewField = aView;
            storeDataActions();
        }

        @JavascriptInterface
        public void receiveMessage(String data) {
            String json = fixTextForJsonParsing(data);
            // Drops the message when no actions are configured or the cleaned text is empty;
            // malformed JSON, or a message without an action string, is ignored silently.
            if( (storedActionsArray.length() > 0) && (!json.isEmpty())) {
                try {
                    final JSONObject jsonObject = new JSONObject(json);
                    final String actionName = jsonObject.getString("action");
                    handleActionIfPresent(actionName, jsonObject);
                } catch (JSONException e) {
                }
            }
        }

        @JavascriptInterface
        public void resize(final float height) {
                // Layout changes must happen on the UI thread. The CSS pixel height is scaled by
                // display density, so 500 at density 2.75 gives 1375 px; both horizontal margins
                // come from a dimension resource.
                MainActivity.mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (height * getResources().getDisplayMetrics().density));
                        layoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin),0, getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin),0);
                        field.view.setLayoutParams(layoutParams);
                    }
                });
        }

    }
}
