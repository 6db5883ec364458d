/*
 * Turns an Android layout resource id and an inflated root view into the matching data-binding
 * object for this module's layouts. It also answers two reverse questions: which layout id a tag
 * names, and which property name a numeric id stands for. A static SparseIntArray first maps each
 * R.layout id to a dense internal number from 1 to 62. getDataBinder then requires a tag on the
 * root view and splits the internal number into blocks of fifty to pick one of two switch methods;
 * each case builds its binding class only when the tag equals one expected string. The nested
 * LayoutIdMap and BrIdNames tables serve getLayoutId and convertBrIdToString, and
 * collectDependencies names two further mappers.
 */
package com.calvitia.ui;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.calvitia.ui.databinding.ArbitraryLocationFragmentBindingImpl;
import com.calvitia.ui.databinding.ChooseEntityInABuildingDialogFragmentBindingImpl;
import com.calvitia.ui.databinding.EmptyViewSdkUiLayoutBindingImpl;
import com.calvitia.ui.databinding.EntityDetailFragmentBindingImpl;
import com.calvitia.ui.databinding.FloorChooserDialogBindingImpl;
import com.calvitia.ui.databinding.FloorChooserOptionItemBindingImpl;
import com.calvitia.ui.databinding.FragmentDeleteDataBindingImpl;
import com.calvitia.ui.databinding.ItemViewAlertsMapBindingImpl;
import com.calvitia.ui.databinding.LayoutFloatingPopupBindingImpl;
import com.calvitia.ui.databinding.LayoutFloorChangerBindingImpl;
import com.calvitia.ui.databinding.LayoutMapThemesPopupBindingImpl;
import com.calvitia.ui.databinding.LayoutSelectedEntityFragmentBindingImpl;
import com.calvitia.ui.databinding.LayoutSelectedEntityFragmentWithCoverBindingImpl;
import com.calvitia.ui.databinding.LayoutViewAlertsBindingImpl;
import com.calvitia.ui.databinding.LocationChooserDialogBindingImpl;
import com.calvitia.ui.databinding.LocationChooserOptionItemBindingImpl;
import com.calvitia.ui.databinding.MapBuildingInfoFragmentBindingImpl;
import com.calvitia.ui.databinding.MapFloorSelectorItemBindingImpl;
import com.calvitia.ui.databinding.MapFragmentBindingImpl;
import com.calvitia.ui.databinding.MapItineraryDecorationItemBindingImpl;
import com.calvitia.ui.databinding.MapItineraryDestinationItemBindingImpl;
import com.calvitia.ui.databinding.MapItineraryFragmentBindingImpl;
import com.calvitia.ui.databinding.MapOverlayDetailFragmentBindingImpl;
import com.calvitia.ui.databinding.MapPositioningUnavailableDialogBindingImpl;
import com.calvitia.ui.databinding.MapPropertyInfoFragmentBindingImpl;
import com.calvitia.ui.databinding.MapRouteOptionsFragmentBindingImpl;
import com.calvitia.ui.databinding.MapRoutePreviewBottomFragmentBindingImpl;
import com.calvitia.ui.databinding.MapRoutePreviewFragmentBindingImpl;
import com.calvitia.ui.databinding.MapSelectedUnknownFragmentBindingImpl;
import com.calvitia.ui.databinding.MapTopNotificationFragmentBindingImpl;
import com.calvitia.ui.databinding.MapWayfindingFragmentBindingImpl;
import com.calvitia.ui.databinding.CalvitiaMapActivityBindingImpl;
import com.calvitia.ui.databinding.CalvitiaNotifyDialogFragmentBindingImpl;
import com.calvitia.ui.databinding.CalvitiaNotifyDialogFragmentNewBindingImpl;
import com.calvitia.ui.databinding.MultiLocationsSearchableDialogFragmentBindingImpl;
import com.calvitia.ui.databinding.NavigationModeBottomFragmentBindingImpl;
import com.calvitia.ui.databinding.NavigationModeFragmentBindingImpl;
import com.calvitia.ui.databinding.NavigationModeTopFragmentBindingImpl;
import com.calvitia.ui.databinding.RouteElementBindingImpl;
import com.calvitia.ui.databinding.RoutePreviewTopFragmentBindingImpl;
import com.calvitia.ui.databinding.RoutePreviewTopFragmentItemViewBindingImpl;
import com.calvitia.ui.databinding.SearchDialogFragmentBindingImpl;
import com.calvitia.ui.databinding.SearchEntityMultiLocationsItemviewBindingImpl;
import com.calvitia.ui.databinding.SearchFragmentUiBindingImpl;
import com.calvitia.ui.databinding.SearchResultItemHeaderViewBindingImpl;
import com.calvitia.ui.databinding.SearchResultItemViewBindingImpl;
import com.calvitia.ui.databinding.SearchResultSampleItemHeaderViewBindingImpl;
import com.calvitia.ui.databinding.SearchResultSampleRecentOrPopularItemViewBindingImpl;
import com.calvitia.ui.databinding.SearchablesFragmentBindingImpl;
import com.calvitia.ui.databinding.SearchablesItemBindingImpl;
import com.calvitia.ui.databinding.SearchablesItemChildBindingImpl;
import com.calvitia.ui.databinding.SearchablesItemGroupWithChildrenBindingImpl;
import com.calvitia.ui.databinding.SearchablesItemGroupWithoutChildrenBindingImpl;
import com.calvitia.ui.databinding.StepsDetailsElementBindingImpl;
import com.calvitia.ui.databinding.StepsFragmentBindingImpl;
import com.calvitia.ui.databinding.StepsHeaderElementBindingImpl;
import com.calvitia.ui.databinding.TagContainerBindingImpl;
import com.calvitia.ui.databinding.TagCreationBindingImpl;
import com.calvitia.ui.databinding.TagDetailFragmentBindingImpl;
import com.calvitia.ui.databinding.TagItemViewBindingImpl;
import com.calvitia.ui.databinding.TagsListFragmentBindingImpl;
import com.calvitia.ui.databinding.TimerConfirmationFragmentBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Every public method here answers only for layouts, tags and property ids this class registers.
 * For an id or tag with no entry it returns null or 0 rather than throwing. A registered layout
 * whose root view carries the wrong tag is the exception: that case throws. All state is static
 * and is only read after class loading, so instances carry no data of their own.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Internal numbers start at 1 because SparseIntArray.get returns 0 for a missing key, and
   * getDataBinder reads 0 as "not a layout of this module". Each constant must stay unique and
   * must match exactly one case in the switch methods below, or its layout silently yields null.
   */
  private static final int LAYOUT_ARBITRARYLOCATIONFRAGMENT = 1;

  private static final int LAYOUT_CHOOSEENTITYINABUILDINGDIALOGFRAGMENT = 2;

  /**
   * Internal number 3 is one of the two layouts whose binding takes an array of root views. It
   * therefore appears in both getDataBinder overloads, not only in the single-view path.
   */
  private static final int LAYOUT_EMPTYVIEWSDKUILAYOUT = 3;

  private static final int LAYOUT_ENTITYDETAILFRAGMENT = 4;

  private static final int LAYOUT_FLOORCHOOSERDIALOG = 5;

  private static final int LAYOUT_FLOORCHOOSEROPTIONITEM = 6;

  private static final int LAYOUT_FRAGMENTDELETEDATA = 7;

  private static final int LAYOUT_ITEMVIEWALERTSMAP = 8;

  private static final int LAYOUT_LAYOUTFLOATINGPOPUP = 9;

  /**
   * Internal number 10 is the other layout with a View[] constructor, so it also has a case in the
   * multi-root getDataBinder.
   */
  private static final int LAYOUT_LAYOUTFLOORCHANGER = 10;

  private static final int LAYOUT_LAYOUTMAPTHEMESPOPUP = 11;

  private static final int LAYOUT_LAYOUTSELECTEDENTITYFRAGMENT = 12;

  private static final int LAYOUT_LAYOUTSELECTEDENTITYFRAGMENTWITHCOVER = 13;

  private static final int LAYOUT_LAYOUTVIEWALERTS = 14;

  private static final int LAYOUT_LOCATIONCHOOSERDIALOG = 15;

  private static final int LAYOUT_LOCATIONCHOOSEROPTIONITEM = 16;

  private static final int LAYOUT_MAPBUILDINGINFOFRAGMENT = 17;

  private static final int LAYOUT_MAPFLOORSELECTORITEM = 18;

  private static final int LAYOUT_MAPFRAGMENT = 19;

  private static final int LAYOUT_MAPITINERARYDECORATIONITEM = 20;

  private static final int LAYOUT_MAPITINERARYDESTINATIONITEM = 21;

  private static final int LAYOUT_MAPITINERARYFRAGMENT = 22;

  private static final int LAYOUT_MAPOVERLAYDETAILFRAGMENT = 23;

  private static final int LAYOUT_MAPPOSITIONINGUNAVAILABLEDIALOG = 24;

  private static final int LAYOUT_MAPPROPERTYINFOFRAGMENT = 25;

  private static final int LAYOUT_MAPROUTEOPTIONSFRAGMENT = 26;

  private static final int LAYOUT_MAPROUTEPREVIEWBOTTOMFRAGMENT = 27;

  private static final int LAYOUT_MAPROUTEPREVIEWFRAGMENT = 28;

  private static final int LAYOUT_MAPSELECTEDUNKNOWNFRAGMENT = 29;

  private static final int LAYOUT_MAPTOPNOTIFICATIONFRAGMENT = 30;

  private static final int LAYOUT_MAPWAYFINDINGFRAGMENT = 31;

  /**
   * This number is paired with the calvitia_map_activity resource and tag in the lookup, the
   * switch and the tag table. Only the value 32 takes part in dispatch; the constant's spelling
   * does not.
   */
  private static final int LAYOUT_MAPSTEDMAPACTIVITY = 32;

  private static final int LAYOUT_MAPSTEDNOTIFYDIALOGFRAGMENT = 33;

  private static final int LAYOUT_MAPSTEDNOTIFYDIALOGFRAGMENTNEW = 34;

  private static final int LAYOUT_MULTILOCATIONSSEARCHABLEDIALOGFRAGMENT = 35;

  private static final int LAYOUT_NAVIGATIONMODEBOTTOMFRAGMENT = 36;

  private static final int LAYOUT_NAVIGATIONMODEFRAGMENT = 37;

  private static final int LAYOUT_NAVIGATIONMODETOPFRAGMENT = 38;

  private static final int LAYOUT_ROUTEELEMENT = 39;

  private static final int LAYOUT_ROUTEPREVIEWTOPFRAGMENT = 40;

  private static final int LAYOUT_ROUTEPREVIEWTOPFRAGMENTITEMVIEW = 41;

  private static final int LAYOUT_SEARCHDIALOGFRAGMENT = 42;

  private static final int LAYOUT_SEARCHENTITYMULTILOCATIONSITEMVIEW = 43;

  private static final int LAYOUT_SEARCHFRAGMENTUI = 44;

  private static final int LAYOUT_SEARCHRESULTITEMHEADERVIEW = 45;

  private static final int LAYOUT_SEARCHRESULTITEMVIEW = 46;

  private static final int LAYOUT_SEARCHRESULTSAMPLEITEMHEADERVIEW = 47;

  private static final int LAYOUT_SEARCHRESULTSAMPLERECENTORPOPULARITEMVIEW = 48;

  private static final int LAYOUT_SEARCHABLESFRAGMENT = 49;

  /**
   * Value 50 is the last number of the first block: (50 - 1) / 50 = 0, so this layout is built by
   * internalGetViewDataBinding0.
   */
  private static final int LAYOUT_SEARCHABLESITEM = 50;

  /**
   * Value 51 opens the second block: (51 - 1) / 50 = 1, so this constant and every later one
   * through 62 is built by internalGetViewDataBinding1. Putting one of these cases in the other
   * method would make getDataBinder return null for it, because the block arithmetic would never
   * route it there.
   */
  private static final int LAYOUT_SEARCHABLESITEMCHILD = 51;

  private static final int LAYOUT_SEARCHABLESITEMGROUPWITHCHILDREN = 52;

  private static final int LAYOUT_SEARCHABLESITEMGROUPWITHOUTCHILDREN = 53;

  private static final int LAYOUT_STEPSDETAILSELEMENT = 54;

  private static final int LAYOUT_STEPSFRAGMENT = 55;

  private static final int LAYOUT_STEPSHEADERELEMENT = 56;

  private static final int LAYOUT_TAGCONTAINER = 57;

  private static final int LAYOUT_TAGCREATION = 58;

  private static final int LAYOUT_TAGDETAILFRAGMENT = 59;

  private static final int LAYOUT_TAGITEMVIEW = 60;

  private static final int LAYOUT_TAGSLISTFRAGMENT = 61;

  /**
   * 62 is the highest internal number, equal to the count of layouts. It is also the initial
   * capacity given to INTERNAL_LAYOUT_ID_LOOKUP and LayoutIdMap.
   */
  private static final int LAYOUT_TIMERCONFIRMATIONFRAGMENT = 62;

  /**
   * Translates Android resource ids, which are large and scattered, into the dense internal
   * numbers above. Both getDataBinder overloads consult it first, and an id with no entry reads
   * back as 0.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(62);

  static {
    // Each put pairs one R.layout id with its internal number. A layout left out here can never be
    // bound by this mapper even if its switch case exists, because the lookup gives 0 and
    // getDataBinder returns null. If two puts shared a resource id, the later value would replace
    // the earlier one.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.arbitrary_location_fragment, LAYOUT_ARBITRARYLOCATIONFRAGMENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.choose_entity_in_a_building_dialog_fragment, LAYOUT_CHOOSEENTITYINABUILDINGDIALOGFRAGMENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.empty_view_sdk_ui_layout, LAYOUT_EMPTYVIEWSDKUILAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.entity_detail_fragment, LAYOUT_ENTITYDETAILFRAGMENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.floor_chooser_dialog, LAYOUT_FLOORCHOOSERDIALOG);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.floor_chooser_option_item, LAYOUT_FLOORCHOOSEROPTIONITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_delete_data, LAYOUT_FRAGMENTDELETEDATA);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_view_alerts_map, LAYOUT_ITEMVIEWALERTSMAP);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.layout_floating_popup, LAYOUT_LAYOUTFLOATINGPOPUP);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.layout_floor_changer, LAYOUT_LAYOUTFLOORCHANGER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.layout_map_themes_popup, LAYOUT_LAYOUTMAPTHEMESPOPUP);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.layout_selected_entity_fragment, LAYOUT_LAYOUTSELECTEDENTITYFRAGMENT);
    // The with_cover variant is a separate resource with its own internal number, 13, and its own
    // binding class. Its tag never matches the case for layout_selected_entity_fragment.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.layout_selected_entity_fragment_with_cover, LAYOUT_LAYOUTSELECTEDENTITYFRAGMENTWITHCOVER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.layout_view_alerts, LAYOUT_LAYOUTVIEWALERTS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.location_chooser_dialog, LAYOUT_LOCATIONCHOOSERDIALOG);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.location_chooser_option_item, LAYOUT_LOCATIONCHOOSEROPTIONITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.map_building_info_fragment, LAYOUT_MAPBUILDINGINFOFRAGMENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.map_floor_selector_item, LAYOUT_MAPFLOORSELECTORITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.map_fragment, LAYOUT_MAPFRAGMENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.map_itinerary_decoration_item, LAYOUT_MAPITINERARYDECORATIONITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.map_itinerary_destination_item, LAYOUT_MAPITINERARYDESTINATIONITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.map_itinerary_fragment, LAYOUT_MAPITINERARYFRAGMENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.map_overlay_detail_fragment, LAYOUT_MAPOVERLAYDETAILFRAGMENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.map_positioning_unavailable_dialog, LAYOUT_MAPPOSITIONINGUNAVAILABLEDIALOG);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.map_property_info_fragment, LAYOUT_MAPPROPERTYINFOFRAGMENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.map_route_options_fragment, LAYOUT_MAPROUTEOPTIONSFRAGMENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.map_route_preview_bottom_fragment, LAYOUT_MAPROUTEPREVIEWBOTTOMFRAGMENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.map_route_preview_fragment, LAYOUT_MAPROUTEPREVIEWFRAGMENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.map_selected_unknown_fragment, LAYOUT_MAPSELECTEDUNKNOWNFRAGMENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.map_top_notification_fragment, LAYOUT_MAPTOPNOTIFICATIONFRAGMENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.map_wayfinding_fragment, LAYOUT_MAPWAYFINDINGFRAGMENT);
    // The calvitia_map_activity resource is registered under LAYOUT_MAPSTEDMAPACTIVITY, and the
    // next two lines pair the notify dialog resources with the constants of the same prefix. The
    // switch cases use those constants, so the pairs stay consistent.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.calvitia_map_activity, LAYOUT_MAPSTEDMAPACTIVITY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.calvitia_notify_dialog_fragment, LAYOUT_MAPSTEDNOTIFYDIALOGFRAGMENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.calvitia_notify_dialog_fragment_new, LAYOUT_MAPSTEDNOTIFYDIALOGFRAGMENTNEW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.multi_locations_searchable_dialog_fragment, LAYOUT_MULTILOCATIONSSEARCHABLEDIALOGFRAGMENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.navigation_mode_bottom_fragment, LAYOUT_NAVIGATIONMODEBOTTOMFRAGMENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.navigation_mode_fragment, LAYOUT_NAVIGATIONMODEFRAGMENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.navigation_mode_top_fragment, LAYOUT_NAVIGATIONMODETOPFRAGMENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.route_element, LAYOUT_ROUTEELEMENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.route_preview_top_fragment, LAYOUT_ROUTEPREVIEWTOPFRAGMENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.route_preview_top_fragment_item_view, LAYOUT_ROUTEPREVIEWTOPFRAGMENTITEMVIEW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.search_dialog_fragment, LAYOUT_SEARCHDIALOGFRAGMENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.search_entity_multi_locations_itemview, LAYOUT_SEARCHENTITYMULTILOCATIONSITEMVIEW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.search_fragment_ui, LAYOUT_SEARCHFRAGMENTUI);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.search_result_item_header_view, LAYOUT_SEARCHRESULTITEMHEADERVIEW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.search_result_item_view, LAYOUT_SEARCHRESULTITEMVIEW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.search_result_sample_item_header_view, LAYOUT_SEARCHRESULTSAMPLEITEMHEADERVIEW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.search_result_sample_recent_or_popular_item_view, LAYOUT_SEARCHRESULTSAMPLERECENTORPOPULARITEMVIEW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.searchables_fragment, LAYOUT_SEARCHABLESFRAGMENT);
    // Entry 50 is the boundary case of the first switch method; entries from the next line on land
    // in internalGetViewDataBinding1.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.searchables_item, LAYOUT_SEARCHABLESITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.searchables_item_child, LAYOUT_SEARCHABLESITEMCHILD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.searchables_item_group_with_children, LAYOUT_SEARCHABLESITEMGROUPWITHCHILDREN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.searchables_item_group_without_children, LAYOUT_SEARCHABLESITEMGROUPWITHOUTCHILDREN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.steps_details_element, LAYOUT_STEPSDETAILSELEMENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.steps_fragment, LAYOUT_STEPSFRAGMENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.steps_header_element, LAYOUT_STEPSHEADERELEMENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.tag_container, LAYOUT_TAGCONTAINER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.tag_creation, LAYOUT_TAGCREATION);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.tag_detail_fragment, LAYOUT_TAGDETAILFRAGMENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.tag_item_view, LAYOUT_TAGITEMVIEW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.tags_list_fragment, LAYOUT_TAGSLISTFRAGMENT);
    // This is the last of the 62 registrations. The static block runs once when the class is
    // initialised, before any getDataBinder call can read the table.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.timer_confirmation_fragment, LAYOUT_TIMERCONFIRMATIONFRAGMENT);
  }

  /**
   * Builds bindings for internal numbers 1 to 50. Each case compares the root view's tag with the
   * single literal, in the form layout/<name>_0, that the layout's root is expected to carry. On a
   * match it constructs the binding from the component and view. A mismatch throws
   * IllegalArgumentException naming the layout and the tag received. A number with no case here
   * leaves the switch and returns null.
   */
  @SuppressWarnings("unchecked")
  private final ViewDataBinding internalGetViewDataBinding0(DataBindingComponent component,
      View view, int internalId, Object tag) {
    // internalId is already the dense number from INTERNAL_LAYOUT_ID_LOOKUP, not a resource id,
    // which is why the cases use the LAYOUT_ constants.
    switch(internalId) {
      case  LAYOUT_ARBITRARYLOCATIONFRAGMENT: {
        // The literal stands on the left of equals, so the Object tag needs no cast. A tag that is
        // not a String simply fails to match and reaches the throw.
        if ("layout/arbitrary_location_fragment_0".equals(tag)) {
          return new ArbitraryLocationFragmentBindingImpl(component, view);
        }
        // The received tag is concatenated into the message through its toString, so the error
        // shows what actually sat on the root view, for example another layout's tag.
        throw new IllegalArgumentException("The tag for arbitrary_location_fragment is invalid. Received: " + tag);
      }
      case  LAYOUT_CHOOSEENTITYINABUILDINGDIALOGFRAGMENT: {
        if ("layout/choose_entity_in_a_building_dialog_fragment_0".equals(tag)) {
          return new ChooseEntityInABuildingDialogFragmentBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for choose_entity_in_a_building_dialog_fragment is invalid. Received: " + tag);
      }
      case  LAYOUT_EMPTYVIEWSDKUILAYOUT: {
        if ("layout/empty_view_sdk_ui_layout_0".equals(tag)) {
          // This binding's constructor takes an array of root views, so the single inflated view
          // is wrapped in a one-element array. The View[] overload of getDataBinder builds the
          // same class from a caller-supplied array instead.
          return new EmptyViewSdkUiLayoutBindingImpl(component, new View[]{view});
        }
        throw new IllegalArgumentException("The tag for empty_view_sdk_ui_layout is invalid. Received: " + tag);
      }
      case  LAYOUT_ENTITYDETAILFRAGMENT: {
        if ("layout/entity_detail_fragment_0".equals(tag)) {
          return new EntityDetailFragmentBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for entity_detail_fragment is invalid. Received: " + tag);
      }
      case  LAYOUT_FLOORCHOOSERDIALOG: {
        if ("layout/floor_chooser_dialog_0".equals(tag)) {
          return new FloorChooserDialogBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for floor_chooser_dialog is invalid. Received: " + tag);
      }
      case  LAYOUT_FLOORCHOOSEROPTIONITEM: {
        if ("layout/floor_chooser_option_item_0".equals(tag)) {
          return new FloorChooserOptionItemBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for floor_chooser_option_item is invalid. Received: " + tag);
      }
      case  LAYOUT_FRAGMENTDELETEDATA: {
        if ("layout/fragment_delete_data_0".equals(tag)) {
          return new FragmentDeleteDataBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_delete_data is invalid. Received: " + tag);
      }
      case  LAYOUT_ITEMVIEWALERTSMAP: {
        if ("layout/item_view_alerts_map_0".equals(tag)) {
          return new ItemViewAlertsMapBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for item_view_alerts_map is invalid. Received: " + tag);
      }
      case  LAYOUT_LAYOUTFLOATINGPOPUP: {
        if ("layout/layout_floating_popup_0".equals(tag)) {
          return new LayoutFloatingPopupBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for layout_floating_popup is invalid. Received: " + tag);
      }
      case  LAYOUT_LAYOUTFLOORCHANGER: {
        if ("layout/layout_floor_changer_0".equals(tag)) {
          // Same one-element wrapping as for empty_view_sdk_ui_layout, because this binding class
          // also takes a View[].
          return new LayoutFloorChangerBindingImpl(component, new View[]{view});
        }
        throw new IllegalArgumentException("The tag for layout_floor_changer is invalid. Received: " + tag);
      }
      case  LAYOUT_LAYOUTMAPTHEMESPOPUP: {
        if ("layout/layout_map_themes_popup_0".equals(tag)) {
          return new LayoutMapThemesPopupBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for layout_map_themes_popup is invalid. Received: " + tag);
      }
      case  LAYOUT_LAYOUTSELECTEDENTITYFRAGMENT: {
        if ("layout/layout_selected_entity_fragment_0".equals(tag)) {
          return new LayoutSelectedEntityFragmentBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for layout_selected_entity_fragment is invalid. Received: " + tag);
      }
      case  LAYOUT_LAYOUTSELECTEDENTITYFRAGMENTWITHCOVER: {
        if ("layout/layout_selected_entity_fragment_with_cover_0".equals(tag)) {
          return new LayoutSelectedEntityFragmentWithCoverBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for layout_selected_entity_fragment_with_cover is invalid. Received: " + tag);
      }
      case  LAYOUT_LAYOUTVIEWALERTS: {
        if ("layout/layout_view_alerts_0".equals(tag)) {
          return new LayoutViewAlertsBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for layout_view_alerts is invalid. Received: " + tag);
      }
      case  LAYOUT_LOCATIONCHOOSERDIALOG: {
        if ("layout/location_chooser_dialog_0".equals(tag)) {
          return new LocationChooserDialogBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for location_chooser_dialog is invalid. Received: " + tag);
      }
      case  LAYOUT_LOCATIONCHOOSEROPTIONITEM: {
        if ("layout/location_chooser_option_item_0".equals(tag)) {
          return new LocationChooserOptionItemBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for location_chooser_option_item is invalid. Received: " + tag);
      }
      case  LAYOUT_MAPBUILDINGINFOFRAGMENT: {
        if ("layout/map_building_info_fragment_0".equals(tag)) {
          return new MapBuildingInfoFragmentBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for map_building_info_fragment is invalid. Received: " + tag);
      }
      case  LAYOUT_MAPFLOORSELECTORITEM: {
        if ("layout/map_floor_selector_item_0".equals(tag)) {
          return new MapFloorSelectorItemBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for map_floor_selector_item is invalid. Received: " + tag);
      }
      case  LAYOUT_MAPFRAGMENT: {
        if ("layout/map_fragment_0".equals(tag)) {
          return new MapFragmentBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for map_fragment is invalid. Received: " + tag);
      }
      case  LAYOUT_MAPITINERARYDECORATIONITEM: {
        if ("layout/map_itinerary_decoration_item_0".equals(tag)) {
          return new MapItineraryDecorationItemBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for map_itinerary_decoration_item is invalid. Received: " + tag);
      }
      case  LAYOUT_MAPITINERARYDESTINATIONITEM: {
        if ("layout/map_itinerary_destination_item_0".equals(tag)) {
          return new MapItineraryDestinationItemBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for map_itinerary_destination_item is invalid. Received: " + tag);
      }
      case  LAYOUT_MAPITINERARYFRAGMENT: {
        if ("layout/map_itinerary_fragment_0".equals(tag)) {
          return new MapItineraryFragmentBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for map_itinerary_fragment is invalid. Received: " + tag);
      }
      case  LAYOUT_MAPOVERLAYDETAILFRAGMENT: {
        if ("layout/map_overlay_detail_fragment_0".equals(tag)) {
          return new MapOverlayDetailFragmentBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for map_overlay_detail_fragment is invalid. Received: " + tag);
      }
      case  LAYOUT_MAPPOSITIONINGUNAVAILABLEDIALOG: {
        if ("layout/map_positioning_unavailable_dialog_0".equals(tag)) {
          return new MapPositioningUnavailableDialogBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for map_positioning_unavailable_dialog is invalid. Received: " + tag);
      }
      case  LAYOUT_MAPPROPERTYINFOFRAGMENT: {
        if ("layout/map_property_info_fragment_0".equals(tag)) {
          return new MapPropertyInfoFragmentBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for map_property_info_fragment is invalid. Received: " + tag);
      }
      case  LAYOUT_MAPROUTEOPTIONSFRAGMENT: {
        if ("layout/map_route_options_fragment_0".equals(tag)) {
          return new MapRouteOptionsFragmentBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for map_route_options_fragment is invalid. Received: " + tag);
      }
      case  LAYOUT_MAPROUTEPREVIEWBOTTOMFRAGMENT: {
        if ("layout/map_route_preview_bottom_fragment_0".equals(tag)) {
          return new MapRoutePreviewBottomFragmentBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for map_route_preview_bottom_fragment is invalid. Received: " + tag);
      }
      case  LAYOUT_MAPROUTEPREVIEWFRAGMENT: {
        if ("layout/map_route_preview_fragment_0".equals(tag)) {
          return new MapRoutePreviewFragmentBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for map_route_preview_fragment is invalid. Received: " + tag);
      }
      case  LAYOUT_MAPSELECTEDUNKNOWNFRAGMENT: {
        if ("layout/map_selected_unknown_fragment_0".equals(tag)) {
          return new MapSelectedUnknownFragmentBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for map_selected_unknown_fragment is invalid. Received: " + tag);
      }
      case  LAYOUT_MAPTOPNOTIFICATIONFRAGMENT: {
        if ("layout/map_top_notification_fragment_0".equals(tag)) {
          return new MapTopNotificationFragmentBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for map_top_notification_fragment is invalid. Received: " + tag);
      }
      case  LAYOUT_MAPWAYFINDINGFRAGMENT: {
        if ("layout/map_wayfinding_fragment_0".equals(tag)) {
          return new MapWayfindingFragmentBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for map_wayfinding_fragment is invalid. Received: " + tag);
      }
      // Case 32 checks for the calvitia_map_activity tag; the tag literal and the internal number
      // are what decide the match.
      case  LAYOUT_MAPSTEDMAPACTIVITY: {
        if ("layout/calvitia_map_activity_0".equals(tag)) {
          return new CalvitiaMapActivityBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for calvitia_map_activity is invalid. Received: " + tag);
      }
      case  LAYOUT_MAPSTEDNOTIFYDIALOGFRAGMENT: {
        if ("layout/calvitia_notify_dialog_fragment_0".equals(tag)) {
          return new CalvitiaNotifyDialogFragmentBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for calvitia_notify_dialog_fragment is invalid. Received: " + tag);
      }
      case  LAYOUT_MAPSTEDNOTIFYDIALOGFRAGMENTNEW: {
        if ("layout/calvitia_notify_dialog_fragment_new_0".equals(tag)) {
          return new CalvitiaNotifyDialogFragmentNewBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for calvitia_notify_dialog_fragment_new is invalid. Received: " + tag);
      }
      case  LAYOUT_MULTILOCATIONSSEARCHABLEDIALOGFRAGMENT: {
        if ("layout/multi_locations_searchable_dialog_fragment_0".equals(tag)) {
          return new MultiLocationsSearchableDialogFragmentBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for multi_locations_searchable_dialog_fragment is invalid. Received: " + tag);
      }
      case  LAYOUT_NAVIGATIONMODEBOTTOMFRAGMENT: {
        if ("layout/navigation_mode_bottom_fragment_0".equals(tag)) {
          return new NavigationModeBottomFragmentBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for navigation_mode_bottom_fragment is invalid. Received: " + tag);
      }
      case  LAYOUT_NAVIGATIONMODEFRAGMENT: {
        if ("layout/navigation_mode_fragment_0".equals(tag)) {
          return new NavigationModeFragmentBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for navigation_mode_fragment is invalid. Received: " + tag);
      }
      case  LAYOUT_NAVIGATIONMODETOPFRAGMENT: {
        if ("layout/navigation_mode_top_fragment_0".equals(tag)) {
          return new NavigationModeTopFragmentBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for navigation_mode_top_fragment is invalid. Received: " + tag);
      }
      case  LAYOUT_ROUTEELEMENT: {
        if ("layout/route_element_0".equals(tag)) {
          return new RouteElementBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for route_element is invalid. Received: " + tag);
      }
      case  LAYOUT_ROUTEPREVIEWTOPFRAGMENT: {
        if ("layout/route_preview_top_fragment_0".equals(tag)) {
          return new RoutePreviewTopFragmentBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for route_preview_top_fragment is invalid. Received: " + tag);
      }
      case  LAYOUT_ROUTEPREVIEWTOPFRAGMENTITEMVIEW: {
        if ("layout/route_preview_top_fragment_item_view_0".equals(tag)) {
          return new RoutePreviewTopFragmentItemViewBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for route_preview_top_fragment_item_view is invalid. Received: " + tag);
      }
      case  LAYOUT_SEARCHDIALOGFRAGMENT: {
        if ("layout/search_dialog_fragment_0".equals(tag)) {
          return new SearchDialogFragmentBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for search_dialog_fragment is invalid. Received: " + tag);
      }
      case  LAYOUT_SEARCHENTITYMULTILOCATIONSITEMVIEW: {
        if ("layout/search_entity_multi_locations_itemview_0".equals(tag)) {
          return new SearchEntityMultiLocationsItemviewBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for search_entity_multi_locations_itemview is invalid. Received: " + tag);
      }
      case  LAYOUT_SEARCHFRAGMENTUI: {
        if ("layout/search_fragment_ui_0".equals(tag)) {
          return new SearchFragmentUiBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for search_fragment_ui is invalid. Received: " + tag);
      }
      case  LAYOUT_SEARCHRESULTITEMHEADERVIEW: {
        if ("layout/search_result_item_header_view_0".equals(tag)) {
          return new SearchResultItemHeaderViewBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for search_result_item_header_view is invalid. Received: " + tag);
      }
      case  LAYOUT_SEARCHRESULTITEMVIEW: {
        if ("layout/search_result_item_view_0".equals(tag)) {
          return new SearchResultItemViewBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for search_result_item_view is invalid. Received: " + tag);
      }
      case  LAYOUT_SEARCHRESULTSAMPLEITEMHEADERVIEW: {
        if ("layout/search_result_sample_item_header_view_0".equals(tag)) {
          return new SearchResultSampleItemHeaderViewBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for search_result_sample_item_header_view is invalid. Received: " + tag);
      }
      case  LAYOUT_SEARCHRESULTSAMPLERECENTORPOPULARITEMVIEW: {
        if ("layout/search_result_sample_recent_or_popular_item_view_0".equals(tag)) {
          return new SearchResultSampleRecentOrPopularItemViewBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for search_result_sample_recent_or_popular_item_view is invalid. Received: " + tag);
      }
      case  LAYOUT_SEARCHABLESFRAGMENT: {
        if ("layout/searchables_fragment_0".equals(tag)) {
          return new SearchablesFragmentBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for searchables_fragment is invalid. Received: " + tag);
      }
      // Internal number 50 is the last case this method can receive, since getDataBinder sends 51
      // and above to the second method.
      case  LAYOUT_SEARCHABLESITEM: {
        if ("layout/searchables_item_0".equals(tag)) {
          return new SearchablesItemBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for searchables_item is invalid. Received: " + tag);
      }
    }
    // Reached only when internalId matches no case here; getDataBinder passes this null straight
    // back to its caller.
    return null;
  }

  /**
   * Builds bindings for internal numbers 51 to 62, using the same tag check and exception text as
   * the first method. Because dispatch splits by blocks of fifty, each method holds at most fifty
   * cases. Any new number from 63 to 100 is routed here and needs its case in this switch.
   */
  @SuppressWarnings("unchecked")
  private final ViewDataBinding internalGetViewDataBinding1(DataBindingComponent component,
      View view, int internalId, Object tag) {
    switch(internalId) {
      // Internal number 51 arrives here because (51 - 1) / 50 = 1 in getDataBinder.
      case  LAYOUT_SEARCHABLESITEMCHILD: {
        if ("layout/searchables_item_child_0".equals(tag)) {
          return new SearchablesItemChildBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for searchables_item_child is invalid. Received: " + tag);
      }
      case  LAYOUT_SEARCHABLESITEMGROUPWITHCHILDREN: {
        if ("layout/searchables_item_group_with_children_0".equals(tag)) {
          return new SearchablesItemGroupWithChildrenBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for searchables_item_group_with_children is invalid. Received: " + tag);
      }
      case  LAYOUT_SEARCHABLESITEMGROUPWITHOUTCHILDREN: {
        if ("layout/searchables_item_group_without_children_0".equals(tag)) {
          return new SearchablesItemGroupWithoutChildrenBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for searchables_item_group_without_children is invalid. Received: " + tag);
      }
      case  LAYOUT_STEPSDETAILSELEMENT: {
        if ("layout/steps_details_element_0".equals(tag)) {
          return new StepsDetailsElementBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for steps_details_element is invalid. Received: " + tag);
      }
      case  LAYOUT_STEPSFRAGMENT: {
        if ("layout/steps_fragment_0".equals(tag)) {
          // Shown as a trace: R.layout.steps_fragment looks up to 55, (55 - 1) / 50 = 1 routes to
          // this method, and the tag layout/steps_fragment_0 selects this constructor.
          return new StepsFragmentBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for steps_fragment is invalid. Received: " + tag);
      }
      case  LAYOUT_STEPSHEADERELEMENT: {
        if ("layout/steps_header_element_0".equals(tag)) {
          return new StepsHeaderElementBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for steps_header_element is invalid. Received: " + tag);
      }
      case  LAYOUT_TAGCONTAINER: {
        if ("layout/tag_container_0".equals(tag)) {
          return new TagContainerBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for tag_container is invalid. Received: " + tag);
      }
      case  LAYOUT_TAGCREATION: {
        if ("layout/tag_creation_0".equals(tag)) {
          return new TagCreationBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for tag_creation is invalid. Received: " + tag);
      }
      case  LAYOUT_TAGDETAILFRAGMENT: {
        if ("layout/tag_detail_fragment_0".equals(tag)) {
          return new TagDetailFragmentBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for tag_detail_fragment is invalid. Received: " + tag);
      }
      case  LAYOUT_TAGITEMVIEW: {
        if ("layout/tag_item_view_0".equals(tag)) {
          return new TagItemViewBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for tag_item_view is invalid. Received: " + tag);
      }
      case  LAYOUT_TAGSLISTFRAGMENT: {
        if ("layout/tags_list_fragment_0".equals(tag)) {
          return new TagsListFragmentBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for tags_list_fragment is invalid. Received: " + tag);
      }
      // Internal number 62 is the highest in the table. No case in this method uses the View[]
      // constructor.
      case  LAYOUT_TIMERCONFIRMATIONFRAGMENT: {
        if ("layout/timer_confirmation_fragment_0".equals(tag)) {
          return new TimerConfirmationFragmentBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for timer_confirmation_fragment is invalid. Received: " + tag);
      }
    }
    // Reached for any number from 1 to 50 or any number not registered, though getDataBinder never
    // sends 1 to 50 here.
    return null;
  }

  /**
   * Resolves a single-root layout in three steps: look up the internal number, demand a non-null
   * tag on the root view, then pick the switch method by block. A resource id not in the table
   * returns null without reading the view. A registered id with a tag for some other layout throws
   * IllegalArgumentException from the switch method.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // For an unregistered resource id SparseIntArray.get falls back to 0, the same value used as
    // the absent marker in the check below.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // Every registered layout maps to 1 or more, so 0 means layoutId is not one of this module's
    // layouts and control skips to the final null. The view is not touched in that case, so its
    // tag may be missing.
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // A missing tag is reported before dispatch, so the switch methods never receive null. Their
      // equals checks then only separate a matching tag from a mismatched one.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Integer division groups internal numbers into blocks of fifty: 1 to 50 give 0 and 51 to
      // 100 give 1. With 62 layouts only these two blocks occur. A quotient of 2 or more matches
      // no case and the method returns null.
      switch ((localizedLayoutId - 1) / 50) {
        case 0: {
          return internalGetViewDataBinding0(component, view, localizedLayoutId, tag);
        }
        case 1: {
          return internalGetViewDataBinding1(component, view, localizedLayoutId, tag);
        }
      }
    }
    // Null here means this mapper has no binding for layoutId.
    return null;
  }

  /**
   * Builds bindings for layouts whose binding classes accept several root views. Only
   * empty_view_sdk_ui_layout and layout_floor_changer have cases. Any other registered layout
   * passes the lookup and tag check, then falls through to null. The tag comes from the first view
   * only, and the whole array is handed to the constructor.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // A null or empty array returns null before any lookup, so views[0] below always exists.
    if(views == null || views.length == 0) {
      return null;
    }
    // Uses the same resource-to-internal-number table as the single-view overload, so the two stay
    // in step when a layout is added.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // Only views[0] is inspected; tags on the remaining roots are not checked here.
      final Object tag = views[0].getTag();
      if(tag == null) {
        // Same message and exception type as the single-view overload when the tag is null.
        throw new RuntimeException("view must have a tag");
      }
      // Switches on the internal number directly, without block splitting, because only two cases
      // exist and both sit in the first block.
      switch(localizedLayoutId) {
        case  LAYOUT_EMPTYVIEWSDKUILAYOUT: {
          if ("layout/empty_view_sdk_ui_layout_0".equals(tag)) {
            // The caller's array goes in as given, unlike the single-view path, which wraps one
            // view.
            return new EmptyViewSdkUiLayoutBindingImpl(component, views);
          }
          throw new IllegalArgumentException("The tag for empty_view_sdk_ui_layout is invalid. Received: " + tag);
        }
        case  LAYOUT_LAYOUTFLOORCHANGER: {
          if ("layout/layout_floor_changer_0".equals(tag)) {
            // Builds the floor changer binding from all supplied roots once the first root's tag
            // matches.
            return new LayoutFloorChangerBindingImpl(component, views);
          }
          throw new IllegalArgumentException("The tag for layout_floor_changer is invalid. Received: " + tag);
        }
      }
    }
    // Reached for unregistered ids and for registered layouts that have no multi-root case.
    return null;
  }

  /**
   * Reverse lookup from a root-view tag string to its R.layout id. A null tag returns 0 before the
   * map is touched, and an unknown tag also returns 0. For example, layout/tag_creation_0 yields
   * R.layout.tag_creation.
   */
  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    // HashMap.get returns null for an unknown key. Assigning that straight to an int would throw
    // on unboxing, hence the Integer and the null test below.
    Integer layoutId = LayoutIdMap.LAYOUT_IDS_BY_TAG.get(tag);
    // 0 serves as "no layout", matching the absent value used by INTERNAL_LAYOUT_ID_LOOKUP.
    return layoutId == null ? 0 : layoutId;
  }

  /**
   * Returns the property name registered for a numeric binding id; for example 8 gives viewModel.
   * SparseArray.get returns null for ids not in BrIdNames, such as 9 or any negative number.
   */
  @Override
  public String convertBrIdToString(int localId) {
    return BrIdNames.NAMES_BY_BR_ID.get(localId);
  }

  /**
   * Lists other mappers to be consulted alongside this one: the androidx base adapters mapper and
   * the com.calvitia.map module's mapper. Each call builds a new list holding new instances of
   * both.
   */
  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(2);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    result.add(new com.calvitia.map.DataBinderMapperImpl());
    return result;
  }

  /**
   * Holds the tag-to-resource-id table for getLayoutId. Keys must equal, character for character,
   * the literals the switch cases compare against. Values must be the same resource ids registered
   * in INTERNAL_LAYOUT_ID_LOOKUP, so that a layout id found from a tag is one getDataBinder
   * accepts.
   */
  static final class LayoutIdMap {
    /**
     * Sized with the layout count of 62.
     */
    static final HashMap<String, Integer> LAYOUT_IDS_BY_TAG = new HashMap<String, Integer>(62);

    static {
      // Filled in the nested class's own static initializer. By Java class-initialisation rules
      // this runs the first time LAYOUT_IDS_BY_TAG is used, as getLayoutId does, not when the
      // outer class loads.
      LAYOUT_IDS_BY_TAG.put("layout/arbitrary_location_fragment_0", R.layout.arbitrary_location_fragment);
      LAYOUT_IDS_BY_TAG.put("layout/choose_entity_in_a_building_dialog_fragment_0", R.layout.choose_entity_in_a_building_dialog_fragment);
      LAYOUT_IDS_BY_TAG.put("layout/empty_view_sdk_ui_layout_0", R.layout.empty_view_sdk_ui_layout);
      LAYOUT_IDS_BY_TAG.put("layout/entity_detail_fragment_0", R.layout.entity_detail_fragment);
      LAYOUT_IDS_BY_TAG.put("layout/floor_chooser_dialog_0", R.layout.floor_chooser_dialog);
      LAYOUT_IDS_BY_TAG.put("layout/floor_chooser_option_item_0", R.layout.floor_chooser_option_item);
      LAYOUT_IDS_BY_TAG.put("layout/fragment_delete_data_0", R.layout.fragment_delete_data);
      LAYOUT_IDS_BY_TAG.put("layout/item_view_alerts_map_0", R.layout.item_view_alerts_map);
      LAYOUT_IDS_BY_TAG.put("layout/layout_floating_popup_0", R.layout.layout_floating_popup);
      LAYOUT_IDS_BY_TAG.put("layout/layout_floor_changer_0", R.layout.layout_floor_changer);
      LAYOUT_IDS_BY_TAG.put("layout/layout_map_themes_popup_0", R.layout.layout_map_themes_popup);
      LAYOUT_IDS_BY_TAG.put("layout/layout_selected_entity_fragment_0", R.layout.layout_selected_entity_fragment);
      LAYOUT_IDS_BY_TAG.put("layout/layout_selected_entity_fragment_with_cover_0", R.layout.layout_selected_entity_fragment_with_cover);
      LAYOUT_IDS_BY_TAG.put("layout/layout_view_alerts_0", R.layout.layout_view_alerts);
      LAYOUT_IDS_BY_TAG.put("layout/location_chooser_dialog_0", R.layout.location_chooser_dialog);
      LAYOUT_IDS_BY_TAG.put("layout/location_chooser_option_item_0", R.layout.location_chooser_option_item);
      LAYOUT_IDS_BY_TAG.put("layout/map_building_info_fragment_0", R.layout.map_building_info_fragment);
      LAYOUT_IDS_BY_TAG.put("layout/map_floor_selector_item_0", R.layout.map_floor_selector_item);
      LAYOUT_IDS_BY_TAG.put("layout/map_fragment_0", R.layout.map_fragment);
      LAYOUT_IDS_BY_TAG.put("layout/map_itinerary_decoration_item_0", R.layout.map_itinerary_decoration_item);
      LAYOUT_IDS_BY_TAG.put("layout/map_itinerary_destination_item_0", R.layout.map_itinerary_destination_item);
      LAYOUT_IDS_BY_TAG.put("layout/map_itinerary_fragment_0", R.layout.map_itinerary_fragment);
      LAYOUT_IDS_BY_TAG.put("layout/map_overlay_detail_fragment_0", R.layout.map_overlay_detail_fragment);
      LAYOUT_IDS_BY_TAG.put("layout/map_positioning_unavailable_dialog_0", R.layout.map_positioning_unavailable_dialog);
      LAYOUT_IDS_BY_TAG.put("layout/map_property_info_fragment_0", R.layout.map_property_info_fragment);
      LAYOUT_IDS_BY_TAG.put("layout/map_route_options_fragment_0", R.layout.map_route_options_fragment);
      LAYOUT_IDS_BY_TAG.put("layout/map_route_preview_bottom_fragment_0", R.layout.map_route_preview_bottom_fragment);
      LAYOUT_IDS_BY_TAG.put("layout/map_route_preview_fragment_0", R.layout.map_route_preview_fragment);
      LAYOUT_IDS_BY_TAG.put("layout/map_selected_unknown_fragment_0", R.layout.map_selected_unknown_fragment);
      LAYOUT_IDS_BY_TAG.put("layout/map_top_notification_fragment_0", R.layout.map_top_notification_fragment);
      LAYOUT_IDS_BY_TAG.put("layout/map_wayfinding_fragment_0", R.layout.map_wayfinding_fragment);
      // Shown as a trace: the tag layout/calvitia_map_activity_0 leads to
      // R.layout.calvitia_map_activity, which INTERNAL_LAYOUT_ID_LOOKUP maps to 32.
      LAYOUT_IDS_BY_TAG.put("layout/calvitia_map_activity_0", R.layout.calvitia_map_activity);
      LAYOUT_IDS_BY_TAG.put("layout/calvitia_notify_dialog_fragment_0", R.layout.calvitia_notify_dialog_fragment);
      LAYOUT_IDS_BY_TAG.put("layout/calvitia_notify_dialog_fragment_new_0", R.layout.calvitia_notify_dialog_fragment_new);
      LAYOUT_IDS_BY_TAG.put("layout/multi_locations_searchable_dialog_fragment_0", R.layout.multi_locations_searchable_dialog_fragment);
      LAYOUT_IDS_BY_TAG.put("layout/navigation_mode_bottom_fragment_0", R.layout.navigation_mode_bottom_fragment);
      LAYOUT_IDS_BY_TAG.put("layout/navigation_mode_fragment_0", R.layout.navigation_mode_fragment);
      LAYOUT_IDS_BY_TAG.put("layout/navigation_mode_top_fragment_0", R.layout.navigation_mode_top_fragment);
      LAYOUT_IDS_BY_TAG.put("layout/route_element_0", R.layout.route_element);
      LAYOUT_IDS_BY_TAG.put("layout/route_preview_top_fragment_0", R.layout.route_preview_top_fragment);
      LAYOUT_IDS_BY_TAG.put("layout/route_preview_top_fragment_item_view_0", R.layout.route_preview_top_fragment_item_view);
      LAYOUT_IDS_BY_TAG.put("layout/search_dialog_fragment_0", R.layout.search_dialog_fragment);
      LAYOUT_IDS_BY_TAG.put("layout/search_entity_multi_locations_itemview_0", R.layout.search_entity_multi_locations_itemview);
      LAYOUT_IDS_BY_TAG.put("layout/search_fragment_ui_0", R.layout.search_fragment_ui);
      LAYOUT_IDS_BY_TAG.put("layout/search_result_item_header_view_0", R.layout.search_result_item_header_view);
      LAYOUT_IDS_BY_TAG.put("layout/search_result_item_view_0", R.layout.search_result_item_view);
      LAYOUT_IDS_BY_TAG.put("layout/search_result_sample_item_header_view_0", R.layout.search_result_sample_item_header_view);
      LAYOUT_IDS_BY_TAG.put("layout/search_result_sample_recent_or_popular_item_view_0", R.layout.search_result_sample_recent_or_popular_item_view);
      LAYOUT_IDS_BY_TAG.put("layout/searchables_fragment_0", R.layout.searchables_fragment);
      LAYOUT_IDS_BY_TAG.put("layout/searchables_item_0", R.layout.searchables_item);
      LAYOUT_IDS_BY_TAG.put("layout/searchables_item_child_0", R.layout.searchables_item_child);
      LAYOUT_IDS_BY_TAG.put("layout/searchables_item_group_with_children_0", R.layout.searchables_item_group_with_children);
      LAYOUT_IDS_BY_TAG.put("layout/searchables_item_group_without_children_0", R.layout.searchables_item_group_without_children);
      LAYOUT_IDS_BY_TAG.put("layout/steps_details_element_0", R.layout.steps_details_element);
      LAYOUT_IDS_BY_TAG.put("layout/steps_fragment_0", R.layout.steps_fragment);
      LAYOUT_IDS_BY_TAG.put("layout/steps_header_element_0", R.layout.steps_header_element);
      LAYOUT_IDS_BY_TAG.put("layout/tag_container_0", R.layout.tag_container);
      LAYOUT_IDS_BY_TAG.put("layout/tag_creation_0", R.layout.tag_creation);
      LAYOUT_IDS_BY_TAG.put("layout/tag_detail_fragment_0", R.layout.tag_detail_fragment);
      LAYOUT_IDS_BY_TAG.put("layout/tag_item_view_0", R.layout.tag_item_view);
      LAYOUT_IDS_BY_TAG.put("layout/tags_list_fragment_0", R.layout.tags_list_fragment);
      // The last of 62 keys, matching the last registration in INTERNAL_LAYOUT_ID_LOOKUP.
      LAYOUT_IDS_BY_TAG.put("layout/timer_confirmation_fragment_0", R.layout.timer_confirmation_fragment);
    }
  }

  /**
   * Maps numeric binding property ids to their names for convertBrIdToString. Ids run densely from
   * 0 to 8, and like LayoutIdMap the table is filled once in a static initializer.
   */
  static final class BrIdNames {
    /**
     * SparseArray keys on a primitive int, so lookups box nothing. Its capacity of 9 equals the
     * number of entries below.
     */
    static final SparseArray<String> NAMES_BY_BR_ID = new SparseArray<String>(9);

    static {
      // Id 0 is registered as _all, so convertBrIdToString(0) returns that name rather than null.
      NAMES_BY_BR_ID.put(0, "_all");
      NAMES_BY_BR_ID.put(1, "adapter");
      NAMES_BY_BR_ID.put(2, "buildingInfo");
      NAMES_BY_BR_ID.put(3, "distance");
      NAMES_BY_BR_ID.put(4, "distanceTime");
      NAMES_BY_BR_ID.put(5, "listener");
      NAMES_BY_BR_ID.put(6, "navgraph");
      NAMES_BY_BR_ID.put(7, "selectedRoute");
      // 8 is the highest registered id; any larger id returns null from convertBrIdToString.
      NAMES_BY_BR_ID.put(8, "viewModel");
    }
  }
}
