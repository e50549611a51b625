package com.gardafen.members.sdk.views.rows;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.ListViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldData;
import com.gardafen.members.sdk.data.Link;
import com.gardafen.members.sdk.data.MessageDetail;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.CustomTypefaceSpan;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.views.FormTextLabelTextView;
import com.gardafen.members.sdk.views.TDTextView;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * The Message Header view
 * It contains a textview with the consult name and the consult subject
 * It may also contain pairs of detail labels (title on top, value below), laid out either
 * side by side (separated by a vertical separator) or on full lines
 */
public final class MessageHeaderView extends TableRow{

    private final int MARGIN_GENERAL = getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
    private final int MARGIN_TOP = Math.round((float)MARGIN_GENERAL / 2);
    private final int SEPARATOR_WIDTH = getResources().getDimensionPixelSize(R.dimen.gardafen_general_separator);
	
    public TDTextView consultNameTV;
    
    private MainActivity mainActivity;
	private Field field;
	private ListViewController listViewController;
	
	public MessageHeaderView(MainActivity mainActivity, Field field, ListViewController listViewController) {
		super(mainActivity);
		this.mainActivity = mainActivity;
		this.field = field;
		this.field.view = this;
		this.listViewController = listViewController;
		initView();
		performSetup();
	}
	
	private void initView() {
		LayoutInflater inflater = (LayoutInflater)mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TableRow mainView = (TableRow)inflater.inflate(R.layout.gardafen_row_list_view_message_detail_header, null);
        // The bottom padding is cleared so that spacing below the header comes from the detail
        // rows and the margin added in onMeasure.
        mainView.setPadding(mainView.getPaddingLeft(), mainView.getPaddingTop(), mainView.getPaddingRight(), 0);
        
        final int bgColor = ColorUtils.colorForColorString(mainActivity, "messageCellGray");
        mainView.setBackgroundColor(bgColor);
        setBackgroundColor(bgColor);
        
        rowView = mainView;
        setLayoutParamsTag(rowView);
        addView(rowView);
	}
	
