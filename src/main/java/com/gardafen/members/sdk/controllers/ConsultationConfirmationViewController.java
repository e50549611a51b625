/*
 * Fills the confirmation screen's fields from the current request's parameters before the base
 * class renders them. When the hidden cost is positive, a raw card number is masked to its last
 * four digits, or the card field shows "Paypal" if a PayPal token is present; when the cost is not
 * positive, the card title is blanked. When the request is rebuilt, request_date is dropped for
 * on-demand visits and provider_id is dropped when it reads "Next Available". On success, a
 * response marked as coming from the message room goes to every MessageRoomViewController on the
 * navigation stack and the modal is hidden; any other response goes to the base class.
 */
package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;

import java.util.Stack;

public final class ConsultationConfirmationViewController extends BaseViewController {

  public static final String NAME = "ConsultationConfirmationViewController";

  /**
   * True only when the request has a "mode" parameter equal to "OND"; a missing key gives false.
   */
  public Boolean isOnDemandVisit() {
    boolean isOnDemand = false;

    if ((urlRequest.params.containsKey("mode")) && (urlRequest.params.get("mode").equals("OND"))) {
      isOnDemand = true;
    }
    return isOnDemand;
  }

  @Override
  public void setupScreenWithData(Screen screenData) {
    // Price stays 0 when the hidden "cost" field is missing, empty or not a number, so such a
    // visit takes the free branch below.
    float price = 0.0f;
    Field priceField = Field.getFieldByName(screenData.hiddenFields, "cost");
    if ((priceField != null) && (!priceField.text.isEmpty())) {
      try {
        price = Float.parseFloat(priceField.text);
      } catch (Exception ignored) {
      }
    }

    for (Field field : screenData.fields) {
      // The value is looked up under the field's incoming name, before any rename below.
      Object o = urlRequest.params.get(field.name);

      if (field.name.equals("tmp_card_number")) {
        field.name = "cc_info.masked_card_number";
      }
      if (field.name.contains("masked_card_number")) {
        if (price > 0.0f) {
          if (urlRequest.params.containsKey("paypal_token") && !urlRequest.params.get("paypal_token").toString().isEmpty()) {
            o = "Paypal";
          } else {
            // Only raw numbers longer than four characters are masked, and "XX" marks a value as
            // already masked. For a 16-digit value, substring(12, 16) keeps the last four digits,
            // giving "XXXX" plus those digits; the field is then named tmp_card_number again.
            if ((o != null) && !o.toString().contains("XX") && o.toString().length() > 4) {
              int size = o.toString().length();
              o = "XXXX" + o.toString().substring(size - 4, size);
              field.name = "tmp_card_number";
            }
          }
        } else {
          field.title = "";
        }
      }

      if (o != null) {
        if (field.name.equals("health_category")) {
          o = ApiInstance.activityHelper.getLocalizedString((String) o);
        }
        if (field.name.equals("communication_method")) {
          o = ApiInstance.activityHelper.getLocalizedString((String) o);
        }
      }

      // Non-String parameters leave the field's existing text unchanged.
      if (o instanceof String) {
        field.text = (String) o;
      }
    }
    // Runs after the loop so the base class works with the filled and renamed fields.
    super.setupScreenWithData(screenData);
  }

  @Override
  public URLRequest buildURLRequest() {
    URLRequest urlRequest = super.buildURLRequest();

    if ((urlRequest.params.containsKey("request_date")) && isOnDemandVisit()) {
      // request_date is not sent for on-demand visits
      urlRequest.params.remove("request_date");
    }

    // Removing provider_id param in case of "Next Available".
    if ((urlRequest.params.containsKey("provider_id")) && (urlRequest.params.get("provider_id").toString().equals("Next Available"))) {
      urlRequest.params.remove("provider_id");
    }
    return urlRequest;
  }

  @Override
  public void actionSuccessCompletion(final URLResponse urlResponse) {
    if (MessageRoomViewController.isFromMessageRoom(urlResponse.responseJSON)) {
      Stack<BaseViewController> controllers = mainAct.navigationController.controllers;
      // Every matching controller on the stack is notified, not only the top one.
      for (int i = 0; i < controllers.size(); i++) {
        BaseViewController controller = controllers.get(i);
        if (controller instanceof MessageRoomViewController) {
          ((MessageRoomViewController) controller).onRescheduleDateConfirmed(urlResponse.responseJSON);
        }
      }
      mainAct.navigationController.hideModalScreen();
    } else {
      super.actionSuccessCompletion(urlResponse);
    }
  }
}
