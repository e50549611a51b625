/*
 * Builds a form row that draws a filled colored circle at its left, centered vertically. A short
 * title sits inside the circle, or a white-tinted drawable replaces it when the field names one.
 * To the right are the field's text and an optional status-change date beneath it. All child views
 * are created once in the constructor, and onDraw paints the circle behind them. The row holds no
 * input: getFieldValue returns null and setFieldValue ignores its argument.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.TDFonts;

import org.json.JSONObject;

public final class FormBullet extends RelativeLayout implements FieldValueHandler {
    public static String TYPE = "formBullet";

    private int size, hMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);

    private TextView circleLabel = new TextView(getContext()), subLabel = new TextView(getContext());
    private Paint circlePaint = new Paint();

    private Field tdField;

    private JSONObject fieldData = null;
    private boolean isSubStatus;


    /**
     * Builds the bullet, adds it at the given position through UIFactory, and applies the field's
     * layout params. It returns whether the add succeeded.
     */
    public static boolean create(Context context, ViewGroup parentView, Field field, int position)
    {
        FormBullet bullet = new FormBullet(context,field);
        boolean added = UIFactory.Helpers.addFieldWithParams(context, parentView, position, bullet, field);
        UIFactory.Helpers.applyFieldLayoutParams(context, field);

        return(added);
    }

    public FormBullet(Context context, Field field)
    {
        super(context);

        tdField = field;
        tdField.view = this;
        size = getResources().getDimensionPixelSize(R.dimen.gardafen_form_bullet_height);

        // Only a JSONObject under field_data is used; otherwise there is no date line and
        // isSubStatus stays false.
        Object dataObj = field.data.get("field_data");
        if(dataObj != null && (dataObj instanceof  JSONObject)){
            fieldData = (JSONObject) dataObj;
            isSubStatus = fieldData.optBoolean("isSubStatus");
        }

        // Without this, the layout would skip onDraw and no circle would appear.
        this.setWillNotDraw(false);

        this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // The order matters. setUpdatedLabel positions itself against subLabel, and setCheckMark
        // may hide the circle label that setCircleLabel created.
        setCircleLabel();
        setSubLabel();
        setUpdatedLabel();
        setCheckMark();

        //GET THE BULLET COLOR AND SET PAINT PROPERTIES
        int bulletColor = ColorUtils.colorForColorString(context, field.color);

        circlePaint.setAntiAlias(true); circlePaint.setColor(bulletColor);
    }

    private void setCheckMark() {
        if(tdField.image.isEmpty())
            return;

        // The image name is lowercased and hyphens become underscores, so "check-mark" looks up
        // the drawable "check_mark". If no such drawable exists, the id is 0 and the title label
        // stays.
        int checkMarkResId = this.getResources().getIdentifier(tdField.image.toLowerCase().replace("-", "_"), "drawable", getContext().getPackageName());

        if(checkMarkResId == 0)
            return;

        circleLabel.setVisibility(GONE);

        ImageView chechMarkView = new ImageView(getContext());
        LayoutParams checkMarkParams = new LayoutParams(size, size);

        //CENTER CHECKMARK TO THE HEIGHT OF THE VIEW
        checkMarkParams.addRule(RelativeLayout.CENTER_VERTICAL);

        //SET PROPERTIES ON THE CHECKMARK VIEW
        chechMarkView.setScaleType(ImageView.ScaleType.CENTER);
        chechMarkView.setLayoutParams(checkMarkParams);
        chechMarkView.setImageResource(checkMarkResId);
        chechMarkView.setColorFilter(Color.WHITE);
        addView(chechMarkView);
    }


    private void setUpdatedLabel() {
        if (fieldData == null)
            return;

        // optString gives an empty string when the key is missing, so the date line is skipped.
        String updatedLabelStr = fieldData.optString("formattedStatusChangeDate");
        if(updatedLabelStr.isEmpty())
            return;

        //SET LABEL ATTRIBUTES AND LAYOUT
        TextView updatedLabel = new TextView(getContext());
        //SET LABEL TEXT AND COLOR
        updatedLabel.setText(updatedLabelStr);
        updatedLabel.setTextColor(Color.BLACK);
        TDFont.setFont(updatedLabel, TDFonts.lightFont());

        LayoutParams updatedLabelParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // RelativeLayout's BELOW rule needs an id on subLabel, so one is generated here.
        subLabel.setId(View.generateViewId());

        // Place the label below the sub label
        updatedLabelParams.addRule(RelativeLayout.BELOW, subLabel.getId());
        // The left margin is the bullet size plus 12 dp. For example, a 40 px bullet at density
        // 2.0 gives 40 + 24 = 64 px, matching subLabel.
        updatedLabelParams.leftMargin = size + Math.round(12 * getResources().getDisplayMetrics().density);
        updatedLabelParams.topMargin = Math.round(5 * getResources().getDisplayMetrics().density);
        updatedLabel.setLayoutParams(updatedLabelParams);
        //ADD BULLET LABEL VIEW TO MAIN VIEW
        addView(updatedLabel);
    }

    private void setSubLabel()
    {
        LayoutParams subLabelParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        subLabelParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        subLabelParams.leftMargin = size + Math.round(12 * getResources().getDisplayMetrics().density);
        subLabelParams.topMargin = Math.round(5 * getResources().getDisplayMetrics().density);
        subLabel.setLayoutParams(subLabelParams);

        subLabel.setTextColor(Color.BLACK);
        TDFont.setFont(subLabel, TDFonts.fieldBodyFont());

        //IF LABEL IS NOT EMPTY, DRAW LABEL
        if (!tdField.text.isEmpty()) subLabel.setText(tdField.text);

        //ADD BULLET LABEL VIEW TO MAIN VIEW
        addView(subLabel);
    }

    private void setCircleLabel()
    {
        LayoutParams circleLabelParams = new LayoutParams( size, size);
        circleLabelParams.addRule(RelativeLayout.CENTER_VERTICAL);
        circleLabel.setLayoutParams(circleLabelParams);
        circleLabel.setTextColor(Color.WHITE);
        circleLabel.setGravity(Gravity.CENTER);

        TDFont.setFont(circleLabel, TDFonts.fieldHeaderFont());

        //IF LABEL IS NOT EMPTY, DRAW LABEL
        if (!tdField.title.isEmpty()) circleLabel.setText(tdField.title);

        //ADD BULLET LABEL VIEW TO MAIN VIEW
        addView(circleLabel);
    }

    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // The default radius fills the bullet square. A sub-status entry uses 18 dp instead (54 px
        // at density 3.0) and hides the title label.
        float circleRadius = size/2.0f;
        if(this.isSubStatus){
            circleRadius = 18 * getResources().getDisplayMetrics().density;
            circleLabel.setVisibility(GONE);
        }
        // The circle's center is half the bullet size from the left edge and at half the row's
        // height.
        canvas.drawCircle(size/2.0f, this.getHeight()/2.0f, circleRadius, circlePaint);
    }

    public Object getFieldValue() { return null; }

    public void setFieldValue(Object object) { }

    public Field getField()
    {
        return this.tdField;
    }

    public int getBottomMargin() {
        return(0);
    }

    public void conditionalFieldAction() {

    }

    @Override
    public void onConfigurationChanged(){

    }
}
