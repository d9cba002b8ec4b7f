/*
 * Draws a two-pixel-wide vertical line in the divider colour down the horizontal centre of the
 * view. The rectangle is computed once from the size at first draw and reused; a width of 100
 * gives x from 49 to 51.
 */
package com.elrezo.beforeafter.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.elrezo.beforeafter.R;

public class VerticalDividerView extends View {


	private final Paint paint = new Paint();
	
	private Rect timeLineRect;  // Cached

	public VerticalDividerView(Context context, AttributeSet attributes) {
		super(context, attributes);

		paint.setColor(getResources().getColor(R.color.divider));
	    paint.setDither(true);
	}


	@Override
	public void onDraw(Canvas canvas) {
		if (timeLineRect==null){
			timeLineRect = new Rect(getWidth()/2-1, 0, getWidth()/2+1, getHeight());   
		}
		canvas.drawRect(timeLineRect, paint);
	}	

}
