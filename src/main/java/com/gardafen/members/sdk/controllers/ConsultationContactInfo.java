/*
 * Sets the "email" request parameter after the base class builds the request. It uses the
 * patient's email field, the first additional participant's email field, or both. With only the
 * participant's field, email_notification is also sent as "0"; with neither field, only
 * email_notification "0" is sent. With both fields, the two texts are joined, so "a" and "b" give
 * "a & b".
 */
package com.gardafen.members.sdk.controllers;

import android.view.View;

import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.views.FormTextFieldContainer;

public final class ConsultationContactInfo extends BaseViewController {
  public static final String NAME = "ConsultationContactInfo";

  @Override
  public URLRequest buildURLRequest() {
    URLRequest urlRequest = super.buildURLRequest();
    // at least one of the email fields is present
    if (fields.containsKey("email_notification") ||
        fields.containsKey("additional_participants.0.email_notification")) {

      if (fields.containsKey("email_notification") &&
          !fields.containsKey("additional_participants.0.email_notification")) {
        // 1 default email
        View fieldView = fields.get("email_notification");
        // If the view is not a text container, no email parameter is added.
        if (fieldView != null && fieldView instanceof FormTextFieldContainer) {
          urlRequest.params.put("email", ((FormTextFieldContainer) fieldView).text);
        }
      } else if (!fields.containsKey("email_notification") &&
          fields.containsKey("additional_participants.0.email_notification")) {

        // 1 additional participant email
        urlRequest.params.put("email_notification", "0");
        View fieldView = fields.get("additional_participants.0.email_notification");
        if (fieldView != null && fieldView instanceof FormTextFieldContainer) {
          urlRequest.params.put("email", ((FormTextFieldContainer) fieldView).text);
        }

      } else {
        // both emails present
        View fieldView1 = fields.get("email_notification");
        View fieldView2 = fields.get("additional_participants.0.email_notification");
        // Both views must be text containers; if either is not, no email parameter is set.
        if (fieldView1 != null && fieldView1 instanceof FormTextFieldContainer && fieldView2 != null && fieldView2 instanceof FormTextFieldContainer) {
          String value = ((FormTextFieldContainer) fieldView1).text + " & " + ((FormTextFieldContainer) fieldView2).text;
          urlRequest.params.put("email", value);
        }
      }
    } else {
      // no emails
      urlRequest.params.put("email_notification", "0");
    }
    return urlRequest;
  }

}
