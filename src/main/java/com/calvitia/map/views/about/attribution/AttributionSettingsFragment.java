/*
 * Hosts the library attribution screen. It builds an aboutlibraries LibsSupportFragment listing
 * the app name, version, icon and licenses, and places it in R.id.fl_attribution through the child
 * fragment manager. It also sets up a RecyclerView backed by a LibraryAdapter over the fragment's
 * own libraryItems list. The adapter holds that list by reference, so its rows reflect whatever
 * the list contains.
 */
package com.calvitia.map.views.about.attribution;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calvitia.map.LibraryInfo;
import com.calvitia.map.R;
import com.mikepenz.aboutlibraries.LibsBuilder;
import com.mikepenz.aboutlibraries.ui.LibsSupportFragment;

import java.util.ArrayList;

/**
 * Fragment that shows the attributions of the libraries used by the application.
 */
public class AttributionSettingsFragment extends Fragment {
    private Context context;

    private RecyclerView recyclerView;
    private LibsSupportFragment libsFragment;
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    private ArrayList<LibraryItem> libraryItems = new ArrayList<>();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the application context so the layout manager does not hold on to the activity.
        // getActivity() must be non-null when onCreate runs.
        context = getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        setHasOptionsMenu(false);
        final View view = inflater.inflate(R.layout.fragment_attribution_settings, container, false);

        recyclerView = view.findViewById(R.id.rv_libraries);

        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        // Library identifiers passed to withLibraries, added alongside those the builder
        // auto-detects.
        String[] libs = new String[]{"AndroidSlidingUpPanel", "circularimageview", "zxing", "taptargetview", "androidimagecropper", "searchablespinner", "androiddevicenames"};
        // withFields gives the builder the app's string resource fields, from which aboutlibraries
        // reads library definitions. The version string is built from LibraryInfo.VERSION_NAME.
        libsFragment = new LibsBuilder()
                .withFields(R.string.class.getFields())
                .withAutoDetect(true)
                .withLibraries(libs)
                .withAboutVersionShown(true)
                .withAboutVersionString("Version " + LibraryInfo.VERSION_NAME)
                .withLicenseShown(true)
                .withAboutAppName(getString(R.string.app_name))
                .withAboutIconShown(true)
                .withAboutVersionShown(true)
                .supportFragment();

        // Uses the child manager so the library list's lifecycle follows this fragment. replace
        // swaps out anything already in fl_attribution, for example when the view is recreated.
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fl_attribution, libsFragment).commit();

        // specify the adapter
        adapter = new LibraryAdapter(libraryItems);
        // The adapter shares the libraryItems list rather than copying it, so items added later
        // would need an adapter notification to appear.
        recyclerView.setAdapter(adapter);

        view.setVisibility(View.VISIBLE);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
