/*
 * Shows the tags of one property in a list with create, edit and delete actions and a show-on-map
 * switch, and hands every action to the activity-scoped MapViewModel. The hosting activity must
 * implement CalvitiaMapUiApiProvider, because onCreateView needs its API to build the view model.
 * onViewCreated observes the view model's tag list and requests the tags for the property id from
 * the arguments. It also sets the switch to the current setting before attaching its listener. An
 * optional listener is told when the fragment is created and destroyed.
 */
package com.calvitia.ui.map.tags;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;

import com.calvitia.positioning.CalvitiaAnalyticsApi;
import com.calvitia.ui.MapUiApi;
import com.calvitia.ui.CalvitiaMapUiApiProvider;
import com.calvitia.ui.R;
import com.calvitia.ui.data.local.db.repositories.tags.Tag;
import com.calvitia.ui.databinding.TagsListFragmentBinding;
import com.calvitia.ui.map.MapViewModel;
import com.calvitia.ui.map.tags.adapters.TagListAdapter;

import java.util.List;

public class TagsListFragment extends Fragment {
    public static final String TAG = "TagsListFragment";

    private static final String ARG_PROPERTY_ID = "ARG_PROPERTY_ID";
    private TagsListFragmentBinding binding;
    private MapViewModel mapViewModel;
    private TagListAdapter tagListAdapter;
    private Listener listener;

    /**
     * Callbacks fire from onCreate and onDestroy, so they follow the fragment's own lifecycle
     * rather than its view's.
     */
    public interface Listener {
        void onTagsListFragmentCreated();

        void onTagsListFragmentDestroyed();
    }

    /**
     * The listener is held only in a field, not in the arguments, so only instances built here
     * have it. onCreate and onDestroy skip it when it is null.
     */
    public static TagsListFragment newInstance(int propertyId, Listener listener) {
        Bundle args = new Bundle();
        args.putInt(ARG_PROPERTY_ID, propertyId);
        TagsListFragment fragment = new TagsListFragment();
        fragment.setArguments(args);

        fragment.listener = listener;
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Fails at attach time with a clear message rather than later at the cast in onCreateView.
        if (!(context instanceof CalvitiaMapUiApiProvider)) {
            throw new IllegalStateException("activity must implement " + CalvitiaMapUiApiProvider.class);
        }

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (listener != null) {
            listener.onTagsListFragmentCreated();
        }
    }

    @Override
    public void onDestroy() {
        if (listener != null) {
            // The listener is notified before super.onDestroy, while the fragment is still in its
            // pre-destroy state.
            listener.onTagsListFragmentDestroyed();
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        binding = DataBindingUtil.inflate(inflater, R.layout.tags_list_fragment, container,
                false);

        final CalvitiaMapUiApiProvider mapProvider = (CalvitiaMapUiApiProvider) requireActivity();
        MapUiApi mapUiApi = mapProvider.provideCalvitiaUiApi();
        // Scoped to the activity, so this fragment shares one MapViewModel with everything else in
        // that activity; the factory is used only when no instance exists yet.
        mapViewModel = new ViewModelProvider(requireActivity(),
                MapViewModel.createProvider(requireActivity()
                        .getApplication(), mapUiApi)).get(MapViewModel.class);


        tagListAdapter = new TagListAdapter(new TagListAdapter.TagListAdapterListener() {
            @Override
            public void onItemClick(Tag tag, int position) {
                mapViewModel.showTagDetail(tag);
            }


            @Override
            public void onDeleteClicked(Tag tag, int position) {
                // Deletion is offered only for tags with a non-empty name, since the name fills
                // the dialog's title and message; for other tags the click does nothing.
                if (tag != null && !TextUtils.isEmpty(tag.getName())) {
                    new AlertDialog.Builder(getContext())
                            .setTitle(getContext().getString(R.string.delete) + " " + tag.getName())
                            .setMessage(getContext().getString(R.string.delete) + " " + tag.getName() + "?")
                            .setPositiveButton(getContext().getString(R.string.delete), (dialog, which) -> deleteTagAndDismiss(tag, dialog, which))
                            .setNegativeButton(R.string.cancel, (dialog, which) -> dismissDialog(dialog, which))
                            .show();
                }
            }

            private void deleteTagAndDismiss(Tag tag, DialogInterface dialog, int which) {
                // Removal goes through the view model, and the dialog is dismissed right after the
                // request is made.
                mapViewModel.deleteTag(tag);
                dialog.dismiss();
            }

            private void dismissDialog(DialogInterface dialog, int which) {
                dialog.dismiss();
            }


            @Override
            public void onEditClicked(Tag tag, int position) {
                mapViewModel.showEditTag(tag);
            }
        });
        binding.rvTags.setAdapter(tagListAdapter);
        binding.rvTags.addItemDecoration(new DividerItemDecoration(getContext(),
                DividerItemDecoration.VERTICAL));

        binding.tagsCreate.setOnClickListener(this::onCreateTagClicked);
        // Binding to the view lifecycle lets LiveData used in the layout stop updating once the
        // view is destroyed.
        binding.setLifecycleOwner(getViewLifecycleOwner());


        return binding.getRoot();
    }

    private void onCreateTagClicked(View view) {
        mapViewModel.showCreateTag();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // This instruction is the text users see when updateTagsList switches to the empty view.
        binding.emptyViewIncludeLayout.tvMessage2.setText(R.string.create_new_tag_instruction);

        // Observing with the view lifecycle owner ends the observation when the view is destroyed,
        // and a recreated view registers again here.
        mapViewModel.getTagsListLiveData().observe(getViewLifecycleOwner(), this::updateTagsList);
        Bundle arguments = getArguments();
        // A fragment without arguments loads no tags; getInt would give 0 if the key were missing.
        if (arguments != null) {
            int propId = arguments.getInt(ARG_PROPERTY_ID);
            mapViewModel.loadTags(propId);
        }


        // The setting is read once, with null treated as off. The checked state is set before the
        // listener is attached, so this initial sync does not call updateMapTagSetting.
        Boolean toShow = mapViewModel.getShowTagOptionLiveData().getValue();
        if (toShow != null && toShow) {
            binding.switchShowTags.setChecked(true);
        } else {
            binding.switchShowTags.setChecked(false);
        }

        binding.switchShowTags.setOnCheckedChangeListener((buttonView, isChecked) ->
                setEnableTagUI(buttonView, isChecked));

        // Reported each time the view is created, including after returning from the back stack.
        CalvitiaAnalyticsApi.getInstance().updateScreen("MAP:TAGS_LIST");
    }

    private void updateTagsList(List<Tag> tags) {
        tagListAdapter.setTagsList(tags);
        // An empty list hides the recycler and shows the empty view; any non-empty list reverses
        // that.
        if (tags.isEmpty()) {
            binding.rvTags.setVisibility(View.GONE);
            binding.errorView.setVisibility(View.VISIBLE);
        } else {
            binding.rvTags.setVisibility(View.VISIBLE);
            binding.errorView.setVisibility(View.GONE);
        }
    }

    /**
     * Every user toggle is forwarded straight to the shared view model; the switch keeps no state
     * of its own.
     */
    private void setEnableTagUI(CompoundButton buttonView, boolean isChecked) {
        mapViewModel.updateMapTagSetting(isChecked);
    }
}
