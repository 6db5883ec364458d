/*
 * Shows one search entity's locations in a centred dialog, with its name, optional icon, a count
 * and a vertical list, and reports the user's choice to a Listener. onCreate builds the view
 * model, onCreateView inflates the binding, and onViewCreated sets up the list, passes the entity
 * to the view model, then observes its list and nearest-button LiveData. Tapping a row dismisses
 * the dialog and passes that row's zone to Listener.onViewClicked. The nearest button asks the
 * adapter for its nearest item and passes it to navigateClosestLocationClicked without dismissing.
 * onResume sizes the window each time the dialog resumes.
 */
package com.calvitia.ui.map.explore;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.calvitia.positioning.CalvitiaAnalyticsApi;
import com.calvitia.positioning.coreObjects.EntityZone;
import com.calvitia.positioning.coreObjects.SearchEntity;
import com.calvitia.ui.MapUiApi;
import com.calvitia.ui.R;
import com.calvitia.ui.databinding.MultiLocationsSearchableDialogFragmentBinding;

import java.util.List;

public class MultiLocationsSearchableDialogFragment extends DialogFragment {

    public static final String TAG = "MultiLocationsSearchableDialogFragment";
    private MultiLocationsSearchableDialogFragmentBinding binding;
    private ExploreLocationOptionDialogViewModel viewModel;
    /**
     * Set only by the three-argument constructor; the dialog needs it to bind and to answer the
     * listener.
     */
    private SearchEntity entity;
    private Listener listener;
    private MapUiApi mapUiApi;

    /**
     * Passes its arguments to the constructor, which stores them in fields rather than in the
     * fragment's arguments bundle.
     */
    public static MultiLocationsSearchableDialogFragment newInstance(SearchEntity entity, MapUiApi mapUiApi, Listener listener) {
        return new MultiLocationsSearchableDialogFragment(entity, listener, mapUiApi);
    }

    /**
     * Leaves entity, listener and mapUiApi null, so an instance built this way dismisses itself in
     * onViewCreated.
     */
    public MultiLocationsSearchableDialogFragment() {
    }

    public MultiLocationsSearchableDialogFragment(SearchEntity entity, Listener listener, MapUiApi mapUiApi) {
        this.entity = entity;
        this.listener = listener;
        this.mapUiApi = mapUiApi;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setCancelable(true);
        // The factory receives mapUiApi, and scoping to this fragment gives the dialog its own
        // view model instance.
        viewModel = new ViewModelProvider(this,
                ExploreLocationOptionDialogViewModel.createProvider(
                        getActivity().getApplication(), mapUiApi))
                .get(ExploreLocationOptionDialogViewModel.class);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(
                inflater,
                R.layout.multi_locations_searchable_dialog_fragment,
                container,
                false);

        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        //region Init RecyclerView
        final Context context = getContext();

        // Stops before any binding or observing, so nothing below runs without an entity.
        if (entity == null) {
            dismiss();
            return;
        }

        MultiLocationsSearchableAdapter adapter =
                new MultiLocationsSearchableAdapter(getViewLifecycleOwner(), this::onLocationSelected);
        LinearLayoutManager manager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        binding.rvExploreLocationOptionList.setLayoutManager(manager);
        binding.rvExploreLocationOptionList.setAdapter(adapter);
        binding.rvExploreLocationOptionList.addItemDecoration(
                new DividerItemDecoration(binding.rvExploreLocationOptionList.getContext(), DividerItemDecoration.VERTICAL)
        );
        binding.rvExploreLocationOptionList.scrollToPosition(0);

        //region Bind and listen
        binding.tvExploreLocationPropertyName.setText(entity.getName());
        String iconUrl = entity.getIconUrl();
        // With no icon URL, Glide is never called and the logo view keeps its layout default.
        if (iconUrl != null) {
            Glide.with(view.getContext())
                    .load(iconUrl)
                            .transform(
                                    new MultiTransformation<>(new RoundedCorners(8), new FitCenter())
                            )
                    .into(binding.ivExploreLocationOptionLogo);
        }

        // Called before the observers are attached, so their first values already reflect this
        // entity.
        viewModel.init(entity);
        viewModel.getShowNearestButton().observe(getViewLifecycleOwner(), this::updateNearestButton);

        viewModel.getMultiLocationListLiveData().observe(getViewLifecycleOwner(),
                (lst) -> onLocationsChanged(adapter, lst));

        // The adapter is captured here so the click can ask it for its nearest item.
        binding.btnNavigateClosestLocation.setOnClickListener((v) -> onNavigateClosestClicked(adapter, v));

        CalvitiaAnalyticsApi.getInstance().updateScreen("OUTDOOR:EXPLORE_LIST");
    }

    //region Bind and Listen

    private void onLocationSelected(MultiLocationModel model) {
        EntityZone entityZone = model.getEntityZone();
        // Dismissing before the callback lets the listener act once this dialog is already
        // closing, and the allowing-state-loss form does not throw if state was already saved.
        dismissAllowingStateLoss();
        listener.onViewClicked(entityZone, entity);
    }

    private void updateNearestButton(Boolean shouldShowNearest) {
        if (shouldShowNearest) {
            binding.btnNavigateClosestLocation.setVisibility(View.VISIBLE);
        } else {
            binding.btnNavigateClosestLocation.setVisibility(View.GONE);
        }
    }

    private void onLocationsChanged(
            MultiLocationsSearchableAdapter adapter,
            List<MultiLocationModel> multiLocationList
    ) {
        // A null list leaves the rows and the count text as they were.
        if (multiLocationList == null) {
            return;
        }

        adapter.setItems(multiLocationList);

        // The count is the list size, so three models show the n_locations text formatted with 3.
        binding.tvExploreLocationOptionNumLocations.setText(
                getString(R.string.n_locations, multiLocationList.size())
        );
    }

    private void onNavigateClosestClicked(
            MultiLocationsSearchableAdapter adapter,
            View view
    ) {
        // Without a nearest item, the tap does nothing and the listener is not called.
        MultiLocationModel item = adapter.getNearestItem();
        if (item == null) {
            return;
        }

        EntityZone entityZoneItem = item.getEntityZone();
        // Passes this dialog itself, so the listener decides whether to dismiss it.
        listener.navigateClosestLocationClicked(
                this, entity.getName(), entityZoneItem
        );
    }

    @Override
    public void onResume() {
        super.onResume();

        final Context context = getContext();
        if (context == null) {
            return;
        }

        Activity activity = (Activity) context;
        Dialog dialog = getDialog();

        // Any missing context, dialog or window ends the method before the layout is set.
        if (activity == null || dialog == null) {
            return;
        }

        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }

        DisplayMetrics metrics = requireActivity().getResources().getDisplayMetrics();

        // On a 1080 by 2340 pixel display, the width is 1004 (1080 × 0.93 = 1004.4, truncated) and
        // the height is 1170.
        int width = (int) (metrics.widthPixels * 0.93);
        int height = (int) (metrics.heightPixels * 0.5);
        window.setGravity(Gravity.CENTER);
        window.setLayout(width, height);
        window.getDecorView();
    }

    /**
     * Implemented by the caller and held by the fragment, which calls it on the main thread from
     * click handlers.
     */
    public interface Listener {
        void onViewClicked(EntityZone entityZone, SearchEntity entity);

        void navigateClosestLocationClicked(MultiLocationsSearchableDialogFragment dialog, String propertyName, EntityZone entityZone);
    }

}
