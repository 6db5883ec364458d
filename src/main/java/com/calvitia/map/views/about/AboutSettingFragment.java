/*
 * Shows an about screen with three rows: terms of service, attribution and contact us. Clicking a
 * row opens a browser link, starts the attribution activity, or swaps in a ContactUsFragment. The
 * screen also removes itself in three cases: after a link or activity is opened, when the fragment
 * pauses, and three seconds after its view is created. Every removal goes through removeFragment,
 * which takes out all AboutSettingFragment instances with a slide animation, but only while this
 * fragment is at least STARTED.
 */
package com.calvitia.map.views.about;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import com.calvitia.map.R;
import com.calvitia.map.views.about.attribution.AttributionActivity;

public class AboutSettingFragment extends Fragment {

    /**
     * Captured in onCreate and later used as the launch context for the attribution intent.
     */
    private Context context;
    private RelativeLayout termsOfServiceLayout;
    private RelativeLayout attributionLayout;
    private RelativeLayout contactUsLayout;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Flags this fragment as one that contributes to the options menu. The code shown adds no
        // menu items.
        setHasOptionsMenu(true);

        final View view = inflater.inflate(R.layout.fragment_about_setting, container, false);

        termsOfServiceLayout = view.findViewById(R.id.rl_terms_service);
        attributionLayout = view.findViewById(R.id.rl_attribution);
        contactUsLayout = view.findViewById(R.id.rl_contact_us);
        termsOfServiceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTermsOfService();
            }
        });
        attributionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAttribution();
            }
        });
        contactUsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onContactUs();
            }
        });

        // Uses a single 3000 ms interval, so onTick does nothing and only onFinish matters. The
        // screen therefore closes itself three seconds after its view is built. The timer is not
        // cancelled, so removeFragment has to cope with the fragment having already left its
        // manager.
        CountDownTimer timeout_timer = new CountDownTimer(3000, 3000) {
            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                removeFragment();
            }
        };

        timeout_timer.start();

        return view;
    }

    void removeFragment() {
        // getFragmentManager returns null once the fragment is detached, for example when the
        // timer fires after the screen has already been removed.
        if (getFragmentManager() == null)
            return;

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_down, R.anim.slide_up);
        // Removes every AboutSettingFragment held by the manager, not just this one, so duplicates
        // left by repeated opens are cleared in the same transaction.
        for (Fragment fragment : getFragmentManager().getFragments()) {
            if (fragment instanceof AboutSettingFragment) {
                // close INSIDE the fragment.
                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                    // Queues and commits only while this fragment is at least STARTED. This keeps
                    // commits out of the stopped state, where the manager has saved its state and
                    // a commit throws.
                    fragmentTransaction.remove(fragment);
                }
            }
        }
        // A transaction with nothing queued is simply not committed once the fragment is below
        // STARTED.
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            fragmentTransaction.commit();
        }
    }

    /**
     * Performed when the user clicks the contact us item. Navigate to the contact us settings.
     */

    public void onContactUs() {
        ContactUsFragment contactUsFragment = new ContactUsFragment();
        if (getFragmentManager() == null)
            return;

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        // getId() is the id of the container this fragment was added to, so the contact screen
        // takes its place there. There is no back-stack entry.
        fragmentTransaction.replace(getId(), contactUsFragment).commit();
    }

    /**
     * Performed when the user clicks the terms of service item. Navigate to the terms of service settings.
     */

    public void onTermsOfService() {
        // Opens the terms-of-service URL from resources in whatever app handles ACTION_VIEW, then
        // closes this screen.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.link_term_of_service)));
        startActivity(browserIntent);
        removeFragment();
    }

    /**
     * Performed when the user clicks the attribution item. Navigate to the attribution screen.
     */

    public void onAttribution() {
        Intent intent = new Intent(context, AttributionActivity.class);
        startActivity(intent);
        removeFragment();
    }

    @Override
    public void onPause() {
        // Closes the about screen whenever it pauses, including when a browser or activity it
        // launched comes to the front. This runs before super.onPause.
        removeFragment();
        super.onPause();
    }
}
