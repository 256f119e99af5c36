/*
 * An ImageView that tints its drawable with a color taken from a color state list set in XML,
 * applied as a color filter in SRC_IN mode. The list is read once when the view is built. It is
 * applied again whenever the drawable state changes, but only if the list is stateful, so states
 * such as pressed can change the color.
 */
package com.telsafen.nehakakkar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadAttributes(context, attrs, defStyle);
    }

    private void updateTint() {
        if (tintList != null) {
            // Picks the color that matches the current drawable state and falls back to
            // transparent when no entry matches; with SRC_IN, a transparent color makes the image
            // invisible.
            final int color = tintList.getColorForState(getDrawableState(), Color.TRANSPARENT);
            setColorFilter(color, tintMode);
        }
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyle) {
        try {
            if (context != null) {
                TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
                final int resourceId = a.getResourceId(R.styleable.TintableImageView_tint, 0);
                // A resource reference is resolved through AppCompatResources. A literal color
                // value has no resource id (0), so it is read directly as a list.
                if (resourceId != 0) {
                    tintList = android.support.v7.content.res.AppCompatResources.getColorStateList(context, resourceId);
                } else {
                    tintList = a.getColorStateList(R.styleable.TintableImageView_tint);
                }
                a.recycle();
                updateTint();
            }
        } catch (Resources.NotFoundException ex) { }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A list that is not stateful gives the same color in every state, so it is not applied
        // again.
        if (tintList != null && tintList.isStateful()) {
            updateTint();
        }
    }
}
