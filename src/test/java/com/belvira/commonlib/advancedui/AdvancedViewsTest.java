/*
 * Renders AdvancedImageView variants into real bitmaps and samples alpha near the corner to tell
 * the masks apart. It drives an AdvancedViewPager's inner ViewPager and reads which drawable each
 * PageControl dot shows, and it checks that an AdvancedFragment in a plain FragmentActivity shows
 * and dismisses a loading dialog by itself.
 */
package com.belvira.commonlib.advancedui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belvira.phonestack.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** AdvancedImageView's masks, AdvancedViewPager with its PageControl, AdvancedFragment's dialog. */
@RunWith(RobolectricTestRunner.class)
public class AdvancedViewsTest {
    private static final int ON = R.drawable.page_control_on;
    private static final int OFF = R.drawable.page_control_off;

    /**
     * Draws a solid red 48x48 bitmap through the view laid out at exactly 48x48, and returns the
     * alpha at the corner (0,0), the alpha at (4,4) and the centre pixel.
     */
    private static int[] drawRed(AdvancedImageView view) {
        Bitmap red = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        view.setImageBitmap(red);
        view.measure(View.MeasureSpec.makeMeasureSpec(48, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(48, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 48, 48);
        Bitmap out = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(out));
        return new int[] {Color.alpha(out.getPixel(0, 0)), Color.alpha(out.getPixel(4, 4)), out.getPixel(24, 24)};
    }

    /**
     * Native graphics mode makes Canvas drawing produce real pixels to inspect.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void circlizeAndRoundRadiusMaskTheCorners() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View item = LayoutInflater.from(activity).inflate(R.layout.list_item_participant, null);
        // A circle of radius 24 centred at (24,24) leaves (4,4) outside it, about 28.3 away, so
        // both corner samples are transparent.
        assertArrayEquals(new int[] {0, 0, Color.RED}, drawRed((AdvancedImageView) item.findViewById(R.id.iv_photo)));
        AdvancedImageView round = new AdvancedImageView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.roundRadius, "10px").build());
        // With a 10px corner radius the arc centre is (10,10); (4,4) is about 8.5 from it, inside
        // the curve, so only the very corner is clear.
        assertArrayEquals(new int[] {0, 255, Color.RED}, drawRed(round));
        // Without mask attributes nothing is cut away.
        assertArrayEquals(new int[] {255, 255, Color.RED}, drawRed(new AdvancedImageView(activity)));
    }

    @Test
    public void pageControlFollowsTheSelectedPage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdvancedViewPager pager = new AdvancedViewPager(activity, Robolectric.buildAttributeSet().build());
        PageControl pageControl = new PageControl(activity);
        pager.setPageControl(pageControl);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = new View(container.getContext());
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // The first page starts selected, so only the first dot uses the on drawable.
        assertArrayEquals(new int[] {ON, OFF, OFF}, dots(pageControl));
        ((ViewPager) pager.getChildAt(0)).setCurrentItem(2);
        // Selecting item 2 on the wrapped ViewPager, the pager's first child, moves the on
        // drawable to the third dot.
        assertArrayEquals(new int[] {OFF, OFF, ON}, dots(pageControl));
    }

    private static int[] dots(PageControl pageControl) {
        int[] dots = new int[pageControl.getChildCount()];
        for (int i = 0; i < dots.length; i++) {
            // Robolectric's shadow records the resource id each dot's drawable was created from.
            dots[i] = shadowOf(((ImageView) pageControl.getChildAt(i)).getDrawable()).getCreatedFromResId();
        }
        return dots;
    }

    /**
     * Public and static so the fragment manager can re-create it through its no-argument
     * constructor.
     */
    public static class OwnFragment extends AdvancedFragment {
    }

    @Test
    public void fragmentInAPlainHostShowsAndDismissesItsOwnLoadingDialog() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        OwnFragment fragment = new OwnFragment();
        // commitNow attaches the fragment synchronously, so it has its host before it shows a
        // dialog.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "own").commitNow();
        fragment.showLoadingDialog(null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        fragment.dismissLoadingDialog(null);
        assertFalse(dialog.isShowing());
    }
}
