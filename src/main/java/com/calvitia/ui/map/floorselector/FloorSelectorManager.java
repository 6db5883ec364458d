/*
 * Drives a collapsible floor picker: a text shows the current floor, and tapping it animates the
 * container open to a reversed RecyclerView of floors, with scroll arrows when there are many.
 * Separate up/down buttons step one floor at a time. Nearly all view work is posted to a
 * main-looper Handler, so the setupViews call posted by the constructor runs before any work
 * posted later, and posted steps run in the order they were queued. The floors list, currentFloor,
 * expanded and hasFloors are shared by all callbacks, and floor changes from the list or the step
 * buttons reach SelectedFloorListener as an old/new pair.
 */
package com.calvitia.ui.map.floorselector;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.Group;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calvitia.positioning.core.utils.Logger;
import com.calvitia.positioning.coreObjects.FloorInfo;
import com.calvitia.ui.R;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Allows selecting to which floor to go.
 */
public class FloorSelectorManager {

    /**
     * Receives the floor left and the floor chosen; source can be null when the list is clicked
     * before any floor was current.
     */
    public interface SelectedFloorListener {
        void onFloorItemSelected(FloorInfo source, FloorInfo target);
    }

    private final Group floorGroup;
    private ImageButton upButton;
    private ImageButton downButton;
    private FloorSelectorAdapter adapter;

    private LinearLayout container;
    private Context context;

    TextView selectedFloorText;
    private ImageButton upArrow;
    private ImageButton downArrow;
    private RecyclerView recyclerView;

    /**
     * False when there are zero or one floors, which turns toggleExpanded and emptyClick into
     * no-ops.
     */
    private boolean hasFloors = true;
    private boolean expanded = false;
    /**
     * Starts empty rather than null, so the stream and index lookups work before setFloors.
     */
    private List<FloorInfo> floors = new ArrayList<>();
    FloorInfo currentFloor;
    LinearLayoutManager layoutManager;
    /**
     * Row height in pixels, used to size both the recycler and the container animation.
     */
    private int itemHeight;

    SelectedFloorListener listener;

    final Handler handler = new Handler(Looper.getMainLooper());

    public FloorSelectorManager(Context context, LifecycleOwner lifecycleOwner,
                                Group floorGroup, ImageButton upButton, ImageButton downButton,
                                LinearLayout parent, SelectedFloorListener listener) {
        // Only the application context is kept, and the dimension is truncated to whole pixels.
        this.context = context.getApplicationContext();
        itemHeight = (int) this.context.getResources().getDimension(R.dimen.floor_selector_item);
        this.floorGroup = floorGroup;
        this.upButton = upButton;
        this.downButton = downButton;
        container = parent;
        selectedFloorText = parent.findViewById(R.id.floor_selector_selected);
        upArrow = parent.findViewById(R.id.floor_selector_button_up);
        downArrow = parent.findViewById(R.id.floor_selector_button_down);
        recyclerView = parent.findViewById(R.id.floor_selector_recycler);
        // Fails fast if any of the four child views is missing from parent.
        if (selectedFloorText == null || upArrow == null || downArrow == null || recyclerView == null) {
            throw new IllegalArgumentException("Parent must be a linear layout containing the floor selector elements");
        }

        this.listener = listener;

        // Deferred so that adapter and layoutManager are null until this message runs; later
        // posted calls queue behind it.
        handler.post(() -> setupViews(lifecycleOwner));
    }

