package com.lanvilin.songs.miido;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that can size itself to its drawable's aspect ratio. The limits come from the measure
 * spec and can be tightened by a scaled ancestor view.
 */
public class AspectRatioImageView extends ImageView {

	private final int referenceViewId;
	private final double widthRatio;
	private final double heightRatio;
	private final boolean adjustToWidth;
	private final boolean adjustToHeight;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// adjust is a bit mask. Bit 1 adjusts to width and bit 2 adjusts to height, so 3 does
		// both. With 0, measuring is left to ImageView.
		adjustToWidth = (typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		adjustToHeight = (typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		// NO_ID means no reference view. Both ratios default to 1.
		referenceViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
		widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		
		typedArray.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

		int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
		
		final int pw = getPaddingLeft() + getPaddingRight();
		final int ph = getPaddingTop() + getPaddingBottom();

		// An unspecified spec, as inside a scroll container, sets no limit
		double maxAllowedWidth = widthSpecMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : widthSpecSize - pw;
		double maxAllowedHeight = heightSpecMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : heightSpecSize - ph;
		
		double maxAllowedWidthCandidate;
		double maxAllowedHeightCandidate;
		
		// The ancestor is only looked up when a ratio differs from 1. With both ratios at 1, the
		// limits above stay.
		if (referenceViewId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
			View parent;
			View refView;
			// Walks up from the direct parent until a view with the reference id is found. refView
			// ends as null if none matches, once the walk passes the root view.
			for (refView = parent = (View)this.getParent(); refView != null;
					refView = parent.getParent() instanceof View ? (View)parent.getParent() : null) {
				if (refView.getId() == referenceViewId) {
					break;
				}
				parent = refView;
			}

			if (refView != null) {
				ViewGroup.LayoutParams layoutParams = refView.getLayoutParams();
				if (layoutParams != null) {
					// The reference view's size is scaled, then this view's own padding is taken off
					final int unscaledWidth = layoutParams.width > 0 ? layoutParams.width : refView.getMeasuredWidth();
					maxAllowedWidthCandidate = unscaledWidth * widthRatio - pw;
					
					final int unscaledHeight = layoutParams.height > 0 ? layoutParams.height : refView.getMeasuredHeight();
					maxAllowedHeightCandidate = unscaledHeight * heightRatio - ph;
					
					// A candidate only ever narrows the limit, and it is ignored when not
					// positive. For example, a reference width of 400, a ratio of 0.5 and padding
					// of 20 give 180.
					if (maxAllowedWidthCandidate > 0 && maxAllowedWidth > maxAllowedWidthCandidate) {
						maxAllowedWidth = maxAllowedWidthCandidate;
					}
					if (maxAllowedHeightCandidate > 0 && maxAllowedHeight > maxAllowedHeightCandidate) {
						maxAllowedHeight = maxAllowedHeightCandidate;
					}
				}
			}
		}
		
		Drawable drawable = getDrawable();
		
		if (drawable != null) {
			
			if (adjustToWidth && adjustToHeight) {
				double currentWidth = drawable.getIntrinsicWidth();
				double currentHeight = drawable.getIntrinsicHeight();
				
				// Drawables without an intrinsic size report -1 and fall back to ImageView's own
				// measuring, as do two unlimited sides.
				if (currentWidth > 0 && currentHeight > 0 && !Double.isInfinite(Math.min(maxAllowedWidth, maxAllowedHeight))) {
				    // The smaller scale is taken so both sides fit. For example, a 200x100
				    // drawable with limits of 300x300 gives a scale of 1.5, so 300x150 plus
				    // padding.
				    double scale = Math.min(Math.abs(maxAllowedWidth / currentWidth), Math.abs(maxAllowedHeight / currentHeight));
				    // Adding 0.5 before the int cast rounds non-negative sizes to the nearest
				    // pixel.
				    int newWidth = pw + (int)(0.5 + currentWidth * scale);
				    int newHeight = ph + (int)(0.5 + currentHeight * scale);
					
					widthMeasureSpec = MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY);
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustToWidth) {
				double currentWidth = drawable.getIntrinsicWidth();
				if (currentWidth > 0 && !Double.isInfinite(maxAllowedWidth)) {
					// Height follows the width limit at the drawable's ratio, and the width spec
					// is passed on unchanged. For example, a 300 limit and a 200x100 drawable give
					// 150 plus padding.
					int newHeight = ph + (int)(0.5 + maxAllowedWidth * drawable.getIntrinsicHeight() / currentWidth);
					
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				if (adjustToHeight) {
					double currentHeight = drawable.getIntrinsicHeight();
					if (currentHeight > 0 && !Double.isInfinite(maxAllowedHeight)) {
						// Width follows the height limit at the drawable's ratio, and the height
						// spec is passed on unchanged.
						int newWidth = pw + (int)(0.5 + maxAllowedHeight * drawable.getIntrinsicWidth() / currentHeight);
						
						widthMeasureSpec = MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY);
						super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					} else {
						super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					}				
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
