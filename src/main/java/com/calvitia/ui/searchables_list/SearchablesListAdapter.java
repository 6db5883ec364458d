/*
 * Turns a list of ISearchable results into an expandable RecyclerView list. createDataItems builds
 * one ExpandableGroupData per searchable, and that group has one BuildingInfoData child per entity
 * zone, each described by floor and building names looked up through CoreApi. The adapter picks a
 * group layout by child count: several zones get a collapsible header with child rows, and one
 * zone gets a single row with a View button. Row clicks, including expand requests, are passed to
 * the Listener, which decides whether to call toggleGroup. hideNearestButton reaches only group
 * holders created after the call.
 */
package com.calvitia.ui.searchables_list;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.calvitia.positioning.CoreApi;
import com.calvitia.positioning.coreObjects.BuildingInfo;
import com.calvitia.positioning.coreObjects.EntityZone;
import com.calvitia.positioning.coreObjects.FloorInfo;
import com.calvitia.positioning.coreObjects.ISearchable;
import com.calvitia.positioning.coreObjects.PropertyInfo;
import com.calvitia.ui.R;
import com.calvitia.ui.databinding.SearchablesItemChildBinding;
import com.calvitia.ui.databinding.SearchablesItemGroupWithChildrenBinding;
import com.calvitia.ui.databinding.SearchablesItemGroupWithoutChildrenBinding;
import com.calvitia.ui.utils.GlideUtils;
import com.thoughtbot.expandablerecyclerview.ExpandableRecyclerViewAdapter;
import com.thoughtbot.expandablerecyclerview.MultiTypeExpandableRecyclerViewAdapter;
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;
import com.thoughtbot.expandablerecyclerview.models.ExpandableListPosition;
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class SearchablesListAdapter extends MultiTypeExpandableRecyclerViewAdapter<GroupViewHolder, SearchablesListAdapter.ChildViewHolder> {

    /**
     * The three view types must stay distinct so that isGroup and isChild can classify every type
     * the adapter returns.
     */
    private static final int GROUP_WITH_CHILDREN_VIEW_TYPE = 11;
    private static final int GROUP_WITHOUT_CHILDREN_VIEW_TYPE = 12;
    private static final int CHILD_VIEW_TYPE = 13;

    private final Listener listener;

    /**
     * Copied into each group-with-children holder when it is created, so holders that already
     * exist keep the value they had.
     */
    private boolean nearestButtonHidden = false;

    /**
     * Each group must hold at least one child, or getGroupViewType throws when that group is
     * shown.
     */
    public SearchablesListAdapter(List<ExpandableGroupData> groups,
                                  Listener listener) {
        super(groups);
        this.listener = listener;
    }

    @Override
    public boolean isGroup(int viewType) {
        return (viewType == GROUP_WITH_CHILDREN_VIEW_TYPE) || (viewType == GROUP_WITHOUT_CHILDREN_VIEW_TYPE);
    }

    @Override
    public boolean isChild(int viewType) {
        return (viewType == CHILD_VIEW_TYPE);
    }

    /**
     * Grouping by the property:building key means each key's ids are parsed and its PropertyInfo
     * fetched once. Within a key, every searchable still becomes its own group. For example, three
     * searchables in property 4, building 2 and one in building 7 give keys "4:2" and "4:7" and
     * four groups. Groups come out in the map's key order, which need not match the input order.
     */
    public static List<ExpandableGroupData> createDataItems(List<? extends ISearchable> searchables, CoreApi api) {
        Map<String, List<ISearchable>> groups = searchables.stream().collect(Collectors.groupingBy(SearchablesListAdapter::groupKey));
        List<ExpandableGroupData> items = new ArrayList<>();
        groups.forEach((groupId, searchablesList) -> addExpandableGroups(api, items, groupId, searchablesList));
        return items;
    }

    /**
     * Expands or collapses the group and tells, as toggleGroup(int) does, whether it was expanded; a
     * group not in this adapter is left alone (false). expandablerecyclerview 1.0 toggles a group
     * by its flat position only, so the position is worked out here.
     */
    public boolean toggleGroup(ExpandableGroup group) {
        // When the group is not found, for example a group from an older data list, indexOf gives
        // -1 and nothing is toggled.
        int groupIndex = expandableList.groups.indexOf(group);
        if (groupIndex < 0) {
            return false;
        }
        // A GROUP position has no child, so the child index is -1. The flat index counts the
        // visible rows before the group. If group 0 is expanded with three children and group 1 is
        // collapsed, group 2 sits at flat position 5.
        ExpandableListPosition position = ExpandableListPosition.obtain(ExpandableListPosition.GROUP, groupIndex, -1, -1);
        int flatPosition = expandableList.getFlattenedGroupIndex(position);
        // The position object comes from a pool, so it is returned once the index has been read
        // and must not be touched afterwards.
        position.recycle();
        return toggleGroup(flatPosition);
    }

    public void hideNearestButton() {
        nearestButtonHidden = true;
    }

    /**
     * addExpandableGroups splits this key back on the colon and parses both parts, so both ids
     * must print as plain integers.
     */
    private static String groupKey(ISearchable searchable) {
        return searchable.getPropertyId() + ":" + searchable.getBuildingId();
    }

    private static void addExpandableGroups(CoreApi coreApi,
                                            List<ExpandableGroupData> items,
                                            String groupId,
                                            List<ISearchable> searchablesList) {
        String propertyIdString = groupId.split(":")[0];
        String buildingIdString = groupId.split(":")[1];
        // Integer.parseInt throws NumberFormatException when a part is not an integer.
        int propertyId = Integer.parseInt(propertyIdString);
        int buildingId = Integer.parseInt(buildingIdString);
        // A missing property leaves every building and floor lookup below null, so each child
        // falls back to the searchable's name.
        PropertyInfo property = coreApi.propertyManager().getInfo(propertyId);
        BuildingInfo buildingInfo = property == null ? null : property.getBuildingInfos().get(buildingId);
        String buildingLongName = buildingInfo != null ? buildingInfo.getLongName() : "";
        // Children follow the order in which getEntityZones returns the zones.
        for (ISearchable searchable : searchablesList) {
            List<BuildingInfoData> childItems = new ArrayList<>();
            for (EntityZone entityZone : searchable.getEntityZones()) {
                // A searchable may stand in several buildings: each zone is described by its own.
                buildingInfo = property == null ? null : property.getBuildingInfos().get(entityZone.getBuildingId());
                buildingLongName = buildingInfo != null ? buildingInfo.getLongName() : "";
                FloorInfo floorInfo = buildingInfo != null ? buildingInfo.getFloorInfo(entityZone.getFloorId()) : null;
                // The floor's long name is preferred, and its short name is used when the long one
                // is empty. With no floor info the name is empty.
                String floorName = floorInfo != null ? !TextUtils.isEmpty(floorInfo.getLongName()) ? floorInfo.getLongName() : floorInfo.getShortName() : "";
                // Floor long name Level 2 in building North Wing gives "Level 2, North Wing". The
                // building name is appended only to a non-empty floor name, so a building never
                // appears on its own.
                if (!TextUtils.isEmpty(buildingLongName) && !TextUtils.isEmpty(floorName))
                    floorName += ", " + buildingLongName;
                // Falling back to the searchable's name keeps the description from being empty,
                // unless that name is empty too.
                if (TextUtils.isEmpty(floorName))
                    floorName = searchable.getName();
                // The zone's own ids are stored, not the ones parsed from the key, so View and
                // Choose act on the zone's actual building and floor.
                childItems.add(
                        new BuildingInfoData(
                                entityZone.getPropertyId(),
                                entityZone.getBuildingId(),
                                entityZone.getFloorId(),
                                entityZone.getEntityId(),
                                floorName
                        )
                );
            }
            // A searchable with no zones gets an empty child list, which getGroupViewType later
            // rejects.
            items.add(
                    new ExpandableGroupData(searchable, childItems)
            );
        }
    }

    @Override
    public int getGroupViewType(int flatPosition, ExpandableGroup group) {
        // Two or more children get the expandable header, and exactly one gets the flat row. An
        // empty group throws instead of being drawn.
        if (group.getItemCount() > 1)
            return GROUP_WITH_CHILDREN_VIEW_TYPE;
        else if (group.getItemCount() == 1) {
            return GROUP_WITHOUT_CHILDREN_VIEW_TYPE;
        } else {
            throw new IllegalStateException("no items in this group");
        }
    }

    @Override
    public GroupViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        ViewDataBinding binding;
        switch (viewType) {
            case GROUP_WITH_CHILDREN_VIEW_TYPE:
                binding = DataBindingUtil.inflate(
                        inflater,
                        R.layout.searchables_item_group_with_children,
                        parent,
                        false
                );
                // Because nearestButtonHidden is captured here, a recycled holder keeps the value
                // it had when it was inflated.
                return new GroupWithChildrenViewHolder((SearchablesItemGroupWithChildrenBinding) binding, listener, nearestButtonHidden);
            case GROUP_WITHOUT_CHILDREN_VIEW_TYPE:
                binding = DataBindingUtil.inflate(
                        inflater,
                        R.layout.searchables_item_group_without_children,
                        parent,
                        false
                );
                return new EmptyGroupViewHolder((SearchablesItemGroupWithoutChildrenBinding) binding, listener);
            default:
                throw new IllegalArgumentException("Invalid viewType");
        }
    }

    @Override
    public void onBindGroupViewHolder(GroupViewHolder holder,
                                      int flatPosition,
                                      ExpandableGroup group) {
        // The type is recomputed from the position so that the cast matches the holder created for
        // the same type. Any other type is left unbound.
        int viewType = getItemViewType(flatPosition);
        switch (viewType) {
            case GROUP_WITH_CHILDREN_VIEW_TYPE:
                ((GroupWithChildrenViewHolder) holder).bind((ExpandableGroupData) group);
                break;
            case GROUP_WITHOUT_CHILDREN_VIEW_TYPE:
                ((EmptyGroupViewHolder) holder).bind((ExpandableGroupData) group);
                break;
        }
    }

    @Override
    public ChildViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        SearchablesItemChildBinding binding = DataBindingUtil.inflate(
                inflater,
                R.layout.searchables_item_child,
                parent,
                false
        );
        return new SearchablesListAdapter.ChildViewHolder(binding, listener);
    }

    @Override
    public void onBindChildViewHolder(ChildViewHolder holder, int flatPosition, ExpandableGroup group, int childIndex) {
        ExpandableGroupData expandableGroup = (ExpandableGroupData) group;
        // childIndex indexes the group's BuildingInfoData list in the order addExpandableGroups
        // built it.
        BuildingInfoData child = expandableGroup.getItems().get(childIndex);
        holder.bind(child, expandableGroup.searchable);
    }

    @Override
    public int getChildViewType(int flatPosition, ExpandableGroup expandableGroup, int childIndex) {
        // Every child shares one layout. The choice between Choose and View is made when the row
        // is bound.
        return CHILD_VIEW_TYPE;
    }

    public static class ChildViewHolder extends com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder {

        private final SearchablesItemChildBinding binding;
        private final Listener listener;

        ChildViewHolder(SearchablesItemChildBinding binding,
                        Listener listener) {
            super(binding.getRoot());
            this.binding = binding;
            this.listener = listener;
        }

        /**
         * Click listeners are set on every bind because a recycled holder would otherwise keep the
         * callback of an earlier child.
         */
        public void bind(BuildingInfoData data, ISearchable searchable) {
            binding.exploreItemTitle.setText(data.description);
            // An entityId of -1 marks a zone with no single entity. Such a row offers Choose,
            // which reports the searchable and its building. Any other id offers View, which
            // reports all four ids.
            boolean isChoose = data.entityId == -1;
            if (isChoose) {
                binding.btnAction.setText(R.string.choose);
                binding.btnAction.setOnClickListener(v -> onChooseClick(searchable, data, v));
            } else {
                binding.btnAction.setText(R.string.view);
                binding.btnAction.setOnClickListener(v -> onViewClick(data, v));
            }
        }

        private void onChooseClick(ISearchable searchable, BuildingInfoData data, View v) {
            if (listener != null)
                listener.onChooseClicked(searchable, data.buildingId);
        }

        private void onViewClick(BuildingInfoData data, View v) {
            if (listener != null)
                listener.onViewClicked(data.propertyId, data.buildingId, data.floorId, data.entityId);
        }

    }

    public static class GroupWithChildrenViewHolder extends GroupViewHolder {

        private final SearchablesItemGroupWithChildrenBinding binding;
        private final Listener listener;
        private final boolean nearestHidden;

        GroupWithChildrenViewHolder(SearchablesItemGroupWithChildrenBinding binding,
                                    Listener listener, boolean nearestHidden) {
            super(binding.getRoot());
            this.binding = binding;
            this.listener = listener;
            this.nearestHidden = nearestHidden;
        }

        public void bind(ExpandableGroupData data) {
            ISearchable searchable = data.searchable;
            binding.exploreItemTitle.setText(searchable.getName());
            GlideUtils.loadImageUrl(binding.exploreItemLogo,
                    searchable.getIconUrl(),
                    R.drawable.no_internet_drawable);
            // Each zone yields one child and this layout is used only for groups with more than
            // one child, so the label normally reads as multiple locations.
            if (searchable.getEntityZones().size() > 1) {
                binding.exploreItemBuilding.setText(binding.exploreItemBuilding.getContext().getString(R.string.multiple_locations));
            }
            // Hidden Nearest buttons get no click listener.
            if (nearestHidden) {
                binding.btnNearest.setVisibility(View.GONE);
            } else {
                binding.btnNearest.setVisibility(View.VISIBLE);
                binding.btnNearest.setOnClickListener(v -> onNearestClick(data, v));
            }
            // getBindingAdapter returns null while the holder is not attached to an adapter. In
            // that case the checkbox keeps its previous state.
            ExpandableRecyclerViewAdapter adapter = (ExpandableRecyclerViewAdapter) getBindingAdapter();
            if (adapter != null)
                binding.cbChoose.setChecked(adapter.isGroupExpanded(data));
            // Nothing here expands or collapses the group; that is left to the listener.
            binding.cbChoose.setOnClickListener(v -> onExpandClick(data, v));

        }

        private void onNearestClick(ExpandableGroupData data, View v) {
            if (listener != null)
                listener.onNearestClicked(data.searchable);
        }

        /**
         * The checkbox has already flipped when this runs, so true asks for expansion and false
         * for collapse.
         */
        private void onExpandClick(ExpandableGroupData data, View v) {
            if (listener != null)
                listener.expandGroup(data, binding.cbChoose.isChecked());
        }
    }

    public static class EmptyGroupViewHolder extends GroupViewHolder {

        private final SearchablesItemGroupWithoutChildrenBinding binding;
        private final Listener listener;

        public EmptyGroupViewHolder(SearchablesItemGroupWithoutChildrenBinding binding, Listener listener) {
            super(binding.getRoot());
            this.binding = binding;
            this.listener = listener;
        }

        public void bind(ExpandableGroupData data) {
            ISearchable searchable = data.searchable;
            // Only the first zone is read. This holder serves groups with exactly one child, and
            // that means exactly one zone.
            EntityZone entityZone = searchable.getEntityZones().iterator().next();
            int propertyId = entityZone.getPropertyId();
            int buildingId = entityZone.getBuildingId();
            int floorId = entityZone.getFloorId();
            int entityId = entityZone.getEntityId();
            // The description is taken from the child already built, so this row shows the same
            // floor and building text a child row would.
            String description = data.getItems().get(0).description;
            // Any click listener on the whole row is cleared, so only btnView responds.
            binding.getRoot().setOnClickListener(null);
            binding.exploreItemTitle.setText(searchable.getName());
            GlideUtils.loadImageUrl(binding.exploreItemLogo,
                    searchable.getIconUrl(),
                    R.drawable.no_internet_drawable);
            binding.exploreItemBuilding.setText(description);
            // Unlike child rows, this row has no -1 check, so its single zone is always offered
            // through View.
            binding.btnView.setOnClickListener(v -> onViewClick(propertyId, buildingId, entityId, floorId, v));
        }

        /**
         * Parameters arrive as entityId then floorId and leave as floorId then entityId, matching
         * the Listener signature. The call in bind uses this method's order.
         */
        private void onViewClick(int propertyId, int buildingId, int entityId, int floorId, View v) {
            if (listener != null)
                listener.onViewClicked(propertyId, buildingId, floorId, entityId);
        }
    }

    public static class ExpandableGroupData extends ExpandableGroup<BuildingInfoData> {

        /**
         * Holders read the icon, name and zones from this field, and getSearchEntity exposes it to
         * listeners.
         */
        private final ISearchable searchable;

        public ExpandableGroupData(ISearchable searchable, List<BuildingInfoData> items) {
            // The searchable's name becomes the group title.
            super(searchable.getName(), items);
            this.searchable = searchable;
        }

        public ISearchable getSearchEntity() {
            return searchable;
        }
    }

    public static class BuildingInfoData implements Parcelable {

        /**
         * description is the display text built in addExpandableGroups. An entityId of -1 makes
         * the child row offer Choose instead of View.
         */
        public String description;
        public int propertyId;
        public int buildingId;
        public int floorId;
        public int entityId;

        public BuildingInfoData(int propertyId,
                                int buildingId,
                                int floorId,
                                int entityId,
                                String description) {
            this.description = description;
            this.propertyId = propertyId;
            this.buildingId = buildingId;
            this.floorId = floorId;
            this.entityId = entityId;
        }

        /**
         * Fields are read in the exact order writeToParcel writes them. Changing one side without
         * the other shifts every later field.
         */
        protected BuildingInfoData(Parcel in) {
            description = in.readString();
            propertyId = in.readInt();
            buildingId = in.readInt();
            floorId = in.readInt();
            entityId = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(description);
            dest.writeInt(propertyId);
            dest.writeInt(buildingId);
            dest.writeInt(floorId);
            dest.writeInt(entityId);
        }

        @Override
        public int describeContents() {
            // No file descriptors are carried, so no content flags are set.
            return 0;
        }

        /**
         * Parcelable requires this creator so that Android can rebuild single instances and arrays
         * from a Parcel.
         */
        public static final Creator<BuildingInfoData> CREATOR = new Creator<BuildingInfoData>() {
            @Override
            public BuildingInfoData createFromParcel(Parcel in) {
                return new BuildingInfoData(in);
            }

            @Override
            public BuildingInfoData[] newArray(int size) {
                return new BuildingInfoData[size];
            }
        };

        @Override
        public String toString() {
            return "BuildingInfoData{" +
                    "description='" + description + '\'' +
                    ", propertyId=" + propertyId +
                    ", buildingId=" + buildingId +
                    ", floorId=" + floorId +
                    ", entityId=" + entityId +
                    '}';
        }
    }

    /**
     * Receives every user action from the list. The holders skip these calls when the listener is
     * null.
     */
    public interface Listener {
        /**
         * isExpand is the checkbox state after the click. The adapter never changes expansion on
         * its own.
         */
        void expandGroup(ExpandableGroupData data, boolean isExpand);

        void onChooseClicked(ISearchable searchable, int buildingId);

        void onViewClicked(int propertyId, int buildingId, int floorId, int entityId);

        void onNearestClicked(ISearchable searchable);
    }

}
