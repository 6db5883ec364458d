/*
 * FrameLayout that clips its drawing and children to a rounded-rectangle Path, with a per-corner
 * choice and an optional circle mode, and can stroke a border along that same path. Attributes are
 * read once at construction. The path is rebuilt from the view bounds on size changes and on the
 * first layout after each attach, and the setters rebuild it and post an invalidate. A
 * GradientDrawable with matching radii and an opaque version of the border color is installed as
 * the background. Public background setters are ignored, so it cannot be replaced.
 */
package com.calvitia.ui.utils.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;

import com.calvitia.ui.R;

public class RoundedCornerLayout extends FrameLayout {

    // field to set the rounded corner radius
    private int cornerRadius = 0;

    // field to set circular shape
    private boolean roundAsCircle = false;

    // fields to choose which corners are rounded
    private boolean roundTopLeft = false;
    private boolean roundTopRight = false;
    private boolean roundBottomLeft = false;
    private boolean roundBottomRight = false;

    /**
     * Holds the last elevation passed to setElevation or setRoundingElevation, which is what
     * getRoundingElevation reports.
     */
    private float elevation;
    private Path clipPath = new Path();
    private final Paint borderPaint = new Paint();
    private final RectF bounds = new RectF();
    /**
     * Scratch array reused by every buildRadii call. Each call returns this same instance and
     * overwrites the values earlier callers received.
     */
    private final float[] radii = new float[8];
    /**
     * Gates updateClipPath until onLayout has set the bounds. It is reset on every attach so the
     * path is rebuilt once the view is laid out again.
     */
    private boolean laidOut = false;
    private int borderWidth;
    private int borderColor;
    private GradientDrawable background = new GradientDrawable();

    public RoundedCornerLayout(Context context) {
        super(context);
        initAttributes(context, null, 0, 0);
    }

