/*
 * Provides a TextView with the SDK's typeface and focus background. It becomes focusable only once
 * a click listener is attached. When TalkBack is on, its context menu lists the links stored in
 * the row data, and each link opens through the list controller.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.controllers.ListViewController;
import com.gardafen.members.sdk.data.rows.TableRowData;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.GardafenViewUtils;
import com.gardafen.members.sdk.utils.accessibility.TDTextAccessibilityDelegate;

import org.json.JSONArray;
import org.json.JSONException;

public class TDTextView extends TextView {
	private TableRowData rowData;

	private ListViewController listViewController;

	public TDTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Misc.manageTextViewTypeface(context, this, attrs);
		// Plain text is kept out of the focus order; setOnClickListener makes it focusable again.
		setFocusable(false);
		GardafenViewUtils.configureBackgroundFocusedState(this);
		// ErrorView subclasses keep the default accessibility behaviour instead of the text
		// delegate.
		if (!(this instanceof ErrorView)) {
			ViewCompat.setAccessibilityDelegate(this, new TDTextAccessibilityDelegate(this));
		}
	}

	/**
	 * Must be called before the context menu is built for link items to appear, because both
	 * values are read there.
	 */
	public void setLinkProperties(ListViewController listViewController, TableRowData rowData) {
		this.listViewController = listViewController;
		this.rowData = rowData;
	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		super.setOnClickListener(l);
		if (l != null) {
			setFocusable(true);
		}
	}

	@Override
	protected void onCreateContextMenu(ContextMenu menu) {
		if (ApiInstance.isTalkbackEnabled()) {
			// Links are offered only to TalkBack users and only when the row's raw JSON has a
			// links array.
			if (rowData != null && rowData.rawData != null && rowData.rawData.has("links")) {
				// Records that a menu is open and saves the accessibility focus on the main
				// activity before the menu replaces the screen.
				MainActivity.mainActivity.contextMenuOpen = true;
				MainActivity.mainActivity.saveAccessibilityFocusView();
				menu.clear();
				SubMenu subMenu = menu.addSubMenu("Links");
				try {
					JSONArray links = rowData.rawData.getJSONArray("links");
					if (links.length() > 0) {
						for (int i = 0; i < links.length(); i++) {
							String linkURL = links.getJSONObject(i).getString("url");
							String linkText = links.getJSONObject(i).getString("string");
							if (!linkURL.equals("http://bold")) {
								MenuItem item = subMenu.add(linkText);
								item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
									@Override
									public boolean onMenuItemClick(MenuItem item) {
										listViewController.openUrl(linkURL);
										return false;
									}
								});
							}
						}
					}
				} catch (JSONException j) {

				}
			}
		}
		super.onCreateContextMenu(menu);
		// The localized Menu Open announcement is spoken whether or not any links were added.
		String str = ApiInstance.activityHelper.getLocalizedString("Menu Open");
		announceForAccessibility(str);
	}
}
