/*
 * Shows a list of Tag rows in a RecyclerView, each with an icon, the title and a relative update
 * time. The owner passes a listener at construction and replaces the data with setTagsList. The
 * adapter inflates one data-bound row per holder and binds the Tag at each position. Row, edit and
 * delete taps go back to that single listener with the Tag and the holder's current position.
 */
package com.calvitia.ui.map.tags.adapters;

import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.calvitia.ui.R;
import com.calvitia.ui.data.local.db.repositories.tags.Tag;
import com.calvitia.ui.databinding.TagItemViewBinding;

import java.util.ArrayList;
import java.util.List;

public class TagListAdapter extends RecyclerView.Adapter<TagListAdapter.TagViewHolder> {
    /**
     * Starts empty, so getItemCount returns 0 before any list arrives; a null list passed in later
     * also counts as 0 items.
     */
    private List<Tag> tags = new ArrayList<>();
    private LayoutInflater inflater;
    private TagListAdapterListener listener;

    public TagListAdapter(TagListAdapterListener l) {
        listener = l;
    }

    /**
     * Keeps the caller's list object rather than a copy, so later edits to it show only after
     * another notify; notifyDataSetChanged rebinds every visible row.
     */
    public void setTagsList(List<Tag> list) {
        tags = list;
        notifyDataSetChanged();
    }

    @Override
    public TagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Created once from the first parent's context and reused for every later row.
        if (inflater == null)
            inflater = LayoutInflater.from(parent.getContext());

        TagItemViewBinding binding = DataBindingUtil.inflate(inflater, R.layout.tag_item_view, parent, false);
        return new TagViewHolder(binding, listener);
    }

    @Override
    public void onBindViewHolder(TagViewHolder holder, int position) {
        holder.bind(tags.get(position));
    }

    @Override
    public int getItemCount() {
        return tags != null ? tags.size() : 0;
    }

    static class TagViewHolder extends RecyclerView.ViewHolder {
        private TagItemViewBinding binding;
        private final TagListAdapterListener listener;
        TagViewHolder(TagItemViewBinding b, TagListAdapterListener l) {
            super(b.getRoot());
            binding = b;
            listener = l;
        }

        /**
         * Runs on every bind, including for recycled holders, so the three click listeners are
         * replaced each time and capture the Tag now shown rather than an earlier one.
         */
        public final void bind(Tag tag) {
            String tagItemViewModel = tag.getTagType();
            // get tag icon
            switch (tagItemViewModel) {
                case "type1": {
                    binding.tagItemIcon.setImageResource(R.drawable.ic_icon_tag);
                    break;
                }
                case "type2": {
                    binding.tagItemIcon.setImageResource(R.drawable.ic_icon_tag);
                    break;
                }
                case "type3": {
                    binding.tagItemIcon.setImageResource(R.drawable.ic_icon_tag);
                    break;
                }
                case "type4": {
                    binding.tagItemIcon.setImageResource(R.drawable.ic_icon_tag);
                    break;
                }
                case "default":
                default: {
                    binding.tagItemIcon.setImageResource(R.drawable.ic_icon_tag);
                }
            }

            binding.tagItemTitle.setText(tag.getTitle());
            // The timestamp is read as milliseconds since the epoch and shown relative to now, so
            // a value five minutes old reads as 5 minutes ago.
            CharSequence relTime = DateUtils.getRelativeTimeSpanString(tag.getLastUpdatedTimeStamp());
            binding.tagItemSubtitle.setText(relTime);
            binding.getRoot().setOnClickListener(view -> onRowClicked(tag, view));
            binding.btnEdit.setOnClickListener(view -> onEditClick(tag, view));
            binding.btnDelete.setOnClickListener(view -> onDeleteClick(tag, view));
        }

        private void onRowClicked(Tag tag, View view) {
            // The position is read at click time, so it follows moves made after binding; the
            // listener gets it unchecked.
            listener.onItemClick(tag, getAbsoluteAdapterPosition());
        }

        private void onEditClick(Tag tag, View view) {
            listener.onEditClicked(tag, getAbsoluteAdapterPosition());
        }

        private void onDeleteClick(Tag tag, View view) {
            listener.onDeleteClicked(tag, getAbsoluteAdapterPosition());
        }
    }

    public interface TagListAdapterListener {
        void onDeleteClicked(Tag tag, int position);
        void onEditClicked(Tag tag, int position);
        void onItemClick(Tag tag, int position);
    }
}
