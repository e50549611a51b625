/*
 * Defines a persisted action with a type, a value, navigation step lists and a tracking key,
 * linked to its owning screen, field or notification. It answers whether the action goes over the
 * network and whether it is tracked. deepCopy clones the action for a new owner.
 */
package com.gardafen.members.sdk.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.gardafen.members.sdk.data.geofencing.Notification;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "actions")
public final class Action extends Model {
  public static final String VALUE_KEY = "value";
  public static final String TYPE_KEY = "type";
  public static final String URL_REQUEST_DATA_KEY = "url_request_data";

  public static final String TDActionNavPushViewController = "TDActionNavPushViewController";
  public static final String TDActionNavDismissDialog = "TDActionNavDismissDialog";
  public static final String TDActionNavDismissDialogAsync = "TDActionNavDismissDialogAsync";
  public static final String TDActionNavCloseModalScreen = "TDActionNavCloseModalScreen";
  public static final String TDActionNavShowHUD = "TDActionNavShowHUD";
  public static final String TDActionNavForwardActionField = "TDActionNavForwardActionField";
  public static final String TDActionNavForwardUrlRequestParams = "TDActionNavForwardUrlRequestParams";
  public static final String TDActionNavActivateSuggestionChip = "TDActionNavActivateSuggestionChip";
  public static final String TDActionNavHighlightSuggestionChip = "TDActionNavHighlightSuggestionChip";
  public static final String TDActionNavShowPlaceholderBubble = "TDActionNavShowPlaceholderBubble";

  @Column(name = "needsValidation") public boolean needsValidation;
  @Column(name = "type") public String type;
  @Column(name = "value") public String value;
  public JSONObject data;
  public ArrayList<String> preNavigation = new ArrayList<>();
  public ArrayList<String> postNavigation = new ArrayList<>();
  @Column(name = "trackingKey") public String trackingKey;

  @Column(name = "screen") public Screen screen;
  @Column(name = "field") public Field field;
  @Column(name = "notification") public Notification notification;

  @Column(name = "data") public byte[] dbData;
  @Column(name = "preNavigation") public String dbPreNavigation = "";
  @Column(name = "postNavigation") public String dbPostNavigation = "";
  @Column(name = "method") public String method;

  @Override public String toString() {
    return "Action{" +
        "type='" + type + '\'' +
        ", value='" + value + '\'' +
        '}';
  }

  public boolean isNetworkAction() {
    // Expects type to be non-null: only the types "url" and "alert_url" count as network actions,
    // compared case-sensitively.
    return type.equals("url") || type.equals("alert_url");
  }

  /**
   * Builds an unsaved Action whose screen and field come from the arguments, so a copied field can
   * own its own action.
   */
  public Action deepCopy(final Screen screen, final Field field) {
    final Action copy = new Action();

    if (this.data != null) {
        try {
            // Re-parsing the string form gives the copy its own JSONObject; if parsing throws,
            // copy.data stays null.
            copy.data = new JSONObject(this.data.toString());
        }catch (JSONException e) {
            //DO Nothing
        }
    }

    copy.needsValidation = this.needsValidation;
    copy.type = this.type;
    copy.value = this.value;
    // New lists mean edits to one action's navigation steps do not show up in the other.
    copy.preNavigation = new ArrayList<>(this.preNavigation);
    copy.postNavigation = new ArrayList<>(this.postNavigation);
    copy.trackingKey = this.trackingKey;
    copy.method = this.method;

    copy.field = field;
    copy.screen = screen;
    // The notification is not cloned, so both actions point to the same Notification object.
    copy.notification = this.notification;

    return copy;
  }

  public boolean shouldTrackAction() {
    // Both null and "" mean no tracking.
    return this.trackingKey != null && !this.trackingKey.isEmpty();
  }
}