	/** optional and configurable elements rendering */
	@Override
	protected void performSetup() {
        consultNameTV = (TDTextView)rowView.findViewById(R.id.message_detail_header_subject);
        
        Object fieldDataObj = field.data.get("field_data");
        if ( (fieldDataObj != null) && (fieldDataObj instanceof JSONObject) ){
        	FieldData fieldData = new FieldData((JSONObject)fieldDataObj, field);
        	
        	//concated strings
        	SpannableStringBuilder spanBuilder = new SpannableStringBuilder();
        	spanBuilder.append(fieldData.headerTitle);
        	spanBuilder.append(" ");
        	spanBuilder.append(fieldData.headerSubtitle);
        	
        	//title span
        	CustomTypefaceSpan span = new CustomTypefaceSpan(TDFonts.messageHeaderTitleFont().getTypeface());
        	// The title span covers the title text only.
        	spanBuilder.setSpan( span, 0, fieldData.headerTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        	
        	//subject span
        	if (!fieldData.headerSubtitle.isEmpty()) 
        	{
	        	ForegroundColorSpan colorSpan = new ForegroundColorSpan(mainActivity.getResources().getColor(R.color.message_dark_gray_text));
	        	// Only the subtitle range is greyed, from just after the title and space to the end,
	        	// so the space and title keep the default colour.
	        	spanBuilder.setSpan(colorSpan, fieldData.headerTitle.length() + 1, spanBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        	}
        	consultNameTV.setText(spanBuilder);
        	
        	setupDetailViews(fieldData);
        }//end if (field.data.get("field_data") != null)...
    }//end performSetup(...)
	
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    
	    int myWidth = MeasureSpec.getSize(widthMeasureSpec);
	    
	    int topRunningMeasurement = rowView.getMeasuredHeight();
	    
	    //set the consult name row's width and height directly
	    setLayoutParams(rowView, 0, 0, rowView.getMeasuredWidth(), topRunningMeasurement);
	    
	    View bottomView = null;
	    // Children after index 0 come in groups: top label, bottom label, and a separator only
	    // when the detail is not full line. The loop steps by 2 and takes one more step when
	    // checkIsRow is true, so i always lands on a top label.
	    for (int i = 1; i < getChildCount(); i+=2) {
	        View topChild = getChildAt(i);
	        View bottomChild = getChildAt(i + 1);
	        bottomView = bottomChild;
	        
	        RelativeLayout.LayoutParams topParams =
	                (RelativeLayout.LayoutParams)topChild.getLayoutParams();
	        
	        Boolean isFullLine = (Boolean) topChild.getTag(R.id.gardafen_message_center_detail_is_full_line);
	        // A separator follows this pair only when the tag is present and false, so checkIsRow
	        // is true exactly when a separator view sits at i + 2.
	        boolean checkIsRow = (isFullLine != null) && !isFullLine && (getChildCount() - 3) >= 0;
	        
	        // The first detail (i == 1) always starts on its own line below the consult name,
	        // because there is no earlier block to sit beside.
	        boolean isInline = checkIsRow && (i != 1)
	                && Boolean.TRUE.equals(getChildAt(i - 1).getTag(R.id.gardafen_separator_no_print));
	        
            //bail out of side-by-side mode when the labels don't fit next to the previous block
	        if (isInline) {
	            int blockWidthToUse = topChild.getMeasuredWidth() > bottomChild.getMeasuredWidth() ? topChild.getMeasuredWidth()
	                    : bottomChild.getMeasuredWidth();
	            // Example: with a previous block right edge of 300, a block width of 200 and a
	            // general margin of 16, the pair needs 300 + 200 + 32 = 532 px; on a 500 px row it
	            // drops to a new line.
	            if ( (getBlockRight(i) + blockWidthToUse + (MARGIN_GENERAL * 2)) > myWidth ) {
	                isInline = false;
	            }//end if ...
	        }//end if (isInline) ...
	        
	        int pairBottom = 0;
	        if (isInline) {
	            //set the top child at the same top as the previous top child, to the right of the previous block
	            int topChildTopFromRootView = getLayoutParamsTop(getChildAt(i - 3));// previous top child, since topChild is preceded by a separator view
	            int topChildBottom = topChildTopFromRootView + topChild.getMeasuredHeight();
	            int topChildRight = topParams.leftMargin + getBlockRight(i);
	            setLayoutParams(topChild, topChildRight, topChildTopFromRootView, topChildRight + topChild.getMeasuredWidth(),
	                    topChildBottom);
	            
	            
	            // pairBottom begins at the shared top, so after this it holds the absolute
	            // bottom of the top label, and the next line can place the bottom label from it.
	            pairBottom += topChildTopFromRootView + topChild.getMeasuredHeight();
	            //set the bottom child
	            RelativeLayout.LayoutParams bottomParams = (RelativeLayout.LayoutParams)bottomChild.getLayoutParams();
	            int bottomChildTopFromRootView = pairBottom + bottomParams.topMargin;
	            int bottomChildBottom = bottomChildTopFromRootView + bottomChild.getMeasuredHeight();
	            setLayoutParams(bottomChild, topChildRight, bottomChildTopFromRootView, topChildRight + bottomChild.getMeasuredWidth(),
	                    bottomChildBottom);
	            pairBottom += bottomChild.getMeasuredHeight() + bottomParams.topMargin;
	            
	            //need to set the separator view's visibility here
	            getChildAt(i - 1).setVisibility(View.VISIBLE);
	            
	        } else {
	            //set the top child
	            int topChildTopFromRootView = topRunningMeasurement + topParams.topMargin;
	            int topChildBottom = topChildTopFromRootView + topChild.getMeasuredHeight();
	            int topChildRight = topParams.leftMargin;
	            setLayoutParams(topChild, topChildRight, topChildTopFromRootView, topChildRight + topChild.getMeasuredWidth(),
	                    topChildBottom);
	            
	            pairBottom += topRunningMeasurement + (topChild.getMeasuredHeight() + topParams.topMargin);
	            //set the bottom child
	            RelativeLayout.LayoutParams bottomParams = (RelativeLayout.LayoutParams)bottomChild.getLayoutParams();
	            int bottomChildTopFromRootView = pairBottom + bottomParams.topMargin;
	            int bottomChildBottom = bottomChildTopFromRootView + bottomChild.getMeasuredHeight();
	            setLayoutParams(bottomChild, bottomParams.leftMargin, bottomChildTopFromRootView, bottomParams.leftMargin + bottomChild.getMeasuredWidth(),
	                    bottomChildBottom);
	            pairBottom += bottomChild.getMeasuredHeight() + bottomParams.topMargin;
	        }//end if/else (isInline) ...
	        // topRunningMeasurement always holds the absolute bottom of the last pair placed, and
	        // the next full-line pair starts from it. Once an inline pair is placed, this value is
	        // the bottom of the inline column only.
	        topRunningMeasurement = pairBottom;
	        
	        //set the separator view
	        if (checkIsRow) {
                // The separator is first marked INVISIBLE. The next pair turns it VISIBLE only if
                // that pair is placed inline, so a separator at the end of a line stays hidden.
                View separatorView = getChildAt(i + 2);
                separatorView.setVisibility(View.INVISIBLE);
                // getBlockRight(i + 3) reads the top and bottom labels at i + 1 and i, so the
                // separator's left edge is the right edge, margin included, of the pair just
                // placed.
                int separatorViewLeft = getBlockRight(i + 3);
                setLayoutParams(separatorView, separatorViewLeft, getLayoutParamsTop(getChildAt(i)), separatorViewLeft + SEPARATOR_WIDTH, getLayoutParamsBottom(getChildAt(i + 1)));
                
                //skip the separator view
                i++;
            }//end if (checkIsRow) ...
	        
	    }//end for(...)
	    
	    if (bottomView != null) {
	        // The height runs to the bottom of the last bottom label plus one general margin. With
	        // no details, the measured height from super.onMeasure is kept.
	        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), getLayoutParamsBottom(bottomView) + MARGIN_GENERAL);
	    }
	}
	
	@Override
    protected void onLayout(boolean isChanged, int left, int top, int right, int bottom) {
	    // Positions come only from the tags filled during measurement, and they are applied on
	    // every layout pass.
	    for (int i = 0; i < getChildCount(); i++) {
	        final View view = getChildAt(i);
	        applyLayoutParams(view);
	    }
	}
	
	/**
	 * index must point at a top label whose bottom label sits at index - 2 and top label at index
	 * - 3. The result is the larger right edge, right margin included, of that earlier pair, which
	 * is the right edge of the block.
	 */
	private int getBlockRight(int index) {
        View prevBottomChild = getChildAt(index - 2);
        RelativeLayout.LayoutParams prevBottomParams = (RelativeLayout.LayoutParams)prevBottomChild.getLayoutParams();
        int prevBottomChildRight = prevBottomParams.rightMargin + getLayoutParamsRight(prevBottomChild);
        View prevTopChild = getChildAt(index - 3);
        RelativeLayout.LayoutParams prevTopParams = (RelativeLayout.LayoutParams)prevTopChild.getLayoutParams();
        int prevTopChildRight = prevTopParams.rightMargin + getLayoutParamsRight(prevTopChild);
        return prevTopChildRight > prevBottomChildRight ? prevTopChildRight : prevBottomChildRight;
    }
	
	private void setupDetailViews(FieldData data) {
        //iterate through the details... add a top and a bottom label and possibly a vertical separator for non-full-width lines
        // if there's no details, then get rid of the padding at the bottom
	    if (data == null || data.details == null || data.details.size() <= 0) {
	        consultNameTV.setPadding(consultNameTV.getPaddingLeft(),
	                consultNameTV.getPaddingTop(),
	                consultNameTV.getPaddingRight(),
	                0);
	    } else {
	        for ( int i = 0 ; i < data.details.size() ; i++ ) {
                MessageDetail curDetail = data.details.get(i);
                
                //add label on top
                addTopLabel(curDetail, i);
                
                //add the bottom label
                addBottomLabel(curDetail);
                
                //add a separator view as a holder (that might be visible or invisible depending on layout logic during measurement/layout)
                if (!curDetail.isFullLine) {
                    // The separator is added only for non full-line details, which matches
                    // checkIsRow in onMeasure. Changing one without the other shifts every later
                    // index.
                    addSeparatorView();
                }
                
            }
	    }//end if/else (data == null ...)
	}//end setupDetailViews(...)
	
	private void addSeparatorView() {
	    View separatorView = new View(mainActivity);
        separatorView.setVisibility(View.INVISIBLE);
        separatorView.setBackgroundColor(getResources().getColor(R.color.menu_separator));
        RelativeLayout.LayoutParams separatorParams =
                new RelativeLayout.LayoutParams(SEPARATOR_WIDTH, ViewGroup.LayoutParams.MATCH_PARENT);
        separatorView.setLayoutParams(separatorParams);
        // This tag is only set on separators, so other code can tell them apart from the labels.
        separatorView.setTag(R.id.gardafen_separator_no_print, true);
        setLayoutParamsTag(separatorView);
        addView(separatorView);
	}
	
	private void addBottomLabel(MessageDetail curDetail) {
        //bottom label (which can be multiple lines for full lines, and at most a single line for non-full)
        Field bottomField = new Field();
        //create the field object for bottom label
        bottomField.links = curDetail.links;
        // An empty or null value is replaced by a single space, so the label keeps one line of
        // height and the pair stays aligned.
        bottomField.title = (curDetail.value == null || curDetail.value.isEmpty()) ? " " : curDetail.value;
        bottomField.params = new ArrayList<>();
        
        // need to set the Field variable for each link in the field
        if (curDetail.links.size() > 0) {
            Iterator<Link> linkIterator = bottomField.links.iterator();
            while ( linkIterator.hasNext() ) {
                Link curLink = linkIterator.next();
                // Each link is pointed back at the new Field, which its view is built from. The
                // loop changes the curDetail.links objects themselves, because the list is shared
                // and not copied.
                curLink.field = bottomField;
            }//end while (linkIterator.hasNext())
            
        }//end if (curDetail.links.size() > 0) 
        
        bottomField.topMargin = 1;
        
        //make the view
        FormTextLabelTextView bottomLabel = new FormTextLabelTextView(listViewController.activity, bottomField, listViewController);
        RelativeLayout.LayoutParams textViewLayoutParams = 
                new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
        textViewLayoutParams.rightMargin = MARGIN_GENERAL;
        textViewLayoutParams.leftMargin = MARGIN_GENERAL;
        bottomLabel.setLayoutParams(textViewLayoutParams);
        bottomLabel.setTypeface(TDFonts.regularFont().getTypeface());
        if (!curDetail.isFullLine()) 
        {
            // A label shown side by side keeps to one line, so pairs on the same line stay a
            // similar height. Full-line labels may wrap to many lines.
            bottomLabel.setMaxLines(1);
        }
        else
        {
        	bottomLabel.setMaxLines(500);
        }
        setLayoutParamsTag(bottomLabel);
        addView(bottomLabel);
	}
	
	private void addTopLabel(MessageDetail curDetail, int i) {
        //top label (which is a simple 1 line view)
        FormTextLabelTextView topLabel = new FormTextLabelTextView(listViewController.activity);
        RelativeLayout.LayoutParams textViewLayoutParams =
                new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
        textViewLayoutParams.leftMargin = MARGIN_GENERAL;
        textViewLayoutParams.rightMargin = MARGIN_GENERAL;
        textViewLayoutParams.topMargin = MARGIN_TOP;
        topLabel.setLayoutParams(textViewLayoutParams);
        // An empty or null title becomes a space for the same height reason as the bottom label.
        topLabel.setText((curDetail.title == null || curDetail.title.isEmpty()) ? " " : curDetail.title);
        topLabel.setTypeface(TDFonts.regularFont().getTypeface());
        topLabel.setTextColor(ColorUtils.colorForColorString(mainActivity, "darkGray"));
        topLabel.setMaxLines(1);
        // onMeasure reads this tag to decide whether a separator follows and whether the pair may
        // sit inline.
        topLabel.setTag(R.id.gardafen_message_center_detail_is_full_line, curDetail.isFullLine);
        setLayoutParamsTag(topLabel);
        addView(topLabel);
	}
	
	/**
	 * Every child laid out by this class needs this tag. setLayoutParams and applyLayoutParams
	 * silently skip views that lack it, and the getters return 0.
	 */
	private void setLayoutParamsTag(View view) {
        view.setTag(R.id.gardafen_message_header_layout_params,
                (new MessageHeaderLayoutParams()));
    }
	
    /**
     * Absolute child bounds relative to this view, written during measurement and applied in
     * onLayout.
     */
    class MessageHeaderLayoutParams {
	    int left;
	    int top;
	    int right;
	    int bottom;
	    
	    public void setDimens(int left, int top, int right, int bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }
	}//end MessageHeaderLayoutParams
	
	
	private static void applyLayoutParams(View view) {
        final Object layoutParamsObject = view.getTag(R.id.gardafen_message_header_layout_params);
        if (!(layoutParamsObject instanceof MessageHeaderLayoutParams)) {
            return;
        }
        final MessageHeaderLayoutParams rp =
                (MessageHeaderLayoutParams)layoutParamsObject;
        view.layout(rp.left, rp.top, rp.right, rp.bottom);
    }
	
	private static void setLayoutParams(View view, int left, int top, int right, int bottom) {
        final Object layoutParamsObject = view.getTag(R.id.gardafen_message_header_layout_params);
        if (!(layoutParamsObject instanceof MessageHeaderLayoutParams)) {
            return;
        }
        final MessageHeaderLayoutParams rp = (MessageHeaderLayoutParams)layoutParamsObject;
        rp.setDimens(left, top, right, bottom);
    }
	
	private static int getLayoutParamsRight(View view) {
	    final Object layoutParamsObject = view.getTag(R.id.gardafen_message_header_layout_params);
	    if (!(layoutParamsObject instanceof MessageHeaderLayoutParams)) {
	        return 0;
	    }
	    return ((MessageHeaderLayoutParams)layoutParamsObject).right;
	}
	
	private static int getLayoutParamsTop(View view) {
        final Object layoutParamsObject = view.getTag(R.id.gardafen_message_header_layout_params);
        if (!(layoutParamsObject instanceof MessageHeaderLayoutParams)) {
            return 0;
        }
        return ((MessageHeaderLayoutParams)layoutParamsObject).top;
    }
	
	private static int getLayoutParamsBottom(View view) {
        final Object layoutParamsObject = view.getTag(R.id.gardafen_message_header_layout_params);
        if (!(layoutParamsObject instanceof MessageHeaderLayoutParams)) {
            return 0;
        }
        return ((MessageHeaderLayoutParams)layoutParamsObject).bottom;
    }
	
	@Override
	public void onConfigurationChanged()
	{
		if (consultNameTV != null)
		{
			TDFont.setFont(consultNameTV, TDFonts.messageHeaderTitleFont());
		}
		
		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			if (child instanceof FieldValueHandler)
			{
				((FieldValueHandler)child).onConfigurationChanged();
			}
		}
	}
}