    private void setupViews(LifecycleOwner lifecycleOwner) {
        lifecycleOwner.getLifecycle().addObserver(new DefaultLifecycleObserver() {});

        // Item click: scroll the clicked row fully into view, report a change only if a different
        // instance was picked, then post a toggle, which collapses the open list.
        adapter = new FloorSelectorAdapter((position, floorInfo) -> {
            if (position != RecyclerView.NO_POSITION) {
                // Example: with rows 2..6 fully visible, clicking row 7 smooth-scrolls; clicking
                // row 4 does not.
                if (position < layoutManager.findFirstCompletelyVisibleItemPosition() ||
                        position > layoutManager.findLastCompletelyVisibleItemPosition()) {
                    // Auto scroll
                    layoutManager.smoothScrollToPosition(recyclerView, null, position);
                }
            }

            if (currentFloor != floorInfo) {
                selectedFloorText.setText(floorInfo.getShortName());
                listener.onFloorItemSelected(currentFloor, floorInfo);
                currentFloor = floorInfo;
            }
            handler.post(this::toggleExpanded);
        });
        // Reverse layout places adapter position 0 at the bottom of the list.
        layoutManager = new LinearLayoutManager(context);
        layoutManager.setReverseLayout(true);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        selectedFloorText.setOnClickListener(this::onSelectedFloorClick);

        upArrow.setOnClickListener(this::onUpArrowClick);
        downArrow.setOnClickListener(this::onDownArrowClick);
        upButton.setOnClickListener(this::selectHigherFloor);
        downButton.setOnClickListener(this::selectLowerFloor);
    }

    /**
     * Fill the selector with a list of different floors. Preselect the given floor.
     * @param floors the floors to show.
     * @param initialFloor the floor to preselect.
     */
    public void setFloors(List<FloorInfo> floors, FloorInfo initialFloor) {
        floors.size();
        Logger.vStacktrace("setFloors: Stack trace");
        // The floors are known at once, so a floor set as current right after is found among
        // them; the views follow in posting order.
        if (!floors.isEmpty()) {
            this.floors = floors;
        }
        handler.post(() -> applyFloors(floors, initialFloor));
    }

