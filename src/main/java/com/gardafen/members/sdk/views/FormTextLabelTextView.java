/*
 * A form label TextView that keeps the text it was given (originalText) separate from what it
 * displays. setText applies caps, appends a helper suffix in parentheses, and then calls
 * applyKerning. applyKerning rebuilds the displayed text with spans for the field's links, and
 * setAppearance reapplies color and font from the field options. getText returns the stored
 * original, while getFullText returns the displayed text. Touches either fall through to default
 * TextView handling, for links and certain parents, or use a custom highlight-and-click path that
 * also forwards events to the parent. With TalkBack on, links can be reached through a context
 * menu and a single-link tap.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.IFieldControllerActions;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Link;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.ui.Font;
import com.gardafen.members.sdk.ui.UIFactoryKt;
import com.gardafen.members.sdk.utils.AutoSelectLinkMovementMethod;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.CustomTypefaceSpan;
import com.gardafen.members.sdk.utils.FieldUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.LinkTouchMovementMethod;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.utils.accessibility.FormTextLabelAccessibilityDelegate;
import com.gardafen.members.sdk.views.calendar.SelectionHolder;

public class FormTextLabelTextView extends TextView implements FieldValueHandler {
	private Field field;
	/**
	 * The text as last given to setText, after uppercasing but without the helper suffix.
	 */
	private CharSequence originalText = "";
	private boolean isBold;
	private boolean allCaps;
	/**
	 * Replaced by the field's textColor in setAppearance. It is also the base for the touch
	 * highlight and for clickable link spans.
	 */
	private int labelColor = Color.BLACK;
	private IFieldControllerActions actions;
	private CharSequence helperText;
	private Context context;

	/**
	 * Has no Field, so every field-based option is skipped, and the accessibility delegate
	 * receives a null field.
	 */
	public FormTextLabelTextView(Context context) {
		super(context);
		this.context = context;
		setAppearance();

		ViewCompat.setAccessibilityDelegate(this, new FormTextLabelAccessibilityDelegate(this, field));
	}

	public FormTextLabelTextView(Context context, AttributeSet attributeSet, int defStyleRes) {
		super(context, attributeSet, defStyleRes);

		this.context = context;
		ViewCompat.setAccessibilityDelegate(this, new FormTextLabelAccessibilityDelegate(this, field));
	}

	public FormTextLabelTextView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);

		this.context = context;
		ViewCompat.setAccessibilityDelegate(this, new FormTextLabelAccessibilityDelegate(this, field));
	}

	/**
	 * Flags are set before setAppearance and setText. That way the first font is already bold and
	 * the title below is already uppercased when allCaps is on.
	 */
	public FormTextLabelTextView(Context context, Field aField) {
		super(context);
		this.context = context;
		field = aField;
		field.view = this;

		if (field.params.contains("TDFieldOptionBold")) {
			isBold = true;
		}

		setAppearance();
		setFieldParams();

		if (aField.params.contains("TDFieldOptionTextAlignCenter")) {
			setGravity(Gravity.CENTER_HORIZONTAL);
		}

		// Footers get no side margins.
		int h = 0;
		if (!aField.isFooter()) {
			h = context.getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
		}
		LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		tlp.setMargins(h, 0, h, 0);
		setLayoutParams(tlp);
		handlePositionParams();

		// A field click listener takes priority. Otherwise, with TalkBack on and exactly one link,
		// the URL opens only when the whole original text equals the link string, ignoring case.
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (field.clickActionListener != null) {
					field.clickActionListener.onFieldClicked(field);
				} else if (isTappableForTalkback() && field.links.size() == 1) {
					if (field.links.get(0).string.equalsIgnoreCase(getText().toString())) {
						actions.openUrl(field.links.get(0).url);
					}
				}
			}
		});

		// Each branch goes through the overridden setText, so caps, the helper suffix and link
		// spans are all applied.
		if (field.params.contains("TDFieldOptionMarkdown")) {
			Misc.setTextWithMarkdown(context, this, field.title);
		} else if (aField.params.contains("TDFieldOptionHTML")) {
			setText(Html.fromHtml(field.title));
		} else {
			setText(field.title);
		}

		// Turning off the default highlight on API 26 and above leaves the background drawable as
		// the only focus indicator.
		setFocusable(FieldUtils.isFocusable(field));
		setBackgroundResource(R.drawable.gardafen_bg_general_focusable);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			setDefaultFocusHighlightEnabled(false);
		}

		ViewCompat.setAccessibilityDelegate(this, new FormTextLabelAccessibilityDelegate(this, field));
	}

	@Override
	public void setLayerType(int layerType, Paint paint) {
		// Views made without a Field have no params, so they always apply the layer type.
		if (field != null && field.params.contains("TDFieldOptionMarkdown")) {
			// markdown fields keep their current layer type
			return;
		}

		super.setLayerType(layerType, paint);
	}

	@Override
	public void setFieldValue(Object value) {

	}

	@Override
	public String getFieldValue() {
		return null;
	}

	@Override
	public void conditionalFieldAction() {
		// Nothing here
	}

	@Override
	public int getBottomMargin() {
		// The margin comes from a fixed dimension resource, unlike the container's margin, which
		// is 0.
		return getResources().getDimensionPixelSize(R.dimen.gardafen_text_field_label_bottom_padding);
	}

	@Override
	public Field getField() {
		return field;
	}

	@Override
	public void onConfigurationChanged() {
		setTextSize();
	}

	private void setTextSize() {
		setAppearance();
	}

	/**
	 * SingleLine and SameLine fields are placed in a RelativeLayout, so they replace the
	 * LinearLayout params set earlier, and can pin themselves to the right.
	 */
	private void handlePositionParams() {
		if (field.params.contains("TDFieldOptionSingleLine") || field.params.contains("TDFieldOptionSameLine")) {
			RelativeLayout.LayoutParams tlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			if (field.params.contains("TDFieldOptionRight")) {
				tlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			}
			setLayoutParams(tlp);
		}
	}

	/**
	 * The title is set a second time because actions was still null during the delegated
	 * constructor, so applyKerning had skipped the link branches that need actions. Misc.setLinks
	 * then returns the new original text, and the position params are applied again.
	 */
	public FormTextLabelTextView(ActivityBase activity, Field aField, IFieldControllerActions aActions) {
		this(activity, aField);
		actions = aActions;

		if (aField.params.contains("TDFieldOptionMarkdown")) {
			Misc.setTextWithMarkdown(activity, this, aField.title);
		} else if (aField.params.contains("TDFieldOptionHTML")) {
			setText(Html.fromHtml(aField.title));
		} else {
			setText(aField.title);
		}
		if (aField.links.size() > 0) {
			 originalText = Misc.setLinks(aField, this, labelColor, aActions, activity);
		}
		handlePositionParams();
	}

	/**
	 * Sets the color first, then the font. An external font style uses field.layout. Otherwise the
	 * font starts as body, becomes list-subtitle for Pharmacy or header for either header option,
	 * then gets the bold variant if flagged, and is scale-capped at 1.2 when limitFontScale
	 * allows.
	 */
	private void setAppearance() {
		if (field != null &&  !field.textColor.isEmpty()) {
			labelColor = ColorUtils.colorForColorString(context, field.textColor);
		}
		setTextColor(labelColor);

		if (Font.isExternalFontStyle(field)) {
			UIFactoryKt.setFontStyle(this, field.layout);
		} else {
			TDFont font = TDFonts.fieldBodyFont();
			if (field != null && field.params.contains("TDFieldOptionFontPharmacy")) {
				font = TDFonts.listCellSubtitleFont();
			} else if (field != null && (field.params.contains("TDFieldOptionFontHeader") || field.params.contains("TDFieldOptionFontMediumHeader"))) {
				font = TDFonts.fieldHeaderFont();
			}

			if (field != null && field.params.contains("TDFieldOptionLargeBody")) {
				font.withLargeBodySize(getContext());
			}

			if (isBold) {
				font = font.inBold();
			}

			if (TDFont.limitFontScale(field)) {
				TDFont.setFont(this, font, 1.2f);
			} else {
				TDFont.setFont(this, font);
			}
		}
	}

	public void setDefaultKerning() {
		applyKerning();
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		if (!TextUtils.isEmpty(text)) {
			text = allCaps ? text.toString().toUpperCase() : text;
			originalText = text;

			if (!TextUtils.isEmpty(helperText)) {
				text = String.format("%s (%s)", originalText, helperText);
			} else {
				text = originalText;
			}
		} else {
			originalText = text;
		}
		super.setText(text, type);
		applyKerning();
		setAppearance();
	}

	/**
	 * Redisplays the stored original so that the suffix updates. If the original is empty, nothing
	 * changes until the next setText.
	 */
	public void setHelperText(CharSequence helperText) {
		this.helperText = helperText;
		if (!TextUtils.isEmpty(originalText)) setText(originalText);
	}

	public CharSequence getHelperText() {
		return helperText;
	}

	/**
	 * Callers, including the TalkBack click check, therefore see the text without the helper
	 * suffix.
	 */
	@Override
	public CharSequence getText() {
		return originalText;
	}

	public CharSequence getFullText() {
		return super.getText();
	}

	/**
	 * Works on a spannable copy of the displayed text and processes each link in turn. A bold link
	 * makes its first occurrence bold. A call or screen action link redisplays the original plus
	 * helper and returns early, which skips letter spacing. A single IsLink link with actions
	 * replaces the whole text with a clickable link string. Any other link with actions gets a
	 * clickable span on its first occurrence.
	 */
	private void applyKerning() {
		if (originalText == null) {
			return;
		}
		Spannable text = new SpannableString(getFullText());
		final String theText = text.toString();
		if (theText.length() == 0) {
			return;
		}

		if (field != null && field.links != null) {
			for (final Link link : field.links) {
				if (link.url != null) {
					if (link.url.equals("http://bold") && field.title.contains(link.string)) {
						setMovementMethod(LinkMovementMethod.getInstance());
						// indexOf finds only the first match. The -1 check covers displayed text
						// that no longer contains the string, for example after uppercasing, even
						// though the title contains it.
						int startPos = text.toString().indexOf(link.string);
						if (startPos != -1) {
							text.setSpan(new CustomTypefaceSpan(TDFonts.fieldBodyFont().inBold().getTypeface()), startPos, startPos + link.string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
					} else if (link.url.startsWith("http://gardafen/action/call") || link.url.startsWith("http://gardafen/action/screen")) {
						setMovementMethod(AutoSelectLinkMovementMethod.getInstance());

						if (originalText != null) {
							// TextUtils.concat keeps the spans of originalText, whereas
							// String.format in setText flattens them to plain text.
							super.setText(TextUtils.isEmpty(helperText) ? originalText : TextUtils.concat(originalText, " (", helperText, ")"), BufferType.SPANNABLE);
							return;
						}
					} else if (link.field != null && link.field.params.contains("TDFieldOptionIsLink") && actions != null && field.links.size() == 1) {
						setMovementMethod(new LinkTouchMovementMethod());
						// The displayed text becomes just the link string, so the span starts at 0
						// and covers all of it.
						text = new SpannableString(link.string);
						final BoldClickableSpan clickableSpan = new BoldClickableSpan(labelColor) {
							public void onClick(View v) {
								actions.openUrl(link.url);
							}
						};
						int startPos = text.toString().indexOf(link.string);
						text.setSpan(clickableSpan, startPos, startPos + link.string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					} else if (link.field != null && actions != null && field.title.contains(link.string)) {
						setMovementMethod(new LinkTouchMovementMethod());
						final BoldClickableSpan clickableSpan = new BoldClickableSpan(labelColor) {
							public void onClick(View v) {
								actions.openUrl(link.url);
							}
						};
						int startPos = text.toString().indexOf(link.string);
						if (startPos != -1) {
							text.setSpan(clickableSpan, startPos, startPos + link.string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
					}
				}
			}
		}

		super.setText(text, BufferType.SPANNABLE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			setLetterSpacing(Misc.getDefaultLetterSpacing(getContext()));
		}
	}

	/**
	 * Only stores the flag. It takes effect at the next setAppearance, for example through
	 * setText.
	 */
	public void setBold(boolean isBold) {
		this.isBold = isBold;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false leaves the event unconsumed. Because of operator precedence, the parent
		// checks apply even when the field is null. Those cases use default TextView handling,
		// which lets the movement methods drive link spans.
		if (!isEnabled() || !isTappableField()) {
			return false;
		} else if (field != null && (field.links.size() > 0 || field.clickActionListener == null)
				|| getParent() instanceof FormTextFieldContainer
				|| getParent() instanceof FormTextLabelContainer
				|| (getParent() instanceof RelativeLayout && ((RelativeLayout) getParent()).getId() == R.id.gardafen_cell_multiple_relative_layout)
		) {
			// default touch handling for links and for labels inside these containers
			return super.onTouchEvent(event);
		}

		// The custom path highlights while pressed or moving, restores the color otherwise, clicks
		// on release, and forwards the event to a FormTextLabel or FooterIconButton parent. It
		// returns true so the rest of the gesture keeps arriving.
		if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
			setTextColor(ColorUtils.getHighlightColor(labelColor));
		} else {
			setTextColor(labelColor);
		}
		if (event.getAction() == MotionEvent.ACTION_UP) {
			callOnClick();
		}

		if (getParent() instanceof FormTextLabel) {
			((FormTextLabel) getParent()).onTouchEvent(event, false);
		} else if (getParent() instanceof FooterIconButton) {
			((FooterIconButton) getParent()).onTouchEvent(event);
		}

		return true;
	}

	private boolean isTappableField() {
		return (field != null && field.clickActionListener != null)
				|| isTappableForTalkback()
				|| ((field != null && field.links.size() > 0)
				|| getParent() instanceof FormTextFieldContainer
				|| getParent() instanceof FormTextLabelContainer
				|| getParent() instanceof FormTextLabel
				|| getParent() instanceof FooterIconButton
				|| getParent() instanceof SelectionHolder
				|| (getParent() instanceof RelativeLayout && ((RelativeLayout) getParent()).getId() == R.id.gardafen_cell_multiple_relative_layout))
				|| (getParent() instanceof LinearLayout && ((LinearLayout) getParent()).getId() == R.id.gardafen_form_text_field_content_container);
	}

	/**
	 * True only with TalkBack on and a field that has a title and at least one link.
	 */
	private boolean isTappableForTalkback() {
		if (ApiInstance.isTalkbackEnabled()) {
			if (field != null && field.title != null && field.links != null && field.links.size() > 0) {
				return true;
			}
		}
		return false;
	}

	private void setFieldParams() {
		for (String p : field.params) {
			if (p.equals("TDFieldOptionBold")) {
				isBold = true;
			}
			if (p.equals("TDFieldOptionCapitalizeCharacters")) {
				allCaps = true;
			}
		}
	}

	@Override
	protected void onCreateContextMenu(ContextMenu menu) {
		if (ApiInstance.isTalkbackEnabled() && field.links.size() > 0) {
			ActivityBase activity = ((ActivityBase) context);
			activity.contextMenuOpen = true;
			activity.saveAccessibilityFocusView();
			menu.clear();
			SubMenu submenu = menu.addSubMenu("Links");
			for (final Link link : field.links) {
				if (!link.url.equals("http://bold")) {
					MenuItem item = submenu.add(link.string);
					item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem menuItem) {
							actions.openUrl(link.url);
							return false;
						}
					});
				}
			}
		}
		super.onCreateContextMenu(menu);
		this.announceForAccessibility("Menu Open");
	}
}
