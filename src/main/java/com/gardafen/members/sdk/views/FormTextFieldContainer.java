/*
 * Builds and drives one form input row as a vertical LinearLayout: an optional title label, a top
 * separator, a horizontal content row holding the chosen input and a status area, and a bottom
 * separator. The Field's params choose the input kind and also its formatting, validation and
 * look. The kinds are a dropdown spinner, a date-and-time dialog, a calendar or time entry, an
 * autocomplete, a delegated FormContainer, or a plain edit text. Typed input flows through one
 * shared TextWatcher into per-kind formatters and setText, which stores the last accepted value in
 * `text`, notifies listeners and schedules server-side validation. getFieldValue, setFieldValue
 * and isValid read and write that state for the controller, while rounded-corner rows draw their
 * own borders and coordinate with the rows above and below.
 */
package com.gardafen.members.sdk.views;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.transition.TransitionManager;
import android.util.Pair;
import android.util.Patterns;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;

import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.AsyncValidationListener;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.utils.accessibility.FormTextFieldContainerAccessibilityDelegate;
import com.gardafen.members.sdk.utils.extensions.ValidationExtensionsKt;
import com.gardafen.members.sdk.views.spinner.TDProgressSpinner;
import com.gardafen.members.sdk.views.form.text.field.container.FormContainer;
import com.gardafen.members.sdk.views.form.text.utils.FormFieldContainerViewFactory;
import com.gardafen.members.sdk.views.form.text.utils.FormTextFieldContainerUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.IllegalFieldValueException;
import org.joda.time.LocalDate;
import org.joda.time.Years;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements FieldValueHandler so the controller can read, set and check this row's value without
 * knowing which input kind it holds; the constructor also points field.view back at this instance.
 */
public final class FormTextFieldContainer extends LinearLayout implements FieldValueHandler
{
  /**
   * True between setInEditMode and resetEditTextView; onDraw uses it to choose the active or the
   * passive outline and paint.
   */
  boolean inEditMode;
  /**
   * Set by the row above while it is in edit mode, so this row draws an active-colored line across
   * its own top edge to match.
   */
  boolean highlightTopBorder;
  /**
   * Stroke color of the passive rounded outline.
   */
  private final static int SECONDARY_GRAY_COLOR = 0xFF979797;
  /**
   * Last accepted value. beforeTextChanged copies the input's content into it before each change,
   * so the formatters compare against it and restore it when they reject a keystroke.
   */
  public String text = "";
  public Field field;
  public FormTextLabelTextView labelView;
  public FormAutoCompleteEditTextView autoCompleteEditTextView;
  public FormTextFieldEditText editTextView;
  public FrameLayout statusContainer;
  public ImageView leftIcon;
  public ObservableSpinner dropDown;
  public ImageView errorView;
  public TextWatcher editTextViewTextWatcher;
  public ImageView downArrow;
  /**
   * Item texts shown by the dropdown adapter, in option order; setTextValue also checks this list
   * before pushing a value into the autocomplete view.
   */
  public ArrayList<String> dropDownItems = new ArrayList<>();
  public FormContainer formContainer;
  private ImageView closeButton;
  /**
   * Alias of this, used inside listeners where `this` would refer to the listener object.
   */
  private FormTextFieldContainer thisFormTextFieldContainer;
  public static String TYPE = "formTextField";
  private DropDownSelectedListener dropDownSelectedListener;
  private EditTextActionListener editTextActionListener;
  private ItemChangedListener itemChangedListener;
  private float density;
  private int textFieldBackgroundColor;
  /**
   * When true, an empty value counts as valid; starts from TDFieldOptionIsOptional and can be
   * changed through setBypassIsValid.
   */
  private boolean bypassIsValid;
  private View topLine;
  private View bottomLine;
  /**
   * Start as layout constants and later hold the measured size; onMeasure compares against them to
   * drop stale outlines, and onLayout updates width when it resizes fractional rows.
   */
  private int width;
  private int height;
  /**
   * Index into field.options of the chosen entry, or -1 when none is chosen; getFieldValue reads
   * the option's value through it.
   */
  private int selectedOption = -1;
  private boolean isLocked;
  private ImageView calenderIcon;
  private ImageView creditCardIcon;
  private ObservableNumberPicker daySpinner;
  private ObservableNumberPicker hourSpinner;
  private ObservableNumberPicker minuteSpinner;
  private ObservableNumberPicker amPmSpinner;
  /**
   * Cached picker indices, -1 meaning none chosen; they seed the dialog pickers each time it
   * opens, and refreshDateDisplayText falls back to the first choice for -1.
   */
  private int daySpinnerSelectedIndex = -1;
  private int hourSpinnerSelectedIndex = -1;
  private int minuteSpinnerSelectedIndex = -1;
  private int amPmSpinnerSelectedIndex = -1;
  private ImageView timePickerIcon;
  private DoneIcon iconDone;
  private ImageView iconAsyncValidationError;
  private TDProgressSpinner spinner;
  private boolean isCalendar;
  private boolean isTimePicker;
  /**
   * Cached border outlines, rebuilt lazily in onDraw after a size or corner change sets them to
   * null.
   */
  private Path pathActive;
  private Path pathPassive;
  private float cornerRadius;
  private Paint borderPaintActive;
  private Paint borderPaintPassive;
  /**
   * Set when a neighbouring row stacks against this one, so the shared edge is drawn straight
   * instead of rounded.
   */
  private boolean removeTopCorners;
  private boolean removeBotCorners;
  private String asyncValidationError;
  /**
   * Value last sent for server validation; setText empties it after any change so the same value
   * can be sent again, and replies whose value differs from it are dropped.
   */
  private String asyncValidationValue = "";
  /**
   * Incremented once per request; a reply is applied only while its id still equals this counter.
   */
  private long asyncValidationCount;
  private AsyncValidationListener asyncValidationListener;
  private Handler asyncValidationHandler;
  private ActivityBase mainAct;
  /**
   * Untranslated choice texts whose indices match the pickers; the chosen entries build the stored
   * text that getFieldValue converts, while the Labels arrays hold the localized texts shown.
   */
  private String[] dayChoices;
  private String[] hourChoices;
  private String[] minuteChoices;
  private String[] amPmChoices;

  private String[] dayChoicesLabels;
  private String[] amPmChoicesLabels;
  private String initialValue;
  private boolean hasNextAvailable;
  /**
   * Seconds added to now to find the earliest selectable time.
   */
  private float timeInterval;
  /**
   * Earliest and latest selectable hour, on a 24-hour clock.
   */
  private int minHour;
  private int maxHour;
  private String instructionString;

  private FormTextLabelTextView datePickerTextView;
  private TextView datePickerOkButton;
  private TextView datePickerTitle;
  private BaseViewController controller;

  /**
   * Builds the row for a field and adds it to parent at index through UIFactory, returning that
   * helper's result. A field marked TDFieldOptionFirstResponder is also stored as the controller's
   * inputOnDemand so outside events can activate it.
   */
  public static boolean create(ActivityBase activity, ViewGroup parent, Field field, int index, BaseViewController controller)
  {
    FormTextFieldContainer view = new FormTextFieldContainer(activity, controller, field);

    if (field.params.contains("TDFieldOptionFirstResponder"))
    {
      // Cases where an external event may ask to make this view become active via controller function
      controller.inputOnDemand = view;
    }

    boolean  result = UIFactory.Helpers.addFieldWithParams(activity, parent, index, view, field);
    
    // See if we can apply the params to the layout params
    if (parent instanceof ConstraintLayout)
    {
      // Only a ConstraintLayout parent gets the field's layout params applied after the view is
      // added.
      UIFactory.Helpers.applyFieldLayoutParams(activity, field);
    }
    
    return result;
  }

  /**
   * Lays out the row in a fixed order: margins from the params, label, top line, content row,
   * chosen input, progress spinner, bottom line, then async validation and rounded-border setup.
   * The status area joins the content row only after the input, so it sits at the right end.
   */
  public FormTextFieldContainer(ActivityBase act, BaseViewController baseViewController, Field formField)
  {
    super(act);
    density = act.getResources().getDisplayMetrics().density;
    thisFormTextFieldContainer = this;
    mainAct = act;
    controller = baseViewController;
    field = formField;
    // Links the Field back to this view so code holding the Field can reach its row.
    field.view = this;

    bypassIsValid = field.params.contains("TDFieldOptionIsOptional");

    setOrientation(LinearLayout.VERTICAL);

    width = ViewGroup.LayoutParams.MATCH_PARENT;

    int bottom = getResources().getDimensionPixelSize(R.dimen.gardafen_form_text_field_vertical_margin);
    int left = getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
    int right = getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);

    // Assume default full width, vertical layout
    float weight = 0;

