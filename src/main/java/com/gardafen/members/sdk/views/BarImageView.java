/*
 * Image view for a bar field. Whenever its measured height changes, it sets a top margin on its
 * parent LinearLayout that centres the image on the standard bar field height, offset by the
 * field's top padding in dp.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;

public final class BarImageView extends ImageView
{
	private Field field;
	private int height;

	public BarImageView(Context context, Field field)
	{
		super(context);

		this.field = field;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Recomputes only when the height changes, which keeps repeated measure passes from
		// redoing the work.
		if (getMeasuredHeight() != height)
		{
			height = getMeasuredHeight();

			ViewParent parent = getParent();

			if (parent != null && parent instanceof LinearLayout)
			{
				LinearLayout layout = (LinearLayout) parent;

				if (layout.getLayoutParams() instanceof LinearLayout.LayoutParams)
				{
					// These are the parent's own layout params, so the margin moves the whole
					// parent layout within its container.
					LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) layout.getLayoutParams();

					// Example: height 60 px, bar dimension 40 px, padding.top 4 and density 2 give
					// -round(10) + round(8) = -2 px.
					layoutParams.topMargin = -Math.round(((float)height - getResources().getDimension(R.dimen.gardafen_bar_field_height))/2.0f) + Math.round(field.padding.top * getResources().getDisplayMetrics().density);
				}
			}
		}
	}
}
