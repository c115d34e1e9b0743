/*
 * Robolectric tests of how AspectRatioImageView sizes itself around a 100x50 drawable under the
 * fit modes width, height and both. Each test builds the view from layout attributes, measures it
 * with given specs and checks the result against the drawable's 2:1 ratio. The ratioView tests add
 * an ancestor with id recycler and a ratio of 0.5, and expect the space to shrink to that
 * ancestor's size times the ratio. When no such ancestor exists, they expect the offered space to
 * be used unchanged. The last test uses an unspecified height, as a scroll view passes.
 */
package com.elrerex.kirkfranklinsongs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
	private final Activity activity = Robolectric.buildActivity(Activity.class).get();

	/** A view built from layout attributes, showing a 100x50 drawable. */
	private AspectRatioImageView view(String fit, String ratio)
	{
		org.robolectric.android.AttributeSetBuilder builder = Robolectric.buildAttributeSet()
			.addAttribute(R.attr.fit, fit);
		// With a ratio, the same value goes to widthRatio and heightRatio, and the ratio view is
		// named by id recycler.
		if (ratio != null)
			builder.addAttribute(R.attr.ratioView, "@id/recycler")
				.addAttribute(R.attr.widthRatio, ratio)
				.addAttribute(R.attr.heightRatio, ratio);
		AttributeSet attrs = builder.build();
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(100);
		drawable.setIntrinsicHeight(50);
		view.setImageDrawable(drawable);
		return view;
	}

	private static void measure(AspectRatioImageView view, int width, int height)
	{
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
			MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}

	@Test
	public void fitWidthTakesHeightFromTheWidth()
	{
		AspectRatioImageView view = view("width", null);
		// Exactly 200 wide: the 2:1 drawable gives 200 / 2 = 100 high, and the 1000 offered is
		// ignored.
		measure(view, 200, 1000);
		assertEquals(200, view.getMeasuredWidth());
		assertEquals(100, view.getMeasuredHeight());
	}

	@Test
	public void fitHeightTakesWidthFromTheHeight()
	{
		AspectRatioImageView view = view("height", null);
		// Exactly 100 high gives a width of 100 × 2 = 200, and the 1000 offered is ignored.
		measure(view, 1000, 100);
		assertEquals(200, view.getMeasuredWidth());
		assertEquals(100, view.getMeasuredHeight());
	}

	@Test
	public void fitBothFitsInsideTheSpace()
	{
		AspectRatioImageView view = view("width|height", null);
		// In 300x300, fitting the width gives 300x150, which fits; fitting the height would need
		// 600 wide.
		measure(view, 300, 300);
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());
	}

	@Test
	public void ratioViewAncestorLimitsTheSpace()
	{
		AspectRatioImageView view = view("width|height", "0.5");
		FrameLayout outer = new FrameLayout(activity);
		outer.setId(R.id.recycler);
		outer.setLayoutParams(new FrameLayout.LayoutParams(200, 200));
		FrameLayout inner = new FrameLayout(activity);
		outer.addView(inner);
		inner.addView(view);
		// The 200x200 ancestor times 0.5 limits the space to 100x100, so the 2:1 image measures
		// 100x50 although 400x400 is offered.
		measure(view, 400, 400);
		assertEquals(100, view.getMeasuredWidth());
		assertEquals(50, view.getMeasuredHeight());

		// Fitting the width alone keeps the narrowed width too.
		AspectRatioImageView wide = view("width", "0.5");
		inner.addView(wide);
		measure(wide, 400, 400);
		assertEquals(100, wide.getMeasuredWidth());
		assertEquals(50, wide.getMeasuredHeight());
	}

	@Test
	public void ratioViewMissingFromTheShownAncestorsLeavesTheSpace()
	{
		AspectRatioImageView view = view("width|height", "0.5");
		FrameLayout content = new FrameLayout(activity);
		content.addView(view);
		// No ancestor of the view has id recycler, so all of the 300x300 is used, giving 300x150.
		Robolectric.buildActivity(Activity.class).setup().get().setContentView(content);
		measure(view, 300, 300);
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());
	}

	@Test
	public void unspecifiedHeightAsInAScrollViewSetsNoLimit()
	{
		AspectRatioImageView view = view("width|height", null);
		// An unspecified height sets no limit, so the exact width 300 gives height 150.
		view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());

		view = view("height", null);
		// Fitting height alone with no height limit keeps the drawable's own height of 50 beside
		// the exact width 300.
		view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(50, view.getMeasuredHeight());
	}
}
