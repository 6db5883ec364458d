package com.calvitia.ui.searchables_list;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DividerItemDecoration;

import com.calvitia.map.CalvitiaMapApiProvider;
import com.calvitia.positioning.CoreApi;
import com.calvitia.positioning.CalvitiaCoreApiProvider;
import com.calvitia.positioning.MathCalc;
import com.calvitia.positioning.coreObjects.Entity;
import com.calvitia.positioning.coreObjects.EntityZone;
import com.calvitia.positioning.coreObjects.ISearchable;
import com.calvitia.ui.CalvitiaMapUiApiProvider;
import com.calvitia.ui.R;
import com.calvitia.ui.databinding.SearchablesFragmentBinding;
import com.calvitia.ui.map.explore.ChooseEntityInABuildingDialogFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Shows a list of searchables either as a dialog or as a fragment.
 */
public class SearchablesList
{
    /**
     * Set in onCreateView by the hosting fragment and read by init. It is null before the view is
     * created.
     */
    SearchablesFragmentBinding binding;
    // Adapter for showing list of common entities and its associated search tags.
    SearchablesListAdapter adapter;

    // Values to be shown in the searchables list.
    private final List<ISearchable> searchables = new ArrayList<>();

    /**
     * Set only by attachContext.
     */
    private CoreApi coreApi;
    private final String title;
    // selection listener
    Listener listener;

    /**
     * listener may be null. attachContext can then fill it from the host context.
     */
    public SearchablesList(String title, List<? extends ISearchable> entityItems, Listener listener)
    {
        this.title = title;
        // Items are copied into this list, so later changes to the caller's list are not shown.
        // entityItems must not be null.
        this.searchables.addAll(entityItems);
        this.listener = listener;
    }

    // Shows the searchables list in a dialog which is dismissed once an item is selected.
    public static class ViewDialog extends DialogFragment
    {
        // list shown by this dialog
        private SearchablesList searchablesList = null;

        /**
         * Only newInstance sets searchablesList. An instance built with just this constructor has
         * none, so onCreate falls back to an empty list.
         */
        public ViewDialog()
        {
            //do nothing
        }

        public static ViewDialog newInstance(String title, List<? extends ISearchable> entityItems, Listener listener)
        {
            // create an instance of ViewDialog
            ViewDialog viewDialog = new ViewDialog();
            // wrap the listener so the dialog is dismissed after a selection
            viewDialog.searchablesList = new SearchablesList(title, entityItems, entity ->
                    notifySelected(listener, viewDialog, entity));

            return viewDialog;
        }

        private static void notifySelected(Listener listener, ViewDialog viewDialog, Entity entity)
        {
            if (listener != null)
            {
                listener.onItemSelected(entity);
            }

            // Dismisses even when no listener was given, so any selection closes the dialog.
            viewDialog.dismiss();
        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            if (searchablesList == null)
            {
                searchablesList = new SearchablesList(null, new ArrayList<>(), null);
            }
            // obtain the core api (and a fallback listener) from the hosting context
            attachContext(searchablesList, getContext());
            setCancelable(true);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            // init bindings
            // Inflate the layout for this fragment
            searchablesList.binding = DataBindingUtil.inflate(inflater, R.layout.searchables_fragment, container, false);
            return searchablesList.binding.getRoot();
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState)
        {
            super.onViewCreated(view, savedInstanceState);
            init(this.searchablesList, this.getContext(), this.getChildFragmentManager());
        }

        @Override
        public void onSaveInstanceState(Bundle outState)
        {
            // The adapter is created in init, after the view exists. State can be saved before
            // that happens, so it may still be null here.
            if (searchablesList.adapter != null)
            {
                searchablesList.adapter.onSaveInstanceState(outState);
            }
            super.onSaveInstanceState(outState);
        }

        @Override
        public void onViewStateRestored(Bundle savedInstanceState)
        {
            // This runs after onViewCreated, so the adapter exists once a view was made. State is
            // restored after super has restored the views.
            super.onViewStateRestored(savedInstanceState);
            if (searchablesList.adapter != null)
            {
                searchablesList.adapter.onRestoreInstanceState(savedInstanceState);
            }
        }

        @Override
        public void onResume()
        {
            super.onResume();
            //get a instance of Context
            Context context = this.getContext();
            //check if context is not NULL
            if (context != null)
            {
                //get activity from context
                Activity activity = (Activity) context;
                //get dialog
                Dialog dialog = this.getDialog();
                if (activity == null || dialog == null)
                {
                    return;
                }

                //create displays metrics
                android.util.DisplayMetrics displayMetrics = new android.util.DisplayMetrics();
                //get default display on current activity, get display metrics from it and copy to displayMetrics
                activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

                //get window from dialog and check if it is not null
                Window window = dialog.getWindow();

                if (window != null)
                {
                    //set layout for the window in the dialog
                    window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
            }
        }
    }

    // Shows the searchables list inside a fragment.
    public static class ViewFragment extends Fragment
    {
        // list shown by this fragment
        private SearchablesList searchablesList;

