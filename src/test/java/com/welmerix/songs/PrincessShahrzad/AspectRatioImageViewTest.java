/*
 * Measures an AspectRatioImageView that holds a 200x100 drawable in an exact 300x300 space, once
 * for each adjust setting, and checks how a widthRatio tied to an ancestor named by parentId caps
 * the size. Each test builds a fresh view through measure(). When a cap is wanted, measure() puts
 * the view in a 400x400 FrameLayout carrying the content id, so the ratio has an ancestor to read.
 */
package com.welmerix.songs.PrincessShahrzad;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.WindowManager;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	
	/** A view with the given XML attributes and a 200x100 drawable, measured in a 300x300 space. */
	private AspectRatioImageView measure(String adjust, String widthRatio, boolean inCappingParent)
	{
		// adjust is set in every case, but parentId and widthRatio only for a capping parent, so a
		// null widthRatio is never added.
		final Robolectric.AttributeSetBuilder attributes = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust);
		
		if (inCappingParent) attributes.addAttribute(R.attr.parentId, "@android:id/content").addAttribute(R.attr.widthRatio, widthRatio);
		
		final AspectRatioImageView view = new AspectRatioImageView(activity, attributes.build());
		view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
		
		if (inCappingParent)
		{
			final FrameLayout parent = new FrameLayout(activity);
			parent.setId(android.R.id.content);
			parent.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
			// The view has to be inside the ancestor before it is measured, because the cap is
			// looked up from its parents at that time.
			parent.addView(view);
		}
		
		view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
		return view;
	}
	
	private static void assertSize(View view, int width, int height)
	{
		// Comparing "WxH" strings makes a failure show both dimensions at once.
		assertEquals(width + "x" + height, view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
	}
	
	@Test public void bothFlagsFitTheDrawableInsideTheSpace()
	{
		// The 2:1 drawable bounded by the 300 px width gives a height of 150, which fits in the
		// 300 px height.
		assertSize(measure("width|height", null, false), 300, 150);
	}
	
	@Test public void widthFlagDerivesTheHeightFromTheWidth()
	{
		assertSize(measure("width", null, false), 300, 150);
	}
	
	@Test public void heightFlagDerivesTheWidthFromTheHeight()
	{
		// A height of 300 times 2 gives a width of 600, which is past the 300 px space and is kept
		// as it is.
		assertSize(measure("height", null, false), 600, 300);
	}
	
	@Test public void ancestorRatioCapsTheSize()
	{
		// Half of the 400 px wide ancestor leaves 200 px for the 2:1 drawable.
		assertSize(measure("width|height", "0.5", true), 200, 100);
	}
	
	@Test public void ancestorMissingFromTheWindowLeavesTheSizeUncapped()
	{
		// The walk for the parentId goes up past the window's root, which is not a view.
		final AspectRatioImageView view = measure("width|height", "0.5", true);
		final View parent = (View) view.getParent();
		// Once the id is cleared, no ancestor matches parentId, and adding the parent to the
		// window manager puts it under the window's root, where the walk ends.
		parent.setId(View.NO_ID);
		activity.getWindowManager().addView(parent, new WindowManager.LayoutParams());
		view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
		assertSize(view, 300, 150);
	}
}