    /**
     * An empty list hides the group and leaves currentFloor unchanged; the button update at the
     * end still runs.
     */
    private void applyFloors(List<FloorInfo> floors, FloorInfo initialFloor) {
        if (!floors.isEmpty()) {
            currentFloor = initialFloor;

            // One floor shows the text but never expands.
            hasFloors = floors.size() > 1;
            this.floors = floors;
            selectedFloorText.setText(currentFloor.getShortName());
            adapter.setFloors(floors);
            adapter.selectFloor(currentFloor);

            if (this.floors != null) {
                ViewGroup.LayoutParams lp = recyclerView.getLayoutParams();
                // Example: 8 floors cap the list at 5 rows (5 * itemHeight); 3 floors wrap to
                // their content.
                if (this.floors.size() > 5) {
                    // Limit visible items to 5
                    lp.height = 5 * itemHeight;
                } else {
                    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
                recyclerView.setLayoutParams(lp);
            }

            floorGroup.setVisibility(View.VISIBLE);
        } else {
            floorGroup.setVisibility(View.INVISIBLE);
        }

        showChangerButtonsByParent(currentFloor);
    }

    /**
     * Set the current floor by its ID.
     */
    public void updateCurrentFloor(int floorId)
            throws Exception {
        // Matches by floor id, not by instance; any match is taken.
        FloorInfo floorInfo = floors.stream()
                .filter(info -> matchesFloorId(floorId, info))
                .findAny()
                .orElse(null);

        if (floorInfo == null) {
            throw new Exception("floor not found in the available names");
        }
        updateCurrentFloor(floorInfo);
    }

    private static boolean matchesFloorId(int floorId, FloorInfo info) {
        return info.getFloorId() == floorId;
    }

    /**
     * Set the current floor.
     */
    public void updateCurrentFloor(FloorInfo targetFloor)
            throws Exception {
        // Identity check: an equal but different instance goes on to the contains check, which
        // uses equals.
        if (currentFloor == targetFloor) {
            return;
        }

        if (!floors.contains(targetFloor)) {
            // Builds the comma-joined short names, so floors named A and B give "[A,B]".
            String availableNames = floors.stream().map(o -> o.getShortName()).collect(Collectors.joining(","));
            throw new Exception("targetFloor " + targetFloor + " is not available. Available floor names [" + availableNames + "]");
        }
        // The listener is not notified on this path, unlike list clicks and the step buttons; the
        // button update is queued after this message.
        handler.post(() -> setCurrentFloorInternal(targetFloor));

        showChangerButtonsByParent(targetFloor);
    }

    private void setCurrentFloorInternal(FloorInfo targetFloor) {
        currentFloor = targetFloor;
        adapter.selectFloor(currentFloor);
        selectedFloorText.setText(currentFloor.getShortName());
    }

    /**
     * Collapse the selector.
     */
    public void emptyClick() {
        // Collapses only when open and more than one floor exists.
        if (hasFloors && expanded) {
            handler.post(this::toggleExpanded);
        }
    }

    private void onSelectedFloorClick(View view) {
        if (!expanded) {
            // Both posts run in order: the step buttons are hidden before the list opens.
            handler.post(() -> setButtonsVisible(false));
            handler.post(this::toggleExpanded);
        }
    }

    /**
     * Targets one position before the first fully visible item and stops at 0; with rows 3..7
     * visible it scrolls to 2.
     */
    private void onUpArrowClick(View view) {
        if (recyclerView.getAdapter() != null) {
            if (recyclerView.getAdapter().getItemCount() > 0) {
                int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
                if (pos >= 0) {
                    pos--;
                    if (pos >= 0) {
                        layoutManager.smoothScrollToPosition(recyclerView, null, pos);
                    }
                }
            }
        }
    }

    /**
     * Targets one past the last fully visible item; with rows 3..7 of 8 visible it scrolls to 7,
     * while 8 equals the count and is skipped.
     */
    private void onDownArrowClick(View view) {
        if (recyclerView.getAdapter() != null) {
            if (recyclerView.getAdapter().getItemCount() > 0) {
                int itemCount = recyclerView.getAdapter().getItemCount();
                int pos = layoutManager.findLastCompletelyVisibleItemPosition();
                if (pos > 0) {
                    pos++;
                    if (pos < itemCount) {
                        layoutManager.smoothScrollToPosition(recyclerView, null, pos);
                    }
                }
            }
        }
    }

    /**
     * Treats the next list index as the higher floor. At the end of the list, or when currentFloor
     * is not found (index -1 makes get(-1) throw), the exception is swallowed and nothing changes.
     */
    private void selectHigherFloor(View view) {
        int currentIndex = indexOfFloor(currentFloor);
        try {
            FloorInfo newFloorInfo = floors.get(currentIndex + 1);
            FloorInfo source = floors.get(currentIndex);

            listener.onFloorItemSelected(source, newFloorInfo);
            currentFloor = newFloorInfo;
        } catch (IndexOutOfBoundsException e) {
            // no-op nothing to do
        }
    }

    /**
     * Mirror of selectHigherFloor: the previous index is the lower floor; index 0 or -1 throws and
     * is ignored.
     */
    private void selectLowerFloor(View view) {
        int currentIndex = indexOfFloor(currentFloor);
        try {
            FloorInfo newFloorInfo = floors.get(currentIndex - 1);
            FloorInfo source = floors.get(currentIndex);

            listener.onFloorItemSelected(source, newFloorInfo);
            currentFloor = newFloorInfo;
        } catch (IndexOutOfBoundsException e) {
            // no-op nothing to do
        }
    }

    /**
     * Compares floor ids, so a different instance with the same id still counts; returns -1 for
     * null or no match.
     */
    private int indexOfFloor(FloorInfo floorInfo) {
        if (floorInfo == null)
            return -1;

        for (int i = 0; i < floors.size(); i++) {
            if (floors.get(i).getFloorId() == floorInfo.getFloorId()) {
                return i;
            }
        }
        return -1;
    }

    public FloorInfo getCurrentFloor() {
        return currentFloor;
    }

    public void showChangerButtonsByParent(FloorInfo floorInfo) {
        handler.post(() -> updateButtons(floorInfo));
    }

    /**
     * Shows the step buttons only while the container is visible and floors exist; otherwise both
     * are hidden.
     */
    private void updateButtons(FloorInfo floorInfo) {
        if (container.getVisibility() == View.VISIBLE) {
            if (!floors.isEmpty()) {
                handler.post(() -> updateButtonVisibility(floorInfo));
            } else {
                handler.post(() -> setButtonsVisible(false));
            }
        } else {
            handler.post(() -> setButtonsVisible(false));
        }
    }

    /**
     * Example with 4 floors: index 0 shows only up, index 3 shows only down, and indexes 1, 2 or
     * -1 show both.
     */
    private void updateButtonVisibility(FloorInfo floorInfo) {
        int index = indexOfFloor(floorInfo);
        if (index == 0) {
            // First
            upButton.setVisibility(View.VISIBLE);
            downButton.setVisibility(View.INVISIBLE);
        } else if (index == floors.size() - 1) {
            // Last
            downButton.setVisibility(View.VISIBLE);
            upButton.setVisibility(View.INVISIBLE);
        } else {
            handler.post(() -> setButtonsVisible(true));
        }
    }

    private void setButtonsVisible(boolean visible) {
        upButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        downButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    private void setArrowsVisible(boolean visible) {
        // GONE rather than INVISIBLE, so the hidden arrows take no space in the container.
        upArrow.setVisibility(visible ? View.VISIBLE : View.GONE);
        downArrow.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void toggleExpanded() {
        if (!hasFloors || floors == null) {
            return;
        }

        ValueAnimator expandAnimation = null;
        if (!expanded) {
            selectedFloorText.setVisibility(View.GONE);
            // Opens to one row per floor, or to 7 rows when there are more than 5 floors: 3 floors
            // give 3 * itemHeight, while 8 give 7 * itemHeight.
            expandAnimation = ObjectAnimator.ofInt(container.getMeasuredHeight(), floors.size() > 5 ? 7 * itemHeight : floors.size() * itemHeight);
        } else {
            // Closing shrinks to one row and queues a refresh of the step buttons for the current
            // floor.
            expandAnimation = ObjectAnimator.ofInt(container.getMeasuredHeight(), itemHeight);
            showChangerButtonsByParent(currentFloor);
        }

        expandAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(@NonNull Animator animation) {
                // Branches on expanded as it stood before this toggle, since the flag flips only
                // after start(); false means the list is opening.
                if (expanded) {
                    handler.post(() -> setArrowsVisible(false));
                    recyclerView.setVisibility(View.GONE);
                    selectedFloorText.setVisibility(View.VISIBLE);
                } else {
                    selectedFloorText.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    // Scroll arrows appear only when the list is capped at 5 rows.
                    handler.post(() -> setArrowsVisible(floors.size() > 5));
                }
            }

            @Override
            public void onAnimationEnd(@NonNull Animator animation) {

            }

            @Override
            public void onAnimationCancel(@NonNull Animator animation) {

            }

            @Override
            public void onAnimationRepeat(@NonNull Animator animation) {

            }
        });

        expandAnimation.addUpdateListener(valueAnimator -> updateContainerHeight(valueAnimator));
        expandAnimation.setDuration(350);
        expandAnimation.start();

        expanded = !expanded;
    }

    /**
     * Called on each animation frame, writing the animated int straight into the container's
     * layout height.
     */
    private void updateContainerHeight(ValueAnimator valueAnimator) {
        if (container != null) {
            int val = (Integer) valueAnimator.getAnimatedValue();
            ViewGroup.LayoutParams params = container.getLayoutParams();
            params.height = val;
            container.setLayoutParams(params);
        }
    }
}
