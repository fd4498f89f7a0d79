package com.welmerix.songs.PrincessShahrzad;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Scales the view to the drawable's aspect ratio during measurement, after optionally capping the
 * available size by a fraction of a chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView
{
	/**
	 * When set without adjustHeight, the view height is derived from the width and the drawable aspect ratio.
	 */
	private final boolean adjustWidth;
	
	/**
	 * When set without adjustWidth, the view width is derived from the height and the drawable aspect ratio.
	 */
	private final boolean adjustHeight;
	
	/**
	 * The view ID to use as the container for this image, or -1 if not set.
	 */
	private final int parentId;
	
	/**
	 * A ratio to use against the parent container to determine a max width. Not used if parentId set to -1.
	 */
	private final double widthRatio;
	
	/**
	 * A ratio to use against the parent container to determine a max height. Not used if parentId set to -1.
	 */
	private final double heightRatio;
	
	/*
	 * (non-Javadoc)
	 * @see android.widget.ImageView#ImageView(android.content.Context, android.util.AttributeSet)
	 */
	public AspectRatioImageView(Context context, AttributeSet attributeSet)
	{
		this(context, attributeSet, 0);
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.widget.ImageView#ImageView(android.content.Context, android.util.AttributeSet, int)
	 */
	public AspectRatioImageView(Context context, AttributeSet attributeSet, int defStyle)
	{
		super(context, attributeSet, defStyle);
		// The TypedArray must be recycled after use, so every attribute is read into a final field
		// before recycle().
		final TypedArray attributeArray = context.obtainStyledAttributes(attributeSet,
			R.styleable.AspectRatioImageView, defStyle, 0);
		
		// Both flags come from the adjust attribute as a bit mask: bit 1 sets adjustWidth, bit 2 sets
		// adjustHeight, so a value of 3 sets both.
		adjustWidth = (attributeArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		adjustHeight = (attributeArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		parentId = attributeArray.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
		widthRatio = attributeArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = attributeArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		attributeArray.recycle();
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.view.View#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		final int xPadding = getPaddingLeft() + getPaddingRight();
		final int yPadding = getPaddingTop() + getPaddingBottom();
		final double widthDimension = MeasureSpec.getSize(widthMeasureSpec) - xPadding;
		final double heightDimension = MeasureSpec.getSize(heightMeasureSpec) - yPadding;
		double measuredWidth = widthDimension;
		double measuredHeight = heightDimension;
		
		// The ancestor is only looked up when a ratio differs from 1.0; with both ratios at 1.0 no
		// cap is applied, even if parentId is set.
		if (parentId != -1 && (widthRatio != 1.0f || heightRatio != 1.0f))
		{
			View parent = getParent() instanceof View ? (View) getParent() : null;
			
			while (parent != null)
			{
				if (parent.getId() == parentId)
				{
					final ViewGroup.LayoutParams params = parent.getLayoutParams();
					
					if (params != null)
					{
						// A positive layout size is a fixed size; MATCH_PARENT and WRAP_CONTENT
						// are negative, so those fall back to the measured size. Example: parent
						// 400 px wide, widthRatio 0.5, 20 px padding gives a max width of 180.
						double maxWidth = ((params.width > 0 ? params.width : parent.getMeasuredWidth()) * widthRatio) - xPadding;
						double maxHeight = ((params.height > 0 ? params.height : parent.getMeasuredHeight()) * heightRatio) - yPadding;
						
						// Reduce the measured dimension if the parent dimensions are under.
						
						if (maxWidth > 0.0f)
							if (measuredWidth > maxWidth) measuredWidth = maxWidth;
						if (maxHeight > 0.0f)
							if (measuredHeight > maxHeight) measuredHeight = maxHeight;
					}
					
					// Only the first ancestor with a matching ID is used; if none matches, the
					// measure spec sizes are left uncapped.
					break;
				}
				else parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
			}
		}
		
		final Drawable drawable = getDrawable();
		
		if (drawable != null)
		{
			if (adjustWidth && adjustHeight)
			{
				// Fit within the wanted dimensions, keeping the drawable aspect ratio.
				
				final double drawableWidth = drawable.getIntrinsicWidth();
				final double drawableHeight = drawable.getIntrinsicHeight();
				
				// Drawables without an intrinsic size report -1; those fall back to the default
				// measurement.
				if (drawableWidth > 0.0f && drawableHeight > 0.0f)
				{
					// abs keeps the factor non-negative when padding exceeds the spec size and the
					// available dimension goes negative.
					final double widthFactor = Math.abs(measuredWidth / drawableWidth);
					final double heightFactor = Math.abs(measuredHeight / drawableHeight);
					final double factor = Math.min(widthFactor, heightFactor);
					// The smaller factor keeps both sides inside the available area. Example:
					// drawable 200x100 with 300x300 available gives factors 1.5 and 3, so 300x150
					// plus padding; adding 0.5 before the cast rounds to the nearest pixel.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (drawableWidth * factor + 0.5) + xPadding, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec((int) (drawableHeight * factor + 0.5) + yPadding, MeasureSpec.EXACTLY));
				}
				else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else if (adjustWidth)
			{
				final double drawableWidth = drawable.getIntrinsicWidth();
				
				// The width spec is passed on unchanged, so a ratio cap on the width only affects
				// the derived height. Example: width 300, drawable 200x100 gives a height of 150
				// plus padding.
				if (drawableWidth > 0.0f) super.onMeasure(widthMeasureSpec,
					MeasureSpec.makeMeasureSpec((int) (0.5 + measuredWidth * drawable.getIntrinsicHeight() / drawableWidth) + yPadding, MeasureSpec.EXACTLY));
				else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else if (adjustHeight)
			{
				final double drawableHeight = drawable.getIntrinsicHeight();
				
				// Mirror of the width case: the width is derived from the height, and the height
				// spec is left unchanged.
				if (drawableHeight > 0.0f) super.onMeasure(MeasureSpec.makeMeasureSpec((int) (0.5 + measuredHeight * drawable.getIntrinsicWidth() / drawableHeight) + xPadding, MeasureSpec.EXACTLY),
					heightMeasureSpec);
				else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
