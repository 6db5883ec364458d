/*
 * Shows a dialog that cannot be cancelled, with one name field, and builds a Tag at a fixed
 * position, which it passes to a Listener. The newInstance factories pack either a map zone or an
 * existing tag into the arguments bundle. onViewCreated unpacks that bundle into fields, fills in
 * the name and wires the buttons, and onSaveButtonClicked builds the Tag from those fields.
 * Without ARG_TAG_ID, tagId stays -1 and the saved Tag keeps the id its constructor gives; an id
 * above zero carries an existing tag's id into the saved Tag.
 */
package com.calvitia.ui.map.tags;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.DialogFragment;

import com.calvitia.corepositioning.cppObjects.swig.MercatorZone;
import com.calvitia.positioning.CalvitiaAnalyticsApi;
import com.calvitia.ui.CalvitiaMapUiApiProvider;
import com.calvitia.ui.R;
import com.calvitia.ui.data.local.db.repositories.tags.Tag;
import com.calvitia.ui.databinding.TagCreationBinding;

public class TagCreationDialogFragment extends DialogFragment {

  public static final String TAG = "TagCreationDialogFragment";

  private static final String ARG_TAG_ID = "ARG_TAG_ID";
  private static final String ARG_PROPERTY_ID = "ARG_PROPERTY_ID";
  private static final String ARG_BUILDING_ID = "ARG_BUILDING_ID";
  private static final String ARG_FLOOR_ID = "ARG_FLOOR_ID";
  private static final String ARG_X = "ARG_X";
  private static final String ARG_Y = "ARG_Y";
  private static final String ARG_Z = "ARG_Z";
  private static final String ARG_TAG_NAME = "ARG_TAG_NAME";

  /**
   * Set by a constructor or setListener. It is called on Save without a null check, so it has to
   * be set before Save is pressed with a non-empty name.
   */
  private Listener listener;


  private TagCreationBinding binding;

  /**
   * Form for a new tag: no id or name goes into the bundle, so tagId stays -1 and the name field
   * starts empty.
   */
  public static TagCreationDialogFragment newInstance(MercatorZone mercatorZone, Listener listener) {
    TagCreationDialogFragment fragment = new TagCreationDialogFragment(listener);
    Bundle args = new Bundle();
    args.putInt(ARG_PROPERTY_ID, mercatorZone.getPropertyId());
    args.putInt(ARG_BUILDING_ID, mercatorZone.getBuildingId());
    args.putInt(ARG_FLOOR_ID, mercatorZone.getFloorId());
    args.putDouble(ARG_X, mercatorZone.getX());
    args.putDouble(ARG_Y, mercatorZone.getY());
    args.putDouble(ARG_Z, mercatorZone.getZ());
    fragment.setArguments(args);
    return fragment;
  }

  /** New-tag form whose listener is given afterwards through setListener. */
  public static TagCreationDialogFragment newInstance(MercatorZone mercatorZone) {
    return newInstance(mercatorZone, null);
  }

  public void setListener(Listener listener) {
    this.listener = listener;
  }

  /**
   * Form for editing a tag: the existing id, name and position are bundled, so the dialog starts
   * with the old name and saving keeps the same coordinates and id.
   */
  public static TagCreationDialogFragment newInstance(Tag tag, Listener listener) {
    TagCreationDialogFragment fragment = new TagCreationDialogFragment(listener);
    Bundle args = new Bundle();
    args.putInt(ARG_TAG_ID, tag.getId());
    args.putInt(ARG_PROPERTY_ID, tag.getPropertyId());
    args.putInt(ARG_BUILDING_ID, tag.getBuildingId());
    args.putInt(ARG_FLOOR_ID, tag.getFloorId());
    args.putString(ARG_TAG_NAME, tag.getName());
    args.putDouble(ARG_X, tag.getX());
    args.putDouble(ARG_Y, tag.getY());
    args.putDouble(ARG_Z, tag.getZ());
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * -1 means no existing tag; onSaveButtonClicked copies the value onto the Tag only when it is
   * above zero.
   */
  private int tagId = -1;
  private String tagName;
  private int propertyId;
  private int buildingId;
  private int floorId;
  private double x;
  private double y;
  private double z;

  public TagCreationDialogFragment() {}

  public TagCreationDialogFragment(Listener listener) {
    this.listener = listener;
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater,
    @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    ((CalvitiaMapUiApiProvider) requireActivity()).provideCalvitiaUiApi();

    binding = DataBindingUtil.inflate(inflater, R.layout.tag_creation, container, false);
    binding.setLifecycleOwner(getViewLifecycleOwner());

    return binding.getRoot();
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // The fields are read from the arguments bundle, which the framework keeps when it recreates
    // the fragment, rather than being set directly by the factories.
    Bundle args = getArguments();
    if (args != null) {
      tagId = args.getInt(ARG_TAG_ID, -1);
      propertyId = args.getInt(ARG_PROPERTY_ID);
      buildingId = args.getInt(ARG_BUILDING_ID);
      floorId = args.getInt(ARG_FLOOR_ID);
      x = args.getDouble(ARG_X);
      y = args.getDouble(ARG_Y);
      z = args.getDouble(ARG_Z);
      tagName = args.getString(ARG_TAG_NAME);
    }

    // Back presses and taps outside do not close the dialog; only Cancel, or Save with a non-empty
    // name, dismisses it.
    setCancelable(false);
    binding.etName.setText(tagName);
    binding.btnCancel.setOnClickListener(this::onCancelClicked);
    binding.btnSave.setOnClickListener(this::onSaveButtonClicked);
    binding.etName.requestFocusFromTouch();

    // The keyboard request runs 1000 ms later on the main thread; if the fragment is detached by
    // then, getContext returns null and showKeyboard does nothing.
    new Handler(Looper.getMainLooper()).postDelayed(TagCreationDialogFragment.this::showKeyboard, 1000);

    CalvitiaAnalyticsApi.getInstance().updateScreen("MAP:TAGS_CREATE");
  }

  private void onCancelClicked(View v) {
    dismiss();
  }

  private void onSaveButtonClicked(View v) {
    // Only an exact empty string is rejected, so a name of spaces is accepted. An empty name keeps
    // the dialog open and shows a toast.
    String name = binding.etName.getText().toString();

    if (!name.isEmpty()) {
      dismiss();

      // Every Tag from this dialog gets the type "default" and the position read from the
      // arguments, whatever type an edited tag had before.
      Tag tag = new Tag(
        "default",
        name,
        propertyId,
        buildingId,
        floorId,
        x,
        y,
        z
      );

      // An edited tag's id (say 12) is copied onto the new Tag so the listener can tell it is the
      // same tag; tagId -1 or 0 is left out.
      if (tagId > 0) {
        tag.id = tagId;
      }

      listener.onSaveClicked(tag);
    } else {
      Toast.makeText(getContext(), getContext().getString(R.string.invalid_name), Toast.LENGTH_SHORT)
        .show();
    }
  }

  private void showKeyboard() {
    Context context = getContext();
    if (context != null) {
      InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.showSoftInput(binding.etName, InputMethodManager.SHOW_IMPLICIT);
    }
  }

  public interface Listener {
    void onSaveClicked(Tag tag);
  }

}
