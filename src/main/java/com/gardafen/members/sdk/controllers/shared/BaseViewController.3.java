package com.gardafen.members.sdk.controllers.shared;

import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.controllers.IFieldControllerActions;
import com.gardafen.members.sdk.controllers.MyGardafenViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Conditional;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.ui.IUIFactory;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.TouchEvent;
import com.gardafen.members.sdk.views.DrawableLinearLayout;
import com.gardafen.members.sdk.views.DropdownOptionsLayout;
import com.gardafen.members.sdk.views.FormCellWithSwitch;
import com.gardafen.members.sdk.views.FormRadioButtons;
import com.gardafen.members.sdk.views.FormTextFieldContainer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import org.json.JSONObject;

/**
 * Base controller for screens. Covers dropdown field insertion, conditional field lookup,
 * action tracking and notification actions.
 */
public class BaseViewController implements TouchEvent.TouchEventHandler, IFieldControllerActions {

	public MainActivity mainAct;

	public DrawableLinearLayout screenItemsContainer;
	public Screen screenData;

	public LinkedHashMap<String, View> fields = new LinkedHashMap<>();

	private IUIFactory uiFactory;

	public URLRequest urlRequest = new URLRequest();

	//
	// Dropdown methods
	//

	/**
	 * Inserts dropdown fields.
	 *
	 * @param fieldsToInsert   Fields to insert.
	 * @param topView          View below which the fields will be inserted. If null, they are inserted at the top.
	 * @param animated         Whether the fields are inserted through an expanding dropdown layout.
	 */
	private void insertDropdownFields(final List<Field> fieldsToInsert, final View topView, boolean animated) {

		// try to find out top view index
		int _topViewPos = 0;
		if (topView != null) {
			ViewParent _parent = topView.getParent();

			if (_parent != null) {
				View _container = (View) _parent;
				Object _containerMetaData = _container.getTag(R.id.container_key);

				// A parent tagged with container_key is a wrapper inside screenItemsContainer, so
				// the wrapper's index is used; otherwise topView is taken to be a direct child.
				// When no topView is given, or it is unattached, the position stays 0.
				if (_containerMetaData != null) {
					_topViewPos = screenItemsContainer.indexOfChild(_container);

				} else {
					_topViewPos = screenItemsContainer.indexOfChild(topView);
				}
			}
		}

		// check if these fields are already available
		for (Field _field : fieldsToInsert) {

			// If any of the fields is already on the screen, the whole insertion is skipped. This
			// keeps a repeated dropdown toggle from adding the same fields twice.
			Field _sameField = Field.getFieldByName(screenData.fields, _field.name);
			if (_sameField != null) {
				return;
			}
		}

		final int fTopViewPos = _topViewPos;

		// step 1: prepare the view the inserts are added to
		final LinearLayout _containerView;

		// Without animation the views go straight into the screen container, so the condition
		// upkeep runs now. With animation the same two calls wait until onExpanded, after the
		// views have been moved out of the temporary layout.
		if (!animated) {
			_containerView = screenItemsContainer;

			setLastFieldActionGo(); // for maintaining conditions
			onDropDownFieldsInserted(fieldsToInsert); // for maintaining conditions

		} else {
			final DropdownOptionsLayout _tempLayout = new DropdownOptionsLayout(mainAct);
			_tempLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			screenItemsContainer.addView(_tempLayout);

			// step 1.1: observe expand action
			_tempLayout.setOnLayoutActionsListener(new DropdownOptionsLayout.LayoutActionsListener() {
				@Override
				public void onMeasured() {

					// reorder this element right below the field that spawned it
					screenItemsContainer.removeView(_tempLayout);
					// The layout was first appended at the end so it could measure; once measured
					// it is moved to just after the spawning view (or its wrapping container).
					// With fTopViewPos 3 it lands at index 4.
					screenItemsContainer.addView(_tempLayout, fTopViewPos + 1); // +1 is to add option right below the current button
				}

				@Override
				public void onExpanded() {

					// step 2: move the inserted views from tempLayout into the screen container
					int _insertAtIndex = topView != null
							? fTopViewPos + 1
							: 0;

					int _layoutChildCount = _tempLayout.getChildCount();

					for (int i = 0; i < _layoutChildCount; i++) {
						// Always take index 0: each removeView shifts the remaining children down,
						// so the count is read once beforehand and the first child is moved on
						// every pass.
						View _view = _tempLayout.getChildAt(0);
						_tempLayout.removeView(_view);
						screenItemsContainer.addView(_view, _insertAtIndex++);
					}

					//
					// step 3:
					//
					// remove the now empty tempLayout
					screenItemsContainer.removeView(_tempLayout);

					setLastFieldActionGo(); // for maintaining conditions
					onDropDownFieldsInserted(fieldsToInsert); // for maintaining conditions
				}
			});

			_containerView = _tempLayout;
		}


		// step 2: position within the container view
		int _insertAtIndex = !animated && topView != null
				? fTopViewPos + 1
				: 0;

		// step 3: insert fields within the container view
		for (int i = 0; i < fieldsToInsert.size(); i++) {

			Field _field = fieldsToInsert.get(i);
			String _fieldName = _field.name;
			String _fieldType = _field.type;
			ArrayList<String> _fieldParams = _field.params;

			Logger.TDLogI(this, " inserting conditional field: " + _fieldName + ", type: " + _fieldType + ", params: " + _fieldParams);

			// a single inserted field is marked as a single dropdown conditional
			if (fieldsToInsert.size() == 1) {

				if (!_fieldParams.contains("TDFieldOptionSingleConditional")) {
					_fieldParams.add("TDFieldOptionSingleConditional");
				}

				if (!_fieldParams.contains("TDFieldOptionDropdownConditional")) {
					_fieldParams.add("TDFieldOptionDropdownConditional");
				}
			}

			// fields inserted below a switch cell get dropdown params and no padding or top margin
			boolean _addPaddingAndMargin = false;

			if (_fieldType.equals("formTextField") && topView instanceof FormCellWithSwitch) {

				_fieldParams.add("TDFieldOptionDropdownConditional");

				if (i == 0) {
					_fieldParams.add("TDFieldOptionDropdownFirst");
				}
				_addPaddingAndMargin = true;
			}

			if (_fieldType.equals("cellWithSwitch") && topView instanceof FormCellWithSwitch) {

				_fieldParams.add("TDFieldOptionDropdownConditionalSwitch");

				if (i == 0) {
					_fieldParams.add("TDFieldOptionDropdownFirst");
				}
				_addPaddingAndMargin = true;
			}

			if (_addPaddingAndMargin) {
				_field.padding.top = 0;
				_field.padding.bottom = 0;
				_field.topMargin = 0;
			}

			boolean _didAdd = uiFactory.createFieldView(_containerView, _insertAtIndex, _field);

			// The index advances only when the factory actually added a view, so a field that
			// produces no view leaves no gap.
			if (_didAdd) {
				_insertAtIndex++;
			}
		}

		// add field
		screenData.fields.addAll(fTopViewPos, fieldsToInsert);

		// put a conditional observer on these fields
		observeFieldsWithConditionals(screenData);
	}

