/*
 * Hosts the map screen. onCreate builds the map UI controller, reads an optional property id from
 * the launching intent, and hands both to a MapViewModel before starting SDK setup.
 * setupCalvitiaSdk passes the map container to initializeCalvitiaSDK, and its success and failure
 * callbacks drive the view model. The view model's user-position result comes back through
 * handlePositionInit, which reveals the map and adds a MapFragment once positioning succeeds.
 * Resume, pause, destroy and permission results are forwarded to the same MapUiApi, which child
 * fragments also get through provideCalvitiaUiApi.
 */
package com.calvitia.ui.map;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.calvitia.map.MapApi;
import com.calvitia.positioning.CoreApi;
import com.calvitia.positioning.CalvitiaInitCallback;
import com.calvitia.positioning.MessageType;
import com.calvitia.positioning.SdkError;
import com.calvitia.ui.MapUiApi;
import com.calvitia.ui.CalvitiaMapUiApiProvider;
import com.calvitia.ui.CalvitiaSdkController;
import com.calvitia.ui.R;
import com.calvitia.ui.databinding.CalvitiaMapActivityBinding;
import com.calvitia.ui.search.SearchCallbacksProvider;

public class CalvitiaMapActivity extends AppCompatActivity implements CalvitiaMapUiApiProvider, SearchCallbacksProvider {
    /**
     * Intent extra key for the property to open; in onCreate the value -1 means no property was
     * given.
     */
    public static final String SET_PROPERTY_ID = "Set_Property_Id";
    protected MapApi mapApi;
    protected MapUiApi mapUiApi;
    protected CoreApi coreApi;
    private MapViewModel viewModel;
    private CalvitiaMapActivityBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Created before super.onCreate: after a rotation that call restores the fragments, and
        // they ask provideCalvitiaUiApi for the map UI as they are created.
        this.mapUiApi = CalvitiaSdkController.newInstance(this);
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.calvitia_map_activity);

        Intent intent = getIntent();
        // The id is read as an int extra first and, if that yields -1, read again from the extras
        // bundle; a missing key leaves -1, which is passed to the view model unchanged.
        int propertyId = intent.getIntExtra(SET_PROPERTY_ID, -1);
        if (propertyId == -1 && intent.getExtras() != null) {
            propertyId = intent.getExtras().getInt(SET_PROPERTY_ID, -1);
        }
        // mapApi and coreApi are both reached through the controller created at the top of
        // onCreate, so all three share its state.
        this.mapApi = this.mapUiApi.getMapApi();
        this.coreApi = this.mapApi.getCoreApi();
        binding = DataBindingUtil.setContentView(this, R.layout.calvitia_map_activity);
        final ViewModelProvider.Factory factory = MapViewModel.createProvider(getApplication(), mapUiApi);
        final ViewModelProvider provider = new ViewModelProvider(this, factory);
        // The provider is scoped to this activity, so the same view model, with its property id,
        // survives a rotation; the factory hands it the map UI controller.
        this.viewModel = provider.get(MapViewModel.class);
        viewModel.setPropertyId(propertyId);
        // With this activity as owner, results are delivered only while it is at least started,
        // and observation ends when it is destroyed.
        this.viewModel.getUserPositionInitResult().observe(this, this::handlePositionInit);
        setupCalvitiaSdk();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults
    ) {
        // The map UI gets the first chance at each permission result; only results it reports as
        // not handled reach the default handling.
        if (!mapUiApi.onRequestPermissionsResult(requestCode, permissions, grantResults))
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The binding follows this activity's lifecycle only between onStart and onStop, so
        // data-bound views are not updated while the screen is stopped.
        binding.setLifecycleOwner(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        mapUiApi.onResume();
    }

    @Override
    public void onPause() {
        // This mirrors onResume's order: the map UI resumes after the activity and pauses before
        // it.
        mapUiApi.onPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        binding.setLifecycleOwner(null);
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        mapUiApi.onDestroy();
        // After the map UI is destroyed, its map view is set to GONE; the fragment container is
        // left as is, because only VISIBLE changes it.
        setMapContentVisibility(View.GONE);
        super.onDestroy();
    }

    private void handlePositionInit(UserPositionInitResult userPositionInitResult) {
        final UserPositionInitResult.ResultType resultType =
                userPositionInitResult.getResultType();
        // Any result other than SUCCESS leaves the map content hidden, and nothing else is done
        // with it here.
        if (resultType == UserPositionInitResult.ResultType.SUCCESS) {
            setMapContentVisibility(View.VISIBLE);
        }
    }
    /**
     * This must run after the binding and view model exist, because the map goes into flMapContent
     * and the callbacks call into viewModel.
     */
    public void setupCalvitiaSdk() {
        final FrameLayout flMapContent = binding.flMapContent;
        mapUiApi.initializeCalvitiaSDK(this, flMapContent, new CalvitiaInitCallback() {

            @Override
            public void onCoreInitialized() {
            }

            @Override
            public void onSuccess() {
                viewModel.initPositioningOrPropertiesSetup();
            }

            @Override
            public void onFailure(final SdkError sdkError) {
                viewModel.sdkInitFailure(sdkError);
            }

            @Override
            public void onMapInitialized() {
            }

            @Override
            public void onMessage(MessageType messageType, String message) {

            }
        });
    }
    private void setMapContentVisibility(int visibility) {
        boolean visible = visibility == View.VISIBLE;
        mapUiApi.setMapViewVisibility(visibility);
        if (visible) {
            binding.flMapFragment.setVisibility(View.VISIBLE);

            // The tag lookup prevents a second MapFragment, for example when a restored one
            // already exists or success is reported again.
            if (getSupportFragmentManager().findFragmentByTag(MapFragment.TAG) == null) {
                MapFragment mapFragment =
                        MapFragment.newInstance();
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.fl_map_fragment, mapFragment, MapFragment.TAG);
                ft.commit();
            }
        }
    }

    @Override
    public MapUiApi provideCalvitiaUiApi() {
        return mapUiApi;
    }

    public void hideProgressBar() {
        binding.progressBar.setVisibility(View.GONE);
    }
    public void showProgressBar() {
        binding.progressBar.setVisibility(View.VISIBLE);
    }

    /** The map screen's search hands on no stores outside the properties, alerts or feeds: it shows what the map holds. */
    @Override
    public SearchCoreSdkCallback getSearchCoreSdkCallback() {
        return null;
    }

    @Override
    public SearchAlertCallback getSearchAlertCallback() {
        return null;
    }

    @Override
    public SearchFeedCallback getSearchFeedCallback() {
        return null;
    }
}
