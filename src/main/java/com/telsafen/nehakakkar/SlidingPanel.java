/*
 * A LinearLayout panel that reads an animation duration from its XML attributes and loads a fade
 * animation when it is built. It also holds a listener that hides the panel fully once an
 * animation it is attached to ends. A nested saved-state class carries one int through a Parcel.
 */
package com.telsafen.nehakakkar;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    static class SavedState extends BaseSavedState {
        int value;
    
        private SavedState(Parcel in)
        {
            super(in);
            // Reads the int after the superclass state, in the same order writeToParcel writes it;
            // changing the order on only one side would misread the parcel.
            value = in.readInt();
        }
    
        @Override
        public void writeToParcel(Parcel out, int flags)
        {
            super.writeToParcel(out, flags);
            out.writeInt(value);
        }
    
        /**
         * Android looks up this static CREATOR field by name to rebuild the state from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
        new Parcelable.Creator<SlidingPanel.SavedState>()
        {
            public SavedState createFromParcel(Parcel in)
            {
                return new SavedState(in);
            }
    
            public SavedState[] newArray(int size)
            {
                return new SavedState[size];
            }
        };
    }
    
    private int duration = 300;
    private boolean hidden = false;
    private Animation fadeAnimation = null;
    
    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // It falls back to 300 when the attribute is unset.
        duration = a.getInt(R.styleable.SlidingPanel_duration, 300);
        // The TypedArray must be recycled once its values are copied into fields; it must not be
        // read after this.
        a.recycle();
        
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }
    
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        public void onAnimationEnd(Animation animation) {
            // GONE rather than INVISIBLE, so the panel also gives up its space in the layout.
            setVisibility(View.GONE);
        }
        public void onAnimationRepeat(Animation animation) { }
        public void onAnimationStart(Animation animation) { }
    };
}
