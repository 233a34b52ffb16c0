/*
 * Robolectric tests pin how AspectRatioImageView sizes a 200x100 drawable under AT_MOST and
 * UNSPECIFIED specs, with its adjust bits and with a reference view plus width ratio from XML
 * attributes. A shared helper builds, fills and measures the view, optionally inside a parent, so
 * the reference lookup can walk real ancestors.
 */
package com.lanvilin.songs.miido;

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
    /**
     * Built without lifecycle calls; it only serves as the views' context.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).get();

    /** Measures a view with a 200x100 drawable, in the parent when one is given. */
    private AspectRatioImageView measure(AttributeSet attrs, FrameLayout parent, int width, int height)
    {
        // The attributes go through the XML constructor, the same path an inflated layout takes.
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        // Attaching first gives the view ancestors, which reference-view lookups need before
        // measuring.
        if (parent != null)
            parent.addView(view);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        // AT_MOST on both axes lets the view pick any size up to these limits.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        return view;
    }

    /** Both adjust bits, limited to half the width of the reference view. */
    private static AttributeSet halfTheWidthOf(String referenceView)
    {
        return Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height")
                .addAttribute(R.attr.referenceView, referenceView)
                .addAttribute(R.attr.widthRatio, "0.5")
                .build();
    }

    @Test
    public void bothBitsFitTheDrawableIntoTheSpec()
    {
        // The two flags are combined as "width|height", as a layout file would write them.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width|height").build();
        AspectRatioImageView view = measure(attrs, null, 300, 300);
        assertEquals(300, view.getMeasuredWidth());
        // 300 wide keeps the drawable's 2:1 shape: 300 * 100 / 200 = 150, inside the 300 height
        // limit.
        assertEquals(150, view.getMeasuredHeight());

        // Inside a vertical scroll container the height has no limit, so the width decides
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // With an exact width of 300 and an open height, the 2:1 drawable again gives 150.
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void widthBitSetsTheHeightFromTheWidth()
    {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width").build();
        // Height follows width, 400 * 100 / 200 = 200, and the expected 200 exceeds the 50 height
        // limit.
        assertEquals(200, measure(attrs, null, 400, 50).getMeasuredHeight());
    }

    @Test
    public void referenceAncestorWithARatioNarrowsTheLimit()
    {
        AttributeSet attrs = halfTheWidthOf("@android:id/content");
        FrameLayout outer = new FrameLayout(activity);
        outer.setId(android.R.id.content);
        // The outer frame is never measured; the expected width of 200 is half the 400 in these
        // layout params.
        outer.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        FrameLayout inner = new FrameLayout(activity);
        outer.addView(inner);
        AspectRatioImageView view = measure(attrs, inner, 300, 300);
        // 200 is narrower than the 300 spec, so the ratio limit wins, and the 2:1 shape gives 100
        // tall.
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void referenceIdOutsideTheAncestorsKeepsTheSpecLimit()
    {
        AttributeSet attrs = halfTheWidthOf("@android:id/list");
        // setup() runs the lifecycle so the content view sits in a real window tree, where
        // android.R.id.list is not an ancestor of the view.
        Activity shown = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout content = new FrameLayout(shown);
        shown.setContentView(content);
        // With no reference found, the width stays at the spec limit of 300.
        assertEquals(300, measure(attrs, content, 300, 300).getMeasuredWidth());
    }
}