	//
	// =======================================================================================================
	// Conditional helpers
	// =======================================================================================================
	//

	private View formTextFieldForConditional(Conditional _conditional) {

		View _field = fields.get(_conditional.fieldName);
		// Only text field containers and radio button groups are returned. Any other view type, or
		// a name with no view, gives null.
		View _ret = _field instanceof FormTextFieldContainer || _field instanceof FormRadioButtons ? _field : null;

		return _ret;
	}

	//
	// ===================================================================================================
	// Methods used for owner flags (ie whether this is subclass or instance of this class)
	// ===================================================================================================
	//

	public boolean isHome() {

		boolean _ret = screenData.params.contains("TDScreenOptionIsHome");

		return _ret;
	}

	public boolean isBarHidden() {
		// MyGardafenViewController always hides the bar, even before any screen data is set. Other
		// screens hide it only when their params include TDScreenOptionNoBar.
		return this instanceof MyGardafenViewController || (screenData != null && screenData.params.contains("TDScreenOptionNoBar"));
	}

	@Override
	public Screen getScreen() {
		return screenData;
	}

	//
	// ===========================================================================================
	// Field controller actions
	// ===========================================================================================
	//

	public boolean createViewForField(ViewGroup container, Integer index, Field field) {
		return uiFactory.createFieldView(container, index, field);
	}