    // define the margin
    for (String param : field.params)
    {

      // Params apply in list order, so a later size option overwrites width and weight and zeroes
      // the side margins again. Indent doubles the current margins: with a 16px general margin,
      // left and right become 32px.
      switch (param)
      {
        case "TDFieldOptionIndent":
          left = left * 2;
          right = right * 2;
          break;
        case "TDFieldOptionThirdSize":
          // Set sizeing to third-width, horizontal layout
          width = 0;
          // Width 0 with a weight lets a horizontal parent share its space; 0.33333333 takes a
          // third.
          weight = 0.33333333f;
          left = 0;
          right = 0;
          break;
        case "TDFieldOptionTwoThirdsSize":
          // Set sizeing to 2ds-width, horizontal layout
          width = 0;
          weight = 0.66666667f;
          left = 0;
          right = 0;
          break;
        case "TDFieldOptionHalfSize":
          // Set sizeing to half-width, horizontal layout
          width = 0;
          weight = 0.5f;
          left = 0;
          right = 0;
          break;
      }
      if(param.equals("TDFieldOptionLocked"))
      {
        isLocked = true;
      }

      // A conditional dropdown gets no top margin unless it is the first of its group, since the
      // field it depends on may not be shown yet. With TDFieldOptionSingleConditional, two
      // specific screens also drop the bottom or the top margin.
      if(param.equals("TDFieldOptionDropdownConditional"))
      {
        // This spinner is conditional based on another spinner, we should not apply the top margins for cases
        // where our conditional field is not rendered yet.

        if(!field.params.contains("TDFieldOptionDropdownFirst"))
        {
          field.topMargin = 0;
        }
        else
        {
          field.topMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_form_text_field_vertical_margin);
        }
        // Screen specific margin handling
        if(field.params.contains("TDFieldOptionSingleConditional") && field.screen.name.equals("ConsultationDermIntake"))
        {
          bottom = 0;
        }
        if(field.params.contains("TDFieldOptionSingleConditional") && field.screen.name.equals("AccountProfileEdit"))
        {
          field.topMargin = 0;
        }
      }
    }

    // Margins add the field's padding, given in dp and scaled by density, to the base margins;
    // topMargin is already in pixels. Example: density 2, padding.left 8 and a left margin of 16
    // give a 32px left margin.
    LinearLayout.LayoutParams lpLayout = new LinearLayout.LayoutParams(
        width,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    lpLayout.weight = weight;
    lpLayout.setMargins(
        left + Math.round(field.padding.left * density),
        Math.round(field.padding.top * density) + field.topMargin,
        right + Math.round(field.padding.right * density),
        bottom + Math.round(field.padding.bottom * density));
    setLayoutParams(lpLayout);
    setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);

    // The label is added first so it sits above the top line; it is skipped for an empty title or
    // TDFieldOptionHideTitle.
    if (!field.title.isEmpty() && !field.params.contains("TDFieldOptionHideTitle"))
    {
      setLabelView();
    }

    topLine = getSeparatorView(act);
    addView(topLine);
    topLine.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);

    int contentHeight = getResources().getDimensionPixelSize(R.dimen.gardafen_text_field_height);
    // Rounded rows use a white fill and a fixed 32dp content height instead of the height
    // dimension.
    if (field.params.contains("TDFieldOptionRoundCorners"))
    {
      textFieldBackgroundColor = Color.WHITE;
      // Adjust the height for roundCorners
      contentHeight = Math.round(density * 32.0f);
    }
    else
    {
      textFieldBackgroundColor = getResources().getColor(R.color.text_field_background);
    }

    // content container
    LinearLayout contentContainer = new LinearLayout(act);
    contentContainer.setId(R.id.gardafen_form_text_field_content_container);
    contentContainer.setOrientation(LinearLayout.HORIZONTAL);
    LinearLayout.LayoutParams lpContent = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, contentHeight);

    if (field.params.contains("TDFieldOptionRoundCorners"))
    {
      // Left inset for round corner slope
      lpContent.leftMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
      // Right and bottom insets leave room for the drawn border
      lpContent.rightMargin = Math.round(density * 2.5f);
      lpContent.bottomMargin = Math.round(density * 2.5f);
    }
    
    contentContainer.setLayoutParams(lpContent);
    contentContainer.setBackgroundColor(textFieldBackgroundColor);
    addView(contentContainer);
    // Each setLabelFor call replaces the previous one, so after construction the container labels
    // the last child id passed in.
    setLabelFor(contentContainer.getId());

    // add status containers
    statusContainer = new FrameLayout(act);
    LayoutParams statusBoxLayout = new LayoutParams(getResources().getDimensionPixelSize(R.dimen.gardafen_text_field_status_box_width),
        ViewGroup.LayoutParams.MATCH_PARENT);
    statusContainer.setLayoutParams(statusBoxLayout);
    statusContainer.setFocusable(false);

    closeButton = new ImageView(act);
    FrameLayout.LayoutParams lpCloseButton = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    lpCloseButton.gravity = Gravity.CENTER_VERTICAL;
    lpCloseButton.leftMargin = Math.round(density * 7.5f);
    closeButton.setLayoutParams(lpCloseButton);
    closeButton.setVisibility(View.GONE);
    closeButton.setColorFilter(0xFFC8C8C8);
    closeButton.setImageResource(R.drawable.ic_edit_text_close);
    // Under automated testing the close button gets no spoken description and keeps its default
    // accessibility setting.
    if(!ApiInstance.isAutomatedTesting)
    {
      closeButton.setContentDescription(ApiInstance.activityHelper.getLocalizedString("Clear field.") + " " + ApiInstance.activityHelper.getLocalizedString("Double tap to activate."));
      closeButton.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    }
    statusContainer.addView(closeButton);
    setLabelFor(statusContainer.getId());

    // Clearing empties whichever input exists and then `text`; setText in turn restarts or cancels
    // the pending server validation.
    closeButton.setOnClickListener(v -> {
      if (editTextView != null)
      {
        editTextView.setText("");
      }

      if (autoCompleteEditTextView != null)
      {
        autoCompleteEditTextView.setText("");
      }

      setText("");
    });

    // The done and error icons exist only for async-validated fields, so other code checks
    // hasAsyncValidation before touching iconDone or iconAsyncValidationError.
    if (hasAsyncValidation())
    {
      iconDone = new DoneIcon(act);
      iconDone.setVisibility(View.GONE);
      statusContainer.addView(iconDone);
      setLabelFor(iconDone.getId());
      FrameLayout.LayoutParams doneLayout = (FrameLayout.LayoutParams) iconDone.getLayoutParams();
      doneLayout.gravity = Gravity.CENTER_VERTICAL;
      doneLayout.leftMargin = Math.round(density * 7.5f);


      iconAsyncValidationError = new ImageView(act);
      FrameLayout.LayoutParams lpAsyncValidationError = new FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT,
          ViewGroup.LayoutParams.WRAP_CONTENT);
      lpAsyncValidationError.gravity = Gravity.CENTER_VERTICAL;
      lpAsyncValidationError.leftMargin = Math.round(density * 7.0f);
      iconAsyncValidationError.setLayoutParams(lpAsyncValidationError);
      iconAsyncValidationError.setVisibility(View.GONE);
      iconAsyncValidationError.setImageResource(R.drawable.icn_error);
      statusContainer.addView(iconAsyncValidationError);
      setLabelFor(iconAsyncValidationError.getId());
      // Tapping the error icon shows the message saved from the last failed validation.
      iconAsyncValidationError.setOnClickListener(v -> {
        if(asyncValidationError != null)
          act.showError(asyncValidationError);
      });
    }

    // Error indicator dot
    errorView = new ImageView(act);
    FrameLayout.LayoutParams lpError = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    lpError.gravity = Gravity.CENTER_VERTICAL;
    lpError.leftMargin = Math.round(density * 9.5f);
    errorView.setLayoutParams(lpError);
    errorView.setVisibility(View.GONE);
    errorView.setImageResource(R.drawable.icn_error_dot);
    errorView.setColorFilter(ColorUtils.errorYellowColor(act));
    statusContainer.addView(errorView);
    setLabelFor(errorView.getId());

    // Locked fields have a white background
    if(field.params.contains("TDFieldOptionLocked"))
    {
      statusContainer.setBackgroundColor(Color.WHITE);
      setBackgroundColor(Color.WHITE);
    }

    // add left icon
    setLeftIcon(contentContainer);

    // add view
    if (field.options.size() > 0)
    {
      setDropdownSelector(contentContainer);
      setDownArrow(statusContainer);
    }
    else if(field.params.contains("TDFieldOptionDatePicker"))
    {
      setDatePicker(contentContainer);
      setDownArrow(statusContainer);
    }
    else if (field.params.contains("TDFieldOptionCalendarPicker"))
    {
      setEditTextView(contentContainer, statusContainer);
      setCalendarView();
    }
    else if (field.params.contains("TDFieldOptionTimePicker"))
    {
      setEditTextView(contentContainer, statusContainer);
      setTimePickerView();
    }
    else if (field.params.contains("TDFieldOptionAutocomplete"))
    {
      setAutocompleteView(contentContainer, statusContainer);
    }
    else if (field.params.contains("TDFieldOptionTextArea") || field.params.contains("TDFieldOptionCountryPhoneNumber"))
    {
      // These variants are the Kotlin form containers' own: they take this view as host and parent.
      formContainer = FormFieldContainerViewFactory.INSTANCE.createContainer(field, act, this, controller);
      contentContainer.setVisibility(View.GONE);
      // The delegated container is inserted at the hidden content row's index, so it appears
      // between the top and bottom lines where that row would be.
      addView((View) formContainer, indexOfChild(contentContainer));
    }
    else
    {
      setEditTextView(contentContainer, statusContainer);
    }
    // Test builds tag each input with "_FormTextField_" plus the field name, and edit texts add
    // the hint after a bar; field "email" with hint "Email" gives "_FormTextField_email|Email".
    if(ApiInstance.isAutomatedTesting)
    {
      if(editTextView != null && field.name!= null)
      {
          String hint = "";
          if(editTextView.getHint() != null && editTextView.getHint().length() >0)
          {
            hint = "|"+editTextView.getHint();
          }
          editTextView.setContentDescription("_FormTextField_"+field.name+hint);
      }
      if(dropDown != null && field.name != null)
      {
        dropDown.setContentDescription("_FormTextField_"+field.name);
      }
      if(autoCompleteEditTextView != null && field.name != null)
      {
        autoCompleteEditTextView.setContentDescription("_FormTextField_"+field.name);
      }
    }
    // Initialize spinner view
    spinner = new TDProgressSpinner(act);
    int spinnerSize = act.getResources().getDimensionPixelSize(R.dimen.gardafen_general_spinner_size);
    FrameLayout.LayoutParams layoutParamsSpinner = new FrameLayout.LayoutParams(spinnerSize, spinnerSize);
    layoutParamsSpinner.gravity = Gravity.CENTER_VERTICAL;

    spinner.setLayoutParams(layoutParamsSpinner);
    spinner.setVisibility(View.GONE);

    statusContainer.addView(spinner);

    setLabelFor(spinner.getId());

    contentContainer.addView(statusContainer);

    bottomLine = getSeparatorView(act);
    bottomLine.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    addView(bottomLine);

    // When the field starts with text, validation is scheduled 750 ms after construction, the same
    // delay setText uses after edits.
    if(hasAsyncValidation())
    {
      asyncValidationHandler = new Handler();
      if(!formField.text.isEmpty())
      {
        asyncValidationHandler.postDelayed(new Runnable() {
          @Override
          public void run() {
            validateFieldIfNeeded();
          }
        }, 750);
      }
    }

    if(field.params.contains("TDFieldOptionRoundCorners"))
    {
      this.setWillNotDraw(false);
      // Corner radius is 4dp. The active paint ends with a 2dp stroke and the passive paint with a
      // 1dp stroke; buildPaths insets each outline by half its stroke width so the whole line
      // stays inside the view.
      cornerRadius = 4.0f * density;

      // Active border in the screen tint color
      borderPaintActive = new Paint();
      borderPaintActive.setAntiAlias(true);
      borderPaintActive.setStyle(Paint.Style.STROKE);
      borderPaintActive.setStrokeWidth(density);
      borderPaintActive.setColor(getBorderColor());
      borderPaintActive.setStrokeWidth(density * 2.0f);

      // Color Passive Light Grey
      borderPaintPassive = new Paint();
      borderPaintPassive.setAntiAlias(true);
      borderPaintPassive.setStyle(Paint.Style.STROKE);
      borderPaintPassive.setStrokeWidth(density);
      borderPaintPassive.setColor(SECONDARY_GRAY_COLOR);
      borderPaintPassive.setStrokeWidth(density);

      // Hide the top / bottom since View replaces it when drawn with borders
      topLine.setVisibility(View.GONE);
      bottomLine.setVisibility(View.GONE);

      // Peek at the previous element to see if we need to hide the topLine and make this one look like the bottom.
      Pair previousViewInfo = Misc.getPreviousField(field);

      // Two full-width rounded rows in sequence join into one block: the upper loses its bottom
      // corners and gets a bottom margin of minus one dp so the outlines overlap, and this row
      // loses its top corners. At density 2 that margin is -2px.
      if(shouldStackBelowView((Field) previousViewInfo.first, (View) previousViewInfo.second))
      {
        if(previousViewInfo.second instanceof FormTextFieldContainer)
        {
          FormTextFieldContainer ftc = (FormTextFieldContainer) previousViewInfo.second;
          ftc.removeBotCorners();
          if(((View)previousViewInfo.second).getLayoutParams() instanceof ViewGroup.MarginLayoutParams)
          {
            // Offset the sibling top border with the bottom from the lower frame.
            ((ViewGroup.MarginLayoutParams) ((View)previousViewInfo.second).getLayoutParams()).bottomMargin = Math.round(-density);
          }
        }
        removeTopCorners();
      }
    }

    statusContainer.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);

    // The delegate decides how the whole row is announced; the status area was hidden from
    // accessibility just above.
    ViewCompat.setAccessibilityDelegate(this, new FormTextFieldContainerAccessibilityDelegate(this, field));
  }

  /**
   * The form state the Kotlin field containers put in this host as they change status.
   */
  public enum FormStatus
  {
    Default
  }

  /**
   * Starts as Default; this class only stores the value for the containers to read back.
   */
  private FormStatus formStatus = FormStatus.Default;

  public FormStatus getFormStatus()
  {
    return formStatus;
  }

  public void setFormStatus(FormStatus formStatus)
  {
    this.formStatus = formStatus;
  }

  /**
   * The title label above the field, or null when the field shows no title.
   */
  public FormTextLabelTextView getTitleView()
  {
    return labelView;
  }

  /**
   * Hides only the error dot; border colors set by setErrorStatus stay until edit mode or a reset
   * changes them.
   */
  public void hideErrorView()
  {
    errorView.setVisibility(View.GONE);
  }

  /**
   * Animates the parent's next layout change, such as a title or error appearing.
   */
  public void beginDelayedTransitionForParent()
  {
    if (getParent() instanceof ViewGroup)
    {
      TransitionManager.beginDelayedTransition((ViewGroup) getParent());
    }
  }

  /**
   * Builds a free-text row from a bare value and title, using a Field built by getNewFieldData.
   */
  public FormTextFieldContainer(ActivityBase act, BaseViewController baseViewController, String text, String title)
  {
    this(act, baseViewController, getNewFieldData(text, title));
  }

  /**
   * Sets name "additionalValue", type "formTextField", the text, and the title, where a null or
   * empty title becomes "Please Describe"; only these four properties are set here.
   */
  private static Field getNewFieldData(String text, String title)
  {
    Field field = new Field();
    field.name = "additionalValue";
    field.type = "formTextField";
    field.title = title == null || title.isEmpty() ? "Please Describe" : title;
    field.text = text;
    return field;
  }

  /**
   * Marks the top edge as shared with the row above and drops the cached outlines so the next draw
   * builds a square top.
   */
  public void removeTopCorners()
  {
    this.removeTopCorners = true;
    pathPassive = null;
    pathActive = null;
  }

  public void removeBotCorners()
  {
    this.removeBotCorners = true;
    pathPassive = null;
    pathActive = null;
  }

  /**
   * Outlines depend on the measured size, so any size change clears both caches and onDraw
   * rebuilds them on demand.
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    if(width != getMeasuredWidth() || height != getMeasuredHeight())
    {
      width = getMeasuredWidth();
      height = getMeasuredHeight();

      // Clear out the cached paths
      pathPassive = null;
      pathActive = null;
    }
  }

  @Override
  protected void onDraw(Canvas canvas)
  {
    // Only rounded rows draw here; other rows rely on the separator views. The active outline uses
    // the thicker tint-colored paint.
    if(field.params.contains("TDFieldOptionRoundCorners"))
    {
      if(pathPassive == null || pathActive == null)
      {
        buildPaths();
      }

      canvas.drawPath(inEditMode?pathActive:pathPassive, inEditMode?borderPaintActive:borderPaintPassive);
      // Drawn at y=0 over the outline, this line colors the edge shared with the row above while
      // that row is in edit mode.
      if(highlightTopBorder)
        canvas.drawLine(0, 0, getWidth(), 0, borderPaintActive);
    }
  }

  /**
   * Picks one of four outline shapes from the corner flags. Passive outlines are inset by
   * density/2 and active ones by density, half of their 1dp and 2dp strokes, since a stroke is
   * centered on its path.
   */
  private void buildPaths()
  {
    if(removeTopCorners && removeBotCorners)
    {
      pathPassive = buildPathNoCorners(width, height, density / 2.0f);
      pathActive = buildPathNoCorners(width, height, density);
    }
    else if(removeTopCorners)
    {
      pathPassive = buildPathNoTopCorners(width, height, density / 2.0f, cornerRadius);
      pathActive = buildPathNoTopCorners(width, height, density, cornerRadius);
    }
    else if(removeBotCorners)
    {
      pathPassive = buildPathNoBotCorners(width, height, density / 2.0f, cornerRadius);
      pathActive = buildPathNoBotCorners(width, height, density, cornerRadius);
    }
    else
    {
      pathPassive = buildDefaultPath(width, height, density / 2.0f, cornerRadius);
      pathActive = buildDefaultPath(width, height, density, cornerRadius);
    }
  }

  /**
   * Traces a rounded rectangle clockwise from the end of the top-left corner. Each arcTo adds a
   * line to the arc's start and a 90-degree arc in a radius*2 square box in the corner; angles
   * follow Android's y-down system, so 270 is straight up and positive sweeps run clockwise.
   * Example: width 400, inset 1 and radius 8 put the top-right box at x 383 to 399, y 1 to 17.
   */
  public static Path buildDefaultPath(int width, int height, float inset, float radius)
  {
    float radiusDouble = radius * 2;
    Path path = new Path();
    path.moveTo(radius, inset);
    // Top Right
    path.arcTo(new RectF(width - inset - radiusDouble, inset,  width - inset, radiusDouble + inset), 270.0f, 90.0f);
    // Bottom Right
    path.arcTo(new RectF(width - inset - radiusDouble, height - inset - radiusDouble, width - inset, height - inset), 360.0f, 90.0f);
    // Bottom Left
    path.arcTo(new RectF(inset, height - inset - radiusDouble, radiusDouble + inset, height - inset), 90.0f, 90.0f);
    // Top Left
    path.arcTo(new RectF(inset, inset, radiusDouble + inset, radiusDouble + inset), 180.0f, 90.0f);
    return path;
  }

  /**
   * Square top edge with rounded bottom corners, for a row that continues the one above; the path
   * stays open and ends with a line up the left side.
   */
  public static Path buildPathNoTopCorners(int width, int height, float inset, float radius)
  {
    float radiusDouble = radius * 2;
    Path path = new Path();

    // Top edge
    path.moveTo(inset, inset);
    path.lineTo(width - inset, inset);


    // Bottom Right
    path.arcTo(new RectF(width - inset - radiusDouble, height - inset - radiusDouble, width - inset, height - inset), 360.0f, 90.0f);
    // Bottom Left
    path.arcTo(new RectF(inset, height - inset - radiusDouble, radiusDouble + inset, height - inset), 90.0f, 90.0f);
    path.lineTo(inset, 0.0f);

    return path;
  }

  /**
   * Rounded top corners with a square bottom edge, for a row that has a stacked row below it.
   */
  public static Path buildPathNoBotCorners(int width, int height, float inset, float radius)
  {
    float radiusDouble = radius * 2;
    Path path = new Path();

    // Top Right
    path.moveTo(radius, inset);
    path.arcTo(new RectF(width - inset - radiusDouble, inset, width - inset, radiusDouble + inset), 270.0f, 90.0f);
    path.lineTo(width - inset, height - inset);
    path.lineTo(inset, height - inset);
    path.arcTo(new RectF(inset, inset, radiusDouble + inset, radiusDouble + inset), 180.0f, 90.0f);
    return path;
  }

  /**
   * Plain inset rectangle for a row stacked on both sides.
   */
  public static Path buildPathNoCorners(int width, int height, float inset)
  {
    Path path = new Path();
    path.moveTo(inset, inset);
    path.lineTo(width - inset, inset);
    path.lineTo(width - inset, height - inset);
    path.lineTo(inset, height - inset);
    path.close();
    return path;
  }

  /**
   * Every input kind funnels its value through here. It notifies itemChangedListener, then for
   * async-validated rows clears asyncValidationValue and restarts the 750 ms timer, or cancels it
   * when the value is empty. Because each call removes pending callbacks first, quick typing sends
   * one request after the pause.
   */
  private void setText(String text)
  {
    this.text = text;
    if (this.itemChangedListener != null)
    {
      this.itemChangedListener.onItemChanged();
    }

    if(hasAsyncValidation() && asyncValidationHandler != null)
    {
      asyncValidationValue = "";

      // Emptiness is judged on getFieldValue rather than the raw text, so an option value or a
      // card number without spaces decides it.
      if(getFieldValue() == null || getFieldValue().isEmpty())
      {
        asyncValidationHandler.removeCallbacksAndMessages(null);
        return;
      }

      asyncValidationHandler.removeCallbacksAndMessages(null);
      asyncValidationHandler.postDelayed(new Runnable() {
        @Override
        public void run()
        {
          // Validate the field on the back-end once the input has settled
          validateFieldIfNeeded();
        }
      }, 750);
    }
  }

  /**
   * Returns the controller's zone id, or null when it gives none or an empty string.
   */
  public String getTimeZone()
  {
    if (controller.getTimeZone() != null && !controller.getTimeZone().isEmpty())
      return controller.getTimeZone();

    return null;
  }

  /**
   * Builds the date-picker text from four choices. Each index comes from the open dialog's picker
   * when it exists, otherwise from the cached index; -1 or an out-of-range index falls back to the
   * first choice. The stored text uses the untranslated choices so getFieldValue can parse it,
   * while the shown text is localized. Example: indices 1, 8, 0 and 1 without ASAP give "Tomorrow,
   * 9:00 PM".
   */
  private void refreshDateDisplayText()
  {
    String day;
    String hour;
    String minute;
    String amPm;

    if(daySpinner != null)
      daySpinnerSelectedIndex = daySpinner.getValue();
    if(daySpinnerSelectedIndex == -1)
      day = dayChoices[0];
    else
    {
      try
      {
        day = dayChoices[daySpinnerSelectedIndex];
      }catch (ArrayIndexOutOfBoundsException e)
      {
        day = dayChoices[0];
      }
    }

    if(hourSpinner != null)
      hourSpinnerSelectedIndex = hourSpinner.getValue();
    if(hourSpinnerSelectedIndex == -1)
      hour = hourChoices[0];
    else
    {
      try
      {
        hour = hourChoices[hourSpinnerSelectedIndex];
      }catch (ArrayIndexOutOfBoundsException e)
      {
        hour = hourChoices[0];
      }
    }

    if(minuteSpinner != null)
      minuteSpinnerSelectedIndex = minuteSpinner.getValue();
    if(minuteSpinnerSelectedIndex == -1)
      minute = minuteChoices[0];
    else
    {
      try
      {
        minute = minuteChoices[minuteSpinnerSelectedIndex];
      }catch (ArrayIndexOutOfBoundsException e)
      {
        minute = minuteChoices[0];
      }
    }

    if(amPmSpinner != null)
      amPmSpinnerSelectedIndex = amPmSpinner.getValue();
    if(amPmSpinnerSelectedIndex == -1)
      amPm = amPmChoices[0];
    else
    {
      try
      {
        amPm = amPmChoices[amPmSpinnerSelectedIndex];
      }catch (ArrayIndexOutOfBoundsException e)
      {
        amPm = amPmChoices[0];
      }
    }

    // With ASAP available, choosing the first day entry replaces the whole value with the fixed
    // "As soon as possible" text.
    if(hasNextAvailable && day.equals(dayChoices[0]))
    {
      setText("As soon as possible");
      datePickerTextView.setText(ApiInstance.activityHelper.getLocalizedString("As soon as possible"));
    }
    else
    {
      setText(day + ", " + hour + ":" + minute + " " + amPm);
      datePickerTextView.setText(
              ApiInstance.activityHelper.getLocalizedString(day) + ", " + hour + ":" + minute + " " + ApiInstance.activityHelper.getLocalizedString(amPm));
    }
  }

  /**
   * Sets up the read-only text that opens the time dialog. Limits come from the action's data when
   * present, where optInt gives 0 for a missing key; otherwise the hours run from 7 to 21 and the
   * interval is 3600 seconds, one hour ahead.
   */
  private void setDatePicker(LinearLayout parentContainer)
  {
    if(field.params.contains("TDFieldOptionNextAvailable"))
    {
      hasNextAvailable = true;
    }


    if(field.action != null && field.action.data != null)
    {
      minHour = field.action.data.optInt("minHour");
      maxHour = field.action.data.optInt("maxHour");
      timeInterval = field.action.data.optInt("schedule_delay");
      instructionString = field.action.data.optString("instruction_text");
    }
    else
    {
       minHour = 7;
       maxHour = 21;
       timeInterval = 3600;
       instructionString = (hasNextAvailable ? ApiInstance.activityHelper.getLocalizedString("ASAP visits are 24/7.") + " " : "") +
              ApiInstance.activityHelper.getLocalizedString("Scheduled visits are available between 7AM and 9PM, today or tomorrow, but no earlier than 1 hour from now.");
    }
    Logger.TDLogI(this, "FormDatePicker, minHour: " + minHour + ", maxHour: " + maxHour + ", timeInterval: " + timeInterval);


    // A stored value waits in initialValue until setInitialValue or setFieldValue turns it into
    // picker indices.
    if (!field.text.isEmpty())
    {
      initialValue = field.text;
    }

    datePickerTextView = new FormTextLabelTextView(mainAct);
    datePickerTextView.setGravity(Gravity.CENTER_VERTICAL);
    // The choice arrays must exist before refreshDateDisplayText indexes into them.
    setDatePickerOptions();
    refreshDateDisplayText();
    datePickerTextView.setPadding(Math.round(12*density),0,0,0);
    datePickerTextView.setOnClickListener(fieldClicker);
    LinearLayout.LayoutParams lpEditText = new LinearLayout.LayoutParams(
            0,
            ViewGroup.LayoutParams.MATCH_PARENT);
    lpEditText.weight = 1;
    datePickerTextView.setLayoutParams(lpEditText);

    parentContainer.addView(datePickerTextView);
    setLabelFor(datePickerTextView.getId());
  }

  /**
   * With ASAP, each time column gets a blank first entry so the ASAP day can show empty time
   * columns; this shifts every time index by one, the offset dateWasSelected calls tempDiff.
   */
  private void setDatePickerOptions()
  {
    if(hasNextAvailable)
    {
      dayChoices = new String[]{"ASAP", "Today", "Tomorrow"};
      dayChoicesLabels = new String[]{ApiInstance.activityHelper.getLocalizedString("ASAP"),ApiInstance.activityHelper.getLocalizedString("Today"), ApiInstance.activityHelper.getLocalizedString("Tomorrow")};
      hourChoices = new String[]{" ", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12"};
      minuteChoices = new String[]{" ", "00", "15", "30", "45"};
      amPmChoices = new String[]{" ", "AM", "PM"};
      amPmChoicesLabels = new String[]{" ", ApiInstance.activityHelper.getLocalizedString("AM"), ApiInstance.activityHelper.getLocalizedString("PM")};
    }
    else
    {
      dayChoices = new String[]{"Today", "Tomorrow"};
      dayChoicesLabels = new String[]{ApiInstance.activityHelper.getLocalizedString("Today"), ApiInstance.activityHelper.getLocalizedString("Tomorrow")};
      hourChoices = new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12"};
      minuteChoices = new String[]{"00", "15", "30", "45"};
      amPmChoices = new String[]{"AM", "PM"};
      amPmChoicesLabels = new String[]{ApiInstance.activityHelper.getLocalizedString("AM"), ApiInstance.activityHelper.getLocalizedString("PM")};
    }
  }

  public void setDropDownSelectedListener(DropDownSelectedListener listener)
  {
    this.dropDownSelectedListener = listener;
  }

  public void setItemChangedListener(ItemChangedListener listener)
  {
    this.itemChangedListener = listener;
  }

  private void setLeftIcon(LinearLayout parentContainer)
  {
    leftIcon = new ImageView(mainAct);
    LinearLayout.LayoutParams lpIcon = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    lpIcon.gravity = Gravity.CENTER_VERTICAL;
    leftIcon.setVisibility(View.GONE);
    leftIcon.setLayoutParams(lpIcon);
    leftIcon.setColorFilter(Color.BLACK);
    parentContainer.addView(leftIcon);
    setLabelFor(leftIcon.getId());
    leftIcon.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
  }

  public void removeDownArrow()
  {
    if (downArrow != null)
    {
      statusContainer.removeView(downArrow);
    }
  }

  private void setDownArrow(FrameLayout statusContainer)
  {
    downArrow = new ImageView(mainAct);
    FrameLayout.LayoutParams lpArrow = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    lpArrow.gravity = Gravity.CENTER_VERTICAL;
    lpArrow.leftMargin = Math.round(density * 7.5f);
    downArrow.setLayoutParams(lpArrow);
    downArrow.setColorFilter(getResources().getColor(R.color.text_field_border));
    downArrow.setImageResource(R.drawable.icn_carrot_down);
    statusContainer.addView(downArrow);
    setLabelFor(downArrow.getId());
    downArrow.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    downArrow.setFocusable(false);

    if(field.params.contains("TDFieldOptionLocked"))
    {
      downArrow.setVisibility(INVISIBLE);
    }
    else
      statusContainer.setOnClickListener(fieldClicker);
  }

  /**
   * Overrides the interval setDatePicker read during construction; later calls to
   * getAllowedDateTime use the new value.
   */
  public void setTimeInterval(float seconds)
  {
    this.timeInterval = seconds;
  }

  /**
   * Turns initialValue, or the current time when there is none, into the four cached picker
   * indices and refreshes the text. A stored date becomes a day offset from today plus hour,
   * minute and AM/PM indices; any parse or lookup failure is swallowed and leaves the earlier
   * indices. With no value and ASAP available, the ASAP text stands.
   */
  public void setInitialValue()
  {

    if (initialValue != null && !initialValue.isEmpty())
    {
      if(!initialValue.equals("As soon as possible"))
      {
        try
        {
          DateTime dateTime = Misc.dateFromRawFormat(initialValue);
          DateTimeZone dateTimeZone;
          String timezoneStr = controller.getTimeZone();
          try
          {
            dateTimeZone = DateTimeZone.forID(timezoneStr);
          }catch (Exception e)
          {
            dateTimeZone = DateTimeZone.getDefault();
          }
          dateTime = dateTime.withZone(dateTimeZone);
          DateTime current = new DateTime(System.currentTimeMillis());
          // The day index is the calendar-day difference from now, plus one when the ASAP column
          // shifts indices. For example, tomorrow without ASAP gives 1, which is "Tomorrow".
          int day = Days.daysBetween(current.toLocalDate(), dateTime.toLocalDate()).getDays();
          day += hasNextAvailable ? 1 : 0;

          int minute;
          int hour;
          int amPm;

          // A minute outside the 15-minute choices gives -1, which refreshDateDisplayText shows as
          // the first minute choice.
          int index00 = getIndexOfArrayObject("00", minuteChoices);
          minute = dateTime.getMinuteOfHour() == 0 ? index00 : getIndexOfArrayObject(dateTime.getMinuteOfHour(), minuteChoices);
          hour = dateTime.getHourOfDay();
          // Converts to 12-hour form: 0 becomes 12 AM, 13 becomes 1 PM, and 12 stays 12 PM.
          String amPmStr = hour < 12 ? "AM" : "PM";
          hour = hour % 12;
          hour = hour == 0 ? 12 : hour;
          hour = getIndexOfArrayObject(hour, hourChoices);
          amPm = getIndexOfArrayObject(amPmStr, amPmChoices);
          daySpinnerSelectedIndex = day;
          hourSpinnerSelectedIndex = hour;
          minuteSpinnerSelectedIndex = minute;
          amPmSpinnerSelectedIndex = amPm;
        }catch (Exception e)
        {

        }
      }

      refreshDateDisplayText();
    }
    else
    {
      if(hasNextAvailable)
      {
        refreshDateDisplayText();
      }
      else
      {
        // Default time: now plus the interval, raised to minHour, rounded up to a quarter hour
        // with Math.ceil, and moved to tomorrow's first slot when past maxHour. Example with
        // limits 7 to 21: an allowed time of 20:50 gives hour index 7 and minute index 4, and the
        // 45-minute rollover then makes it "Today, 9:00 PM".
        DateTime current = new DateTime(System.currentTimeMillis());
        current = getAllowedDateTime(current);

        int hour = current.getHourOfDay();
        int minute = current.getMinuteOfHour();

        // Force to operable hour.
        if(hour < minHour)
        {
          hour = minHour;
          minute = 0;
        }

        String amPmStr = hour >= 12 ? "PM" : "AM";
        int hour12 = hour % 12;
        hour12 = hour12 == 0 ? 12 : hour12;

        int hourInt = getIndexOfArrayObject(hour12, hourChoices);

        // Get the proper minute increment, out of 4 options in the picker.
        int minuteInt = (int) Math.ceil(minute / 15.0f);

        int amPm = amPmStr.equals("AM") ? 0 : 1;

        // maxHour becomes an index in the 12-hour column plus an AM/PM flag, so the past-limit
        // test compares indices within one half-day; 21 becomes 9 PM, index 8.
        String maxAmPmStr = this.maxHour >= 12 ? "PM" : "AM";
        int maxHour = this.maxHour%12;
        maxHour = maxHour==0?12:maxHour;
        maxHour = getIndexOfArrayObject(maxHour, hourChoices);
        int maxAmPm = maxAmPmStr.equals("AM") ? 0 : 1;

        // Example: an allowed time of 21:10 with limits 7 to 21 gives hour index 8, equal to the
        // limit, with a nonzero minute, so the choice becomes Tomorrow at 7:00 AM.
        if (maxAmPm == amPm && hour12 != 12 && ((hourInt == maxHour && minute != 0) || (maxHour < hourInt)))
        {
          // Past the last allowed time today, move to the first slot tomorrow.
          String minAmPmStr = minHour < 12 ? "AM" : "PM";
          int minHour12 = minHour%12;
          minHour12 = minHour12==0?12:minHour12;
          daySpinnerSelectedIndex = getIndexOfArrayObject("Tomorrow", dayChoices);
          hourInt = getIndexOfArrayObject(minHour12, hourChoices);
          amPm = minAmPmStr.equals("AM") ? 0 : 1;
          minute = 0;
          minuteInt = 0;
        }

        // From minute 45 the rounded minute would pass the last choice, so the time moves to the
        // next hour at 00; 11 AM becomes 12 PM and 11 PM becomes 12 AM tomorrow.
        if(minute >= 45)
        {
          // Roll over to the next hour
          hourInt++;
          if(hourInt == hourChoices.length)
          {
            hourInt = getIndexOfArrayObject(1, hourChoices);
          }
          if(hour12 == 11)
          {
            if(amPmStr.equals("AM"))
            {
              amPm = 1;
            }
            else
            {
              daySpinnerSelectedIndex = getIndexOfArrayObject("Tomorrow", dayChoices);
              amPm = 0;
            }
          }

          minuteInt = 0;
        }

        hourSpinnerSelectedIndex = hourInt;
        minuteSpinnerSelectedIndex = minuteInt;
        amPmSpinnerSelectedIndex = amPm;

        refreshDateDisplayText();
      }
    }
  }

  /**
   * Moves the time into the controller's zone, when the id parses, and adds timeInterval seconds;
   * an unknown or missing zone keeps the original zone.
   */
  private DateTime getAllowedDateTime(DateTime current)
  {
    DateTimeZone timezone;
    String timezoneStr = controller.getTimeZone();
    if (timezoneStr != null)
    {
      timezone = null;
      try
      {
        timezone = DateTimeZone.forID(timezoneStr);
      }catch (Exception e)
      {
      }
      if(timezone != null)
        current = current.withZone(timezone);
    }
    return current.plusSeconds((int)timeInterval);
  }

  /**
   * Runs on every picker action, pushes the four pickers back into the allowed range and refreshes
   * the text. It first finds the earliest allowed time for the chosen day: today uses now plus the
   * interval raised to minHour, tomorrow uses minHour, and other days allow midnight. It then
   * raises any picker below that minimum and caps the hour at maxHour.
   */
  private void dateWasSelected()
  {
    // Choosing ASAP resets every time column to its blank entry.
    if(hasNextAvailable && daySpinner.getValue() == 0)
    {
      if(hourSpinner.getValue() != 0)
        hourSpinner.setPosition(0);
      if(minuteSpinner.getValue() != 0)
        minuteSpinner.setPosition(0);
      if(amPmSpinner.getValue() != 0)
        amPmSpinner.setPosition(0);
    }
    else
    {
      int hour;
      int minute;
      int minDayDiff;

      // Day index 1 with ASAP and index 0 without both mean today.
      if((hasNextAvailable && daySpinner.getValue() == 1) || (!hasNextAvailable && daySpinner.getValue() == 0))
      {
        DateTime current = new DateTime(System.currentTimeMillis());
        DateTime testTime = getAllowedDateTime(current);

        hour = testTime.getHourOfDay();
        minute = testTime.getMinuteOfHour();

        // Force to operable hour.
        if(hour < minHour)
        {
          hour = minHour;
          minute = 0;
        }

        // If adding the interval crosses midnight, today is no longer selectable and the day
        // picker's minimum becomes Tomorrow.
        if(testTime.getDayOfWeek() != current.getDayOfWeek())
        {
          minDayDiff = getIndexOfArrayObject("Tomorrow", dayChoices);
        }
        else
        {
          minDayDiff = 0;
        }
      }
      else
      {
        if((hasNextAvailable && daySpinner.getValue() == 2) || (!hasNextAvailable && daySpinner.getValue() == 1))
        {
          hour = minHour;
        }
        else
        {
          hour = 0;
        }
        minDayDiff = 0;
        minute = 0;
      }

      String amPmStr = hour >= 12 ? "PM" : "AM";
      int hour12 = hour % 12;
      hour12 = hour12 == 0 ? 12 : hour12;

      int hourInt = getIndexOfArrayObject(hour12, hourChoices);
      // Get the proper minute increment, out of 4 options in the picker.
      int minuteInt = (int) Math.ceil(minute / 15.0f);

      int amPm = amPmStr.equals("AM") ? 0 : 1;

      // tempDiff is 1 when the blank ASAP entries shift every column, and the minimum and maximum
      // indices below add it.
      int tempDiff = hasNextAvailable ? 1 : 0;

      String maxAmPmStr = this.maxHour >= 12 ? "PM" : "AM";
      int maxHour = this.maxHour%12;
      maxHour = maxHour==0?12:maxHour;
      maxHour = getIndexOfArrayObject(maxHour, hourChoices);
      int maxAmPm = (maxAmPmStr.equals("AM") ? 0 : 1) + tempDiff;

      // Same quarter-hour rollover as setInitialValue, except that 11 PM also moves the day picker
      // to Tomorrow and the hour to minHour.
      if (minute >= 45)
      {
        // Roll over to the next hour
        hourInt++;
        if(hourInt == hourChoices.length)
        {
          hourInt = getIndexOfArrayObject(1, hourChoices);
        }
        if(hour12 == 11)
        {
          if(amPmStr.equals("AM"))
          {
            amPmStr = "PM";
            hour = 12;
          }
          else
          {
            daySpinner.setPosition(getIndexOfArrayObject("Tomorrow", dayChoices));
            hour = minHour > 0 ? minHour : 0;
            amPmStr = "AM";
          }
          hour12 = hour % 12;
          hour12 = hour12 == 0 ? 12 : hour12;
          hourInt = getIndexOfArrayObject(hour12, hourChoices);
          minuteInt = 0;
          amPm = amPmStr.equals("AM") ? 0 : 1;
          minute = 0;
        }
        else
        {
          minuteInt = 0;
        }
      }

      // PM was picked while the earliest allowed time is AM, so any hour is allowed
      if(amPmSpinner.getValue() == (hasNextAvailable ? 2 : 1) && amPm == 0)
      {
        hourInt = tempDiff;
        minuteInt = 0;
      }

      // hourChoices lists 12 last although 12 starts its half-day, so when the earliest hour is 12
      // these checks lower the hour and minute minimums according to the picked hour and half-day
      // instead of comparing indices.
      if(hour12 == 12)
      {
        if(hourSpinner.getValue() != 0
                || minuteSpinner.getValue() != 0
                || amPmSpinner.getValue() != 0
                || !hasNextAvailable)
        {
          if(hour == 0)
          {
            if(amPmSpinner.getValue() != getIndexOfArrayObject("PM",amPmChoices))
              hourInt = tempDiff;
          }
          else if(hour == 12 && amPmSpinner.getValue() != getIndexOfArrayObject("AM",amPmChoices))
          {
            hourInt = tempDiff;
          }
        }

        if(hourSpinner.getValue() != getIndexOfArrayObject(12,hourChoices)
                && (hourSpinner.getValue() != 0
                || minuteSpinner.getValue() != 0
                || amPmSpinner.getValue() != 0
                || !hasNextAvailable)
                && (!amPmStr.equals("PM") || amPmSpinner.getValue() != getIndexOfArrayObject("AM",amPmChoices)))
          minuteInt = 0;
      }
      else if(hourSpinner.getValue() > hourInt)
      {
        // A later hour than the minimum allows any minute.
        minuteInt = 0;
      }

      // Example without ASAP and an allowed time today of 14:20: hour index 1 ("2"), minute index
      // 2 ("30"), PM. Picking 1:00 AM then raises the hour to index 1, the minute to index 2 and
      // AM/PM to PM, giving "Today, 2:30 PM".
      int minMinute = minuteInt + tempDiff;
      int minAmPm = amPm + tempDiff;

      // When today's earliest allowed time is already past maxHour, all four pickers jump to
      // Tomorrow at minHour:00 and the method returns early.
      if(maxAmPm == minAmPm && hour12 != 12 && ((hourInt == maxHour && minute != 0) || (maxHour < hourInt)))
      {
        // Past the last allowed time today, move to the first slot tomorrow.
        String minAmPmStr = minHour < 12 ? "AM" : "PM";
        int minHour12 = minHour%12;
        minHour12 = minHour12==0?12:minHour12;
        daySpinner.setPosition(getIndexOfArrayObject("Tomorrow", dayChoices));
        int minHourInt = getIndexOfArrayObject(minHour12, hourChoices);
        int minHourAmPm = minAmPmStr.equals("AM") ? 0 : 1;
        hourSpinner.setPosition(minHourInt);
        minuteSpinner.setPosition(tempDiff);
        amPmSpinner.setPosition(minHourAmPm + tempDiff);
        refreshDateDisplayText();
        return;
      }

      // An hour below the minimum is raised to it with the first minute; an hour at or beyond
      // maxHour in maxHour's half-day is capped at maxHour.
      if(hourSpinner.getValue() < hourInt){
        hourSpinner.setPosition(hourInt);
        minuteSpinner.setPosition(tempDiff);
      }
      else if(hourSpinner.getValue() == hourChoices.length -1)
      {
        // Special for the 12 cell, with AM or PM
        if(amPmStr.equals("AM"))
        {
          if((hour != 0 || minute >= 45) && amPmSpinner.getValue() == getIndexOfArrayObject("AM",amPmChoices))
          {
            amPmSpinner.setPosition(getIndexOfArrayObject("PM", amPmChoices));
          }
        }
        else if(amPmStr.equals("PM") && (hour != 12 || minute >= 45))
        {
          hourSpinner.setPosition(maxHour);
          minuteSpinner.setPosition(tempDiff);
        }
      }
      else if(hourSpinner.getValue() >= maxHour && amPmSpinner.getValue() == maxAmPm)
      {
        hourSpinner.setPosition(maxHour);
        minuteSpinner.setPosition(tempDiff);
      }

      // These minimum checks run last and only raise values, so a choice later than the minimum is
      // kept.
      if(minuteSpinner.getValue() < minMinute)
      {
        minuteSpinner.setPosition(minMinute);
      }
      if(amPmSpinner.getValue() < minAmPm)
      {
        amPmSpinner.setPosition(minAmPm);
      }

      if(daySpinner.getValue() < minDayDiff)
      {
        daySpinner.setPosition(minDayDiff);
      }
    }

    refreshDateDisplayText();
  }

  /**
   * Shared click handler for the row, status area and date text: date-picker rows open the dialog
   * and all others open the dropdown, so it is attached only where a dropdown or a date picker
   * exists.
   */
  private View.OnClickListener fieldClicker = v -> {
    Logger.TDLogD(thisFormTextFieldContainer, "Field clicked " + field.name);
    if (field.params.contains("TDFieldOptionDatePicker"))
    {
      showDatePicker();
    }
    else
    {
      dropDown.performClick();
    }
  };

  /**
   * Builds a fresh dialog on each open and rebinds the four picker fields to its views, so
   * refreshDateDisplayText reads the latest dialog. Each picker reports actions to dateWasSelected
   * and starts at its cached index when one exists.
   */
  private void showDatePicker()
  {
    final Dialog dialog = new Dialog(mainAct, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
    dialog.setContentView(R.layout.gardafen_time_picker);
    // After 500 ms the title gets an accessibility focus event so screen readers start at the
    // instructions; 500 ms after dismissal, focus returns to the controller's saved view.
    dialog.setOnShowListener(dialog1 -> getHandler().postDelayed(new Runnable() {
      @Override
      public void run()
      {
        View sendTo = dialog.findViewById(R.id.datepicker_title);
        sendTo.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
      }
    }, 500));
    dialog.setOnDismissListener(dialog12 -> getHandler().postDelayed(new Runnable() {
      @Override
      public void run()
      {
        controller.focusSavedAccessibilityView();
      }
    }, 500));
    dialog.show();

    datePickerOkButton = dialog.findViewById(R.id.dialog_ok);

    datePickerOkButton.setOnClickListener(v -> dialog.dismiss());
    
    datePickerTitle = dialog.findViewById(R.id.datepicker_title);
    datePickerTitle.setText(instructionString);
    daySpinner = dialog.findViewById(R.id.datepicker_day);

    Misc.setNumberPickerDividerColor(daySpinner, 0xFFE5E5E5);
    daySpinner.setMinValue(0);
    daySpinner.setDisplayedValues(dayChoicesLabels);
    daySpinner.setMaxValue(dayChoices.length-1);
    daySpinner.setWrapSelectorWheel(false);
    daySpinner.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

    daySpinner.setOnNumberPickerActionListener(() -> dateWasSelected());

    if(daySpinnerSelectedIndex != -1)
      daySpinner.setPosition(daySpinnerSelectedIndex);

    hourSpinner = dialog.findViewById(R.id.datepicker_hour);

    Misc.setNumberPickerDividerColor(hourSpinner, 0xFFE5E5E5);
    hourSpinner.setMinValue(0);
    hourSpinner.setMaxValue(hourChoices.length-1);
    hourSpinner.setDisplayedValues(hourChoices);
    hourSpinner.setWrapSelectorWheel(false);
    hourSpinner.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

    hourSpinner.setOnNumberPickerActionListener(() -> dateWasSelected());
    if(hourSpinnerSelectedIndex != -1)
      hourSpinner.setPosition(hourSpinnerSelectedIndex);

    minuteSpinner = dialog.findViewById(R.id.datepicker_minute);

    Misc.setNumberPickerDividerColor(minuteSpinner, 0xFFE5E5E5);
    minuteSpinner.setMinValue(0);
    minuteSpinner.setMaxValue(minuteChoices.length-1);
    minuteSpinner.setDisplayedValues(minuteChoices);
    minuteSpinner.setWrapSelectorWheel(false);
    minuteSpinner.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

    minuteSpinner.setOnNumberPickerActionListener(() -> dateWasSelected());
    if(minuteSpinnerSelectedIndex != -1)
      minuteSpinner.setPosition(minuteSpinnerSelectedIndex);

    amPmSpinner = dialog.findViewById(R.id.datepicker_amPm);

    Misc.setNumberPickerDividerColor(amPmSpinner, 0xFFE5E5E5);
    amPmSpinner.setMinValue(0);
    amPmSpinner.setMaxValue(amPmChoices.length-1);
    amPmSpinner.setDisplayedValues(amPmChoicesLabels);
    amPmSpinner.setWrapSelectorWheel(false);
    amPmSpinner.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

    amPmSpinner.setOnNumberPickerActionListener(() -> dateWasSelected());
    if(amPmSpinnerSelectedIndex != -1)
      amPmSpinner.setPosition(amPmSpinnerSelectedIndex);
  }

  /**
   * Returns the first index whose entry parses to intObj through Misc.parseInt, or -1 if none
   * does.
   */
  private int getIndexOfArrayObject(int intObj, String[] array)
  {
    int result = -1;

    for (int i = 0; i < array.length; i++)
    {
      int val = Misc.parseInt(array[i]);
      if (val == intObj)
      {
        result = i;
        break;
      }
    }
    return result;
  }

  /**
   * Exact string match; null entries are skipped and a miss gives -1.
   */
  private int getIndexOfArrayObject(String strObj, String[] array)
  {
    int result = -1;

    for (int i = 0; i < array.length; i++)
    {
      String val = array[i];
      if (val != null && val.equals(strObj))
      {
        result = i;
        break;
      }
    }

    return result;
  }

  /**
   * Adapter whose empty items cannot be picked; a blank first item gets a spoken "No option
   * selected" description.
   */
  private static class DropDownAdapter extends ArrayAdapter<String>
  {


    DropDownAdapter(Context context, int resource, ArrayList<String> objects)
    {
      super(context, resource, objects);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
      final View view = super.getDropDownView(position, convertView, parent);
      if ((position == 0) && (view instanceof TextView))
      {
        final TextView text = (TextView)view;
        if (TextUtils.isEmpty(text.getText()))
        {
          view.setContentDescription(ApiInstance.activityHelper.getLocalizedString("No option selected"));
        }
      }
      return view;
    }

    /**
     * Returning false for empty text keeps such entries from being chosen in the open list.
     */
    @Override
    public boolean isEnabled(int position)
    {
      return !TextUtils.isEmpty(getItem(position));
    }
  }

  /**
   * Fills dropDownItems from the options and picks the starting selection: the last option marked
   * selected, otherwise the first, and a lone non-empty option always. The spinner, its listeners
   * and its adapter follow, and the starting selection is applied before the item listener is
   * attached.
   */
  private void setDropdownSelector(LinearLayout parentContainer)
  {
    boolean defaultChosen = false;
    for (int i = 0; i < field.options.size(); i++)
    {
      FieldOption option = field.options.get(i);
      dropDownItems.add(option.text);
      if (option.selected)
      {
        // Try to find the selected one.
        selectedOption = i;
        setText(option.text);
        defaultChosen = true;
      }
    }

    // If it is a single, force the option text regardless.
    if (field.options.size() == 1)
    {
      FieldOption option = field.options.get(0);
      if (!option.text.isEmpty())
      {
        selectedOption = 0;
        setText(option.text);
      }
    }
    else if (field.options.size() > 1 && !defaultChosen)
    {
      // There is more than one option, and non were found, first one is default.
      selectedOption = 0;
      setText(field.options.get(0).text);
    }

    dropDown = new ObservableSpinner(mainAct, Spinner.MODE_DROPDOWN, field);
    // Autofill control and the default focus highlight are set only from API 26, the first level
    // above N_MR1.
    if(Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1)
    {
      dropDown.setImportantForAutofill(IMPORTANT_FOR_AUTOFILL_NO);
      dropDown.setDefaultFocusHighlightEnabled(false);
    }

    if(field.params.contains("TDFieldOptionLocked"))
    {
      dropDown.setBackgroundColor(Color.WHITE);
    }
    else
    {
      dropDown.setBackgroundColor(Color.TRANSPARENT);

    }

    setOnClickListener(fieldClicker);

    dropDown.setSpinnerEventsListener(new ObservableSpinner.OnSpinnerEventsListener()
    {
      @Override
      public void onSpinnerOpened()
      {
        // Opening highlights the borders and swaps a visible error dot back for the arrow.
        setHighlighted(true);
        if (errorView.getVisibility() == View.VISIBLE)
        {
          errorView.setVisibility(View.GONE);
          downArrow.setVisibility(View.VISIBLE);
        }
        Misc.hideSoftKeyboard(mainAct);
        dropDown.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        dropDown.announceForAccessibility(ApiInstance.activityHelper.getLocalizedString("Dropdown Open"));
      }

      @Override
      public void onSpinnerClosed()
      {
        // Outside touch mode the highlight stays after closing while the spinner keeps focus; the
        // focus listener removes it on focus loss.
        if (dropDown.isInTouchMode())
          setHighlighted(false);
        // Announced after 100 ms, saying whether `text` holds a selection.
        mainAct.getHandler().postDelayed(new Runnable()
        {
          @Override
          public void run()
          {
            if(!text.isEmpty())
            {
              dropDown.announceForAccessibility(ApiInstance.activityHelper.getLocalizedString("Option selected.") + " " + ApiInstance.activityHelper.getLocalizedString(
                  "Dropdown Closed."));
            }
            else
            {
              dropDown.announceForAccessibility(ApiInstance.activityHelper.getLocalizedString("Nothing selected.") + " " + ApiInstance.activityHelper.getLocalizedString(
                  "Dropdown Closed."));
            }
          }
        }, 100);
      }
    });

    // In touch mode focus alone does not highlight the row; opening the list does.
    dropDown.setOnFocusChangeListener((view, hasFocus) -> {
      Misc.hideSoftKeyboard(mainAct);

      if (!hasFocus)
      {
        setHighlighted(false);
      }
      else if (!view.isInTouchMode())
        setHighlighted(true);
    });

    LinearLayout.LayoutParams lpLeftSpinner = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
    lpLeftSpinner.weight = 1;
    dropDown.setLayoutParams(lpLeftSpinner);
    DropDownAdapter dataAdapter = new DropDownAdapter(mainAct, R.layout.gardafen_spinner_item, dropDownItems);
    dataAdapter.setDropDownViewResource(R.layout.gardafen_spinner_dropdown_item);
    dropDown.setAdapter(dataAdapter);

    if (selectedOption != -1)
      dropDown.setSelection(selectedOption);

    if( field.options.size() > 0 )
    {
      // A pick goes through setTextValue, then the optional listener, then the controller.
      dropDown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
          selectedOption = position;
          String text = dropDownItems.get(selectedOption);
          setTextValue(text);
          if (dropDownSelectedListener != null)
            dropDownSelectedListener.onItemSelected(position);
          if (controller != null)
          {
            controller.dropDownItemSelected(thisFormTextFieldContainer, text, position);
          }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
      });
    }

    if(field.params.contains("TDFieldOptionLocked"))
    {
      dropDown.setEnabled(false);
    }

    parentContainer.addView(dropDown);

    if(labelView != null)
    {
      labelView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    if(dropDown != null)
    {
      dropDown.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    // For two specific field names, an accessibility tap on the row opens the dropdown; this
    // replaces the fieldClicker set above on the row.
    if(field.name.equalsIgnoreCase("alternative_to_gardafen") || field.name.equalsIgnoreCase("caseType"))
    {
      setOnClickListener(new OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          // Open the dropdown when TalkBack activates the container
          if(ApiInstance.isTalkbackEnabled())
            dropDown.performClick();
        }
      });
    }
  }

  public boolean isEditable()
  {
    // Editable when one of the input views exists and the field is neither ignored nor locked.
    return (((dropDown != null) || (editTextView != null) || (autoCompleteEditTextView != null)) && (field != null) && !field.params.contains("TDFieldOptionIgnore") && !field.params.contains("TDFieldOptionLocked"));
  }

  /**
   * Builds the title with a helper text chosen by params: a date-of-birth mask, a US phone mask,
   * MM or YYYY, otherwise the placeholder.
   */
  private void setLabelView()
  {
    labelView = new FormTextLabelTextView(mainAct);
    labelView.setText(field.title);
    int padding = !field.params.contains("TDFieldOptionRoundCorners")?getResources().getDimensionPixelSize(R.dimen.gardafen_form_text_field_padding):0;
    labelView.setPadding(0, 0, 0, padding);
    
    labelView.setTextColor((ColorUtils.colorForColorString(mainAct,"darkGray")));
    
    setTextSize();

    if (field.params.contains("TDFieldOptionDateOfBirth"))
    {
      if (field.params.contains("TDFieldOptionInternationalFormat"))
      {
        labelView.setHelperText(ApiInstance.activityHelper.getLocalizedString("DD/MM/YYYY"));
      }
      else
      {
        labelView.setHelperText(ApiInstance.activityHelper.getLocalizedString("MM/DD/YYYY"));
      }
    }
    else if (field.params.contains("TDFieldOptionPhoneNumber") && !field.params.contains("TDFieldOptionPhoneInternationalFormat"))
    {
      // The mask's digits take the field background color so only the brackets, space and dash
      // stay visible while the text keeps its full width; spans cover characters 1-3, 6-8 and
      // 10-13 of "(000) 000-0000".
      final SpannableStringBuilder sb = new SpannableStringBuilder("(000) 000-0000");
      sb.setSpan(new ForegroundColorSpan(textFieldBackgroundColor), 1, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      sb.setSpan(new ForegroundColorSpan(textFieldBackgroundColor), 6, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      sb.setSpan(new ForegroundColorSpan(textFieldBackgroundColor), 10, 14, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      labelView.setHelperText(sb);
    }
    else if (field.params.contains("TDFieldOptionMonth"))
    {
      labelView.setHelperText("MM");
    }
    else if (field.params.contains("TDFieldOptionYear"))
    {
      labelView.setHelperText("YYYY");
    }
    else
    {
      labelView.setHelperText(field.placeholder);
    }

    addView(labelView);
    setLabelFor(labelView.getId());

    LinearLayout.LayoutParams lpLabel = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);

    if(field.params.contains("TDFieldOptionRoundCorners"))
    {
      lpLabel.topMargin = Math.round(density * 12.0f);
      lpLabel.leftMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
    }

    labelView.setLayoutParams(lpLabel);
  }

  /**
   * Builds the plain edit text and, unless the row is locked, wires it to the shared watcher and
   * the edit-mode and validation listeners. Picker variants get TYPE_NULL so no keyboard typing
   * reaches them; their icons are added by the caller afterwards.
   */
  private void setEditTextView(LinearLayout parentContainer, FrameLayout statusContainer)
  {
    editTextView = new FormTextFieldEditText(mainAct, controller, this);

    // Hide the label from accessibility; the edit text is announced instead.
    if(labelView!=null)
    {
      labelView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    if (field.params.contains("TDFieldOptionCalendarPicker") || field.params.contains("TDFieldOptionTimePicker"))
    {
      editTextView.setInputType(InputType.TYPE_NULL);
      editTextView.setMovementMethod(null);
      super.setFocusable(false);
    }
    editTextView.setCursorVisible(false);
    editTextView.setSingleLine(true);

    int textEditBkgrndColor;
    if((field.params.contains("TDFieldOptionRoundCorners") || (field.params.contains("TDFieldOptionLocked"))))
      textEditBkgrndColor = Color.WHITE;
    else
      textEditBkgrndColor = getResources().getColor(R.color.text_field_background);

    editTextView.setBackgroundColor(textEditBkgrndColor);

    // The initial text is set before the watcher is attached, so no formatter runs on it, and
    // setText then seeds `text` directly. A 9-digit zip such as 123456789 shows as 12345-6789
    // while `text` keeps the unformatted value.
    if (field.params.contains("TDFieldOptionCapitalizeCharacters"))
    {
      editTextView.setText(field.text.toUpperCase());
    }
    else if (field.params.contains("TDFieldOptionZipCode"))
    {
      if (field.text.length() == 9)
      {
        editTextView.setText(field.text.substring(0, 5) + "-" + field.text.substring(5));
      }
      else
      {
        editTextView.setText(field.text);
      }
    }
    else
    {
      editTextView.setText(field.text);
    }
    // A later param in the chain below replaces this input type if it sets another.
    if(field.params.contains("TDFieldOptionAutoCorrectNone"))
      editTextView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    setText(field.text);

    LinearLayout.LayoutParams lpEditText = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
    lpEditText.weight = 1;
    editTextView.setLayoutParams(lpEditText);
    int rightPadding = getResources().getDimensionPixelSize(R.dimen.gardafen_text_field_padding);
    int leftPadding = field.params.contains("TDFieldOptionRoundCorners") ? Math.round(density * 2.0f) : rightPadding;
    editTextView.setPadding(leftPadding,0,rightPadding,0);

    if(isLocked)
    {
      editTextView.setEnabled(false);
    }
    else
    {
      editTextView.addTextChangedListener(textWatcher);
      editTextViewTextWatcher = textWatcher;

      // The touch is first passed to this container's own LinearLayout onTouchEvent, whose result
      // is returned; a finished tap on a focused edit text enters edit mode.
      editTextView.setOnTouchListener((view, motionEvent) -> {

        if(field != null && field.params.contains("TDFieldOptionLocked"))
          return false;

        boolean flag = super.onTouchEvent(motionEvent);

        if (motionEvent.getAction() == MotionEvent.ACTION_UP && editTextView.hasFocus())
        {
          setInEditMode();
        }
        return flag;
      });

      // Deactivation and focus loss both restore the passive look and then, for async rows,
      // validate the value if it differs from the last one sent.
      editTextView.setOnDeactivatedListener(() -> {
        resetEditTextView();
          if(hasAsyncValidation())
            validateFieldIfNeeded();
      });

      editTextView.setOnFocusChangeListener((view, gainFocus) -> {
        if (!gainFocus)
        {
          resetEditTextView();
          if(hasAsyncValidation())
            validateFieldIfNeeded();
        }
        else
          setInEditMode();
      });

      // Only the first matching param sets the input type; TDFieldOptionCreditCard also adds the
      // card logo slot.
      if (field.params.contains("TDFieldOptionDateOfBirth"))
      {
        editTextView.setInputType(InputType.TYPE_CLASS_NUMBER);
      }
      else if (field.params.contains("TDFieldOptionPassword"))
      {
        editTextView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
      }
      else if (field.params.contains("TDFieldOptionEmail"))
      {
        editTextView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
      }
      else if (field.params.contains("TDFieldOptionPhoneNumber") && !field.params.contains("TDFieldOptionPhoneInternationalFormat"))
      {
        editTextView.setInputType(InputType.TYPE_CLASS_NUMBER);
      }
      else if (field.params.contains("TDFieldOptionZipCode"))
      {
        editTextView.setInputType(InputType.TYPE_CLASS_NUMBER);
      }
      else if (field.params.contains("TDFieldOptionMonth"))
      {
        editTextView.setInputType(InputType.TYPE_CLASS_NUMBER);
      }
      else if (field.params.contains("TDFieldOptionYear"))
      {
        editTextView.setInputType(InputType.TYPE_CLASS_NUMBER);
      }
      else if (field.params.contains("TDFieldOptionCreditCard"))
      {
        editTextView.setInputType(InputType.TYPE_CLASS_NUMBER);
        setCreditCardView();
      }
      else if (field.params.contains("TDFieldOptionNumber"))
      {
        editTextView.setInputType(InputType.TYPE_CLASS_NUMBER);
      }
      else if (field.params.contains("TDFieldOptionCapitalizeWords"))
      {
        editTextView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
      }
    }

    parentContainer.addView(editTextView);

    editTextView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
  }

  /**
   * Skips empty values and a value already sent since the last change.
   */
  private void validateFieldIfNeeded() {
    String fieldValue = getFieldValue();
    if (fieldValue == null || fieldValue.isEmpty() || asyncValidationValue.equals(fieldValue)) {
      // If there isn't a new value to validate do nothing
      return;
    }
    validateFieldAsync(fieldValue);
  }

  public boolean hasAsyncValidation() {
    return field != null && field.params.contains("TDFieldOptionAsyncValidation");
  }

  /**
   * Sends one validation request on a background thread. It hides the done icon, shows the
   * spinner, takes a new request id, tells the listener and records the value before starting, so
   * any later edit or request makes this reply stale.
   */
  private void validateFieldAsync(final String value)
  {
    iconDone.setVisibility(View.GONE);
    startLoading();
    final long id = ++asyncValidationCount;
    if (asyncValidationListener != null) {
      asyncValidationListener.onValidationStarted(id, value);
    }
    asyncValidationValue = value;

    new Thread(new Runnable() {
      @Override
      public void run() {
        // The body carries the field name, value and type, the screen and member ids when known,
        // and every entry of the action's data; an action of type "url" replaces the default route
        // with its value.
        HashMap params = new HashMap<>();
        params.put("field_name", field.name);
        params.put("value", value);
        params.put("type", field.type);

        if (field.screen != null)
        {
          params.put("screen_name", field.screen.name);
        }

        if (ApiInstance.currentUser != null)
        {
          params.put("logged_in_member_id", ApiInstance.currentUser.getMemberID());
        }

        if (controller != null && controller.urlRequest.params.containsKey("member_id"))
        {
          params.put("member_id", controller.urlRequest.params.get("member_id"));
        }

        if (field.action != null && field.action.data != null)
        {
          Misc.addEntriesFromJson(params, field.action.data);
        }

        String route = "/field_validation";
        if (field.action != null && field.action.type.equals("url")) {
          route = field.action.value;
        }
        // The POST runs here, off the UI thread; response.first reports whether the request
        // completed.
        Pair response = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, route, params, false);

        // Ignore responses for asyncValidations on screens that are not the current interactive screen.
        if (controller != null && controller.navigationController != null && controller.navigationController.getTopController() != null)
        {
          if (controller.navigationController.getTopController() != controller)
            return;
        }

        // The reply is parsed here and applied on the UI thread, where the field value and the
        // request counter change, so the latest-value check and the view changes stay together.
        final String responseError = (Boolean) response.first ? GardafenAPI.getResponseErrorString(response) : null;
        mainAct.getHandler().post(new Runnable() {
          @Override
          public void run() {
            // Validate the response only if we are checking for the latest field value.
            if (!asyncValidationValue.isEmpty() && asyncValidationValue.equals(value) && asyncValidationCount == id) {
              stopLoading();

              if ((Boolean) response.first) { // Request completed
                // A completed request with an error string keeps it for errorExplanation and
                // isValid; with none, the done icon reveals and the error dot hides. Spoken
                // results are announced only when a listener is set.
                asyncValidationError = responseError;
                if (asyncValidationError != null) {
                  iconAsyncValidationError.setVisibility(View.VISIBLE);
                  if (asyncValidationListener != null) {
                    asyncValidationListener.onValidationCompleted(id, asyncValidationError);
                    announceForAccessibility(ApiInstance.activityHelper.getLocalizedString("Validation Failed"));
                  }
                }
                else
                {
                  iconDone.reveal();
                  errorView.setVisibility(View.GONE);
                  if (asyncValidationListener != null) {
                    asyncValidationListener.onValidationCompleted(id, null);
                    announceForAccessibility(ApiInstance.activityHelper.getLocalizedString("Validated Successfully."));
                  }
                }
              } else {
                // Request Failed
                iconAsyncValidationError.setVisibility(View.VISIBLE);
                // A failed request stores a generic retry message, so isValid stays false until a
                // later reply replaces it.
                asyncValidationError = ApiInstance.activityHelper.getLocalizedString("Your request could not be completed. Please try again.");
                if (asyncValidationListener != null) {
                  asyncValidationListener.onValidationCompleted(id, asyncValidationError);
                  announceForAccessibility(ApiInstance.activityHelper.getLocalizedString("Validation Failed."));
                }
              }
            }
          }
        });
      }
    }).start();
  }

  /**
   * The listener receives start, completion and input-change events.
   */
  public void setOnAcyncValidationListener(AsyncValidationListener listener) {
    asyncValidationListener = listener;
  }

  /**
   * Builds the autocomplete input much like setEditTextView, but it never receives the field's
   * stored text: a non-empty placeholder becomes its text instead, set after the watcher is
   * attached so it passes through the watcher. Its focus loss resets the look without starting
   * validation.
   */
  private void setAutocompleteView(LinearLayout parentContainer, FrameLayout statusContainer)
  {
    autoCompleteEditTextView = new FormAutoCompleteEditTextView(mainAct, controller, field, this);

    // Hide the label from accessibility; the edit text is announced instead.
    if(labelView!=null)
    {
      labelView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    if (field.params.contains("TDFieldOptionCalendarPicker") || field.params.contains("TDFieldOptionTimePicker"))
    {
      autoCompleteEditTextView.setHintTextColor(ColorUtils.colorForColorString(mainAct, "darkGray"));
    }
    autoCompleteEditTextView.setCursorVisible(false);
    autoCompleteEditTextView.setSingleLine(true);

    if (field.params.contains("TDFieldOptionLocked") || field.params.contains("TDFieldOptionRoundCorners"))
    {
      autoCompleteEditTextView.setBackgroundColor(Color.WHITE);
    }
    else
    {
      autoCompleteEditTextView.setBackgroundColor(getResources().getColor(R.color.text_field_background));
    }

    if(field.params.contains("TDFieldOptionAutoCorrectNone"))
      autoCompleteEditTextView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

    LinearLayout.LayoutParams lpEditText = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
    lpEditText.weight = 1;
    int rightPadding = getResources().getDimensionPixelSize(R.dimen.gardafen_text_field_padding);
    autoCompleteEditTextView.setPadding(rightPadding,0,rightPadding,0);
    autoCompleteEditTextView.setLayoutParams(lpEditText);
    

    if(isLocked)
    {
      autoCompleteEditTextView.setEnabled(false);
    }
    else
    {
      autoCompleteEditTextView.addTextChangedListener(textWatcher);
      editTextViewTextWatcher = textWatcher;

      autoCompleteEditTextView.setOnTouchListener(new View.OnTouchListener()
      {
        @Override
        public boolean onTouch(View view, MotionEvent motionevent)
        {
          int j = motionevent.getAction();

          // ACTION_MASK compares only the action bits; returning false leaves the event to the
          // view's own handling.
          if ((j & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP)
          {
            setInEditMode();
          }
          return false;
        }
      });

      autoCompleteEditTextView.setOnDeactivatedListener(new FormAutoCompleteEditTextView.DeactivationListener()
      {
        @Override
        public void onDeactivate()
        {
          resetEditTextView();
        }
      });

      autoCompleteEditTextView.setOnFocusChangeListener(new OnFocusChangeListener()
      {
        @Override
        public void onFocusChange(View v, boolean hasFocus)
        {
          if (!hasFocus)
          {
            resetEditTextView();
          }
          else
            setInEditMode();
        }
      });
    }

    if(field.placeholder != null && !field.placeholder.isEmpty())
    {
      autoCompleteEditTextView.setText(field.placeholder);
    }

    parentContainer.addView(autoCompleteEditTextView);
    setLabelFor(autoCompleteEditTextView.getId());
  }

  /**
   * Stacking needs both rows full width with TDFieldOptionRoundCorners, the previous one a
   * FormTextFieldContainer, and the previous one not marked TDFieldOptionIsLast.
   */
  private boolean shouldStackBelowView(Field previousField, View previousView)
  {
    boolean shouldStack = false;
    if(previousView instanceof FormTextFieldContainer &&
       !previousField.params.contains("TDFieldOptionIsLast") && !previousField.params.contains("TDFieldOptionHalfSize") && !previousField.params.contains("TDFieldOptionThirdSize") && !previousField.params.contains("TDFieldOptionTwoThirdsSize") &&
       previousField.params.contains("TDFieldOptionRoundCorners") &&
       !field.params.contains("TDFieldOptionHalfSize") && !field.params.contains("TDFieldOptionThirdSize") && !field.params.contains("TDFieldOptionTwoThirdsSize") &&
       field.params.contains("TDFieldOptionRoundCorners"))
    {
      shouldStack = true;
    }
    return shouldStack;
  }

  /**
   * Adds a calendar icon filling the status area; a touch enters edit mode and returns false so
   * the touch continues to other handlers.
   */
  private void setCalendarView()
  {
    isCalendar = true;
    calenderIcon = new ImageView(mainAct);
    FrameLayout.LayoutParams lpImage = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);
    lpImage.gravity = Gravity.CENTER_VERTICAL;

    calenderIcon.setLayoutParams(lpImage);
    calenderIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    calenderIcon.setVisibility(View.VISIBLE);
    if (field.params.contains("TDFieldOptionRoundCorners"))
    {
      calenderIcon.setBackgroundColor(Color.WHITE);
    }
    else
    {
      calenderIcon.setBackgroundColor(getResources().getColor(R.color.text_field_background));
    }
    calenderIcon.setImageResource(R.drawable.icn_calendar);
    calenderIcon.setColorFilter(ColorUtils.colorForColorString(mainAct,"gray"));
    calenderIcon.setOnTouchListener(new View.OnTouchListener()
    {
      @Override
      public boolean onTouch(View v, MotionEvent event)
      {
        setInEditMode();
        return false;
      }
    });
    statusContainer.addView(calenderIcon);
    setLabelFor(calenderIcon.getId());
  }

  private void setTimePickerView()
  {
    isTimePicker = true;
    timePickerIcon = new ImageView(mainAct);
    FrameLayout.LayoutParams lpImage = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);
    lpImage.gravity = Gravity.CENTER_VERTICAL;

    timePickerIcon.setLayoutParams(lpImage);
    timePickerIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    timePickerIcon.setVisibility(View.VISIBLE);
    if (field.params.contains("TDFieldOptionRoundCorners"))
    {
      timePickerIcon.setBackgroundColor(Color.WHITE);
    }
    else
    {
      timePickerIcon.setBackgroundColor(getResources().getColor(R.color.text_field_background));
    }
    timePickerIcon.setImageResource(R.drawable.icn_clock);
    timePickerIcon.setColorFilter(ColorUtils.colorForColorString(mainAct,"gray"));
    timePickerIcon.setOnTouchListener(new View.OnTouchListener()
    {
      @Override
      public boolean onTouch(View v, MotionEvent event)
      {
        setInEditMode();
        return false;
      }
    });
    statusContainer.addView(timePickerIcon);
    setLabelFor(timePickerIcon.getId());
  }

  /**
   * Adds the hidden logo slot that setCCImage shows once a card prefix is known.
   */
  private void setCreditCardView()
  {
    creditCardIcon = new ImageView(mainAct);
    FrameLayout.LayoutParams lpImage = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);
    lpImage.gravity = Gravity.CENTER_VERTICAL;

    creditCardIcon.setLayoutParams(lpImage);
    creditCardIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    creditCardIcon.setVisibility(View.GONE);
    if (field.params.contains("TDFieldOptionRoundCorners"))
    {
      creditCardIcon.setBackgroundColor(Color.WHITE);
    }
    else
    {
      creditCardIcon.setBackgroundColor(getResources().getColor(R.color.text_field_background));
    }
    statusContainer.addView(creditCardIcon);
    setLabelFor(creditCardIcon.getId());
  }

  /**
   * Widens the status area to the card box width and shows the logo with the given left padding in
   * dp.
   */
  private void setCCImage(int resource, float paddingDips)
  {
    LayoutParams statusBoxLayout = (LayoutParams) statusContainer.getLayoutParams();
    statusBoxLayout.width = getResources().getDimensionPixelSize(R.dimen.gardafen_text_field_credit_card_box_width);
    creditCardIcon.setVisibility(View.VISIBLE);
    creditCardIcon.setPadding(Math.round(paddingDips*density), 0, 0, 0);
    creditCardIcon.setImageResource(resource);
  }

  /**
   * Detects the card kind from the leading digits, shows its logo and returns the number
   * regrouped. Checks in order: first digit 4; 51 to 55; 34 or 37, which sets amex; 65; 644 to
   * 649; 6011; 622126 to 622925. Input shorter than two characters comes back unchanged.
   */
  public String checkCCType(String cc)
  {
    clearCCImage();

    if(cc.length() >= 2)
    {
      boolean amex = false;
      // True for an unrecognised prefix: the number is returned without grouping
      boolean formatDefault = false;

      int first2 = Misc.parseInt(cc.substring(0,2));
      int first = Misc.parseInt(cc.substring(0,1));
      if(first == 4)
      {
        setCCImage(R.drawable.cardlogo_visa, 9.5f);
      }
      else if((first2 >= 51) && (first2 <= 55))
      {
        setCCImage(R.drawable.cardlogo_master, 11);
      }
      else if((first2 == 34) || (first2 == 37))
      {
        setCCImage(R.drawable.cardlogo_amex, 11);
        amex = true;
      }
      else if (first2 == 65)
      {
        setCCImage(R.drawable.cardlogo_discover, 8);
      }
      else if(cc.length() >= 3)
      {
        int first3 = Misc.parseInt(cc.substring(0,3));

        if((first3 >= 644) && (first3 <= 649))
        {
          setCCImage(R.drawable.cardlogo_discover, 8);
        }
        else if(cc.length() >= 4)
        {
          if(Misc.parseInt(cc.substring(0,4)) == 6011)
          {
            setCCImage(R.drawable.cardlogo_discover, 8);
          }
          else if (cc.length() >= 6)
          {
            int first6 = Misc.parseInt(cc.substring(0,6));
            if((first6 >= 622126) && (first6 <= 622925))
            {
              setCCImage(R.drawable.cardlogo_discover, 8);
            }
            else
            {
              formatDefault = true;
            }
          }
          else
          {
            formatDefault = true;
          }
        }
      }

      // Example: "4123456789012345" returns "4123 4567 8901 2345", "341234567890123" returns "3412
      // 345678 90123", and "1234567890123456" matches no rule and returns without spaces.
      cc = formatCreditCardNum(cc, amex, formatDefault);
    }

    return cc;
  }

  /**
   * Strips spaces and regroups: amex as 4-6-5 capped at 17 characters, others as 4-4-4 and the
   * rest capped at 19; formatDefaultAction returns the digits without spaces. Example: 13 digits
   * "4123456789012" give "4123 4567 8901 2".
   */
  private String formatCreditCardNum(String cc, boolean amex, boolean formatDefaultAction)
  {
    String stripedCC = cc.replaceAll(" ", "");
    int ccLength = stripedCC.length();

    if(amex)
    {
      if (ccLength > 10)
      {
        cc = stripedCC.substring(0, 4) + " " +
                stripedCC.substring(4, 10) + " " +
                stripedCC.substring(10);
      }
      else if (ccLength > 4)
      {
        cc = stripedCC.substring(0, 4) + " " +
                stripedCC.substring(4);
      }

      if (cc.length() > 17)
      {
        cc = cc.substring(0, 17);
      }
    }
    else
    {
      if(formatDefaultAction)
        return stripedCC;

      if (ccLength > 12)
      {
        cc = stripedCC.substring(0, 4) + " " +
                stripedCC.substring(4, 8) + " " +
                stripedCC.substring(8, 12) + " " +
                stripedCC.substring(12);
      }
      else if (ccLength > 8)
      {
        cc = stripedCC.substring(0, 4) + " " +
                stripedCC.substring(4, 8) + " " +
                stripedCC.substring(8);
      }
      else if (ccLength > 4)
      {
        cc = stripedCC.substring(0, 4) + " " +
                stripedCC.substring(4);
      }

      if (cc.length() > 19)
      {
        cc = cc.substring(0, 19);
      }
    }
    return cc;
  }

  private void clearCCImage()
  {
    creditCardIcon.setVisibility(View.GONE);
    LayoutParams statusBoxLayout = (LayoutParams) statusContainer.getLayoutParams();
    statusBoxLayout.width = getResources().getDimensionPixelSize(R.dimen.gardafen_text_field_status_box_width);
  }

  /**
   * With async validation the status area holds the validation icons, so the close button stays
   * hidden.
   */
  private void setCloseButtonVisible()
  {
    if(!hasAsyncValidation())
    {
      closeButton.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Switches the row to its active look and tells the listener and the activity. Calendar and time
   * rows only recolor and return early, skipping the close button and the outline repaint. The
   * close button appears only when there is text, and card numbers refresh their logo.
   */
  public void setInEditMode()
  {
    inEditMode = true;
    errorView.setVisibility(View.GONE);
    spinner.setVisibility(View.GONE);

    if (editTextView != null)
    {
      editTextView.setCursorVisible(true);
      if (field.params.contains("TDFieldOptionCalendarPicker") || field.params.contains("TDFieldOptionTimePicker"))
      {
        activateCalendarTimeView();
        if(editTextActionListener != null)
          editTextActionListener.onEditTextActivated();
        mainAct.hideError();
        return;
      }
      if (editTextView.getText().toString().length() > 0)
      {
        setCloseButtonVisible();

        if (field.params.contains("TDFieldOptionCreditCard"))
        {
          checkCCType(editTextView.getText().toString());
        }
      }
    }
    else if (autoCompleteEditTextView != null)
    {
      autoCompleteEditTextView.setCursorVisible(true);
      if (autoCompleteEditTextView.getText().toString().length() > 0)
      {
        setCloseButtonVisible();
      }
    }

    // The border lines take the tint color unless the keyboard is reported hidden.
    if(getResources().getConfiguration().keyboardHidden != Configuration.KEYBOARDHIDDEN_YES)
    {
      int borderColor = getBorderColor();
      topLine.setBackgroundColor(borderColor);
      bottomLine.setBackgroundColor(borderColor);
    }


    // Rounded rows repaint with the active outline and light the top edge of the next row, which
    // shares this row's bottom edge when stacked.
    if(field.params.contains("TDFieldOptionRoundCorners"))
    {
      invalidate();
      highlightViewBelow(true);
    }

    if(editTextActionListener != null)
      editTextActionListener.onEditTextActivated();

    mainAct.keyboardOpen = true; // set flag to flag the keyboard as open
    mainAct.hideError();
  }

  /**
   * Only the next sibling in the same parent is considered, and only when it is a
   * FormTextFieldContainer; highlightTopBorder ignores rows without rounded corners.
   */
  private void highlightViewBelow(boolean highlight)
  {
    if(!(getParent() instanceof ViewGroup))
      return;

    ViewGroup siblings = (ViewGroup) getParent();

    int index = siblings.indexOfChild(this);

    if(index == -1)
      return;

    // Get the next FormTextFieldContainer Below
    View view = siblings.getChildAt(index+1);

    if(!(view instanceof FormTextFieldContainer))
      return;

    ((FormTextFieldContainer)view).highlightTopBorder(highlight);
  }

  private void highlightTopBorder(boolean highlight)
  {
    if(!field.params.contains("TDFieldOptionRoundCorners"))
      return;

    highlightTopBorder = highlight;
    invalidate();
  }

  /**
   * Used by the dropdown: lines and arrow take the tint when highlighted and return to the border
   * color, with a black left icon, otherwise. It expects downArrow to exist, which holds for
   * dropdown rows.
   */
  private void setHighlighted(boolean highlighted)
  {
    int color, drawableColor;
    if (highlighted)
    {
      color = getBorderColor();
      drawableColor = color;
    }
    else
    {
      color = getResources().getColor(R.color.text_field_border);
      drawableColor = Color.BLACK;
    }
    topLine.setBackgroundColor(color);
    bottomLine.setBackgroundColor(color);
    downArrow.setColorFilter(color);
    leftIcon.setColorFilter(drawableColor);
  }

  /**
   * Tint order: the screen's bar color, else the controller's field tint, else the lightGreenColor
   * resource.
   */
  private int getBorderColor()
  {
    if(field != null && field.screen != null)
    {
      return ColorUtils.colorForColorString(mainAct, field.screen.barColor);
    }
    else if(controller != null)
    {
      return controller.fieldTintColor();
    }
    return getResources().getColor( R.color.lightGreenColor );
  }

  /**
   * Unlike getBorderColor, this reads field.screen.barColor directly, so it expects a field with a
   * screen.
   */
  public void activateCalendarTimeView()
  {
    int color = ColorUtils.colorForColorString(mainAct, field.screen.barColor);
    topLine.setBackgroundColor(color);
    bottomLine.setBackgroundColor(color);
    if(field.params.contains("TDFieldOptionTimePicker") && timePickerIcon != null)
    {
      timePickerIcon.setColorFilter(color);
      timePickerIcon.setVisibility(View.VISIBLE);
    }
    else if(field.params.contains("TDFieldOptionCalendarPicker"))
    {
      if(calenderIcon != null)
      {
        calenderIcon.setColorFilter(color);
        calenderIcon.setVisibility(View.VISIBLE);
      }
    }
    mainAct.hideError();
  }

  /**
   * Regroups the whole card number on each change with the watcher detached, so the setText here
   * does not re-enter the watcher, and keeps the cursor at the end.
   */
  private String creditCardTextField(CharSequence s, int start, int count)
  {
    String inputCCString = checkCCType(editTextView.getText().toString());
    editTextView.removeTextChangedListener(textWatcher);
    editTextView.setText(inputCCString);
    setText(inputCCString);
    editTextView.setSelection(inputCCString.length());
    editTextView.addTextChangedListener(textWatcher);
    return text;
  }

  /**
   * Accepts a change unless the previous value already had 4 characters and this is not a
   * deletion, count 0 meaning characters were only removed; typing after "1234" restores "1234".
   */
  private String yearTextField(CharSequence s, int start, int count)
  {
    final boolean deleting = count == 0;
    final int oldTextLength = getLength(text);

    final String inputString = editTextView.getText().toString();
    final int newTextLength = getLength(inputString);

    final boolean acceptChar = oldTextLength != 4 || deleting;

    editTextView.removeTextChangedListener(textWatcher);

    if(acceptChar)
    {
      editTextView.setText(inputString);
      setText(inputString);
      editTextView.setSelection(inputString.length()); // set cursor to end
    }
    else
    {
      // set text to previous valid value
      editTextView.setText(text);
      editTextView.setSelection(text.length());
    }

    editTextView.addTextChangedListener(textWatcher);
    return text;
  }

  /**
   * Two-digit month entry: a single digit above 1 gets a leading zero, so 5 becomes 05, and a
   * two-digit value above 12 restores the previous text, so typing 1 then 3 leaves 1.
   */
  private String monthTextField(CharSequence s, int start, int count)
  {
    final boolean deleting = count == 0;
    final int oldTextLength = getLength(text);

    final String inputString = editTextView.getText().toString();
    final int newTextLength = getLength(inputString);

    final boolean acceptChar = oldTextLength != 2 || deleting;

    editTextView.removeTextChangedListener(textWatcher);

    if(acceptChar)
    {
      final String formattedInput = formatNumber(inputString);

      String validatedInput;

      if(newTextLength == 1)
      {
        if(Misc.parseInt(formattedInput) > 1)
        {
          validatedInput = "0" + formattedInput;
        } else
        {
          validatedInput = formattedInput;
        }
      }
      else
      {
        if(Misc.parseInt(formattedInput) > 12)
        {
          validatedInput = text;
        }
        else
        {
          validatedInput = formattedInput;
        }
      }

       editTextView.setText(validatedInput);
       setText(validatedInput);
       editTextView.setSelection(validatedInput.length()); // set cursor to end
    }
    else
    {
        editTextView.setText(text);
        editTextView.setSelection(text.length());
    }
    editTextView.addTextChangedListener(textWatcher);
    return text;
  }

  /**
   * Keeps up to 9 digits and inserts a dash after the fifth once a sixth arrives, so 123456 shows
   * as 12345-6; lengths count digits because getLength ignores the dash.
   */
  private String zipCodeTextField(CharSequence s, int start, int count)
  {
    final boolean deleting = count == 0;
    final int oldTextLength = getLength(text);

    final String inputString = editTextView.getText().toString();
    final int newTextLength = getLength(inputString);

    final int acceptLength = 9;

    final boolean acceptChar = oldTextLength != acceptLength || deleting;

    editTextView.removeTextChangedListener(textWatcher);

    if(acceptChar)
    {
      final String formattedInput = formatNumber(inputString);

      String validatedInput;

      if(newTextLength >= 6)
      {
        validatedInput = formattedInput.substring(0, 5) + "-" + formattedInput.substring(5, formattedInput.length());
      }
      else
      {
        validatedInput = formattedInput;

      }
      editTextView.setText(validatedInput);
      setText(validatedInput);
      editTextView.setSelection(validatedInput.length()); // set cursor to end
    }
    else
    {
      editTextView.setText(text);
      editTextView.setSelection(text.length());
    }
    editTextView.addTextChangedListener(textWatcher);
    return text;
  }

  /**
   * Rejects growth once the previous value has 10 digits, or 8 in international format. US format
   * builds "(123", "(123) 456" and "(123) 456-7890" as digits arrive; international format groups
   * pairs, so 12345678 gives "12 34 56 78", and while one or two digits are typed a trailing space
   * follows them.
   */
  private String phoneTextField(CharSequence s, int start, int count)
  {
    final boolean deleting = count == 0;
    final int oldTextLength = getLength(text);

    final String inputString = editTextView.getText().toString();
    final int newTextLength = getLength(inputString);

    final int acceptLength = 10;

    final boolean acceptChar = (oldTextLength != acceptLength
        && !(field.params.contains("TDFieldOptionPhoneInternationalFormat") && oldTextLength == 8))
        || deleting;

    editTextView.removeTextChangedListener(textWatcher);

    if(acceptChar)
    {
      final String formattedInput = formatNumber(inputString);

      String validatedInput;

      if (field.params.contains("TDFieldOptionPhoneInternationalFormat"))
      {
        if (newTextLength <= 2) {
          validatedInput = deleting ? formattedInput : formattedInput + " ";
        }
        else if (newTextLength <= 4) {
          validatedInput = formattedInput.substring(0, 2) + " " + formattedInput.substring(2, formattedInput.length());
        }
        else if (newTextLength <= 6) {
          validatedInput = formattedInput.substring(0, 2) + " " + formattedInput.substring(2, 4) + " " + formattedInput.substring(4, formattedInput.length());
        }
        else {
          validatedInput =
                  formattedInput.substring(0, 2) + " " +
                          formattedInput.substring(2, 4) + " " +
                          formattedInput.substring(4, 6) + " " +
                          formattedInput.substring(6, formattedInput.length());
        }
      }
      else
      {
        if (newTextLength == 0) {
          validatedInput = "";
        }
        else if (newTextLength < 4) {
          validatedInput = "(" + formattedInput;
        }
        else if (newTextLength < 7) {
          validatedInput = "(" + formattedInput.substring(0, 3) + ") " + formattedInput.substring(3, formattedInput.length());
        }
        else {
          validatedInput =
                  "(" + formattedInput.substring(0, 3) +
                          ") " + formattedInput.substring(3, 6) + "-" +
                          formattedInput.substring(6, formattedInput.length());
        }
      }

      editTextView.setText(validatedInput);
      setText(validatedInput);
      editTextView.setSelection(validatedInput.length()); // set cursor to end
    }
    else
    {
      editTextView.setText(text);
      editTextView.setSelection(text.length());
    }
    editTextView.addTextChangedListener(textWatcher);
    return text;
  }

  /**
   * Counts characters other than brackets, space, dash and plus, which is how the formatters
   * measure the digits entered.
   */
  private int getLength(String obj)
  {
    return obj.replace("(", "").
            replace(")","").
            replace(" ","").
            replace("-","").
            replace("+","").
            length();
  }

  /**
   * Removes the same formatting characters and keeps at most the first 10 that remain.
   */
  private String formatNumber(String inputString)
  {
    String validatedInput = inputString.replace("(", "").
            replace(")","").
            replace(" ","").
            replace("-","").
            replace("+","");
    if(validatedInput.length() > 10)
    {
      validatedInput = validatedInput.substring(0, 10);
    }

    return validatedInput;
  }

  /**
   * Date-of-birth entry with slashes handled automatically. A typed character that brings the
   * length to 2 or 5 gets a slash appended, so "12" becomes "12/"; a deletion of a trailing slash
   * also drops the character before it, so "12/" becomes "1". The parts are then checked as they
   * grow, and a failing keystroke restores `text`.
   */
  private String dobTextField(CharSequence s, int start, int count)
  {
    final String substring = s.toString().substring(start, count + start);
    final StringBuilder inputString = new StringBuilder(editTextView.getText().toString());

    if (substring.isEmpty())
    {
      if (text.substring(start).equals("/"))
      {
        if (inputString.length() > 0)
        {
          inputString.deleteCharAt(inputString.length() - 1);
        }
      }
    }
    else if (inputString.length() == 2 || inputString.length() == 5)
    {
      inputString.append("/");
    }

    final String[] items = inputString.toString().split("/");

    String month = null, day = null, year = null;
    int currentYear = Calendar.getInstance().get(Calendar.YEAR);

    boolean acceptChar = true;
    if (items.length >= 1)
    { // Month
      if (field.params.contains("TDFieldOptionInternationalFormat"))
      {
        day = items[0].trim();
      }
      else
      {
        month = items[0].trim();
      }
    }

    if (items.length >= 2)
    { // Day
      if (field.params.contains("TDFieldOptionInternationalFormat"))
      {
        month = items[1].trim();
      }
      else
      {
        day = items[1].trim();
      }
    }

    // Month: one digit must be 0 or 1, two digits 1 to 12; day: one digit at most 3, two digits 1
    // to 31. TDFieldOptionInternationalFormat decides whether the first part is the day or the
    // month.
    if (month != null)
    {
      if (month.length() == 1)
      {
        if (Misc.parseInt(month) > 1)
        {
          acceptChar = false;
        }
      }
      else if (month.length() > 2)
      {
        acceptChar = false;
      }
      else if (month.length() == 2)
      {
        if ((Misc.parseInt(month) > 12) || (Misc.parseInt(month) < 1))
        {
          acceptChar = false;
        }
      }
    }

    if (day != null && !day.isEmpty())
    {
      if (day.length() == 1)
      {
        if (Misc.parseInt(day) > 3)
        {
          acceptChar = false;
        }
      }
      else if (day.length() > 2)
      {
        acceptChar = false;
      }
      else if ((Misc.parseInt(day) > 31)
              || (Misc.parseInt(day) < 1))
      {
        acceptChar = false;
      }
    }

    if (items.length >= 3)
    { // Year
      year = items[2].trim();
    }

    // A partial year may not exceed the same number of leading digits of the current year, so two
    // typed digits are compared with its first two; the year must also be at least 1 and at most 4
    // digits.
    if (year != null && !year.isEmpty())
    {
      if (year.length() > 4)
      {
        acceptChar = false;
      }
      else if (Misc.parseInt(year) > Misc.parseInt(("" + currentYear).substring(0, year.length())))
      {
        acceptChar = false;
      }
      else if (Misc.parseInt(year) < 1)
      {
        acceptChar = false;
      }
    }

    editTextView.removeTextChangedListener(textWatcher);

    if (acceptChar)
    {
      editTextView.setText(inputString);
      setText(inputString.toString());
      editTextView.setSelection(inputString.length()); // set cursor to end
    }
    else
    {
      editTextView.setText(text);
      editTextView.setSelection(text.length());
    }

    editTextView.addTextChangedListener(textWatcher);
    return text;
  }

  /**
   * Shared watcher on whichever input exists. beforeTextChanged saves the current content into
   * `text`, so the formatters see the last accepted value; onTextChanged passes the change to the
   * first matching formatter, whose result setText stores, then updates the close button and
   * clears validation icons. afterTextChanged refilters the autocomplete list.
   */
  private TextWatcher textWatcher = new TextWatcher()
  {
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
      // While user interaction is disabled the change is not formatted here, though
      // beforeTextChanged has already stored the earlier content.
      if(!ApiInstance.userInteractionEnabled)
        return;

      if (field.params.contains("TDFieldOptionDateOfBirth"))
      {
        setText(dobTextField(s, start, count));
      }
      else if (field.params.contains("TDFieldOptionPhoneNumber"))
      {
        setText(phoneTextField(s, start, count));
      }
      else if (field.params.contains("TDFieldOptionZipCode"))
      {
        setText(zipCodeTextField(s, start, count));
      }
      else if (field.params.contains("TDFieldOptionMonth"))
      {
        setText(monthTextField(s, start, count));
      }
      else if (field.params.contains("TDFieldOptionYear"))
      {
        setText(yearTextField(s, start, count));
      }
      else if(field.params.contains("TDFieldOptionCreditCard"))
      {
        setText(creditCardTextField(s, start, count));
      }
      else
      {
        setText(s.toString());
      }

      if (text.length() == 0)
      {
        closeButton.setVisibility(View.GONE);
      }
      else
      {
        setCloseButtonVisible();
      }

      // Any edit makes the shown validation result stale, so both icons hide until the next reply.
      if(hasAsyncValidation())
      {
        iconDone.setVisibility(View.GONE);
        iconAsyncValidationError.setVisibility(GONE);

        // Fire an event to notify listeners that the input has changed
        if (asyncValidationListener != null)
        {
          asyncValidationListener.onInputChanged();
        }
      }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
      if (editTextView != null)
      {
        String value = editTextView.getText().toString();
        setText(value);
      }
      else if (autoCompleteEditTextView != null)
      {
        String value = autoCompleteEditTextView.getText().toString();
        setText(value);
      }
    }

    @Override
    public void afterTextChanged(Editable s)
    {
      if (autoCompleteEditTextView != null)
      {
        autoCompleteEditTextView.filterField();
      }
    }
  };

  public interface  ItemChangedListener {
    void onItemChanged();
  }

  public interface EditTextActionListener
  {
    void onEditTextActivated();
  }

  /**
   * Expects editTextView to exist; other input kinds have none.
   */
  public void setOnDeactivatedListener(FormTextFieldEditText.DeactivationListener listener)
  {
    editTextView.deactivationListener = listener;
  }

  public void setEditTextActionListener(EditTextActionListener listener)
  {
    editTextActionListener = listener;
  }

  /**
   * Returns the row to its passive look: border-colored lines, no close button or cursor, gray
   * picker icons, and for rounded rows the passive outline plus an unlit top edge on the next row.
   */
  private void resetEditTextView()
  {
    inEditMode = false;
    topLine.setBackgroundColor(getResources().getColor(R.color.text_field_border));
    bottomLine.setBackgroundColor(getResources().getColor(R.color.text_field_border));
    closeButton.setVisibility(View.GONE);
    if (editTextView != null)
    {
      editTextView.setCursorVisible(false);
    }
    else if (autoCompleteEditTextView != null)
    {
      autoCompleteEditTextView.setCursorVisible(false);
    }
    if (field.params.contains("TDFieldOptionCalendarPicker"))
    {
      calenderIcon.setColorFilter(ColorUtils.colorForColorString(mainAct, "gray"));
    }
    else if (field.params.contains("TDFieldOptionTimePicker"))
    {
      timePickerIcon.setColorFilter(ColorUtils.colorForColorString(mainAct, "gray"));
    }

    if(field.params.contains("TDFieldOptionRoundCorners"))
    {
      invalidate();
      highlightViewBelow(false);
    }
  }

  /**
   * Expects editTextView to exist; calendar and time rows are also fully reset.
   */
  public void stopEditing()
  {
    closeButton.setVisibility(View.GONE);
    editTextView.setCursorVisible(false);

    if (isCalendar || isTimePicker)
    {
      resetEditTextView();
    }
  }


  public void onRootWindowFocusChanged(boolean hasFocus)
  {
    // Closes a dropdown that was opened once the window regains focus; otherwise deactivates the edit text.
    if (dropDown != null && dropDown.hasBeenOpened() && hasFocus)
      dropDown.performClosedEvent();
    else if (editTextView != null)
    {
      resetEditTextView();
    }
  }
  
   public void forceCloseDropDown()
  {
    if (dropDown != null && dropDown.hasBeenOpened())
      dropDown.forceCloseDropdown();
  }

  /**
   * Stores the plain string through setTextValue, then shows the styled version with the watcher
   * detached so no formatter reruns over the spans.
   */
  public void setDecoratedText(SpannableStringBuilder text)
  {
    if (editTextView == null)
      return;
      
    setTextValue(text.toString());

    // Set the decorated text without triggering the text watcher.
    editTextView.removeTextChangedListener(textWatcher);
    editTextView.setText(text);
    editTextView.addTextChangedListener(textWatcher);
  }
  
   /**
    * Programmatic setter: updates `text`, selects a matching dropdown item, mirrors a known item
    * into the autocomplete view, and rewrites the edit text from `text` with the watcher detached.
    */
   public void setTextValue(String value)
  {
    setText(value);
    
    if (dropDown != null && dropDownItems.contains(value))
    {
      dropDown.setSelection(dropDownItems.indexOf(value));
    }

    // Check for AutoComplete != null
    if (autoCompleteEditTextView != null && dropDownItems.contains(value) )
    {
      autoCompleteEditTextView.setText(value);
    }  

    // Check for EditTextView != null;
    if (editTextView != null)
    {
      editTextView.removeTextChangedListener(textWatcher);
      editTextView.setText(text);
      editTextView.addTextChangedListener(textWatcher);

      // We need to to this because this value was set outside of the normal edit condition.
      closeButton.setVisibility(View.GONE);
    }
  }

  /**
   * Only the edit text is enabled or disabled; the container's own state and the other input kinds
   * are left unchanged.
   */
  @Override
  public void setEnabled(boolean enabled)
  {
    if (editTextView == null)
    {
      return;
    }
    if (enabled)
    {
      editTextView.setEnabled(true);
    }
    else
    {
      editTextView.setEnabled(false);
    }
  }

  /**
   * Swaps the status icons for the progress spinner. stopLoading shows the close button again
   * unless validation icons own the area and restores the time icon, stopLoadingOnly hides only
   * the spinner, and stopLoadingDownArrow brings back the arrow.
   */
  public void startLoading()
  {
    closeButton.setVisibility(View.GONE);
    if (downArrow != null)
    {
      downArrow.setVisibility(View.GONE);
    }

    if(timePickerIcon != null)
    {
      timePickerIcon.setVisibility(View.GONE);
    }

    spinner.setVisibility(View.VISIBLE);
  }

  public boolean isLoading()
  {
    return spinner != null && (spinner.getVisibility() == View.VISIBLE);
  }

  public void stopLoading()
  {
    setCloseButtonVisible();
    if(timePickerIcon != null)
    {
      timePickerIcon.setVisibility(View.VISIBLE);
    }
    spinner.setVisibility(View.GONE);
  }

  public void stopLoadingOnly()
  {
    spinner.setVisibility(View.GONE);
  }

  public void stopLoadingDownArrow()
  {
    downArrow.setVisibility(View.VISIBLE);
    spinner.setVisibility(View.GONE);
  }

  /**
   * Full-width separator, as tall as the general separator dimension, in the border color.
   */
  private View getSeparatorView(Context context)
  {
    final View view = new View(context);
    view.setBackgroundColor(getResources().getColor(R.color.text_field_border));
    view.setLayoutParams(new LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        getResources().getDimensionPixelSize(R.dimen.gardafen_general_separator)));
    return view;
  }

  public void setBypassIsValid(boolean flag)
  {
    bypassIsValid = flag;
  }
  
  public boolean getBypassIsValid()
  {
    return bypassIsValid;
  }
  
  /**
   * Delegated containers validate through FormTextFieldContainerUtil after copying their text
   * here. Otherwise an empty optional row passes at once; each matching param check must then pass
   * in turn, and an empty value fails at the end whatever the params say.
   */
  public boolean isValid()
  {
    if (formContainer != null)
    {
      text = formContainer.getText();
      return FormTextFieldContainerUtil.isValid(this);
    }
    boolean isValid = true;

    if(bypassIsValid && text.equals(""))
    {
      return true;
    }

    if (field.params.contains("TDFieldOptionCreditCard"))
    {
      if(!isValidCreditCard())
      {
        isValid = false;
      }
    }

    if (field.params.contains("TDFieldOptionYear"))
    {
      if(isValid && isValidYear())
      {
        isValid = true;
      }
      else
      {
        isValid = false;
      }
    }

    if (field.params.contains("TDFieldOptionMonth"))
    {
      if(isValid && isValidMonth())
      {
        isValid = true;
      }
      else
      {
        isValid = false;
      }
    }

    if (field.params.contains("TDFieldOptionEmail"))
    {
      if(isValid && isValidEmail())
      {
        isValid = true;
      }
      else
      {
        isValid = false;
      }
    }
    
    if (field.params.contains("TDFieldOptionZipCode"))
    {
      if(isValid && isValidZipCode())
      {
        isValid = true;
      }
      else
      {
        isValid = false;
      }
    }

    if (field.params.contains("TDFieldOptionDateOfBirth"))
    {
      if(isValid && isValidDOB())
      {
        isValid = true;
      }
      else
      {
        isValid = false;
      }
    }

    if (field.params.contains("TDFieldOptionPhoneNumber"))
    {
      // Default pattern matches the US formatter; field data may supply its own pattern
      String phonePattern = "^\\([1-9][0-9]{2}\\)\\s[0-9]{3}-[0-9]{4}$";
      // A non-empty phonePattern in field_data replaces the default; "(234) 567-8901" matches the
      // default pattern.
      Object data = field.data.get("field_data");
      if (data != null && (data instanceof JSONObject))
      {
        String regex = ((JSONObject) data).optString("phonePattern");
        if (regex != null && !regex.isEmpty()) {
          phonePattern = regex;
        }
      }

      if(isValid && isValidPhoneNumber(phonePattern))
      {
        isValid = true;
      }
      else
      {
        isValid = false;
      }
      Logger.TDLogI(this, "Phone pattern" + phonePattern);
    }

    // Passes unless the last applied reply left an error; that error stays until a later reply
    // replaces it.
    if(field.params.contains("TDFieldOptionAsyncValidation"))
    {
      // Return true if there is no Error returned. False if there was.
      if(isValid && asyncValidationStatus())
      {
        isValid = true;
      }
      else
      {
        isValid = false;
      }
    }

    if(field.params.contains("TDFieldOptionRegexValidation"))
    {
      // Check for a regexValidation if we're still valid
      if(isValid && ValidationExtensionsKt.validateRegex(field, text).first)
        isValid = true;
      else
        isValid = false;
    }

    if(field.params.contains("TDFieldOptionDateRangeValidation"))
    {
      if(isValid && validateDateRange().first)
      {
        isValid = true;
      }
      else
      {
        isValid = false;
      }
    }

    // If string is empty invalidate (can override TDFieldOption flags)
    if(text.isEmpty())
    {
      isValid = false;
    }

    return isValid;
  }

  /**
   * Returns whether the date in `text` lies inside the range from field_data's
   * date_range_validation, with the message to show. Whole years of age times 365 must not be
   * below "lower" and must be below "upper"; a date 17 years ago with lower 6570 gives 6205, so
   * lower_error is returned. Without range data only the parse must succeed.
   */
  private Pair<Boolean, String> validateDateRange()
  {
    JSONObject rangeInfo = null;
    Object data = field.data.get("field_data");

    if(data instanceof JSONObject)
    {
      rangeInfo = ((JSONObject)data).optJSONObject("date_range_validation");
    }

      try {
        // Format date
        LocalDate inputDate = DateTimeFormat.forPattern(
                field.params.contains("TDFieldOptionInternationalFormat")
                        ? "dd/MM/yyyy"
                        : "MM/dd/yyyy")
                .parseDateTime(text).toLocalDate();

        // Create current date
        LocalDate nowDate = LocalDate.now();

        // Calculate difference from now
        int yearsBetween = Years.yearsBetween(inputDate, nowDate).getYears();

        int differenceInDays = yearsBetween * 365;

        if(rangeInfo != null)
        {
          if(rangeInfo.has("lower") && differenceInDays < rangeInfo.optInt("lower"))
          {
            return new Pair(false, rangeInfo.optString("lower_error"));
          }
          else if(rangeInfo.has("upper") && differenceInDays >= rangeInfo.optInt("upper"))
          {
            return new Pair(false, rangeInfo.optString("upper_error"));
          }
          // Do we require a past date and this is not? Note this difference is negative
          else if(field.params.contains("TDFieldOptionPastDate") && Days.daysBetween(inputDate, nowDate).isLessThan(Days.ZERO))
          {
            return rangeInfo.has("future_date_error") ?
                    new Pair<Boolean, String>(false, rangeInfo.optString("future_date_error")) :
                    new Pair<Boolean, String>(false, null);
          }
        }
      }
      catch (Exception e)
      {
        // An unparseable date fails; invalid_date_error is used only for a field bound of 28 to
        // 30, as when the day is past the end of a short month, such as day 31 in a 30-day month.
        if(rangeInfo != null && rangeInfo.has("invalid_date_error"))
        {
          if (e instanceof IllegalFieldValueException)
          {
            int upperBoundDay = ((IllegalFieldValueException) e).getUpperBound().intValue();
            if (upperBoundDay >= 28 && upperBoundDay <= 30)
              return new Pair(false, rangeInfo.optString("invalid_date_error"));
          }
        }
        return new Pair(false, null);
      }
      // Default
      return new Pair(true, null);
  }

  private boolean asyncValidationStatus() {
    return asyncValidationError == null;
  }

  /**
   * Checks the whole formatted text: two-digit month and day, one of dash, space, slash or dot
   * between them, and a year beginning with 19 or 20.
   */
  private boolean isValidDOB()
  {
    // MM/DD/YYYY
    String pattern = "^(0[1-9]|1[012])[- \\/.](0[1-9]|[12][0-9]|3[01])[- \\/.](19|20)\\d\\d$";

    if (field.params.contains("TDFieldOptionInternationalFormat"))
    {
      // DD/MM/YYYY
      pattern = "^(0[1-9]|[12][0-9]|3[01])[- \\/.](0[1-9]|1[012])[- \\/.](19|20)\\d\\d$";
    }

    return Pattern.compile(pattern).matcher(text).matches();
  }

  private boolean isValidPhoneNumber(String pattern)
  {
    return java.util.regex.Pattern.compile(pattern).matcher(text).matches();
  }

  /**
   * Accepts 12345 or 12345-6789.
   */
  private boolean isValidZipCode()
  {
    return java.util.regex.Pattern.compile("^\\d{5}$|^\\d{5}-\\d{4}$").matcher(text).matches();
  }

  private boolean isValidEmail()
  {
    return !TextUtils.isEmpty(text) && Patterns.EMAIL_ADDRESS.matcher(text).matches();
  }

  private boolean isValidMonth()
  {
    return Pattern.compile("^(01|02|03|04|05|06|07|08|09|10|11|12)$").matcher(text).matches();
  }

  /**
   * Accepts four digits beginning with 2.
   */
  private boolean isValidYear()
  {
    return Pattern.compile("^2[0-9]{3}$").matcher(text).matches();
  }

  private boolean isValidCreditCard()
  {
    return Misc.validateCreditCard(text.replaceAll(" ", ""));
  }

  /**
   * Shows the error dot in place of the other status icons and colors both lines with the error
   * color; the logo slot is collapsed first so the status area returns to its normal width.
   */
  public void setErrorStatus()
  {
    if(creditCardIcon != null && creditCardIcon.getVisibility() == View.VISIBLE)
    {
      clearCCImage();
    }

    errorView.setVisibility(View.VISIBLE);
    closeButton.setVisibility(View.GONE);
    int color = ColorUtils.errorYellowColor(mainAct);
    if (topLine != null)
      topLine.setBackgroundColor(color);
    if (bottomLine != null)
      bottomLine.setBackgroundColor(color);
    if (calenderIcon != null)
      calenderIcon.setVisibility(View.GONE);
    if (timePickerIcon != null)
      timePickerIcon.setVisibility(View.GONE);
    if (downArrow != null)
      downArrow.setVisibility(View.GONE);
  }

  /**
   * Returns a message explaining why isValid() returned false.
   * Returns null if the field is valid or the error cannot be explained here.
   */
  public String errorExplanation()
  {
    // Checks run in a fixed order and the first that applies answers: regex message, async error,
    // missing or short date-of-birth year, date range message, then the expected phone format
    // taken from the hint.
    if (formContainer != null)
      return FormTextFieldContainerUtil.getErrorExplanation(this);
    if(!isValid())
    {
      if (field.params.contains("TDFieldOptionRegexValidation"))
        return ValidationExtensionsKt.validateRegex(field, text).second;

      if (hasAsyncValidation())
      {
        return asyncValidationError;
      }

      // Date of birth: the year must be present and have 4 digits
      String input = getFieldValue();
      if(field.params.contains("TDFieldOptionDateOfBirth"))
      {
        // Example: "12/31/" gives "Year is missing" and "12/31/19" gives "Year must have 4
        // digits".
        if (Misc.countStringMatches(input, "/") == 2)
        {
          input = input.substring(input.lastIndexOf("/") + 1);
          if(input == null || input.isEmpty())
          {
            return ApiInstance.activityHelper.getLocalizedString("Year is missing");
          }
          else
          {
            input = input.trim();
            if (input.length() != 4)
            {
              return ApiInstance.activityHelper.getLocalizedString("Year must have 4 digits");
            }
          }
        }
      }

      if(field.params.contains("TDFieldOptionDateRangeValidation"))
      {
        return validateDateRange().second;
      }

      if(field.params.contains("TDFieldOptionPhoneNumber"))
      {
        return ApiInstance.activityHelper.getLocalizedString("Expected format %s.", editTextView.getHint());
      }
    }

    return null;
  }
  
  /**
   * A plain text row is neither a dropdown nor a calendar or date picker.
   */
  public boolean isTextField()
  {
    return !isPicker() && !field.params.contains("TDFieldOptionCalendarPicker") && !field.params.contains("TDFieldOptionDatePicker");
  }
  
  public boolean isPicker()
  {
    return field.options.size() > 0;
  }

  @Override
  public void conditionalFieldAction()
  {

  }

  /**
   * Value sent for the field. Order: the selected option's non-empty value; for date pickers, the
   * stored text converted to the raw format in the controller's zone; the edit text, without
   * spaces for cards; otherwise `text`. Search rows then look up `text` in search_data and use the
   * matching entry's value.
   */
  @Override
  public String getFieldValue()
  {
    if (formContainer != null)
      return formContainer.getFieldValue();
    String result = null;

    if (selectedOption != -1 && field.options.size() > 0 && field.options.size() >= selectedOption && !field.options.get(selectedOption).value.isEmpty())
    {
      result = field.options.get(selectedOption).value;
    }
    else if (field.params.contains("TDFieldOptionDatePicker"))
    {
      result = Misc.rawFormatFromReadableFormat(this.text, controller.getTimeZone());
    }
    else if (editTextView != null)
    {
      if (field.params.contains("TDFieldOptionCreditCard"))
      {
        result = editTextView.getText().toString().replaceAll(" ", "");
      }
      else
      {
        result = editTextView.getText().toString();
      }
    }
    else
    {
      result = this.text;
    }

    // For search fields, return the value of the search entry whose text matches.
    if(this.text != null && field.params.contains("TDFieldOptionSearch"))
    {
      // This rewrites `text` itself, removing the localized current_location suffix before the
      // entry texts are compared.
      this.text = this.text.replace(" " + ApiInstance.activityHelper.getLocalizedString("current_location"), "");

      // Iterate through the data
      Object searchData = Misc.fieldDataObject(field, "search_data");

      if(searchData instanceof JSONArray)
      {
        for (int i = 0; i < ((JSONArray)searchData).length(); i++) {

          JSONObject option = ((JSONArray)searchData).optJSONObject(i);

          if (option != null) {
            String text = option.optString("text");
            if (!text.isEmpty() && this.text.equals(text)) {
              result = option.optString("value");
              break;
            }
          }
        }
      }
    }

    // TDFieldOptionIncludeIfNotEmpty turns an empty value into null.
    if(result != null && result.isEmpty() && field.params.contains("TDFieldOptionIncludeIfNotEmpty"))
      return null;

    return result;
  }

  /**
   * Only strings are applied. Date pickers reparse the value as initialValue; dropdowns select the
   * option whose value or text equals it, a later match overriding an earlier one; edit texts take
   * it, with card numbers regrouped, while the watcher is detached.
   */
  @Override
  public void setFieldValue(Object value)
  {
    if(!(value instanceof String))
    {
      return;
    }

    if(field.params.contains("TDFieldOptionDatePicker"))
    {
      initialValue = (String)value;
      setInitialValue();
    }
    else if(dropDown != null && field.options != null)
    {
      for (int i = 0; i < field.options.size(); i++) {
        FieldOption option = field.options.get(i);
        String optValue = option.value;
        String optText = option.text;
        if (optValue != null && !optValue.isEmpty() && optValue.equals(value)) {
          selectedOption = i;
        } else if (optText != null && !optText.isEmpty() && optText.equals(value)) {
          selectedOption = i;
        }
      }

      if (selectedOption != -1) {
        setDropdownSelection(selectedOption);
      }
    }
    else if(editTextView != null)
    {
      if (field.params.contains("TDFieldOptionCreditCard"))
      {
        value = checkCCType((String)value);
      }

      editTextView.removeTextChangedListener(textWatcher);
      editTextView.setText((String)value);
      setText((String)value);
      editTextView.setSelection(((String)value).length());
      editTextView.addTextChangedListener(textWatcher);
    }

  }

  /**
   * Shows the left icon with the given margins; the right margin is 8dp when Misc.isSdk() returns
   * true and defaultRightMargin otherwise.
   */
  public void setLeftIconDrawable(int drawableId, int leftMargin, int defaultRightMargin)
  {
    int rightMargin = Misc.isSdk() ? Math.round(8 * density) : defaultRightMargin;
    leftIcon.setVisibility(View.VISIBLE);
    leftIcon.setImageResource(drawableId);
    LinearLayout.LayoutParams lpIcon = (LinearLayout.LayoutParams) leftIcon.getLayoutParams();
    lpIcon.leftMargin = leftMargin;
    lpIcon.rightMargin = rightMargin;
    leftIcon.setLayoutParams(lpIcon);
  }

 @Override
  public Field getField()
  {
    return field;
  }

  /**
   * Marks only the chosen option as selected, stores it in selectedOption and `text`, and moves
   * the spinner with animation; an index at or past the option count is ignored.
   */
  public void setDropdownSelection(int ordinalPosition)
  {
    if (dropDown != null && field.options != null && ordinalPosition < field.options.size())
    {
      int i = 0;
      FieldOption current;
      FieldOption newOption = field.options.get(ordinalPosition);
      if( newOption != null)
      {
        for( i = 0; i < field.options.size(); i++)
        {
          current = field.options.get(i);

          if( i == ordinalPosition ) {
            current.selected = true;
            selectedOption = ordinalPosition;
            setText(newOption.text);
          } else {
            current.selected = false;
          }
        }
        dropDown.setSelection(ordinalPosition, true);
      }
    }
  }
  
   /**
    * The localized "Current Location" text serves as a regular expression matched against each
    * option text, and the last match is selected.
    */
   public void setDropdownCurrentLocation()
  {
    if (dropDown != null)
    {
      int selectPosition = -1;
      
      for (int i = 0; i < field.options.size(); i++)
      {
        if(field.options.get(i).text.matches(ApiInstance.activityHelper.getLocalizedString("Current Location"))){
          selectPosition = i;
        }
      }
      if (selectPosition > -1)
        setDropdownSelection(selectPosition);
    }
  }

  public ImageView getCloseButton()
  {
    return closeButton;
  }

  @Override
  public int getBottomMargin()
  {
    return 0;
  }
  
    /**
     * Focus is reported and cleared on the inner input rather than only on the container.
     */
    @Override
  public boolean hasFocus()
  {
      if (editTextView != null)
          return editTextView.hasFocus();
      if (dropDown != null)
          return dropDown.hasFocus();
      return super.hasFocus();
  }
  
  @Override
  public void clearFocus()
  {
      if (editTextView != null)
          editTextView.clearFocus();
      if (dropDown != null)
          dropDown.clearFocus();
      super.clearFocus();
  }

  @Override
  public void setFocusable(boolean focusable)
  {
    // Never allow setFocusable to make locked items focusable
    if (focusable && field.params.contains("TDFieldOptionLocked"))
      return;
    // The flag goes to both inner inputs and then to the container.
    if (editTextView != null)
        editTextView.setFocusable(focusable);
    if (dropDown != null)
        dropDown.setFocusable(focusable);
    super.setFocusable(focusable);
  }

  @Override
  public void setFocusableInTouchMode(boolean focusable)
  {
    // Never allow setFocusableInTouchMode to make locked items focusable
    if (focusable && field.params.contains("TDFieldOptionLocked"))
      return;
    if (editTextView != null)
      editTextView.setFocusableInTouchMode(focusable);
    if (dropDown != null)
      dropDown.setFocusable(focusable);
    super.setFocusableInTouchMode(focusable);
  }

  /**
   * Focus requests are posted so they run after pending layout, and the cursor is placed at the
   * end of `text`.
   */
  public void forceFocus()
  {
    // Locked fields never take focus
    if (field.params.contains("TDFieldOptionLocked"))
        return;
      
    if (editTextView != null)
    {
      editTextView.post(new Runnable()
      {
        @Override
        public void run()
        {
          editTextView.requestFocus();
          editTextView.setSelection(text.length());
        }
      });
    }
    else if (autoCompleteEditTextView != null)
    {
      autoCompleteEditTextView.post(()->{
        autoCompleteEditTextView.requestFocus();
        autoCompleteEditTextView.setSelection(text.length());
      });
    }
    else if (dropDown != null)
    {
      dropDown.requestFocus();
    }
  }

  /**
   * Inside a RelativeLayout, fractional rows size themselves from the parent's width minus 1.5
   * times a horizontal margin. Example: a 900px parent and a 20px margin take 30px off, so a
   * half-size row becomes 420px.
   */
  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b)
  {
    super.onLayout(changed, l, t, r, b);
    
    if (getParent() != null)
    {
      if (    (getLayoutParams() != null)
           && (getLayoutParams() instanceof RelativeLayout.LayoutParams)
           && (field != null) )
      {
        int parentWidth = ((View)getParent()).getWidth();
        // The inner side margin applies when the parent is a FormCellWithCheckMultiple, the
        // general margin otherwise.
        int cellInnerMargins = Math.round(((getParent() instanceof FormCellWithCheckMultiple)
          ? mainAct.pixDimen(R.dimen.gardafen_cell_inner_side_margin)
          : mainAct.pixDimen(R.dimen.gardafen_general_horizontal_margin)
        ) * 1.5f);
        if (field.params.contains("TDFieldOptionThirdSize"))
        {
          // Custom inline resizing
          int _width = Math.round(parentWidth / 3.0f) - cellInnerMargins;
          // Writing only on change keeps repeated layout passes from rewriting the same width.
          if(_width!=width)
          {
            getLayoutParams().width = _width;
            width = _width;
          }
        }
        else if (field.params.contains("TDFieldOptionTwoThirdsSize"))
        {
          // Custom inline resizing
          int _width = Math.round(parentWidth / 1.5f) - cellInnerMargins;
          if(_width!=width)
          {
            getLayoutParams().width = _width;
            width = _width;
          }
        }
        else if (field.params.contains("TDFieldOptionHalfSize"))
        {
          // Custom inline resizing
          int _width = Math.round(parentWidth / 2.0f) - cellInnerMargins;
          if(_width!=width)
          {
            getLayoutParams().width = _width;
            width = _width;
          }
        }
      }
    }
  }

  public String getAsyncValidationError()
  {
    return asyncValidationError;
  }

  /**
   * Replaces the item list that setTextValue checks; null becomes an empty list.
   */
  public void setAutocompleteFieldData(ArrayList<String> fieldData)
  {
      dropDownItems = (fieldData == null) ? new ArrayList<>() : fieldData;
  }

  @Override
  public void onConfigurationChanged()
  {
    setTextSize();
  }

  // On configuration changed, we should set the neccesary fonts.
  private void setTextSize()
  {
    if(labelView != null)
    {
      if(field.params.contains("TDFieldOptionRoundCorners"))
      {
        TDFont.setFont(labelView, TDFonts.roundTextFieldTitleFont());
      }
      else
      {
        if(getParent() instanceof FormCellWithCheckMultiple)
        {
          FormCellWithCheckMultiple.setRegularFontLocked(labelView);
        }
        else
        {
          TDFont.setFont(labelView, TDFonts.fieldTitleLabelFont());
        }
      }
    }

    if(datePickerOkButton != null)
    {
      TDFont.setFont(datePickerOkButton, TDFonts.mediumFont());
    }
    if(datePickerTitle != null)
    {
      TDFont.setFont(datePickerTitle, TDFonts.lightFont());
    }

    if (daySpinner != null)
    {
      daySpinner.onConfigurationChanged();
    }

    if (hourSpinner != null)
    {
      hourSpinner.onConfigurationChanged();
    }

    if (minuteSpinner != null)
    {
      minuteSpinner.onConfigurationChanged();
    }

    if (amPmSpinner != null)
    {
      amPmSpinner.onConfigurationChanged();
    }
  }
}