        /**
         * Only newInstance sets searchablesList. An instance built with just this constructor has
         * none, so onCreate falls back to an empty list.
         */
        public ViewFragment()
        {
            // constructor is required for the Fragment
        }

        public static ViewFragment newInstance(String title, List<? extends ISearchable> entityItems, Listener listener)
        {
            // create an instance of ViewFragment
            ViewFragment viewFragment = new ViewFragment();
            // wrap the listener so a null listener is ignored
            viewFragment.searchablesList = new SearchablesList(title, entityItems, entity ->
                    notifySelected(listener, entity));

            return viewFragment;
        }

        private static void notifySelected(Listener listener, Entity entity)
        {
            if (listener != null)
            {
                listener.onItemSelected(entity);
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            if (searchablesList == null)
            {
                searchablesList = new SearchablesList(null, new ArrayList<>(), null);
            }
            // obtain the core api (and a fallback listener) from the hosting context
            attachContext(searchablesList, getContext());
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            // init bindings
            // Inflate the layout for this fragment
            searchablesList.binding = DataBindingUtil.inflate(inflater, R.layout.searchables_fragment, container, false);
            return searchablesList.binding.getRoot();
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState)
        {
            super.onViewCreated(view, savedInstanceState);
            init(this.searchablesList, this.getContext(), this.getChildFragmentManager());
        }

        @Override
        public void onSaveInstanceState(Bundle outState)
        {
            // The adapter is created in init, after the view exists. State can be saved before
            // that happens, so it may still be null here.
            if (searchablesList.adapter != null)
            {
                searchablesList.adapter.onSaveInstanceState(outState);
            }
            super.onSaveInstanceState(outState);
        }

        @Override
        public void onViewStateRestored(Bundle savedInstanceState)
        {
            super.onViewStateRestored(savedInstanceState);
            // This runs after onViewCreated, so the adapter exists once a view was made. State is
            // restored after super has restored the views.
            if (searchablesList.adapter != null)
            {
                searchablesList.adapter.onRestoreInstanceState(savedInstanceState);
            }
        }
    }

    private static void init(SearchablesList searchablesList, Context context, FragmentManager fragmentManager)
    {
        // init runs once per onViewCreated on a freshly inflated binding, so only one divider is
        // added per view.
        searchablesList.binding.exploreRecycler.addItemDecoration(
                new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));

        if (searchablesList.title != null)
        {
            searchablesList.binding.title.setText(searchablesList.title);
            searchablesList.binding.title.setVisibility(View.VISIBLE);
        }
        else
        {
            searchablesList.binding.title.setVisibility(View.GONE);
        }

        List<SearchablesListAdapter.ExpandableGroupData> groupData =
                SearchablesListAdapter.createDataItems(searchablesList.searchables, getCoreApi(searchablesList));

