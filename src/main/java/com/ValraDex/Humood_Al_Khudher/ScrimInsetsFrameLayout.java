/*
 * Frame layout that stores the system window insets it receives and paints a scrim drawable over
 * the four inset strips after its children draw. The drawable comes from the first attribute of
 * the ScrimInsetsFrameLayout styleable. The view starts as not drawing, and fitSystemWindows turns
 * drawing on when a drawable exists and requests a redraw. The drawable's callback is set only
 * while the view is attached.
 */
package com.ValraDex.Humood_Al_Khudher;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {

	private Drawable scrimDrawable;
	private Rect insets;
	private Rect scrimBounds = new Rect();
	private OnInsetsCallback insetsCallback;

	public interface OnInsetsCallback {
	}

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs, 0);
	}

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		readAttributes(context, attrs, defStyleAttr);
	}

	private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
		TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout,
				defStyleAttr, 0);
		if (styledAttributes == null) {
			return;
		}
		scrimDrawable = styledAttributes.getDrawable(0);
		styledAttributes.recycle();
		// Drawing stays off until fitSystemWindows supplies insets, since draw paints nothing
		// without them.
		setWillNotDraw(true);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		int width = getWidth();
		int height = getHeight();
		// Example: width 1080, height 1920, insets top 63, bottom 126, left and right 0 give a top
		// strip 0,0,1080,63 and a bottom strip 0,1794,1080,1920. The side strips run from 63 to
		// 1794, between the top and bottom strips so the corners are not painted twice, and here
		// they are empty.
		if (insets != null && scrimDrawable != null) {
			// restoreToCount undoes the scroll translation, which keeps the strips on the visible
			// edges while the content scrolls.
			int saveCount = canvas.save();

			// Offset for scrolling
			canvas.translate(getScrollX(), getScrollY());

			// Top
			scrimBounds.set(0, 0, width, insets.top);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			// Bottom
			scrimBounds.set(0, height - insets.bottom, width, height);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			// Left
			scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			// Right
			scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			canvas.restoreToCount(saveCount);
		}
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// Keeps its own copy of the insets, skips super and returns true to mark them consumed.
		this.insets = new Rect(insets);
		setWillNotDraw(scrimDrawable == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (scrimDrawable != null) {
			scrimDrawable.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (scrimDrawable != null) {
			scrimDrawable.setCallback(null);
		}
	}

	public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
		this.insetsCallback = insetsCallback;
	}
}
