/*
 * Shows the turn-by-turn banner during navigation: a main instruction line with icon and spoken
 * prompt, plus an optional "then …" line for the step after it. The host drives it through the
 * public update methods. updateInstruction replaces the banner and clears the progress spinner
 * shown since creation, and updateDistanceTimeToNextKeyPoint rewrites only the trailing distance
 * of the current text. updateNextNodeInstruction shows or hides the supplementary line, and
 * onRouteRecalculation brings the spinner back. Distances are formatted metric or imperial
 * according to the preference read when the view is created.
 */
package com.calvitia.ui.map.routing.navigation;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TtsSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.ViewModelProvider;

import com.calvitia.corepositioning.cppObjects.swig.InstructionType;
import com.calvitia.positioning.core.utils.LogTime;
import com.calvitia.positioning.coreObjects.DistanceTime;
import com.calvitia.positioning.coreObjects.Route;
import com.calvitia.positioning.coreObjects.RouteNode;
import com.calvitia.ui.CalvitiaMapUiApiProvider;
import com.calvitia.ui.R;
import com.calvitia.ui.base.BaseFragment;
import com.calvitia.ui.databinding.NavigationModeTopFragmentBinding;
import com.calvitia.ui.managers.PreferenceManager;
import com.calvitia.ui.map.MapViewModel;
import com.calvitia.ui.utils.DistanceStringHelper;
import com.calvitia.ui.utils.helpers.TextToSpeechHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NavigationModeTopFragment extends BaseFragment<MapViewModel> {
    public static final String TAG = NavigationModeTopFragment.class.getSimpleName();

    private NavigationModeTopFragmentBinding binding;

    /**
     * Set from getActivity() in onCreateView and used by updateInstruction to resolve instruction
     * text; the getView() guards keep it from being read before the view exists.
     */
    private Context context;
    // 1 selects metric distances, anything else imperial
    private int distanceUnit = 1;

    /**
     * Attaches an empty argument bundle; nothing is configured here, and all content arrives
     * through the public update methods once the view exists.
     */
    public static NavigationModeTopFragment newInstance() {
        final Bundle args = new Bundle();
        final NavigationModeTopFragment fragment = new NavigationModeTopFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Fails fast at attach time, because createViewModel casts the activity to this provider
        // and would otherwise fail later with a ClassCastException.
        if (!(context instanceof CalvitiaMapUiApiProvider)) {
            throw new IllegalStateException("activity must implement " + CalvitiaMapUiApiProvider.class);
        }
    }

    @Override
    public void createViewModel() {
        ViewModelProvider.Factory viewModelFactory = MapViewModel.createProvider(
                requireActivity().getApplication(),
                ((CalvitiaMapUiApiProvider)requireActivity()).provideCalvitiaUiApi()
        );

        // Scoping the provider to the activity returns the same MapViewModel instance that other
        // fragments of that activity obtain the same way, so navigation state is shared rather
        // than per fragment.
        this.mViewModel = new ViewModelProvider(requireActivity(), viewModelFactory).get(MapViewModel.class);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.navigation_mode_top_fragment, container, false);
        // Starts in the calculating state, with the text and spinner visible and the instruction
        // icon hidden, until the first updateInstruction swaps them back.
        binding.textView.setText(getString(R.string.calculating));
        binding.pbRecalculating.setVisibility(View.VISIBLE);
        binding.imageView.setVisibility(View.GONE);
        context = getActivity();
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        binding.setLifecycleOwner(getViewLifecycleOwner());
        view.setKeepScreenOn(true);
        // Replaces the metric default; formatDistance reads this on every update, and it is only
        // set here, so a preference change applies only when the view is recreated.
        distanceUnit = PreferenceManager.getInstance(getContext()).getDistancePreference();
    }

    public void onRouteRecalculation(Route route) {
        // Route events can arrive while no view exists; without this guard the binding writes
        // below would act on a missing or stale layout.
        if (getView() == null) {
            return;
        }

        // Switches to the recalculating state and speaks it, but only once the view model exists.
        if (mViewModel != null) {
            binding.textView.setText(getString(R.string.recalculating));
            binding.pbRecalculating.setVisibility(View.VISIBLE);
            binding.imageView.setVisibility(View.GONE);
            TextToSpeechHelper.getInstance().say(getContext(), getString(R.string.recalculating));
        }
    }

    public void updateNextNodeInstruction(RouteNode currentRouteNode, RouteNode nextNode) {
        if (getView() == null) {
            return;
        }

        if (nextNode != null) {
            final RouteNode.Instruction nextInstruction = nextNode.getInstruction(getContext());

            // measure time needed to get the estimate between user and the next node
            LogTime.getInstance().forceStart("requestEstimate");
            final DistanceTime nextDistanceTime = nextNode.requestEstimate();
            LogTime.getInstance().end("requestEstimate");

            // show supplementary node only when:
            // - the current instruction is an enter/exit or floor (vertical connector) instruction
            // - the next instruction is an enter/exit or floor (vertical connector) instruction
            // - the next instruction is less than 20 meters away or its distance is unknown

            boolean isCurrInstructionVerticalOrBuilding = currentRouteNode != null &&
                    isVerticalOrBuildingInstruction(currentRouteNode.getInstruction(getContext()).instructionType);

            boolean isNextInstructionVerticalOrBuilding = isVerticalOrBuildingInstruction(nextInstruction.instructionType);

            // A missing estimate counts as close, so an unknown distance keeps the line shown.
            // Example: if both instructions are ordinary and the next one is 35 m away, all three
            // flags are false and the line is hidden; at 12 m, or with ELEVATOR_UP as the next
            // type, it is shown.
            boolean isNextInstructionCloseEnough = nextDistanceTime == null || nextDistanceTime.getDistanceMeters() < 20f;

            if (!isCurrInstructionVerticalOrBuilding && !isNextInstructionVerticalOrBuilding && !isNextInstructionCloseEnough) {
                hideSupplementaryInstruction();
                return;
            }

            // show the new supplementary instruction
            final String instructionText = getContext().getString(R.string.prepend_then_to_instruction, nextInstruction.text);
            binding.textView1.setText(instructionText);
            binding.imageView1.setImageResource(nextInstruction.drawableResId);
            // A resource id of 0 or less is treated as no icon, so the image view collapses
            // instead of leaving an empty gap.
            if (nextInstruction.drawableResId > 0) {
                binding.imageView1.setVisibility(View.VISIBLE);
            } else {
                binding.imageView1.setVisibility(View.GONE);
            }
            binding.supplementaryInstructionContainer.setVisibility(View.VISIBLE);
        } else {
            hideSupplementaryInstruction();
        }
    }

    /**
     * Clears the text and icon as well as hiding the container, so no earlier step lingers in the
     * views while hidden.
     */
    private void hideSupplementaryInstruction() {
        binding.textView1.setText("");
        binding.imageView1.setImageResource(0);
        binding.supplementaryInstructionContainer.setVisibility(View.GONE);
    }

    public void updateInstruction(RouteNode nextNode) {
        if (getView() == null) {
            return;
        }

        // Precondition: nextNode must be non-null, since it is dereferenced immediately, unlike in
        // updateNextNodeInstruction.
        final RouteNode.Instruction instruction = nextNode.getInstruction(context);
        final DistanceTime nextDistanceTime = nextNode.requestEstimate();

        String instructionText;
        SpannableString instructionTextSpanned = null;

        // The start step reads as the instruction text followed by the your_location string and
        // carries no distance.
        if (instruction.text.trim().equalsIgnoreCase("Start At")) {
            instructionText = instruction.text + getContext().getString(R.string.your_location);
        } else {
            if (nextDistanceTime != null) {
                final DistanceStringHelper.Distance distanceStr = formatDistance(nextDistanceTime);

                if (distanceStr != null) {
                    // Combines the instruction and the rounded distance through the in format
                    // string; when the helper yields no distance, the plain instruction is used
                    // instead.
                    instructionText = getString(R.string.in, instruction.text, distanceStr.asString());
                    instructionTextSpanned = applyTtsSpan(instructionText, distanceStr.asSpan());
                } else {
                    instructionText = instruction.text;
                }

            } else {
                instructionText = instruction.text;
            }
        }

        binding.textView.setText(instructionText);

        if (instructionTextSpanned != null) {
            TextToSpeechHelper.getInstance().say(getContext(), instructionTextSpanned.toString());
        } else {
            TextToSpeechHelper.getInstance().say(getContext(), instructionText);
        }

        binding.imageView.setImageResource(instruction.drawableResId);

        // Ends the calculating or recalculating state by hiding the spinner and showing the
        // instruction icon again.
        binding.pbRecalculating.setVisibility(View.GONE);
        binding.imageView.setVisibility(View.VISIBLE);
    }

    /**
     * Attaches the distance's TtsSpan to the matched text. The greedy pattern starts at a word
     * boundary before a digit run and extends to the last word boundary. For "Turn left in 20 m",
     * the span covers "20 m", and any later words would be included too.
     */
    private static SpannableString applyTtsSpan(String instructionText, TtsSpan ttsSpan) {
        final SpannableString spannableString = new SpannableString(instructionText);
        final Matcher matcher = Pattern.compile("\\b\\d+.*\\b").matcher(instructionText);
        while (matcher.find()) {
            spannableString.setSpan(ttsSpan, matcher.start(), matcher.end(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        return spannableString;
    }

    /**
     * True for the eight elevator, stairs, escalator and building enter/exit types; these keep the
     * supplementary line visible regardless of distance.
     */
    private static boolean isVerticalOrBuildingInstruction(InstructionType instructionType) {
        return instructionType == InstructionType.ELEVATOR_DOWN ||
                instructionType == InstructionType.ELEVATOR_UP ||
                instructionType == InstructionType.STAIRS_DOWN ||
                instructionType == InstructionType.STAIRS_UP ||
                instructionType == InstructionType.ESCALATOR_DOWN ||
                instructionType == InstructionType.ESCALATOR_UP ||
                instructionType == InstructionType.EXIT_BUILDING ||
                instructionType == InstructionType.ENTER_BUILDING;
    }

    public void updateDistanceTimeToNextKeyPoint(DistanceTime distanceTime) {
        if (getView() == null) {
            return;
        }

        final DistanceStringHelper.Distance distance = formatDistance(distanceTime);

        if (distance != null) {
            // Rewrites everything from the first "in " followed by digits to the end of the text,
            // keeping the instruction in front. Example: "Turn left in 20 m" with a new distance
            // string of "15 m" becomes "Turn left in 15 m". Text without such a tail is left
            // unchanged, and nothing is spoken here.
            CharSequence instructionWithUpdatedDistance = binding.textView.getText().toString()
                    .replaceFirst("in \\d+.*$", "in " + distance.asString());
            binding.textView.setText(instructionWithUpdatedDistance);
        }
    }

    private DistanceStringHelper.Distance formatDistance(DistanceTime nextDistanceTime) {
        // Any value other than 1 selects imperial; both helpers take meters, and callers check the
        // result for null. nextDistanceTime itself must be non-null.
        if (distanceUnit != 1) {
            return DistanceStringHelper.getRoundedImperialDistanceString(nextDistanceTime.getDistanceMeters());
        } else {
            return DistanceStringHelper.getRoundedMetricDistanceString(nextDistanceTime.getDistanceMeters());
        }
    }
}
