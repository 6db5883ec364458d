/*
 * Inflates a layout with a text view and a close button into this ConstraintLayout, and passes the
 * text and the close click listener on to those child views. Each setter stores its value in a
 * field and applies it to the child at once, while the getter reads the text back from the child
 * view.
 */
package com.calvitia.ui.views.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.calvitia.ui.R;

/**
 * A widget that displays text together with a close button.
 */
public class ClosableTextView extends ConstraintLayout
{
    private TextView contentView;
    private ImageButton closeButton;
    private String contentText;
    private OnClickListener closeListener;

    public ClosableTextView(final Context context)
    {
        super(context);
        initViews();
        // Gives each instance built in code a unique id; one inflated from a layout keeps its id.
        setId(generateViewId());
    }

    public ClosableTextView(final Context context, final AttributeSet attributeSet)
    {
        super(context, attributeSet, 0);
        initViews();
        if (getId() == NO_ID)
        {
            setId(generateViewId());
        }
    }

    /**
     * Called from each constructor, so contentView and closeButton are bound before setContentText
     * or setOnCloseListener can reach them.
     */
    private void initViews()
    {
        inflate(getContext(), R.layout.widget_rounded_textview_with_close, this);
        contentView = findViewById(R.id.tvContent);
        closeButton = findViewById(R.id.btnClose);
        contentView.setText(contentText);
        closeButton.setOnClickListener(closeListener);
    }

    public void setContentText(final String text)
    {
        contentText = text;
        contentView.setText(text);
    }

    public String getContentText() { return contentView.getText().toString(); }

    public void setOnCloseListener(final OnClickListener listener)
    {
        closeListener = listener;
        closeButton.setOnClickListener(listener);
    }
}
