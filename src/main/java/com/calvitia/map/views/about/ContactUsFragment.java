/*
 * Shows a contact screen with a clickable image link and a surrounding area. Clicking the image
 * opens the main site URL in a browser and then removes every ContactUsFragment from the fragment
 * manager. Touches on the contact panel are swallowed so they do nothing. Any touch on the outer
 * area removes the fragment at once, so the outer area acts as a close-on-touch backdrop.
 */
package com.calvitia.map.views.about;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.calvitia.map.R;

public class ContactUsFragment extends Fragment {

    ImageView contactUrlView;
    RelativeLayout contactUsLayout;
    RelativeLayout otherPlaceLayout;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_contact_us, container, false);
        otherPlaceLayout = view.findViewById(R.id.rl_contact_other_place);
        contactUsLayout = view.findViewById(R.id.rl_contact_us);
        contactUrlView = (ImageView)view.findViewById(R.id.iv_contact_us_url);
        contactUrlView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the browser first, then removes this screen. If the fragment is already
                // detached, the browser still opens and the removal is skipped.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.link_main_calvitia)));
                startActivity(browserIntent);
                FragmentManager fragmentManager = getFragmentManager();
                if (fragmentManager == null)
                    return;
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // Removes every ContactUsFragment in the manager in one transaction, not only this
                // instance.
                for (Fragment fragment : fragmentManager.getFragments()){
                    if (fragment instanceof ContactUsFragment){
                        fragmentTransaction.remove(fragment);
                    }
                }
                fragmentTransaction.commit();
            }
        });
        // Returning true consumes every touch on the contact panel. This keeps those touches from
        // reaching the layout behind it, whose touch listener would close the screen.
        contactUsLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Reacts to the first touch event it receives, normally ACTION_DOWN, rather than waiting
        // for a full click. It returns true so the rest of the gesture is consumed.
        otherPlaceLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                for (Fragment fragment : getFragmentManager().getFragments()) {
                    if (fragment instanceof ContactUsFragment) {
                        // close INSIDE the fragment.
                        fragmentTransaction.remove(fragment);
                    }
                }
                fragmentTransaction.commit();
                return true;
            }
        });

        return view;
    }


}
