/*
 * Shows the about options as a dialog. Each button either opens the attribution activity, opens a
 * resource-held URL in a browser, or does nothing further, and every button then dismisses the
 * dialog. A tap on the root layout also dismisses it, so touches outside the buttons act like
 * cancel.
 */
package com.calvitia.map.views.about;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import com.calvitia.map.R;
import com.calvitia.map.views.about.attribution.AttributionActivity;

public class AboutSettingsDialogFragment extends DialogFragment {


   @Override
   public View onCreateView(LayoutInflater inflater,
                            ViewGroup container, Bundle savedInstanceState) {
      View view;



         // The root ConstraintLayout (R.id.parent) gets a dismissing click listener, and the four
         // buttons are wired to the handlers below through method references.
         view = inflater.inflate(R.layout.about_settings_dialog_fragment, container, false);

         ((ConstraintLayout) view.findViewById(R.id.parent)).setOnClickListener(this::onParentClick);
         ((Button) view.findViewById(R.id.attributions)).setOnClickListener(this::onAttributionsClick);
         ((Button) view.findViewById(R.id.legal)).setOnClickListener(this::onLegalClick);
         ((Button) view.findViewById(R.id.contact)).setOnClickListener(this::onContactClick);
         ((Button) view.findViewById(R.id.cancel)).setOnClickListener(this::onCancelClick);



      return view;
   }

   /**
    * The activity is started before dismiss, so the new screen opens even as the dialog closes.
    */
   private void onAttributionsClick(View view) {
      startActivity(new Intent(getContext(), AttributionActivity.class));
      dismiss();
   }

   private void onLegalClick(View view) {
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.link_term_of_service))));
      dismiss();
   }

   /**
    * Contact goes straight to the main site link in a browser, with no in-app contact screen.
    */
   private void onContactClick(View view) {
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.link_main_calvitia))));
      dismiss();
   }

   private void onCancelClick(View view) {
      dismiss();
   }

   /**
    * Fires for taps on the root layout outside the buttons, acting as tap-outside-to-close.
    */
   private void onParentClick(View view) {
      dismiss();
   }
}
