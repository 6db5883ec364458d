/*
 * A CardView that first measures normally, then shrinks either its width or its height so the area
 * inside the padding matches a width-to-height ratio, and measures again with both sizes fixed
 * exactly. The ratio comes from the ratio attribute; an instance built in code without attributes
 * keeps the ratio of 1 and so gets a square content area.
 */
package com.calvitia.ui.views.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.cardview.widget.CardView;

import com.calvitia.ui.R;

/**
 * androidx.cardview.widget.CardView that supports aspect ratio
 */
public class CardViewAspectRatio extends CardView
{
    private float aspectRatio = 1.f;

    public CardViewAspectRatio(Context context)
    {
        super(context);
    }

    public CardViewAspectRatio(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
        parseAttributes(context.getTheme().obtainStyledAttributes(attributeSet, R.styleable.CardViewAspectRatio, 0, 0));
    }

    public CardViewAspectRatio(Context context, AttributeSet attributeSet, int defStyleAttr)
    {
        super(context, attributeSet, defStyleAttr);
        parseAttributes(context.getTheme().obtainStyledAttributes(attributeSet, R.styleable.CardViewAspectRatio, 0, 0));
    }

    private void parseAttributes(TypedArray typedArray)
    {
        // Recycling in finally returns the array even if reading fails, and a missing ratio
        // attribute yields 1.
        try { aspectRatio = typedArray.getFloat(R.styleable.CardViewAspectRatio_ratio, 1.f); }
        finally { typedArray.recycle(); }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth(), height = getMeasuredHeight();
        int paddingWidth = width - getPaddingLeft() - getPaddingRight();
        int paddingHeight = height - getPaddingTop() - getPaddingBottom();
        // Example with ratio 2, a 400 by 400 first measure and no padding: the width that fits the
        // height is 800, and the height that fits the width is 200.
        int paddingWidthCalculated = (int)(paddingHeight * aspectRatio);
        int paddingHeightCalculated = (int)(paddingWidth / aspectRatio);
        // Only the dimension that is too large shrinks: 400 is not above 800, so the height
        // becomes 200 and the result is 400 by 200, while ratio 0.5 would cut the width to 200
        // instead.
        if (paddingWidth > paddingWidthCalculated) width = paddingWidthCalculated + getPaddingLeft() + getPaddingRight();
        else height = paddingHeightCalculated + getPaddingTop() + getPaddingBottom();
        super.onMeasure
        (
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        );
    }
}
