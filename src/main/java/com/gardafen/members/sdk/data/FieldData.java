/*
 * Turns a field's JSON field data into header text, a list of header actions and a list of message
 * details. The constructor sets field and the raw JSON first, then reads the header strings and
 * hands each array to a parse method. Each method turns the array into objects and skips elements
 * it cannot read.
 */
package com.gardafen.members.sdk.data;

import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.ScreenParser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FieldData {
  public String headerSubtitle;
  public String headerTitle;
  public Field field;
  public JSONObject rawFieldData;
  public ArrayList<ConsultationAction> actions;
  public ArrayList<MessageDetail> details;

  public FieldData() {}

  public FieldData(JSONObject fieldDataObj, Field field) {
    // With a null field the constructor returns early, so every member, including the actions and
    // details lists, stays null.
    if (field == null) {
      return;
    }
    this.rawFieldData = fieldDataObj;
    this.field = field;

    // optString gives "" when the key is missing, so the header strings are never null after this
    // point.
    headerSubtitle = fieldDataObj.optString("header_subtitle");
    headerTitle = fieldDataObj.optString("header_title");

    JSONArray actionsArr = fieldDataObj.optJSONArray("header_action_fields");
    actions = parseActions(actionsArr);

    JSONArray messageDetailsArr = fieldDataObj.optJSONArray("header_details");
    details = parseMessageDetails(messageDetailsArr);
  }

  /**
   * A null array gives an empty list. The catch here only sees elements that are not JSON objects,
   * because ConsultationAction catches its own parse errors.
   */
  public ArrayList<ConsultationAction> parseActions(JSONArray consultationActionsArr) {
    ArrayList<ConsultationAction> actions = new ArrayList<>();

    if (consultationActionsArr != null) {
      for (int i = 0; i < consultationActionsArr.length(); i++) {
        try {
          JSONObject JSONConsultationAction = consultationActionsArr.getJSONObject(i);
          ConsultationAction action = new ConsultationAction(JSONConsultationAction);
          actions.add(action);
        } catch (JSONException e) {
          Logger.TDLogE(this, "Failed to parse field data action.");
        }
      }
    }
    return actions;
  }

  /**
   * Must run after field is known; the constructor assigns this.field before calling it.
   */
  public ArrayList<MessageDetail> parseMessageDetails(JSONArray messageDetailsArr) {
    // A null array gives an empty list; an element that fails to parse is logged and skipped, and
    // the rest are still read.
    ArrayList<MessageDetail> details = new ArrayList<>();

    if (messageDetailsArr != null) {
      for (int i = 0; i < messageDetailsArr.length(); i++) {
        try {
          JSONObject JSONMessageDetail = messageDetailsArr.getJSONObject(i);
          MessageDetail messageDetail = new MessageDetail(JSONMessageDetail, field);
          details.add(messageDetail);
        } catch (JSONException e) {
          Logger.TDLogE(this, "Failed to parse message detail.");
        }
      }
    }
    return details;
  }

  public JSONObject getRawFieldData() {
    return rawFieldData;
  }

  @Override public String toString() {
    return "FieldData{" +
        "field=" + field +
        ", headerSubtitle='" + headerSubtitle + '\'' +
        ", headerTitle='" + headerTitle + '\'' +
        ", actions=" + actions +
        ", details=" + details +
        '}';
  }

  /**
   * A non-static inner class, so each instance is tied to its enclosing FieldData.
   */
  public class ConsultationAction {
    String name;
    String title;
    String leftImage;
    String textColor;
    Action action;
    JSONObject jsonObject;

    /**
     * Reads in order: name, title and textColor are required, while leftImage falls back to "". If
     * name is missing, everything after it stays null, yet the object is still returned and added
     * to the list.
     */
    ConsultationAction(JSONObject fieldConsultationAction) {
      try {
        jsonObject = fieldConsultationAction;
        name = fieldConsultationAction.getString("name");
        title = fieldConsultationAction.getString("title");
        leftImage = fieldConsultationAction.optString("leftImage");
        textColor = fieldConsultationAction.getString("textColor");
        action = ScreenParser.parseAction(fieldConsultationAction.getJSONObject("action"));
      } catch (JSONException e) {
        Logger.TDLogE(this, "Failed to parse consultation action.");
      }
    }

    public Action getAction() {
      return action;
    }

    public String getName() {
      return name;
    }

    public String getTitle() {
      return title;
    }

    public String getLeftImage() {
      return leftImage;
    }

    public String getTextColor() {
      return textColor;
    }

    public JSONObject getJsonObject() {
      return jsonObject;
    }

    @Override public String toString() {
      return "ConsultationAction{" +
          "action=" + action +
          ", name='" + name + '\'' +
          ", title='" + title + '\'' +
          ", leftImage='" + leftImage + '\'' +
          ", textColor='" + textColor + '\'' +
          '}';
    }
  }
}
