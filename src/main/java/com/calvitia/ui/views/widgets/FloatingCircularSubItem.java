/*
 * Builds a clickable row view for a stored model, making new views on every call to build(). The
 * icon and title get generated ids and are added to the row first, and then a ConstraintSet copied
 * from the row places them and is written back.
 */
package com.calvitia.ui.views.widgets;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.calvitia.map.utils.UnitsConverter;
import com.calvitia.ui.models.widget.FloatingCircularSubItemModel;

/** One row of a floating popup: the model's icon followed by its title. */
public class FloatingCircularSubItem {
    private final Context context;
    private final FloatingCircularSubItemModel model;

    public FloatingCircularSubItem(Context context, FloatingCircularSubItemModel model) {
        this.context = context;
        this.model = model;
    }

    /** A new row each call: the icon (24dp) at the start, the title after it, both centred vertically. */
    public ConstraintLayout build() {
        ConstraintLayout row = new ConstraintLayout(context);
        // Four dp in pixels pads all sides of the row, and doubled it gives the title its start
        // gap.
        int padding = UnitsConverter.dpToPx(4, context);
        row.setPadding(padding, padding, padding, padding);
        row.setClickable(true);

        ImageView icon = new ImageView(context);
        // ConstraintSet refers to views by id, so both children need a generated id before they
        // are connected.
        icon.setId(View.generateViewId());
        icon.setImageResource(model.getIconId());
        int size = UnitsConverter.dpToPx(24, context);
        row.addView(icon, new ConstraintLayout.LayoutParams(size, size));

        TextView title = new TextView(context);
        title.setId(View.generateViewId());
        title.setText(model.getTitle());
        title.setPaddingRelative(padding * 2, 0, 0, 0);
        row.addView(title, new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT));

        ConstraintSet set = new ConstraintSet();
        // Cloning has to come after both addView calls, because the set only holds children that
        // are already in the row.
        set.clone(row);
        set.connect(icon.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);
        set.centerVertically(icon.getId(), ConstraintSet.PARENT_ID);
        // Using START and END with relative padding lets the row mirror in right-to-left layouts.
        set.connect(title.getId(), ConstraintSet.START, icon.getId(), ConstraintSet.END);
        set.centerVertically(title.getId(), ConstraintSet.PARENT_ID);
        set.applyTo(row);
        return row;
    }
}
