/*
 * Builds a main image button pinned to the bottom-right corner and places the caller's sub items
 * on a circle around it, fanned over a 30-degree arc. Tapping the main button toggles them between
 * expanded and collapsed with a short radius and alpha animation. setItems must run before any
 * other path, because the click, touch and collapse handlers all use the sub-item list and the
 * main button it creates. Touching the anchor view collapses the fan, and so does picking a sub
 * item, whose view id is then reported to the listener.
 */
package com.calvitia.ui.views.widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.calvitia.map.utils.UnitsConverter;

import java.util.List;

/**
 * Material floating action button style with child buttons attached in circular pattern.
 */
public class FloatingCircularButton extends ConstraintLayout
{
    public interface Listener
    {
        void onFloatingSubItemClicked(final int id);
    }

    /**
     * Static, so the value from 144 dp computed by the most recently built instance is shared by
     * all instances; it is the expanded distance from the main button's centre to each sub item.
     */
    private static int circleRadiusPx;

    private ImageButton mainButton;
    private List<ConstraintLayout> subItems;
    private Listener listener = null;

    // true while the sub items are hidden
    private boolean collapsed;

    public FloatingCircularButton(Context context)
    {
        super(context);
        circleRadiusPx = UnitsConverter.dpToPx(144, getContext());
    }

    public FloatingCircularButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        circleRadiusPx = UnitsConverter.dpToPx(144, getContext());
    }

    public void setItems(@DrawableRes int mainIconResource, @NonNull List<ConstraintLayout> subItems, View anchorView)
    {
        anchorView.setOnTouchListener(this::onAnchorTouch);
        this.subItems = subItems;

        float elevation = UnitsConverter.dpToPx(12, getContext());
        mainButton = new ImageButton(getContext());
        {
            mainButton.setElevation(elevation);
            mainButton.setId(generateViewId());
            mainButton.setImageResource(mainIconResource);
            mainButton.setBackgroundColor(Color.TRANSPARENT);

            final float CIRCLE_SIZE = 45;
            final float BUTTON_FILL_PERCENT = 0.9f;
            // The height grows with the item count: three sub items give 45 × 4 × 0.9 = 162 dp
            // before conversion to pixels, and the width wraps the icon.
            float size = CIRCLE_SIZE * (subItems.size() + 1) * BUTTON_FILL_PERCENT;
            LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, UnitsConverter.dpToPx(size, getContext()));
            mainButton.setLayoutParams(layoutParams);
            mainButton.setOnClickListener(this::onMainButtonClick);
            addView(mainButton);

            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(this);
            constraintSet.connect(mainButton.getId(), ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);
            constraintSet.connect(mainButton.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
            constraintSet.applyTo(this);
        }//~mainButton

        final int CIRCLE_TOP_ANGLE = 285;
        final int CIRCLE_ANGLE_ARC = 30;
        {
            // Spreads the items downward from 285 degrees: three items step by 15, giving 285, 270
            // and 255. Integer division makes five items step by 7 and end at 257, and a single
            // item sits at 285.
            int angleStep = subItems.size() > 1 ? CIRCLE_ANGLE_ARC / (subItems.size() - 1) : CIRCLE_ANGLE_ARC / 2;
            int startAngle = CIRCLE_TOP_ANGLE;
            for (ConstraintLayout subItem: subItems)
            {
                subItem.setElevation(elevation);
                // Overwrites any id the caller set, so the id later passed to
                // onFloatingSubItemClicked is this generated one, readable from the item once
                // setItems returns.
                subItem.setId(generateViewId());
                subItem.setOnClickListener(view -> onSubItemClick(subItem, view));
                addView(subItem);

                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(this);
                // The radius starts at 0; the animation changes it afterwards through the layout
                // params' circleRadius.
                constraintSet.constrainCircle(subItem.getId(), mainButton.getId(), 0, startAngle);
                subItem.setTag(Float.valueOf(startAngle));
                constraintSet.applyTo(this);

                startAngle -= angleStep;
            }
        }//~items

        // collapsed starts false, so this first call runs and shrinks every item from the full
        // radius into the centre while fading it out.
        collapse();
    }

    /**
     * Returns false so the anchor view still handles the touch after the fan collapses.
     */
    private boolean onAnchorTouch(final View view, final MotionEvent motionEvent) { collapse(); return false; }

    private void onMainButtonClick(final View view)
    {
        if (this.collapsed)
        {
            if (collapsed)
            {
                int start = circleRadiusPx;
                int end = 0;

                // Given animateItem's parameter order, each item grows from radius 0 to
                // circleRadiusPx and fades in, and becomes clickable again after collapse disabled
                // it.
                for (ConstraintLayout constraintLayout: subItems) { animateItem(constraintLayout, end, start); constraintLayout.setClickable(true); }
                collapsed = false;
                requestLayout();
            }
            return;
        }
        collapse();
    }

    private void onSubItemClick(final ConstraintLayout subItem, final View v)
    {
        collapse();
        if (listener != null) listener.onFloatingSubItemClicked(subItem.getId());
    }

    private static void animateItem(final ConstraintLayout constraintLayout, int start, int end)
    {
        int animationValue = end - start;
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1f);
        LayoutParams layoutParams = (LayoutParams)constraintLayout.getLayoutParams();

        valueAnimator.addUpdateListener(animation -> updateItem(animationValue, start, layoutParams, constraintLayout, animation));
        valueAnimator.setDuration(100);
        valueAnimator.setInterpolator(new LinearInterpolator());
        valueAnimator.start();
    }

    private static void updateItem(int animationValue, int start, LayoutParams layoutParams, ConstraintLayout constraintLayout, ValueAnimator valueAnimator)
    {
        final float animatedValue = (float)valueAnimator.getAnimatedValue();
        // Moves the radius linearly from start to end over 100 ms.
        int animatedRadius = (int)(start + animationValue * animatedValue);
        // The item fades out when the radius starts above 0 and fades in when it starts at 0. For
        // radius R, an animated value of 0.25 gives radius 0.75R with alpha 0.75 on collapse, and
        // 0.25R with alpha 0.25 on expand.
        float animatedAlpha = start > 0 ? Math.abs(1f - animatedValue) : animatedValue;

        layoutParams.circleRadius = animatedRadius;
        constraintLayout.setLayoutParams(layoutParams);
        constraintLayout.setAlpha(animatedAlpha);
    }

    private void collapse()
    {
        if (collapsed) return;

        int start = 0;
        int end = circleRadiusPx;

        // Each item moves from circleRadiusPx back to 0 and is made unclickable so a hidden item
        // cannot be picked; the early return above keeps repeated anchor touches from restarting
        // the animation.
        for (ConstraintLayout constraintLayout: subItems) { animateItem(constraintLayout, end, start); constraintLayout.setClickable(false); }
        collapsed = true;
        requestLayout();
    }

    public void setListener(Listener listener) { this.listener = listener; }
}
