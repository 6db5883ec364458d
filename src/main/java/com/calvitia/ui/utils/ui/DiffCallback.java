/*
 * Generic DiffUtil callback that compares two list snapshots element by element with equals.
 * Identity and contents use the same test, so an item whose equals result changes is reported as a
 * removal plus an insertion, never as an in-place change.
 */
package com.calvitia.ui.utils.ui;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;

public class DiffCallback<T> extends DiffUtil.Callback {
    private List<T> oldList;
    private List<T> newList;

    /**
     * Both lists are held by reference and must not be changed while DiffUtil is comparing them.
     */
    public DiffCallback(List<T> oldList, List<T> newList) {
        this.oldList = oldList;
        this.newList = newList;
    }

    @Override
    public int getOldListSize() {
        return oldList.size();
    }

    @Override
    public int getNewListSize() {
        return newList.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        // Elements of the old list must be non-null, since equals is called on them.
        return oldList.get(oldItemPosition).equals(newList.get(newItemPosition));
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        return oldList.get(oldItemPosition).equals(newList.get(newItemPosition));
    }
}
