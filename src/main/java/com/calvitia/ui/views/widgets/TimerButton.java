/*
 * Shows a tappable title over a progress bar that fills from 0 to 360 over a timeout; when the bar
 * is full, the button shows a brief pressed state and then tells the listener that time ran out.
 * init reads the attributes once, inflates the layout and builds the animator, but nothing moves
 * until start is called. Taps on the container reach the listener's onClick whether or not the
 * timer is running, and a tap does not stop the timer.
 */
package com.calvitia.ui.views.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvitia.ui.R;

public class TimerButton extends RelativeLayout
{
    public interface Listener
    {
        void onClick();

        void onTimeOut();
    }

    private Listener listener;
    /**
     * Obtained in the constructor and recycled once init has read it, so it cannot be read again
     * afterwards.
     */
    private final TypedArray styledAttributes;
    private ViewGroup container;
    private TextView titleView;
    private ProgressBar progressBar;
    private ObjectAnimator timerAnimator;
    private String title;
    private int timeoutMs;

    public TimerButton(Context context)
    {
        this(context, null);
    }

    public TimerButton(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public TimerButton(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        styledAttributes = getContext().obtainStyledAttributes(attrs, R.styleable.TimerButton, defStyleAttr, 0);
        init();
    }

    @TargetApi(21)
    public TimerButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        styledAttributes = getContext().obtainStyledAttributes(attrs, R.styleable.TimerButton, defStyleAttr, defStyleRes);
        init();
    }

    private void init()
    {
        title = styledAttributes.getString(R.styleable.TimerButton_title);
        // Uses 5000 ms when the timeout attribute is absent; this value only sets the animator's
        // starting duration.
        timeoutMs = styledAttributes.getInt(R.styleable.TimerButton_timeout, 5000);
        styledAttributes.recycle();

        inflate(getContext(), R.layout.timer_button_layout, this);
        container = findViewById(R.id.container);

        titleView = findViewById(R.id.tvTitle);
        titleView.setText(title);

        container.setOnClickListener(this::onContainerClick);
        progressBar = findViewById(R.id.pbTimer);
        progressBar.setMax(360);
        // Each start animates the bar from 0 up to 360.
        timerAnimator = ObjectAnimator.ofInt(progressBar, "progress", 0, 360).setDuration(timeoutMs);
        timerAnimator.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                // Keeps the container in its pressed state for 150 ms before the timeout is
                // reported.
                container.setPressed(true);
                container.postDelayed(this::notifyTimeOut, 150);
            }

            private void notifyTimeOut()
            {
                // This resolves to the TimerButton's own setPressed, because the adapter has none
                // of its own.
                setPressed(false);
                if (listener != null) listener.onTimeOut();
            }
        });
    }

    private void onContainerClick(View v) { if (listener != null) listener.onClick(); }

    /**
     * Each call runs the animator again from progress 0.
     */
    public void start() { timerAnimator.start(); }

    public void setListener(Listener listener) { this.listener = listener; }

    /**
     * Only the animator's duration changes, so getTimeout returns the new value while the
     * timeoutMs field keeps the value read from attributes.
     */
    public void setTimeout(long timeoutMs) { timerAnimator.setDuration(timeoutMs); }

    public long getTimeout() { return timerAnimator.getDuration(); }

    public void setTitle(String title) { titleView.setText(title); }

    public CharSequence getTitle() { return titleView.getText(); }
}
