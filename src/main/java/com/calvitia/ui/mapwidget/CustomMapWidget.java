/*
 * Wraps a ViewGroup so that one OnLayoutClickListener hears taps on its direct children.
 * setLayoutClickListener stores the listener and walks the children once: plain views report the
 * tapped view, and items of a RecyclerView child report their adapter position. RecyclerView items
 * come and go, so their wiring repeats after a one-second delay, whenever an item view attaches
 * and whenever scrolling settles. Every click reads the listener field at that moment, so a later
 * setter call sends all earlier wiring to the new listener.
 */
package com.calvitia.ui.mapwidget;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class CustomMapWidget {
    private ViewGroup viewGroup;
    OnLayoutClickListener layoutClickListener;

    public CustomMapWidget(ViewGroup viewGroup) {
        this.viewGroup = viewGroup;
    }

    public void setName(String name) {
        // The name is stored as the view's tag object, replacing any tag already set on it.
        this.viewGroup.setTag(name);
    }

    public ViewGroup getViewGroup() {
        return viewGroup;
    }

    public void setLayoutClickListener(OnLayoutClickListener layoutClickListener) {
        this.layoutClickListener = layoutClickListener;

        int childCount = viewGroup.getChildCount();

        // Only direct children are visited; a nested ViewGroup that is not a RecyclerView gets no
        // listener, and neither do its own children.
        for (int i = 0; i < childCount; i++) {
            View view = viewGroup.getChildAt(i);

            if (!(view instanceof ViewGroup)) {
                view.setOnClickListener(view1 -> CustomMapWidget.this.layoutClickListener.onViewClicked(view1));
            } else {
                if (view instanceof RecyclerView) {
                    RecyclerView recyclerView = (RecyclerView) view;
                    // The adapter must be set by the time this runs, one second after the call.
                    // Positions that are not laid out give a null holder and are skipped, so this
                    // pass wires only the rows present then.
                    recyclerView.postDelayed(() -> {
                        int count = recyclerView.getAdapter().getItemCount();

                        for (int j = 0; j < count; j++) {
                            RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(j);

                            if (viewHolder != null) {
                                // The position is read again on click, not captured at wiring
                                // time.
                                wireItem(recyclerView, viewHolder.itemView);
                            }
                        }
                    }, 1000L);

                    // Holders attached later, such as after adapter changes, are wired as well.
                    recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
                        @Override
                        public void onChildViewAttachedToWindow(View child) {
                            wireItem(recyclerView, child);
                        }

                        @Override
                        public void onChildViewDetachedFromWindow(View child) {
                        }
                    });

                    // When scrolling stops, the rows now on screen are wired again; like the
                    // delayed pass, this needs a non-null adapter. Each setter call adds one more
                    // attach listener and one more scroll listener to the same RecyclerView.
                    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(RecyclerView rcv, int newState) {
                            super.onScrollStateChanged(rcv, newState);

                            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                                int count = rcv.getAdapter().getItemCount();

                                for (int j = 0; j < count; j++) {
                                    RecyclerView.ViewHolder viewHolder = rcv.findViewHolderForAdapterPosition(j);

                                    if (viewHolder != null) {
                                        wireItem(rcv, viewHolder.itemView);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onScrolled(RecyclerView rcv, int dx, int dy) {
                            super.onScrolled(rcv, dx, dy);
                        }
                    });
                }
            }
        }
    }

    /**
     * A View holds one click listener, so this replaces any listener the adapter set on the item
     * view. Taps on a row whose position is NO_POSITION, such as one being removed, are dropped.
     */
    private void wireItem(RecyclerView recyclerView, View itemView) {
        itemView.setOnClickListener(clickedView -> {
            int position = recyclerView.getChildAdapterPosition(clickedView);
            if (position != RecyclerView.NO_POSITION) {
                CustomMapWidget.this.layoutClickListener.onViewGroupItemClicked(position);
            }
        });
    }

    public interface OnLayoutClickListener {
        void onViewClicked(View view);

        void onViewGroupItemClicked(int position);
    }
}
