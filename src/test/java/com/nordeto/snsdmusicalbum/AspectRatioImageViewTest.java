/*
 * Measures AspectRatioImageView built from attribute sets, against hand-worked sizes and against a
 * plain ImageView. The helpers build the view with an adjustDimensions flag, give it a
 * ShapeDrawable of fixed intrinsic size, and measure it into a width-by-height string so one
 * assertion checks both dimensions.
 */
package com.nordeto.snsdmusicalbum;

import static android.view.View.MeasureSpec.AT_MOST;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.UNSPECIFIED;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** How the view sizes itself from its drawable, as a layout inflates it. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private ImageView view(String adjustDimensions, Drawable drawable) {
        ImageView view = new AspectRatioImageView(context,
                Robolectric.buildAttributeSet().addAttribute(R.attr.adjustDimensions, adjustDimensions).build());
        view.setImageDrawable(drawable);
        return view;
    }

    private static Drawable sized(int width, int height) {
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(width);
        drawable.setIntrinsicHeight(height);
        return drawable;
    }

    private static String measure(View view, int widthSpec, int heightSpec) {
        view.measure(widthSpec, heightSpec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void bothDimensionsScaleUniformlyToFitTheLimitsInsideThePadding() {
        // 280x280 inside the padding: 200x100 scales by 1.4 to 280x140, then the padding is added.
        ImageView view = view("width|height", sized(200, 100));
        view.setPadding(10, 10, 10, 10);
        assertEquals("300x160", measure(view, makeMeasureSpec(300, AT_MOST), makeMeasureSpec(300, AT_MOST)));
    }

    @Test
    public void oneAdjustedDimensionFollowsTheOthersLimit() {
        // With width adjusted and the width fixed at 300, the 2:1 drawable gives a height of 150.
        assertEquals("300x150", measure(view("width", sized(200, 100)),
                makeMeasureSpec(300, EXACTLY), makeMeasureSpec(0, UNSPECIFIED)));
        // With height adjusted and the height fixed at 120, the same 2:1 ratio gives a width of
        // 240.
        assertEquals("240x120", measure(view("height", sized(200, 100)),
                makeMeasureSpec(0, UNSPECIFIED), makeMeasureSpec(120, EXACTLY)));
    }

    @Test
    public void theAlbumCoverIsCappedToItsShareOfTheRootsFixedHeight() {
        // album.xml: heightRatio 0.4 of album_root, so 1000 high allows 400; the square cover is 400x400.
        ViewGroup root = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.album, new FrameLayout(context), false);
        root.setLayoutParams(new FrameLayout.LayoutParams(500, 1000));
        // The root gets a fixed 500x1000, so its height of 1000 is the one the cover's ratio is
        // taken from.
        root.measure(makeMeasureSpec(500, EXACTLY), makeMeasureSpec(1000, EXACTLY));
        // The test takes the root's first child as the cover.
        View cover = root.getChildAt(0);
        assertEquals("400x400", cover.getMeasuredWidth() + "x" + cover.getMeasuredHeight());
    }

    @Test
    public void anAncestorIdThatNoAncestorHasLeavesTheLimitsAsTheyAre() {
        // In a window the walk ends at the decor view, whose parent is the view root, not a view.
        ImageView view = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjustDimensions, "width|height").addAttribute(R.attr.heightRatio, "0.4")
                .addAttribute(R.attr.parentViewId, "@id/album_root").build());
        view.setImageDrawable(sized(200, 100));
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
        // With no ancestor limit, only the 300x300 bound applies: 200x100 scales by 1.5 to
        // 300x150, and the height of 150 stays under 300.
        assertEquals("300x150", measure(view, makeMeasureSpec(300, AT_MOST), makeMeasureSpec(300, AT_MOST)));
    }

    @Test
    public void aDrawableWithNoIntrinsicSizeIsMeasuredAsImageViewDoes() {
        // ColorDrawable reports no intrinsic size (-1), so there is no ratio to keep.
        int spec = makeMeasureSpec(300, AT_MOST);
        ImageView plain = new ImageView(context);
        plain.setImageDrawable(new ColorDrawable());
        // A plain ImageView's result is the expected size for all three settings; the setting is
        // the failure message.
        String expected = measure(plain, spec, spec);
        for (String adjust : new String[] {"width|height", "width", "height"}) {
            assertEquals(adjust, expected, measure(view(adjust, new ColorDrawable()), spec, spec));
        }
    }
}
