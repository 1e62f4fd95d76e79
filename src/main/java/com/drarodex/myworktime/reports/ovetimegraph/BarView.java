/*
 * Draws one horizontal overtime bar: a green-gradient rectangle whose length is range divided by
 * maxRange, the formatted range as a label at the bar's end, and a thin gray divider marking zero.
 * initialize reads the time-format preferences and sets up the paints, setData stores the value
 * and requests a redraw, and onDraw works out the geometry. When negatives are shown the divider
 * sits at the horizontal centre, otherwise one label width from the left edge.
 */
package com.drarodex.myworktime.reports.ovetimegraph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.drarodex.myworktime.R;
import com.drarodex.myworktime.utils.PreferenceManager;
import com.drarodex.myworktime.utils.Util;

public class BarView extends View {
	private Paint paint;
	private Paint barpaint;
	private Paint textPaint;


	private int maxRange=-1;
	private int range;
	private int textWidth=0;
	boolean showNegetive = false;
	private float textSize =12;
	private boolean isDecimal;
	private int barWidth=0;
	private int totalValueFormat;


	public BarView(Context context) {
		super(context);

		initialize(context);
	}

	public BarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}

	public BarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

	}

	/**
	 * Preferences are read once here, so a later change to the total-value format or time style
	 * does not reach an existing view; time style 2 selects decimal output.
	 */
	private void initialize(Context context) {
		totalValueFormat = PreferenceManager.getInstance(context)
				.getTotalValueFormat();
        isDecimal = PreferenceManager.getInstance(context).getTimeStyle() == 2;
		
		textSize =  context.getResources().getDimensionPixelSize(R.dimen.report_text_size);
		barWidth = Util.convertDpToPixel(1, context);

		
		paint = new Paint();

		barpaint = new Paint();
		barpaint.setColor(Color.GRAY);


		// The gradient runs from y 0 to 100 px and mirrors, so a bar taller than 100 px repeats
		// the dark-to-light band.
		Shader pattern = new LinearGradient(0, 0, 0, 100,context.getResources().getColor(R.color.dark_green) , Color.GREEN, Shader.TileMode.MIRROR);
		paint.setShader(pattern);

  textPaint = new Paint();
		textPaint.setColor(Color.BLACK);
		textPaint.setTextAlign(Paint.Align.LEFT);

		textPaint.setTextSize(textSize);

		textWidth=(int) textPaint.measureText("888:888");
	}
	/**
	 * A bar reaches its full length when the absolute value of range equals max.
	 */
	public void setData(int max , int range, boolean negetive){
		this.maxRange=max;
		this.range = range;
		this.showNegetive=negetive;
		invalidate();
	}
	public void setTextSize(float size){
		textSize=size;
		textPaint.setTextSize(textSize);
		textWidth=(int) textPaint.measureText(Util.convertPeriodToString(range, isDecimal, totalValueFormat)+"88");

	}
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}



	@Override
	protected void onDraw(Canvas canvas) {

		Rect rect;
		float x2;	// x position of the value text
		// textWidth is overwritten further down with this draw's label width, so this width uses
		// the label width from the previous draw, or the initialize estimate on the first draw.
		int width=canvas.getWidth()-this.textWidth*2;

		// x position of the line dividing the +ve and -ve values
		int x1;
		if(showNegetive)
			x1 = canvas.getWidth()/2;
		else
			x1 = this.textWidth;

		int yp1 = (int) (.8*canvas.getHeight());
		int yp2 = (int) (.2*canvas.getHeight());

		float py=canvas.getHeight()/2 + textSize/2; 
		String text2 = Util.convertPeriodToString(range, isDecimal, totalValueFormat);
		float value = Math.abs(((float)range)/maxRange);
		int text2width=(int) textPaint.measureText(text2);
		this.textWidth = text2width;

		// A zero value gives a zero-width rectangle, so only the label is drawn, starting at the
		// divider.
		if(range==0){
			x2 = x1;
			rect= new Rect(x1,yp2,x1,yp1);
		}
		else if(range<0){
			// The left edge moves left from x1 as value grows; at value 1, left equals text2width
			// and the label starts at x2 = 0, so the text just fits before the bar.
			int left = (int) ((width-x1+text2width)*(1-value))+text2width;
			x2 = left-text2width;
			rect=new Rect(left,yp2,x1-barWidth,yp1);
		}
		else{
			// Example: x1=40, width=200, text2width=30, value=0.5 gives right = 40 + 190*0.5 =
			// 135, and the label starts at 135.
			int right = (int) (x1+(width-x1+text2width)*value);
			x2 = right;
			rect=new Rect(x1+barWidth,yp2,right,yp1);
		}

		canvas.save();

		canvas.drawRect(rect, paint);
		canvas.drawText(text2, x2, py, textPaint);

		//Drawing the line diving the +ve and -ve values
		canvas.drawRect(x1,0,x1+barWidth,canvas.getHeight(),barpaint);


		canvas.restore();

		super.onDraw(canvas);
	}
}
