/*
 * Builds SlidingPanel and TintableImageView directly from Robolectric attribute sets, as layout
 * inflation would pass XML attributes to their two-argument constructors. It then checks what each
 * view derives from them. SlidingPanel's private duration is read by reflection, and its animation
 * listener is driven by hand to see visibility follow an animation. TintableImageView is tried
 * with a literal colour, with a colour state list that must follow the enabled state, and with no
 * tint.
 */
package com.telsafen.nehakakkar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SlidingPanel and TintableImageView built from XML attributes, as a layout inflates them. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Reads the private field by name, so renaming it breaks this helper at run time, not at
     * compile time.
     */
    private static int duration(SlidingPanel panel) throws Exception {
        java.lang.reflect.Field field = SlidingPanel.class.getDeclaredField("duration");
        field.setAccessible(true);
        return field.getInt(panel);
    }

    @Test
    public void slidingPanelReadsItsDurationAndHidesWhenTheAnimationEnds() throws Exception {
        // The value is given as text, as in XML, and must be parsed into the integer 450.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "450").build();
        SlidingPanel panel = new SlidingPanel(context, attrs);
        assertEquals(450, duration(panel));
        // Without the attribute, the panel falls back to 300.
        assertEquals(300, duration(new SlidingPanel(context, Robolectric.buildAttributeSet().build())));

        Animation animation = android.view.animation.AnimationUtils.loadAnimation(context, R.anim.fade);
        // Calling the listener directly avoids running the animation; the panel must be visible
        // after start and gone after end.
        panel.animationListener.onAnimationStart(animation);
        assertEquals(View.VISIBLE, panel.getVisibility());
        panel.animationListener.onAnimationEnd(animation);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void tintableImageViewTintsForItsDrawableState() {
        AttributeSet literal = Robolectric.buildAttributeSet().addAttribute(R.attr.tint, "#ff00ff00").build();
        // PorterDuffColorFilter compares by colour and mode, so this checks the tint is applied
        // with SRC_IN.
        assertEquals(new PorterDuffColorFilter(0xff00ff00, PorterDuff.Mode.SRC_IN),
                new TintableImageView(context, literal).getColorFilter());

        // A state list: the disabled color differs from the enabled one.
        AttributeSet list = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tint, "@android:color/primary_text_light").build();
        TintableImageView view = new TintableImageView(context, list);
        // Changing the enabled state refreshes the drawable state, which is when the view
        // recomputes its filter from the list.
        view.setEnabled(true);
        android.content.res.ColorStateList colors =
                context.getResources().getColorStateList(android.R.color.primary_text_light, null);
        int enabled = colors.getColorForState(new int[] {android.R.attr.state_enabled}, 0);
        // A negative attribute means that state is absent, so this picks the disabled colour.
        int disabled = colors.getColorForState(new int[] {-android.R.attr.state_enabled}, 0);
        assertEquals(new PorterDuffColorFilter(enabled, PorterDuff.Mode.SRC_IN), view.getColorFilter());
        view.setEnabled(false);
        assertEquals(new PorterDuffColorFilter(disabled, PorterDuff.Mode.SRC_IN), view.getColorFilter());

        // With no tint attribute the view sets no filter at all, rather than a transparent one.
        assertNull(new TintableImageView(context, Robolectric.buildAttributeSet().build()).getColorFilter());
    }
}