	//
	// ===========================================================================================
	// Event trackers
	// ===========================================================================================
	//

	private void handleTrackedAction(Field _sourceField, Action _action) {

		if (_sourceField != null && _sourceField.params.contains("TDFieldOptionTrackAction")
				&& ApiInstance.activityHelper != null) {

			String _screenName = _action.screen != null && !_action.screen.name.isEmpty() ? _action.screen.name : "N/A";

			String _fieldName = _action.field != null && !_action.field.name.isEmpty() ? _action.field.name : "N/A";

			String _fieldTitle = _action.field != null && !_action.field.title.isEmpty() ? _action.field.title : "N/A";

			ApiInstance.activityHelper.trackEvent(_fieldName, _screenName, _fieldTitle);
		}

		trackActionEvents(_action);

		// additionally send tracking dimension for actions that carry one
		handleTrackingDimension(_action);
	}

	private void handleTrackingDimension(Action _action) {

		JSONObject _data = _action.data;
		if (_data == null) {
			return;
		}

		JSONObject _trackingData = _data.optJSONObject("tracking_dimension");
		if (_trackingData == null) {
			return;
		}

		Logger.TDLogI(this, "action tracking dimension data: " + _trackingData);

		// if tracking id is not sent, do not send anything
		int _trackingId = _trackingData.optInt("id");
		if (_trackingId == 0) {
			return;
		}

		// check if dimension has a value
		String _value = _trackingData.optString("value");
		if (!_value.isEmpty()) {
			ApiInstance.setTrackingDimension(_trackingId, _value);
			return;
		}

		// otherwise find a value from current state
		urlRequest = buildURLRequest();

		String _dimensionUrlParam = _trackingData.optString("url_param");
		Object _dimensionValue = urlRequest.params.get(_dimensionUrlParam);
		// When neither an explicit value nor a matching request param exists, no dimension is set.
		if (_dimensionValue != null) {
			ApiInstance.setTrackingDimension(_trackingId, _dimensionValue.toString());
		}
	}

	private void trackActionEvents(Action _action) {

		if (_action.shouldTrackAction() && ApiInstance.activityHelper != null) {
			ApiInstance.activityHelper.trackEvent(_action.trackingKey, "N/A", "N/A", true);
		}
	}

	//
	// ======================================================================================================
	// Handle notification actions
	// ======================================================================================================
	//

	public void handleNotificationAction(Action _action, HashMap<String, Object> _extras) {

		Logger.TDLogI(this, "handleNotificationAction " + _action.type + " | " + _action.value);

		// HUD visibility
		if (_action.type.equals("url")) {

			try {
				_extras.get("urlString").toString();
			} catch (NullPointerException e) { }

			String _hudMessage = "";
			if (_extras.containsKey("message")) {
				// The message may contain HTML, so it is converted to plain text for the HUD. If
				// it is empty after that, the localized default loading text is used.
				_hudMessage = Html.fromHtml(_extras.get("message").toString()).toString();
			}
			if (_hudMessage.isEmpty()) {
				_hudMessage = ApiInstance.activityHelper.getLocalizedString("We are loading your request.");
			}

			// specific handling after HUD routines
			String _actionUrl = _extras.get("value").toString();

			if (_actionUrl.contains("screens/authentication/forgot_password_token")) {

				// log out the current user when resetting the password
				ApiInstance.data.currentUser();
				if (ApiInstance.currentUser != null) {
					mainAct.logOutUser(false);
				}

			} else if (_actionUrl.contains("screens/one_click_video")) {
			}

			mainAct.showHUDView(this, null, _hudMessage, _extras, _action, null);
		}
	}

	//
	// =======================================================================================
	// Action handlers
	// =======================================================================================
	//

	@Override
	public void handleAction(Action _action, Field _ownerField) {
		handleAction(_action, _ownerField, false);
	}
}