    public RoundedCornerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0, 0);
    }

    public RoundedCornerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle, 0);
    }

    public RoundedCornerLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAttributes(context, attrs, defStyleAttr, defStyleRes);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // In the layout editor preview every field keeps its default and no background is
        // installed.
        if (isInEditMode())
            return;

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedLayout, defStyleAttr, defStyleRes);
        cornerRadius = a.getDimensionPixelSize(R.styleable.RoundedLayout_rlRoundedCornerRadius, 0);
        roundAsCircle = a.getBoolean(R.styleable.RoundedLayout_rlRoundAsCircle, false);
        roundTopLeft = a.getBoolean(R.styleable.RoundedLayout_rlRoundTopLeft, false);
        roundTopRight = a.getBoolean(R.styleable.RoundedLayout_rlRoundTopRight, false);
        roundBottomLeft = a.getBoolean(R.styleable.RoundedLayout_rlRoundBottomLeft, false);
        roundBottomRight = a.getBoolean(R.styleable.RoundedLayout_rlRoundBottomRight, false);
        borderWidth = a.getDimensionPixelSize(R.styleable.RoundedLayout_rlRoundingBorderWidth, 0);
        borderColor = a.getColor(R.styleable.RoundedLayout_rlRoundingBorderColor, 0);
        // Without this attribute, elevation keeps its default of 0, and that value is still
        // applied below.
        if (a.hasValue(R.styleable.RoundedLayout_rlRoundingElevation)) {
            elevation = a.getDimensionPixelSize(R.styleable.RoundedLayout_rlRoundingElevation, 0);
        }
        a.recycle();

        setRoundingElevation(elevation);

        borderPaint.setAntiAlias(true);
        borderPaint.setColor(borderColor);
        borderPaint.setStyle(Paint.Style.STROKE);
        // The stroke is centred on the path, and the outer half lies outside the clip. Doubling
        // the width therefore leaves borderWidth visible; for example, 3 gives a 6 px stroke with
        // 3 px showing inside.
        borderPaint.setStrokeWidth(borderWidth << 1);

        // ORing with the alpha mask forces full opacity. For example, 0x4000ff00 becomes
        // 0xff00ff00.
        background.setColor(borderColor | 0xff000000);
        background.setCornerRadii(buildRadii(cornerRadius));
        // Calls super because this class's own setBackgroundDrawable override ignores its
        // argument.
        super.setBackgroundDrawable(background);
    }

    @Override
    public void setElevation(float elevation) {
        // The override records the value so getRoundingElevation stays correct when callers use
        // the standard setter.
        super.setElevation(elevation);
        this.elevation = elevation;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Bounds are refreshed here, but updateClipPath returns early until the first layout after
        // attach has happened.
        bounds.set(0, 0, w, h);
        updateClipPath();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Later layouts only refresh the bounds. Rebuilding the path on a size change is left to
        // onSizeChanged.
        bounds.set(0, 0, r - l, b - t);
        if (!laidOut) {
            laidOut = true;
            updateClipPath();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Forces the next onLayout to rebuild the path after the view is reattached.
        laidOut = false;
    }

    private void updateClipPath() {
        if (!laidOut) return;
        float roundedCornerRadius = cornerRadius;
        if (roundAsCircle) {
            // Circle mode uses half the larger side; a 200x100 view gets radius 100. It still
            // rounds only the corners whose flags are set.
            roundedCornerRadius = Math.max(bounds.width(), bounds.height()) / 2;
        }
        clipPath.reset();
        // Path reads the eight values as x,y pairs for top-left, top-right, bottom-right,
        // bottom-left, which is the order buildRadii fills.
        clipPath.addRoundRect(bounds, buildRadii(roundedCornerRadius), Path.Direction.CW);
        clipPath.close();
        // Keeps the background's corners matched to the clip shape.
        background.setCornerRadii(buildRadii(roundedCornerRadius));
    }

    /**
     * Each corner gets an x,y pair equal to the radius when its flag is set and 0 otherwise. With
     * all flags false, the default, nothing is rounded even if cornerRadius is non-zero.
     */
    private float[] buildRadii(float radius) {
        radii[0] = roundTopLeft ? radius : 0;
        radii[1] = roundTopLeft ? radius : 0;
        radii[2] = roundTopRight ? radius : 0;
        radii[3] = roundTopRight ? radius : 0;
        radii[4] = roundBottomRight ? radius : 0;
        radii[5] = roundBottomRight ? radius : 0;
        radii[6] = roundBottomLeft ? radius : 0;
        radii[7] = roundBottomLeft ? radius : 0;
        return radii;
    }

    /**
     * Not supported by this layout.
     */
    @Override
    public void setBackground(Drawable background) {
        // Not supported
    }

    /**
     * Not supported by this layout.
     */
    @Override
    public void setBackgroundDrawable(Drawable background) {
        // Not supported
    }

    @Override
    public void draw(Canvas canvas) {

        // The clip comes before super.draw so the background and all children are confined to the
        // rounded shape.
        canvas.clipPath(clipPath);
        super.draw(canvas);

        // draw borders
        if (borderWidth > 0 && borderColor != 0) {
            // The border is drawn after the children, so it sits on top. It needs both a positive
            // width and a non-zero color.
            canvas.drawPath(clipPath, borderPaint);
        }
    }

    public void setRoundingElevation(float elevation) {
        this.elevation = elevation;
        // Before Lollipop, elevation goes through ViewCompat instead of the View method.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setElevation(elevation);
        } else {
            ViewCompat.setElevation(this, elevation);
        }
    }

    /**
     * Sets the width of the round border around the view.
     *
     * @param width Stroke width of the border
     */
    public void setRoundingBorderWidth(int width) {
        if (width != borderWidth) {
            borderWidth = width;
            // The doubling matches initAttributes. postInvalidate may be called from any thread.
            borderPaint.setStrokeWidth(width << 1);
            postInvalidate();
        }
    }

    /**
     * Sets the color of the border around the view to the ARGB value provided.
     *
     * @param color ARGB color value for the border
     */
    public void setRoundingBorderColor(int color) {
        if (color != borderColor) {
            borderColor = color;
            borderPaint.setColor(color);
            // The background gets the new color with alpha forced opaque, as at construction.
            background.setColor(borderColor | 0xff000000);
            postInvalidate();
        }
    }

    /**
     * Whether the view has to be shown as circular
     */
    public void setRoundAsCircle(boolean roundAsCircle) {
        // If the view has not been laid out yet, updateClipPath returns early and the path is
        // built at the first layout.
        if (roundAsCircle != this.roundAsCircle) {
            this.roundAsCircle = roundAsCircle;
            updateClipPath();
            postInvalidate();
        }
    }

    /**
     * Sets the corner radius for the view
     */
    public void setRoundedCornerRadius(int cornerRadius) {
        // Rounds all four corners with one radius.
        setRoundedCornerRadius(
            cornerRadius, true, true, true, true
        );
    }

    /**
     * Sets the corner radius for the view
     */
    public void setRoundedCornerRadius(int cornerRadius,
            boolean roundTopLeft, boolean roundTopRight,
            boolean roundBottomRight, boolean roundBottomLeft) {

        // Nothing is rebuilt or invalidated unless at least one of the radius or the four corner
        // flags differs from the current state.
        if (this.cornerRadius != cornerRadius ||
                this.roundTopLeft != roundTopLeft ||
                this.roundTopRight != roundTopRight ||
                this.roundBottomLeft != roundBottomLeft ||
                this.roundBottomRight != roundBottomRight) {

            this.cornerRadius = cornerRadius;
            this.roundTopLeft = roundTopLeft;
            this.roundTopRight = roundTopRight;
            this.roundBottomLeft = roundBottomLeft;
            this.roundBottomRight = roundBottomRight;

            updateClipPath();
            postInvalidate();
        }
    }

    public int getRoundedCornerRadius() {
        return cornerRadius;
    }

    public boolean isRoundAsCircle() {
        return roundAsCircle;
    }

    public boolean isRoundTopLeft() {
        return roundTopLeft;
    }

    public boolean isRoundTopRight() {
        return roundTopRight;
    }

    public boolean isRoundBottomLeft() {
        return roundBottomLeft;
    }

    public boolean isRoundBottomRight() {
        return roundBottomRight;
    }

    public int getRoundingBorderWidth() {
        return borderWidth;
    }

    public int getRoundingBorderColor() {
        return borderColor;
    }

    /**
     * Returns the last recorded value, whether it was set through setRoundingElevation or through
     * setElevation.
     */
    public float getRoundingElevation() {
        return elevation;
    }

}
