/*
 * A custom view that paints the scan region. setBounds fixes the rectangle, either from a
 * four-number pixel list or as a default square centered on the screen, and onDraw paints it with
 * two paints made once in the constructor. setBounds only stores the values and does not request a
 * redraw.
 */
package com.ixlalix.operations.reactnative.nativeui.cortex;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import app.cloud.CloudManager;

import com.ixlalix.operations.wba.R;

import java.util.List;

import util.DisplayUtils;

/**
 * Draws the scan region as a filled rounded rectangle with a 4px outline.
 */
public class ScanRegionView extends View
{
	Context context;
	/**
	 * Region bounds in pixels. They are all zero until setBounds runs, so an earlier draw paints a
	 * zero-size rectangle.
	 */
	int left;
	int top;
	int width;
	int height;
	private Paint fillPaint;
	private Paint strokePaint;
	/**
	 * Resources.getColor(int) is deprecated, which is what the suppression covers.
	 */
	@SuppressWarnings("deprecation")
	public ScanRegionView(Context context)
	{
		super(context);
		this.context = context;
		this.left = 0;
		this.top = 0;
		this.width = 0;
		this.height = 0;
		Resources resources = getResources();
		this.fillPaint = new Paint();
		this.fillPaint.setColor(resources.getColor(R.color.picklist_fill));
		this.fillPaint.setStyle(Paint.Style.FILL);
		this.strokePaint = new Paint();
		this.strokePaint.setColor(resources.getColor(R.color.picklist_stroke));
		this.strokePaint.setStyle(Paint.Style.STROKE);
		this.strokePaint.setStrokeWidth(4.0F);
	}

	private void drawFrame(Canvas canvas, int angle) {
		RectF rect = new RectF((float)this.left, (float)this.top, (float)(this.left + this.width), (float)(this.top + this.height));
		// Corners use an 18px radius on both axes for the fill and for the outline.
		canvas.drawRoundRect(rect, 18.0F, 18.0F, this.fillPaint);
		// The stroke is centered on its path, so insetting by half its 4px width keeps the outline
		// inside the filled area.
		rect.inset(2.0F, 2.0F);
		canvas.drawRoundRect(rect, 18.0F, 18.0F, this.strokePaint);
	}

	public void setBounds(List<Integer> region) {
		// The region is read as left, top, width, height in pixels.
		if (region != null && region.size() == 4) {
			this.left = region.get(0);
			this.top = region.get(1);
			this.width = region.get(2);
			this.height = region.get(3);
		} else {
			// Default: a 150dp square centered on the screen.
			float mysize = (float) ((int)DisplayUtils.dpToPixels(150, this.context));
			float mysize2 = (float)((int) DisplayUtils.dpToPixels(150, this.context));
			DisplayMetrics displayMetrics = new DisplayMetrics();

			// Screen metrics come from CloudManager's current activity, so this path needs that
			// activity to exist.
			CloudManager.getInstance().getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			int sw = displayMetrics.widthPixels;
			int sh = displayMetrics.heightPixels;
			// Halving happens in integers before the float conversion. For example, if 150dp is
			// 450px on a 1080×1920 screen, left is 315 and top is 735.
			float screenWidth = (float)(sw / 2);
			float screenHeight = (float)(sh / 2);
			this.left = (int)(screenWidth - mysize / 2.0F);
			this.top = (int)(screenHeight - mysize2 / 2.0F);
			this.width = (int)mysize;
			this.height = (int)mysize2;
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		// The window manager is taken from the context that was passed to the constructor.
		WindowManager windowManager = (WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE);
		// Without a window manager, nothing is drawn.
		if (windowManager == null) {
			return;
		}

		int displayRotation = windowManager.getDefaultDisplay().getRotation();
		this.drawFrame(canvas, 0);
		if (displayRotation == 0) {
			this.drawFrame(canvas, 0);
		}

	}
}
