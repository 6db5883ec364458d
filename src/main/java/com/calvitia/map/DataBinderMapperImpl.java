/*
 * Maps this module's four data-binding layouts to their generated binding classes. getDataBinder
 * turns a layout resource id into a small internal index, checks that the view's tag matches the
 * expected "layout/<name>_0" string, and builds the matching binding. getLayoutId goes the other
 * way, from a tag string back to a resource id, through LayoutIdMap. collectDependencies returns
 * the base adapters mapper as this mapper's only dependency.
 */
package com.calvitia.map;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.calvitia.map.databinding.DialogWifiThrottleInstructionBindingImpl;
import com.calvitia.map.databinding.MapCompassInstructionDialogBindingImpl;
import com.calvitia.map.databinding.MapNotificationItemLayoutBindingImpl;
import com.calvitia.map.databinding.MapTopNotificationExplanationDialogBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl
  extends DataBinderMapper
{
  private static final int LAYOUT_DIALOGWIFITHROTTLEINSTRUCTION = 1;
  private static final int LAYOUT_MAPCOMPASSINSTRUCTIONDIALOG = 2;
  private static final int LAYOUT_MAPNOTIFICATIONITEMLAYOUT = 3;
  private static final int LAYOUT_MAPTOPNOTIFICATIONEXPLANATIONDIALOG = 4;
  /**
   * This maps a layout resource id to an internal index from 1 to 4. SparseIntArray.get returns 0
   * for a missing key, so the indexes start at 1 and 0 means the layout is not one of these four.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(4);
  
  static
  {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_wifi_throttle_instruction, LAYOUT_DIALOGWIFITHROTTLEINSTRUCTION);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.map_compass_instruction_dialog, LAYOUT_MAPCOMPASSINSTRUCTIONDIALOG);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.map_notification_item_layout, LAYOUT_MAPNOTIFICATIONITEMLAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.map_top_notification_explanation_dialog, LAYOUT_MAPTOPNOTIFICATIONEXPLANATIONDIALOG);
  }
  
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId)
  {
    // From here layoutId holds the internal index, not the resource id.
    layoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // An unknown layout skips all checks and yields null.
    if (layoutId > 0)
    {
      Object tag = view.getTag();
      // A known layout whose view has no tag is an error, not a null result.
      if (tag != null)
      {
        // The nested chain picks a branch by index. For example, index 3 fails the first two
        // inequality tests and reaches the map_notification_item_layout branch. Each branch builds
        // its binding only when the tag equals the expected string; otherwise it throws
        // IllegalArgumentException with the tag it received.
        if (layoutId != LAYOUT_DIALOGWIFITHROTTLEINSTRUCTION)
        {
          if (layoutId != LAYOUT_MAPCOMPASSINSTRUCTIONDIALOG)
          {
            if (layoutId != LAYOUT_MAPNOTIFICATIONITEMLAYOUT)
            {
              if (layoutId == LAYOUT_MAPTOPNOTIFICATIONEXPLANATIONDIALOG)
              {
                if ("layout/map_top_notification_explanation_dialog_0".equals(tag)) {
                  return new MapTopNotificationExplanationDialogBindingImpl(component, view);
                }
                throw new IllegalArgumentException("The tag for map_top_notification_explanation_dialog is invalid. Received: " + tag);
              }
            }
            else
            {
              if ("layout/map_notification_item_layout_0".equals(tag)) {
                return new MapNotificationItemLayoutBindingImpl(component, view);
              }
              throw new IllegalArgumentException("The tag for map_notification_item_layout is invalid. Received: " + tag);
            }
          }
          else
          {
            if ("layout/map_compass_instruction_dialog_0".equals(tag)) {
              return new MapCompassInstructionDialogBindingImpl(component, view);
            }
            throw new IllegalArgumentException("The tag for map_compass_instruction_dialog is invalid. Received: " + tag);
          }
        }
        else
        {
          if ("layout/dialog_wifi_throttle_instruction_0".equals(tag)) {
            return new DialogWifiThrottleInstructionBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_wifi_throttle_instruction is invalid. Received: " + tag);
        }
      }
      else {
        throw new RuntimeException("view must have a tag");
      }
    }
    // This is reached only when the lookup gave 0, because any index above 0 lands in one of the
    // four branches.
    return null;
  }
  
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId)
  {
    // This mapper builds no binding from several views. For a known layout it only checks that the
    // first view has a tag; a null or empty array, or an unknown layout, returns null.
    if ((views != null) && (views.length != 0) && (INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId) > 0) && (views[0].getTag() == null)) {
      throw new RuntimeException("view must have a tag");
    }
    return null;
  }
  
  /**
   * A null or unmapped tag returns 0, the same "not found" value that the internal lookup uses.
   * For example, "layout/map_compass_instruction_dialog_0" returns
   * R.layout.map_compass_instruction_dialog.
   */
  public int getLayoutId(String tag)
  {
    if (tag == null) {
      return 0;
    }
    Integer layoutId = DataBinderMapperImpl.LayoutIdMap.layoutIds.get(tag);
    if (layoutId == null) {
      return 0;
    }
    return layoutId.intValue();
  }
  
  /**
   * Only id 0 is mapped, to "_all". SparseArray.get returns null for any other id.
   */
  public String convertBrIdToString(int localId)
  {
    return BrIdStrings.strings.get(localId);
  }
  
  public List<DataBinderMapper> collectDependencies()
  {
    ArrayList<DataBinderMapper> dependencies = new ArrayList<>(1);
    dependencies.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return dependencies;
  }
  
  /**
   * The keys are the same tag strings that getDataBinder checks, and the values are the layout
   * resource ids, so this table reverses that check.
   */
  static final class LayoutIdMap
  {
    static final HashMap<String, Integer> layoutIds = new HashMap<>(4);
    
    static
    {
      layoutIds.put("layout/dialog_wifi_throttle_instruction_0", Integer.valueOf(R.layout.dialog_wifi_throttle_instruction));
      layoutIds.put("layout/map_compass_instruction_dialog_0", Integer.valueOf(R.layout.map_compass_instruction_dialog));
      layoutIds.put("layout/map_notification_item_layout_0", Integer.valueOf(R.layout.map_notification_item_layout));
      layoutIds.put("layout/map_top_notification_explanation_dialog_0", Integer.valueOf(R.layout.map_top_notification_explanation_dialog));
    }
  }
  
  static final class BrIdStrings
  {
    static final SparseArray<String> strings = new SparseArray<>(1);
    
    static
    {
      strings.put(0, "_all");
    }
  }
}
