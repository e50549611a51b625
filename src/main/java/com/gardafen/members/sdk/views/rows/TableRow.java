/*
 * Builds a list row from TableRowData through protected handle* helpers, which fill labels,
 * thumbnails, the carrot, the background, link spans and dividers, and then add the row to the
 * controller's container. Links come from two sources. handleLinks and handleLinksV2 read a
 * "links" JSON array and call workWithLink to put click and color spans on subLabel or
 * subLabelLower. For HTML bodies, getHTMLSpan turns anchors into markers, records link text in
 * linkMap, and breakoutSpans splits the result into stacked text views that look up their URL
 * through getLinkUrl. The label fields cached by the helpers are reused later by
 * onConfigurationChanged to reapply fonts.
 */
package com.gardafen.members.sdk.views.rows;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.controllers.ListViewController;
import com.gardafen.members.sdk.controllers.MessageCenterListViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.data.rows.FilterTableRowData;
import com.gardafen.members.sdk.data.rows.ProviderTableRowData;
import com.gardafen.members.sdk.data.rows.SectionTableRowData;
import com.gardafen.members.sdk.data.rows.TableRowData;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.utils.accessibility.TDTextAccessibilityDelegate;
import com.gardafen.members.sdk.utils.accessibility.message.MessageTextContentAccessibilityDelegate;
import com.gardafen.members.sdk.utils.extensions.AccessibilityUtils;
import com.gardafen.members.sdk.utils.imageloader.OnCompleteListener;
import com.gardafen.members.sdk.views.BoldClickableSpan;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.TDTextView;
import com.gardafen.members.sdk.views.TagLabel;
import com.gardafen.members.sdk.views.WebImageView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TableRow extends RelativeLayout {

	/**
	 * Each view is null until its matching handle* method has looked it up; onConfigurationChanged
	 * skips any that are still null.
	 */
	TextView lowerSubLabelTV, nameLabel, senderNameLabel, subLabelTextView, rightLabel, messageThreadNumTextView;
	/**
	 * Only flipped by expandRow and collapseRow and read by isCollapsed; no view is changed when
	 * it flips.
	 */
	public boolean collapsed = true;
	/**
	 * The view whose background handleBackgroundColor and handleBackgroundColorSpecialCases
	 * replace; it must be set before those run, since both dereference it.
	 */
	public View rowView;
	/**
	 * Read by sendAccessibilityEvent to build the focus announcement; while it is null the default
	 * event is sent.
	 */
	protected TableRowData rowData;
	/**
	 * Maps the text span built by getHTMLSpan (marker, URL and visible text) to its URL.
	 * getLinkUrl searches it by substring. Entries stay across calls, and a repeated key replaces
	 * the earlier URL.
	 */
	private HashMap<String, String> linkMap = new HashMap<String, String>();
	TagLabel tagLabel;

	//Markers that replace anchor tags while parsing HTML links
	public static final String LINK_START_TAG = "{td link}";
	/**
	 * Replacing "<a href=" leaves the quoted URL and the closing ">" as plain text between the
	 * markers, which getHTMLSpan later cuts back out.
	 */
	public static final String LINK_END_TAG = "{link}";

	public TableRow(Context context) {
		super(context);
	}

	public TableRow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TableRow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public TableRowData getRowData() {
		return rowData;
	}

	/**
	 * Empty hook, so calling it on this class has no effect.
	 */
	@SuppressWarnings({"deprecation", "EmptyMethod"})
	protected void performSetup() {
		//To be overridden by subclasses
	}

	/**
	 * Only enabled rows that are neither filter nor section rows get a click listener and the
	 * button accessibility role. All other rows get no listener from here. The listener hands the
	 * given row view, not necessarily this, to the controller.
	 */
	protected void setRowClickListener(final ListViewController listViewController, TableRowData tableRowData, final TableRow tableRowView) {
		if (tableRowData.enabled && !(tableRowData instanceof FilterTableRowData)
				&& !(tableRowData instanceof SectionTableRowData)) {
			setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					listViewController.onListRowClicked(tableRowView);
				}
			});

			AccessibilityUtils.defineAsButtonForAccessibility(this);
		}
	}

	/**
	 * Makes the text portion of the row a link to the href
	 *
	 * @param listViewController
	 * @param tableRowData
	 */
	protected void handleLinks(ListViewController listViewController,
			TableRowData tableRowData) {
		// Each entry of "links" holds one "string" and an array of "url"s. lastPreviousIndex
		// restarts at 0 for each entry and advances per URL, so repeats of the same text get
		// successive URLs. Example: sub label "Call or Call", string "Call", urls [a, b]: a is set
		// on 0–4 and returns 4; the search for b starts at 4, finds 8, and returns 12.
		if (tableRowData.rawData != null && tableRowData.rawData.has("links")) {
			try {
				JSONArray links = tableRowData.rawData.getJSONArray("links");
				if (links.length() > 0) {
					for (int i = 0; i < links.length(); i++) {
						String string = links.getJSONObject(i).getString("string");
						JSONArray jsonArray = links.getJSONObject(i).getJSONArray("url");
						int lastPreviousIndex = 0;
						for (int j = 0; j < jsonArray.length(); j += 1) {
							String url = jsonArray.optString(j, "");
							// The contains test looks at the whole label, not just the part after
							// lastPreviousIndex. subLabelLower is tried only when subLabel lacks
							// the text.
							if (!url.isEmpty() && tableRowData.subLabel.toString().contains(string)) {
								lastPreviousIndex = workWithLink(url, listViewController, tableRowData.subLabel, string, lastPreviousIndex);
							} else if (!url.isEmpty() && tableRowData.subLabelLower.toString().contains(string)){
								lastPreviousIndex = workWithLink(url, listViewController, tableRowData.subLabelLower, string, lastPreviousIndex);
							}
						}
					}
				}
			} catch (JSONException e) {
				Logger.TDLogE(this, "Error parsing link V1.");
			}
		}
	}

	/**
	 * Unlike handleLinks, each entry carries one "url" and an optional "range", and
	 * lastPreviousIndex carries over from one entry to the next unless a range resets it.
	 */
	protected void handleLinksV2(ListViewController listViewController,
			TableRowData tableRowData){
		if (tableRowData.rawData != null && tableRowData.rawData.has("links")) {
			try {
				JSONArray links = tableRowData.rawData.getJSONArray("links");
				if (links.length() > 0) {
					int lastPreviousIndex = 0;
					for (int i = 0; i < links.length(); i++) {
						String url = links.getJSONObject(i).getString("url");
						String string = links.getJSONObject(i).getString("string");
						String range = links.getJSONObject(i).optString("range", "");
						if (!range.isEmpty()) {
							// Drops the first and last characters and parses the text up to the
							// first comma as the search start. Example: "{12,4}" becomes "12,4",
							// which gives 12. When there is no comma, or the number does not
							// parse, the start falls back to 0.
							String rangeStripped = range.substring(1,range.length() - 1);
							try {
								lastPreviousIndex = Integer.parseInt(rangeStripped.substring(0, rangeStripped.indexOf(",")));
							} catch (Exception e) {
								lastPreviousIndex = 0;
							}
						}
						if (!url.isEmpty() && tableRowData.subLabel.toString().contains(string)) {
							lastPreviousIndex = workWithLink(url, listViewController, tableRowData.subLabel, string, lastPreviousIndex);
						} else if (!url.isEmpty() && tableRowData.subLabelLower.toString().contains(string)){
							lastPreviousIndex = workWithLink(url, listViewController, tableRowData.subLabelLower, string, lastPreviousIndex);
						}
					}
				}
			} catch (JSONException e) {
				Logger.TDLogE(this, "Error parsing link V2.");
			}
		}

	}

	/**
	 * Deal with an individual link
	 * @param linkURL the link
	 * @param listViewController the list view controller
	 * @param subLabel the label text to add the link spans to
	 * @param string  the portion of the row label to make clickable
	 * @param lastPreviousIndex the index to start searching for the string from
	 * @return the index just after the linked text
	 */
	private int workWithLink(final String linkURL, final ListViewController listViewController, Spannable subLabel, String string, int lastPreviousIndex) {
		// The search starts at lastPreviousIndex. The returned index is indexOfLink plus the
		// string length even when nothing is found. Example: a 2-character string that is missing
		// gives -1 + 2 = 1, and no span is set.
		int indexOfLink = subLabel.toString().indexOf(string, lastPreviousIndex);
		int currentIndex = indexOfLink + string.length();
		if (!linkURL.isEmpty() && indexOfLink >= 0) {
			// Action links with the gardafen action prefix go to the controller's openUrl. Any
			// other URL first shows a confirmation alert, whose Okay field starts an ACTION_VIEW
			// intent for the URL. Cancel only closes the alert.
			subLabel.setSpan(new BoldClickableSpan() {
				@Override
				public void onClick(View widget) {
					if (linkURL.startsWith("http://gardafen/action/")) {
						listViewController.openUrl(linkURL);
					} else {
						ArrayList<Field> alertViewFields = new ArrayList<Field>();
						String color = listViewController.screenData.barColor;
						Field okayField = new Field();
						okayField.title = ApiInstance.activityHelper.getLocalizedString("Okay");
						okayField.color = color;
						// An empty or white bar color would make the button blend in. It becomes
						// lightBlue on white or clear backgrounds and takes the screen background
						// color otherwise. Example: bar "white", background "navy" gives "navy".
						if (color.isEmpty() || color.equalsIgnoreCase("white")) {
							if (listViewController.screenData.backgroundColor.equalsIgnoreCase("white") || listViewController.screenData.backgroundColor.equalsIgnoreCase("clear")) {
								okayField.color = "lightBlue";
							} else {
								okayField.color = listViewController.screenData.backgroundColor;
							}
						}
						okayField.image = "icn-ok";
						okayField.clickActionListener = new ClickActionListener() {
							@Override
							public void onFieldClicked(Field field) {
								Intent browserIntent = new Intent(Intent.ACTION_VIEW);
								browserIntent.setData(Uri.parse(linkURL));
								listViewController.activity.startActivity(browserIntent);
							}
						};
						alertViewFields.add(okayField);
						listViewController.activity.showAlertView(ApiInstance.activityHelper.getLocalizedString("Go to Browser"), null, ApiInstance.activityHelper.getLocalizedString("You will be redirected to an external webpage"),
								listViewController.activity.getString(android.R.string.cancel), alertViewFields, false, null);
					}

				}
			}, indexOfLink, string.length() + indexOfLink, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			// Same fallback as the alert button, but a white or clear background yields purple
			// link text instead of lightBlue.
			String color = listViewController.screenData.barColor;
			if (color.isEmpty() || color.equalsIgnoreCase("white")) {
				if (listViewController.screenData.backgroundColor.equalsIgnoreCase("white") || listViewController.screenData.backgroundColor.equalsIgnoreCase("clear")) {
					color = "purple";
				} else {
					color = listViewController.screenData.backgroundColor;
				}
			}
			// The click span and the color span share the range [indexOfLink, indexOfLink +
			// length). The exclusive flags stop text inserted at either edge from joining the
			// link.
			subLabel.setSpan(new ForegroundColorSpan(ColorUtils.colorForColorString(listViewController.activity, color)), indexOfLink, string.length() + indexOfLink, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return currentIndex;
	}

	/**
	 * The arrow is tinted only when brandColor is non-empty. INVISIBLE rather than GONE keeps its
	 * space, so the labels do not shift. Nothing here makes it visible again.
	 */
	protected void handleCarrot(final TableRowData tableRowData) {
		ImageView carrotImageView = findViewById(R.id.common_row_carrot);

		if (carrotImageView != null) {
			if (tableRowData.brandColor != null && !tableRowData.brandColor.isEmpty()) {
				carrotImageView.setColorFilter(ColorUtils.colorForColorString(
						getContext(), tableRowData.brandColor));
			}

			if (!tableRowData.showCarrot) {
				carrotImageView.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * cell_data.selectable sets both showCarrot and enabled, so it must run before handleCarrot
	 * and setRowClickListener for them to see the change. Without the key, both fields keep their
	 * values.
	 */
	public void setSelectableStatus(TableRowData tableRowData) {
		if (tableRowData.rawData == null) {
			return;
		}
		JSONObject cell_data = tableRowData.rawData.optJSONObject("cell_data");
		if (cell_data != null && cell_data.has("selectable")) {
			tableRowData.showCarrot = tableRowData.enabled = cell_data.optBoolean("selectable");
		}
	}

	/**
	 * Needs both memberID and attachmentID to be set (not -1) and a thumbnail box in the layout. A
	 * non-empty iconPath wins over the get_image URL built from the two IDs. Loading happens only
	 * when the context is a MainActivity, and the spinner is hidden whether the load succeeds or
	 * fails.
	 */
	protected void handleThumbnailGlide(ListViewController listViewController, TableRowData tableRowData) {
		if (tableRowData.memberID == -1 || tableRowData.attachmentID == -1) return;

		//Check if the thumbnail view exists
		if (findViewById(R.id.common_row_thumbnail_box) != null) {
			findViewById(R.id.common_row_thumbnail_box).setVisibility(View.VISIBLE);
		} else return;

		String imageUrl;
		if (tableRowData.iconPath != null && !tableRowData.iconPath.isEmpty()) {
			imageUrl = tableRowData.iconPath;
		} else {
			imageUrl = GardafenAPI.tasBaseUrl + "//get_image/large?member_id=" + tableRowData.memberID + "&member_attachment_id=" + tableRowData.attachmentID;
		}

		if (getContext() instanceof MainActivity) {
			((MainActivity) getContext()).loadImage(imageUrl, (ImageView) findViewById(R.id.common_row_thumbnail), new OnCompleteListener() {
				@Override
				public void onImageLoaded(Bitmap bitmap) {
					stopRowSpinner();
				}

				@Override
				public void onFailure() {
					stopRowSpinner();
				}
			}, false);
		}
	}

	/**
	 * Tolerates layouts without a spinner.
	 */
	private void stopRowSpinner(){
		View spinner = findViewById(R.id.common_row_thumbnail_spinner);
		if (spinner != null) {
			spinner.setVisibility(View.GONE);
		}
	}

	/**
	 * Prevent labels using the common_row from ellipsizing if needed
	 *
	 * @param tableRowData
	 */
	protected void handleEllipsize(TableRowData tableRowData) {
		// Only acts when disableEllipsize is set and the layout has the second sub label. Removing
		// the ellipsis lets long text wrap instead of being cut.
		if (tableRowData.disableEllipsize) {

			lowerSubLabelTV = findViewById(R.id.common_row_sub_label_two);

			if (lowerSubLabelTV != null) {

				lowerSubLabelTV.setEllipsize(null);
				if (!tableRowData.useHTMLBody) {
					// The 12-line cap applies to plain text only; the HTML path in
					// handleLowerSublabel sets its own limit of 99.
					lowerSubLabelTV.setMaxLines(12);
				}

			}
		}
	}

	/**
	 * rawData must be non-null here. The platform focus highlight is turned off on Android O and
	 * later because getBgDrawable supplies its own focused color. Rows without background_color or
	 * updated_at, or with the exact consult-summary subject, get the focusable drawable resource.
	 */
	protected void handleBackgroundColor(ListViewController listViewController, TableRowData tableRowData, int position) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			setDefaultFocusHighlightEnabled(false);
		}

		if (!tableRowData.rawData.has("background_color") ||
				!tableRowData.rawData.has("updated_at") || tableRowData.rawData.optString("subject", "").equals("Your consult summary:")) {
			rowView.setBackgroundResource(R.drawable.gardafen_bg_general_focusable);
		} else {
			String bgColor = tableRowData.rawData.optString("background_color", "white");
			// && binds tighter than ||. So a gray row, or position 0 on a screen whose name
			// contains "detail", enters this branch. Example: position 0 on "MessageDetail" with
			// "blue" gives messageCellGray; a gray row at position 3 gives white.
			if (bgColor.equals("gray") || position == 0 && listViewController.screenData.name.toLowerCase().contains("detail")) {
				if (position == 0) {	//Special message header gray cell
					bgColor = "messageCellGray";
				} else {
					bgColor = "white";
				}
			}
			int backgroundColor = ColorUtils.colorForColorString(listViewController.activity, bgColor);
			rowView.setBackground(getBgDrawable(backgroundColor));
		}

		// Runs last so its overrides replace whatever background was chosen above.
		handleBackgroundColorSpecialCases(listViewController, tableRowData);
	}

	/**
	 * Overridden whenever there's additional background logic beyond per message overrides.
	 * Currently just handles creating a selectable background for the gray header cell in message detail
	 * @param listViewController
	 * @param tableRowData
	 */
	protected void handleBackgroundColorSpecialCases(ListViewController listViewController, TableRowData tableRowData) {
		// Rows flagged as the message header extra cell get messageCellGray with a focus
		// highlight, whatever rawData said.
		if (tableRowData.useMessageHeaderExtraCell) { 	//Message detail gray header
			int bgColor = ColorUtils.colorForColorString(listViewController.activity, "messageCellGray");
			rowView.setBackground(getBgDrawable(bgColor));
		}
	}

	/**
	 * The index childCount - 1 inserts before the current last child. Example: with 5 children the
	 * row goes to 4 and its divider to 5, so the old last child ends at 6 and stays last.
	 */
	protected void handleViewFinalizingTasks(ListViewController listViewController, TableRowData tableRowData, int position, LinearLayout parentViewForIndentation) {
		handleViewFinalizingTasks(listViewController, tableRowData, position, parentViewForIndentation, listViewController.screenItemsContainer.getChildCount() -1, listViewController instanceof MessageCenterListViewController);
	}

	protected void handleViewFinalizingTasks(ListViewController listViewController, TableRowData tableRowData, int position, LinearLayout parentViewForIndentation, int screenItemsContainerIndex, boolean isMessageCenter) {
		// Test and print markers are skipped while TalkBack is on so they never replace spoken
		// text. hideFromPrinting wins over the automated-testing label
		// "_ListRow_<position>|<name>".
		if(tableRowData != null && tableRowData.hideFromPrinting && !ApiInstance.isTalkbackEnabled()){
			setContentDescription("noprint" + position);
		} else if (ApiInstance.isAutomatedTesting && !ApiInstance.isTalkbackEnabled()) {
			StringBuilder talkbackText = new StringBuilder("_ListRow_" + position);
			if (tableRowData != null && tableRowData.nameLabel != null && !tableRowData.nameLabel.isEmpty()) {
				talkbackText.append("|").append(tableRowData.nameLabel);
			}
			setContentDescription(talkbackText.toString());
		}

		// doNotAddView suppresses both the row and its divider. A null rowData still adds the row,
		// but handleBottomDivider then adds no divider.
		if (tableRowData == null || !tableRowData.doNotAddView) {
			if (parentViewForIndentation != null) {
				parentViewForIndentation.addView(this);
			} else {
				listViewController.screenItemsContainer.addView(this, screenItemsContainerIndex);
			}
		}

		if (tableRowData == null || !tableRowData.doNotAddView) {
			// index + 1 places the divider directly after the row just inserted.
			handleBottomDivider(listViewController, tableRowData, parentViewForIndentation, screenItemsContainerIndex + 1, isMessageCenter);
		}
	}

	/**
	 * Uses the same childCount - 1 insertion point as the short handleViewFinalizingTasks.
	 */
	protected void handleBottomDivider(ListViewController listViewController, TableRowData tableRowData, LinearLayout parentViewForIndentation) {
		handleBottomDivider(listViewController, tableRowData, parentViewForIndentation, listViewController.screenItemsContainer.getChildCount() -1, listViewController instanceof MessageCenterListViewController);
	}

	protected void handleBottomDivider(ListViewController listViewController, TableRowData tableRowData, LinearLayout parentViewForIndentation, int screenItemsContainerIndex, boolean isMessageCenter) {
		// No divider is made for null rowData or when hideBottomDivider is set.
		if(tableRowData != null && !tableRowData.hideBottomDivider){
			View divider = listViewController.getSeparatorView(false, isMessageCenter);

			// On the MessageCenter screen (case-insensitive) the divider drops its right margin
			// and is indented on the left by the spinner size. The cast requires the separator to
			// carry LinearLayout params.
			if (listViewController.screenData.name.equalsIgnoreCase("MessageCenter")) {
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) divider.getLayoutParams();
				layoutParams.rightMargin = 0;
				layoutParams.leftMargin = Math.round(listViewController.activity.getResources().getDimension(R.dimen.gardafen_general_spinner_size));
				divider.setLayoutParams(layoutParams);
			}

			// An indentation parent always gets the divider appended at its end. The main
			// container gets it at the given index.
			if(parentViewForIndentation != null) {
				parentViewForIndentation.addView(divider);
			} else {
				listViewController.screenItemsContainer.addView(divider, screenItemsContainerIndex);
			}
		}
	}

	/**
	 * Does nothing when the layout lacks the sender label.
	 */
	protected void handleSenderNameLabel(TableRowData tableRowData) {
		senderNameLabel = findViewById(R.id.common_row_name_sender_label);

		if (senderNameLabel != null) {
			senderNameLabel.setText(tableRowData.messageSenderLabel);
		}
	}

	/**
	 * Only ever shows the logo; a logo left visible by the layout is not hidden here.
	 */
	protected void handleBranding(TableRowData tableRowData){
		View cvsLogo = findViewById(R.id.cvs_logo);
		if (tableRowData.isBranded && cvsLogo != null){
			cvsLogo.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * is24hr takes precedence over mail order. With neither, or without a tag view, nothing
	 * changes and the lookup result (possibly null) is returned. A missing bar color defaults to
	 * green, and the tag text is also stored as the row view's tag.
	 */
	public static TagLabel handle24hr(View view, boolean is24hr, String barColor, boolean isMailOrder){
		String tagText = null;
		TagLabel tagLabel = view.findViewById(R.id.gardafen_common_row_taglabel);
		if (is24hr) {
			tagText = "24/7";
		} else if (isMailOrder) {
			tagText = ApiInstance.activityHelper.getLocalizedString("Mail Order");
		}

		if (tagLabel != null && tagText != null) {
			if (barColor == null || barColor.isEmpty()) {
				barColor = "green";
			}
			tagLabel.setColor(ColorUtils.colorForColorString(view.getContext(), barColor));
			tagLabel.setText(tagText);
			view.setTag(tagText);

			tagLabel.setVisibility(View.VISIBLE);

			// Update the width of the first text view
			TDTextView textView = view.findViewById(R.id.common_row_name_label);
			// Assumes the layout has the name label with RelativeLayout params. Wrapping its
			// content and dropping LEFT_OF lets the tag sit beside the text instead of at the row
			// edge.
			RelativeLayout.LayoutParams textViewParams = (RelativeLayout.LayoutParams) textView.getLayoutParams();
			textViewParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
			textViewParams.removeRule(RelativeLayout.LEFT_OF);
		}
		return tagLabel;
	}

	/**
	 * storedImageID is a drawable resource id, with -1 meaning no image. A layout without the
	 * thumbnail box skips both images.
	 */
	protected void handleThumbnails(ListViewController listViewController, TableRowData tableRowData) {

		if (tableRowData.storedImageID == -1) return;

		//Check if the thumbnail view exists
		if (findViewById(R.id.common_row_thumbnail_box) != null) {
			findViewById(R.id.common_row_thumbnail_box).setVisibility(View.VISIBLE);
		} else return;

		((ImageView) findViewById(R.id.common_row_thumbnail)).setImageDrawable(listViewController.activity.getResources().getDrawable(tableRowData.storedImageID));

		//If second image is set, handle that too
		if (tableRowData.storedImageID2 != -1 && findViewById(R.id.common_row_thumbnail_box_2) != null) {
			findViewById(R.id.common_row_thumbnail_box_2).setVisibility(View.VISIBLE);
			((ImageView) findViewById(R.id.common_row_thumbnail2)).setImageDrawable(listViewController.activity.getResources().getDrawable(tableRowData.storedImageID2));
		}

	}

	/**
	 * Show the unread messages marker in the thumbnail and bold the name labels
	 */
	protected void addUnreadMarker(ListViewController listViewController) {
		ImageView newMessageDot = findViewById(R.id.common_row_thumbnail);
		if (newMessageDot == null) {
			return;
		}

		newMessageDot.setImageDrawable(listViewController.activity.getResources().getDrawable(R.drawable.icn_newmsg_dot_dashboard));
		newMessageDot.setVisibility(View.VISIBLE);
		TDFont.setFont((TDTextView) findViewById(R.id.common_row_name_label), TDFonts.messageThreadNameFont().inBold());
		TDTextView nameLabel = findViewById(R.id.common_row_name_sender_label);
		if (nameLabel != null) {
			TDFont.setFont(nameLabel, TDFonts.messageThreadSubLabelFont().inBold());
		}

	}

	/**
	 * Does nothing for a null or empty lower label. HTML bodies are cleaned and split by
	 * breakoutSpans; plain text is set as is.
	 */
	protected void handleLowerSublabel(TableRowData tableRowData, ListViewController listViewController) {

		if (tableRowData.subLabelLower == null || tableRowData.subLabelLower.toString().isEmpty()) return;

		lowerSubLabelTV = findViewById(R.id.common_row_sub_label_two);
		if (lowerSubLabelTV != null) {
			lowerSubLabelTV.setVisibility(View.VISIBLE);
			if (tableRowData.useHTMLBody) {
				String note = tableRowData.subLabelLower.toString().trim();
				// Strips trailing <br>, <br/> and <br /> until none remain. Example: "Hi<br><br/>"
				// loses "<br/>" on the first pass and "<br>" on the second; on the third pass the
				// text no longer ends in ">", so the loop stops.
				while (true) {
					boolean foundOneMatchingCriteria = false;
					if ((note.lastIndexOf(">") == note.length() -1)) {
						if (note.endsWith("<br>")) {
							foundOneMatchingCriteria = true;
							note = note.substring(0,note.length() -4);
						}
						if (note.endsWith("<br/>")) {
							foundOneMatchingCriteria = true;
							note = note.substring(0,note.length() -5);
						}
						if (note.endsWith("<br />")) {
							foundOneMatchingCriteria = true;
							note = note.substring(0,note.length() -6);
						}
						note = note.trim();
					}
					if (!foundOneMatchingCriteria) {
						break;
					}
				}

				// Exactly eight spaces become one &emsp; entity. Runs of fewer spaces would
				// otherwise collapse in the HTML rendering.
				note = note.replaceAll("        ", "&emsp;").trim();	//Preserve eight spaces as a tab
				// HTML bodies get a far larger line limit than the 12 lines of handleEllipsize.
				lowerSubLabelTV.setMaxLines(99);
				// getHTMLSpan must run first, because it fills linkMap, which breakoutSpans reads
				// to wire each link piece.
				breakoutSpans(getHTMLSpan(note, listViewController), listViewController);
			} else {
				lowerSubLabelTV.setText(tableRowData.subLabelLower);
			}
			// The test reads the spans that workWithLink put on subLabelLower, not the HTML
			// result. The cast requires the lower label to be a TDTextView.
			if (tableRowData.subLabelLower.getSpans(0, tableRowData.subLabelLower.toString().length() - 1, BoldClickableSpan.class).length > 0) {
				lowerSubLabelTV.setMovementMethod(LinkMovementMethod.getInstance());
				((TDTextView) lowerSubLabelTV).setLinkProperties(listViewController, tableRowData);
			}

		}
	}

	/**
	 * Returns an empty builder for null or empty input. Only anchors written exactly as "<a href="
	 * become links.
	 */
	private Spanned getHTMLSpan(String source,ListViewController listViewController){
		if(source == null || source.isEmpty()){
			return new SpannableStringBuilder();
		}

		//add simple links
		source = source.replaceAll("<a href=",LINK_START_TAG).replaceAll("</a>",LINK_END_TAG);

		if (source.contains(LINK_START_TAG)) {
			SpannableStringBuilder subLabel = new SpannableStringBuilder(Html.fromHtml(source));

			while(subLabel.toString().contains(LINK_START_TAG)) {
				int lastStart = subLabel.toString().lastIndexOf(LINK_START_TAG);
				int indexOfTick= subLabel.toString().indexOf("'>", lastStart);
				// A tick index of 1 or less counts as not found, and the double-quoted form "\">"
				// is tried instead.
				if (indexOfTick <= 1) {	//if not found
					indexOfTick = subLabel.toString().indexOf("\">", lastStart);
				}
				int lastEnd = subLabel.toString().lastIndexOf(LINK_END_TAG);

				int start = lastStart + LINK_START_TAG.length() + 1;
				int end = subLabel.toString().indexOf(">", lastStart) - 1;
				String linkURL = subLabel.toString().substring(start, end);
				String linkString = subLabel.subSequence(lastStart, lastEnd).toString();

				linkMap.put(linkString, linkURL);

				subLabel.setSpan(new BoldClickableSpan() {
					@Override
					public void onClick(View widget) {
					}
				}, lastStart, lastEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				// The link text is always purple here, unlike workWithLink, which follows the
				// screen colors.
				subLabel.setSpan(new ForegroundColorSpan(ColorUtils.colorForColorString(MainActivity.mainActivity, "purple")), lastStart, lastEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				// The end marker is removed first because it lies after the prefix. Removing the
				// prefix first would shift lastEnd.
				subLabel.replace(lastEnd, lastEnd + LINK_END_TAG.length(), "");
				start = lastStart;
				end = indexOfTick + 2;
				// Cuts from the start marker to just past "'>". In the example, 4–24 goes, leaving
				// "See here" with both spans shrunk onto "here".
				subLabel.replace(start, end, "");
			}
			return subLabel;
		}
		//no links
		return Html.fromHtml(source);
	}

	/**
	 * nextSpanTransition splits the text at every edge of a BoldClickableSpan, so the pieces
	 * alternate between plain text and link text. Example: "See here now" with "here" linked gives
	 * "See ", "here", " now". Empty text yields one empty piece.
	 */
	private void breakoutSpans(Spanned text, ListViewController listViewController) {

		ArrayList<CharSequence> breakoutSpans = new ArrayList<CharSequence>();
		int i = 0;
		do{
			int spanEnd = text.nextSpanTransition(i, text.length(), BoldClickableSpan.class);
			CharSequence span = text.subSequence(i, spanEnd);
			breakoutSpans.add(span);
			i = spanEnd;
		} while(i < text.length());

		// A leading link gets an empty first piece, so links stay on the odd pieces.
		if (text.getSpans(0, 0, BoldClickableSpan.class).length > 0) {
			breakoutSpans.add(0, "");
		}

		//Each extra piece gets its own text view, positioned below the previous one by id
		ViewGroup parent = (ViewGroup) lowerSubLabelTV.getParent();
		int lastId = 0;
		for (int j = 0; j < breakoutSpans.size(); j++) {
			TextView textView;
			if (j == 0) {
				textView = lowerSubLabelTV;
			} else {
				textView = new TDTextView(lowerSubLabelTV.getContext(),null);
				textView.setId(View.generateViewId());
				textView.setTextColor(Color.BLACK);
				textView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.BELOW, lastId);
				textView.setLayoutParams(params);

				parent.addView(textView);

				// After the padding above, odd pieces are link text. Only those get the link tag,
				// a URL lookup and a click handler.
				if (j %2 == 1) {
					textView.setTag("collapsible_link");

					// The lookup matches the visible piece against the stored keys, which include
					// marker and URL text; a piece with no match gets no click handler.
					String url = getLinkUrl(breakoutSpans.get(j).toString());
					boolean hasUrl = url != null && !url.isEmpty();
					if (hasUrl) {
						// Same routing as workWithLink's span click, but the alert shows "Opening
						// link..." with a Continue button and goes through
						// MainActivity.mainActivity.
						textView.setOnClickListener(view -> {
							if (url.startsWith("http://gardafen/action/")) {
								listViewController.openUrl(url);
							} else {
								ArrayList<Field> alertViewFields = new ArrayList<Field>();
								String c = listViewController.screenData.barColor;
								Field okayField = new Field();
								okayField.title = ApiInstance.activityHelper.getLocalizedString("Continue");
								okayField.color = c;
								if (c.isEmpty() || c.equalsIgnoreCase("white")) {
									if (listViewController.screenData.backgroundColor.equalsIgnoreCase("white") || listViewController.screenData.backgroundColor.equalsIgnoreCase("clear")) {
										okayField.color = "lightBlue";
									} else {
										okayField.color = listViewController.screenData.backgroundColor;
									}
								}
								okayField.image = "icn-ok";
								okayField.clickActionListener = new ClickActionListener() {
									@Override
									public void onFieldClicked(Field field) {
										Intent browserIntent = new Intent(Intent.ACTION_VIEW);
										browserIntent.setData(Uri.parse(url));
										MainActivity.mainActivity.startActivity(browserIntent);
									}
								};
								alertViewFields.add(okayField);
								MainActivity.mainActivity.showAlertView(ApiInstance.activityHelper.getLocalizedString("Opening link..."), null, ApiInstance.activityHelper.getLocalizedString("You will be redirected to an external webpage"),
										listViewController.activity.getString(android.R.string.cancel), alertViewFields, false, null);
							}
						});
					}
					// In message detail cells, link pieces with a URL get a
					// TDTextAccessibilityDelegate, and link pieces without one get a
					// MessageTextContentAccessibilityDelegate bound to the lower label.
					if (this instanceof MessageDetailGenericCellView) {
						ViewCompat.setAccessibilityDelegate(
								textView,
								hasUrl ?
										new TDTextAccessibilityDelegate(textView, () -> true) :
										new MessageTextContentAccessibilityDelegate(lowerSubLabelTV, (MessageDetailGenericCellView) this));
					}
				} else {
					textView.setTag("collapsible");
				}
			}

			// The text is set for every piece, so the first piece also replaces the lower label's
			// own text.
			textView.setText(breakoutSpans.get(j));
			lastId = textView.getId();
		}

	}

	/**
	 * Returns the URL of the first key that contains the piece text, or null. HashMap order is
	 * unspecified, so when several keys contain the same text, which URL is returned is not
	 * defined.
	 */
	private String getLinkUrl(String string){
		for (String key : linkMap.keySet()) {
			if (key.contains(string)) {
				return linkMap.get(key);
			}
		}
		return null;
	}

	/**
	 * Hides the badge when there is no message or its thread count is 0 or less. Provider rows and
	 * the no-messages row keep the layout's badge untouched.
	 */
	protected void handleMessageThreadBadge(TableRowData tableRowData) {
		messageThreadNumTextView = findViewById(R.id.message_inbox_row_num_threads);

		//Don't do this logic for provider search results or if no messages
		if (messageThreadNumTextView == null || tableRowData instanceof ProviderTableRowData || "YOU HAVE NO MESSAGES".equals(tableRowData.nameLabel)) return;

		if (tableRowData.tdMessage != null && tableRowData.tdMessage.numThreads > 0) {
			messageThreadNumTextView.setVisibility(View.VISIBLE);
			messageThreadNumTextView.setText(String.format("%d", tableRowData.tdMessage.numThreads));
		} else {
			messageThreadNumTextView.setVisibility(View.GONE);
		}
	}

	/**
	 * A null or empty name shows the brand followed by "Auto Response". Returns the label, or null
	 * when the layout lacks it.
	 */
	protected TextView handleNameLabel(TableRowData tableRowData) {
		nameLabel = findViewById(R.id.common_row_name_label);

		if (nameLabel != null) {
			nameLabel.setText(tableRowData.nameLabel);
			if (nameLabel.getText().toString().isEmpty()) {
				nameLabel.setText(ApiInstance.activityHelper.getDisplayBrand() + " " + ApiInstance.activityHelper.getLocalizedString("Auto Response"));
			}

			// Swapping ALIGN_PARENT_TOP for CENTER_VERTICAL centers the name in the extra options
			// cell.
			if (this instanceof MessageHeaderExtraOptionsCellView) { //Center the message header extra options name label
				((RelativeLayout.LayoutParams) nameLabel.getLayoutParams()).removeRule(RelativeLayout.ALIGN_PARENT_TOP);
				((RelativeLayout.LayoutParams) nameLabel.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
			}

			// Providers not accepting new patients get the dedicated text color; other rows keep
			// the layout color.
			if ((tableRowData instanceof ProviderTableRowData) &&
					((ProviderTableRowData) tableRowData).bhNotAcceptingNewPatients) {
				nameLabel.setTextColor(MainActivity.mainActivity.getResources().getColor(R.color.bh_provider_not_accepting_text));
			}
		}
		return nameLabel;
	}

	/**
	 * Only acts when the layout has the sender image. The gray border and visibility are applied
	 * before choosing among the thumbnail cases described below.
	 */
	protected void handleMessageSenderThumbnail(ListViewController listViewController, TableRowData tableRowData) {
		WebImageView senderImage = findViewById(R.id.message_sender_image);
		if (senderImage != null) {
			senderImage.setBorder("gray");
			senderImage.setVisibility(View.VISIBLE);
			// A thumbnail starting with "/" is loaded as a path, "Gardafen" shows the bundled logo,
			// and any other non-empty text is drawn over a 1x1 blank bitmap. An empty or null
			// thumbnail also shows the logo.
			if (tableRowData.thumbnail != null && !tableRowData.thumbnail.isEmpty() && tableRowData.thumbnail.startsWith("/")) {
				senderImage.loadImageWithUrl(tableRowData.thumbnail, false);
			} else if (tableRowData.thumbnail != null && !tableRowData.thumbnail.isEmpty() && tableRowData.thumbnail.equals("Gardafen")) {
				Bitmap gardafenImage = BitmapFactory.decodeResource(getResources(), R.drawable.plain_gardafen_logo);
				senderImage.contentModeCenter = true;
				senderImage.setImage(gardafenImage);
				senderImage.displayImage();
			} else if (tableRowData.thumbnail != null && !tableRowData.thumbnail.isEmpty()) { // show the thumbnail text on a blank image
				Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
				senderImage.setImage(bitmap);
				senderImage.contentModeCenter = true;
				senderImage.doesHaveBorder = true;
				senderImage.setText(tableRowData.thumbnail, listViewController.barColor);
				senderImage.displayImage();
			} else {
				Bitmap gardafenImage = BitmapFactory.decodeResource(getResources(), R.drawable.plain_gardafen_logo);
				senderImage.contentModeCenter = true;
				senderImage.setImage(gardafenImage);
				senderImage.displayImage();
			}
		}
	}

	/**
	 * The extra options cell always hides its sub label. Provider rows and the no-messages row
	 * keep the layout's text but can still get link movement.
	 */
	protected void handleSublabel(TableRowData tableRowData) {
		subLabelTextView = findViewById(R.id.common_row_sub_label);

		if (subLabelTextView != null) {

			if (this instanceof MessageHeaderExtraOptionsCellView) {	//Don't create a sublabel on the extra options cell
				subLabelTextView.setVisibility(View.GONE);

			} else if (tableRowData.subLabel != null) {
				if (!(tableRowData instanceof ProviderTableRowData) && !"YOU HAVE NO MESSAGES".equals(tableRowData.nameLabel)) {
					subLabelTextView.setText(tableRowData.subLabel);
				}
				// LinkMovementMethod is needed for the clickable spans added by workWithLink to
				// respond to taps.
				if (tableRowData.subLabel.getSpans(0, tableRowData.subLabel.toString().length() - 1, BoldClickableSpan.class).length > 0) {
					subLabelTextView.setMovementMethod(LinkMovementMethod.getInstance());
				}
			}
		}
	}

	/**
	 * An empty or null right label hides the view entirely.
	 */
	protected void handleRightLabel(TableRowData tableRowData) {
		rightLabel = findViewById(R.id.common_row_right_label);
		if (rightLabel != null) {
			if (tableRowData.rightLabel != null && !tableRowData.rightLabel.isEmpty()) {
				rightLabel.setText(tableRowData.rightLabel);
				rightLabel.setVisibility(View.VISIBLE);
			} else {
				rightLabel.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Turns user interaction off only around the flag change and always ends with it on, whatever
	 * it was before.
	 */
	public void expandRow() {
    ApiInstance.userInteractionEnabled = false;

		collapsed = false;

    ApiInstance.userInteractionEnabled = true;
	}

	public void collapseRow() {
    ApiInstance.userInteractionEnabled = false;

		collapsed = true;

    ApiInstance.userInteractionEnabled = true;
	}

	public boolean isCollapsed() {
		return collapsed;
	}

	/**
	 * Reapplies fonts to labels cached by earlier handle* calls. The name stays bold while the
	 * thumbnail view is visible, matching addUnreadMarker.
	 */
	public void onConfigurationChanged() {
		if (rightLabel != null) {
			TDFont.setFont(rightLabel, TDFonts.listCellSubtitleFont());
		}

		final ImageView imageView = findViewById(R.id.common_row_thumbnail);
		boolean hasDot = imageView != null && imageView.getVisibility() == View.VISIBLE;
		if (nameLabel != null) {
			if (hasDot) {
				TDFont.setFont(nameLabel, TDFonts.messageThreadNameFont().inBold());
			} else {
				TDFont.setFont(nameLabel, TDFonts.listCellTitleFont());
			}
		}
		if (subLabelTextView != null) {
			TDFont.setFont(subLabelTextView, TDFonts.fieldBodyFont());
		}

		if ((tagLabel) != null) {
			tagLabel.onConfigurationChanged();
		}
	}
	
	/**
	 * When a row gains accessibility focus under TalkBack (not during automated tests) and has a
	 * label, the row announces that label plus ". Double tap to activate." instead of sending the
	 * normal focus event. Any other event, or a row without a label, takes the default path.
	 */
	@Override
	public void sendAccessibilityEvent(int eventType) {
    if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED &&
				ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting) {
			if (this.rowData != null && this.rowData.getAccessibilityLabel() != null &&
					!this.rowData.getAccessibilityLabel().isEmpty()) {

				String accessibilityText = this.rowData.accessibilityLabel + ". Double tap to activate.";

				announceForAccessibility(accessibilityText);
				
				return;
			}
		}

		super.sendAccessibilityEvent(eventType);
	}

	/**
	 * Order matters. StateListDrawable uses the first state that matches, and the empty state set
	 * matches everything, so the focused color has to come first.
	 */
	protected Drawable getBgDrawable(int backgroundColor) {
		StateListDrawable stateListDrawable = new StateListDrawable();
		ColorDrawable focusedColorDrawable = new ColorDrawable(getHighlightColor(backgroundColor));
		ColorDrawable defaultColorDrawable = new ColorDrawable(backgroundColor);
		stateListDrawable.addState(new int[] {android.R.attr.state_focused}, focusedColorDrawable);
		stateListDrawable.addState(new int[] {}, defaultColorDrawable); // Default state

		return stateListDrawable;
	}

	/**
	 * Overridable hook; by default it delegates to ColorUtils.
	 */
	protected int getHighlightColor(int backgroundColor) {
		return ColorUtils.getHighlightColor(backgroundColor);
	}
}