        searchablesList.adapter = new SearchablesListAdapter(groupData, new SearchablesListAdapter.Listener()
        {
            @Override
            public void onViewClicked(int propertyId, int buildingId, int floorId, int entityId)
            {
                if (searchablesList.listener != null)
                {
                    // Entities are resolved through the core api by their four ids rather than
                    // passed from the adapter.
                    Entity entity = getCoreApi(searchablesList).propertyManager().getEntity(propertyId, buildingId, floorId, entityId);
                    searchablesList.listener.onItemSelected(entity);
                }
            }

            @Override
            public void onChooseClicked(ISearchable searchable, int buildingId)
            {
                // buildingId is passed through unchanged. The chosen zone comes back through
                // selectZone, which resolves it to an entity.
                ChooseEntityInABuildingDialogFragment.newInstance(searchable, buildingId, getCoreApi(searchablesList), this::selectZone)
                        .show(fragmentManager, null);
            }

            @Override
            public void onNearestClicked(ISearchable searchable)
            {
                com.calvitia.corepositioning.cppObjects.swig.Position selfPosition =
                        getCoreApi(searchablesList).locationManager().getLastKnownPosition();

                // Without a known position no nearest zone can be chosen. The user gets an error
                // and nothing is selected.
                if (selfPosition == null)
                {
                    new AlertDialog.Builder(context)
                            .setCancelable(true)
                            .setTitle(context.getString(R.string.error))
                            .setMessage(context.getString(R.string.not_determine_position))
                            .setPositiveButton(R.string.ok, this::dismissDialog)
                            .show();
                    return;
                }

                // pick the located zone closest to the current position
                EntityZone entityZone = searchable.getEntityZones().stream()
                        .filter(Objects::nonNull)
                        .filter(this::hasLocation)
                        .min((searchable1, searchable2) ->
                                compareDistance(selfPosition, searchable1, searchable2))
                        .orElse(null);

                String msg = null;
                // Null when the searchable has no zones or none of them has a location.
                if (entityZone == null)
                {
                    msg = context.getString(R.string.could_not_find_nearest_param, searchable.getName());
                }

                // msg is set only when no zone was found, so entityZone is non-null here.
                if (msg == null)
                {
                    if (searchablesList.listener != null)
                    {
                        Entity entity = getCoreApi(searchablesList).propertyManager().getEntity(entityZone.getPropertyId(),
                                entityZone.getBuildingId(), entityZone.getFloorId(), entityZone.getEntityId());

                        searchablesList.listener.onItemSelected(entity);
                    }
                }
                else
                {
                    new AlertDialog.Builder(context)
                            .setCancelable(true)
                            .setTitle(context.getString(R.string.error))
                            .setMessage(msg)
                            .setPositiveButton(R.string.ok, this::dismissNearestDialog)
                            .show();
                }
            }

            private void selectZone(EntityZone zone, ISearchable searchable)
            {
                if (searchablesList.listener != null)
                {
                    Entity entity = getCoreApi(searchablesList).propertyManager().getEntity(zone.getPropertyId(),
                            zone.getBuildingId(), zone.getFloorId(), zone.getEntityId());

                    searchablesList.listener.onItemSelected(entity);
                }
            }

            private void dismissDialog(DialogInterface dialog, int i)
            {
                dialog.dismiss();
            }

            private boolean hasLocation(EntityZone searchable)
            {
                return searchable.getLocation() != null;
            }

            private int compareDistance(com.calvitia.corepositioning.cppObjects.swig.Position selfPosition,
                                        EntityZone searchable1, EntityZone searchable2)
            {
                // Both distances are recomputed on every comparison, including the floor penalty,
                // and are not cached.
                return Double.compare(MathCalc.distanceWithFloorPenalty(getCoreApi(searchablesList),
                                selfPosition, searchable1.getLocation()),
                        MathCalc.distanceWithFloorPenalty(getCoreApi(searchablesList),
                                selfPosition, searchable2.getLocation()));
            }

            private void dismissNearestDialog(DialogInterface dialog, int i)
            {
                dialog.dismiss();
            }

            @Override
            public void expandGroup(SearchablesListAdapter.ExpandableGroupData group, boolean isExpanded)
            {
                // isExpanded is not passed on; the adapter's toggleGroup decides the new state.
                // Posting defers the change until the current click has been handled.
                searchablesList.binding.exploreRecycler.post(() -> toggleGroup(group));
            }

            private void toggleGroup(SearchablesListAdapter.ExpandableGroupData group)
            {
                searchablesList.adapter.toggleGroup(group);
            }
        });


        searchablesList.binding.exploreRecycler.setAdapter(searchablesList.adapter);
        // scroll to the top
        searchablesList.binding.exploreRecycler.scrollToPosition(0);

        // An empty list shows the no-items view instead of the recycler. The progress bar is
        // hidden in both cases.
        if (searchablesList.searchables.isEmpty())
        {
            searchablesList.binding.exploreRecycler.setVisibility(View.GONE);
            searchablesList.binding.exploreNoItems.setVisibility(View.VISIBLE);
            searchablesList.binding.progressBar.setVisibility(View.GONE);
        }
        else
        {
            searchablesList.binding.exploreNoItems.setVisibility(View.GONE);
            searchablesList.binding.exploreRecycler.setVisibility(View.VISIBLE);
            searchablesList.binding.progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Listener notified when an entity is selected from the list.
     */
    public interface Listener
    {
        void onItemSelected(Entity entity);
    }

    /**
     * Returns null until attachContext has run.
     */
    static CoreApi getCoreApi(SearchablesList searchablesList)
    {
        return searchablesList.coreApi;
    }

    static void attachContext(SearchablesList searchablesList, Context context)
    {
        // The checks run in order and the first match wins. A context implementing several
        // providers gets its core api from the UI api provider.
        if (context instanceof CalvitiaMapUiApiProvider)
        {
            searchablesList.coreApi = ((CalvitiaMapUiApiProvider) context).provideCalvitiaUiApi().getMapApi().getCoreApi();
        }
        else if (context instanceof CalvitiaMapApiProvider)
        {
            searchablesList.coreApi = ((CalvitiaMapApiProvider) context).provideCalvitiaMapApi().getCoreApi();
        }
        else if (context instanceof CalvitiaCoreApiProvider)
        {
            searchablesList.coreApi = ((CalvitiaCoreApiProvider) context).provideCalvitiaCoreApi();
        }
        else
        {
            // A null context also ends here, since instanceof fails for null.
            throw new IllegalStateException(context.getClass().getName() + " must implement "
                    + CalvitiaMapUiApiProvider.class.getName() + " or "
                    + CalvitiaMapApiProvider.class.getName() + " or "
                    + CalvitiaCoreApiProvider.class.getName());
        }

        // The context is used as listener only when the constructor got a null listener. Both
        // newInstance methods always pass a wrapper, so ViewDialog and ViewFragment take the
        // context as listener only when recreated without newInstance.
        if (searchablesList.listener == null && context instanceof Listener)
        {
            //set listener of SearchableList
            searchablesList.listener = (Listener) context;
        }
    }
}
