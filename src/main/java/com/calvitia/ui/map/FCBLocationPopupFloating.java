/*
 * A popup that stacks row layouts supplied by the caller in the inflated root, and reports the
 * tapped row's generated view id to a listener before it dismisses. setupContent wires the rows
 * once, at construction. show places the popup beside an anchor and sizes it from the row count,
 * and setListener can be called any time before a tap.
 */
package com.calvitia.ui.map;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.calvitia.ui.databinding.LayoutFloatingPopupBinding;
import com.calvitia.map.utils.UnitsConverter;

import java.util.List;

public class FCBLocationPopupFloating extends PopupWindow {

    /**
     * Counts the rows added; show uses it to pick a one-row height or a taller one, and it stays 0
     * for null or empty input.
     */
    private int tagCount;

    public FCBLocationPopupFloating(Context context, List<ConstraintLayout> layouts) {
        super(context);

        setupContent(context, layouts);
    }

    private MapThemesPopupFloatingListener listener;

    private void setupContent(Context context, List<ConstraintLayout> layouts) {
        LayoutInflater inflater = LayoutInflater.from(context);
        LayoutFloatingPopupBinding query = LayoutFloatingPopupBinding.inflate(inflater);

        if (layouts != null && !layouts.isEmpty()) {
            tagCount = layouts.size();
            for (int i = 0; i < layouts.size(); i++) {
                ConstraintLayout childLinearLayout = layouts.get(i);
                // Replaces any existing id with a new one, so callers must read row ids after
                // construction to match them with onItemClicked.
                childLinearLayout.setId(View.generateViewId());
                childLinearLayout.setOnClickListener(view -> onItemClick(view));
                ((LinearLayout) query.getRoot()).addView(childLinearLayout);
            }
        }

        setContentView(query.getRoot());

        // Outside touch and focus let a tap elsewhere dismiss the popup, and the transparent
        // drawable leaves only the rows visible.
        setOverlapAnchor(true);
        setOutsideTouchable(true); // to dismiss when touching outside
        setElevation(10);
        setBackgroundDrawable(new ColorDrawable(0x00000000));

        setFocusable(true);
    }


    /**
     * With no listener set, a tap only dismisses the popup.
     */
    private void onItemClick(View view) {
        if (listener != null) {
            listener.onItemClicked(view.getId());
        }

        dismiss();
    }

    public void show(View anchor) {
        // Calls made while the popup is already showing do nothing.
        if (isShowing()) {
            return;
        }

        // Example: two rows give a popup of 230 by 42 dp, shifted its full width to the anchor's
        // left and 21 dp up, which with overlapAnchor set centres it on the anchor's top edge;
        // three or more rows still get 42 dp.
        int width = UnitsConverter.dpToPx(230, anchor.getContext());
        int height = UnitsConverter.dpToPx(tagCount == 1 ? 21 : 42, anchor.getContext());
        int xOffSet = -width;
        int yOffSet = -(height / 2);
        int gravity = Gravity.START;
        showAsDropDown(anchor, xOffSet, yOffSet, gravity);
    }

    public void setListener(MapThemesPopupFloatingListener listener) {
        this.listener = listener;
    }
}
