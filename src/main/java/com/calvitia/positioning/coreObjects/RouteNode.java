/*
 * Turns one core route node into what the user sees: the remaining walk to it and a localized
 * instruction with an icon. It reads shared state from its owning Route: the metres walked, the
 * start name, the destinations and the metadata repository. Floor and building names come from the
 * MapDataManager singleton, with metadata names preferred and generic strings as fallbacks.
 */
package com.calvitia.positioning.coreObjects;

import android.content.Context;

import com.calvitia.corepositioning.cppObjects.swig.CppBuildingInfo;
import com.calvitia.corepositioning.cppObjects.swig.CppFloorInfo;
import com.calvitia.corepositioning.cppObjects.swig.CppRouteResponse;
import com.calvitia.corepositioning.cppObjects.swig.InstructionType;
import com.calvitia.corepositioning.cppObjects.swig.MapDataManager;
import com.calvitia.positioning.R;

/** A point of a route; its key points (start, instructions, stops) carry an instruction. */
public class RouteNode {
    /** What to tell the user at a node: a text, an icon (0 for none) and, for a change of floor or building, its type. */
    public static class Instruction {
        public final String text;
        public final int drawableResId;
        /**
         * Null for the start, stops and plain continues; only the floor and building changes in
         * the switch set it.
         */
        public final InstructionType instructionType;

        Instruction(String text, int drawableResId, InstructionType instructionType) {
            this.text = text;
            this.drawableResId = drawableResId;
            this.instructionType = instructionType;
        }
    }

    private final Route route;
    final CppRouteResponse.CppRouteNode cppNode;

    RouteNode(Route route, CppRouteResponse.CppRouteNode cppNode) {
        this.route = route;
        this.cppNode = cppNode;
    }

    public int getPropertyId() {
        return cppNode.getPropertyId();
    }

    /** The routing graph's node id; negative for the points the route joins to the graph (start, stops). */
    public int getNodeId() {
        return cppNode.getNodeId();
    }

    /** The start, a stop, or a node where the user changes floor or building. */
    public boolean isKeyPoint() {
        return cppNode.isKeyPoint();
    }

    /** From the user's place along the route (its start until navigation follows the user) to this node. */
    public DistanceTime requestEstimate() {
        // The node's distance is counted from the route's start, so the walked metres are taken
        // off and clamped: a node at 120 m with 40 m walked gives 80 m, and with 150 m walked
        // gives 0 rather than -30.
        return DistanceTime.ofMetres(Math.max(0, cppNode.getDistance() - route.getWalked()));
    }

    public Instruction getInstruction(Context context) {
        // The checks run in this order, so a start or stop node is described as such even if the
        // core also gave it an instruction type.
        if (cppNode.isStart()) {
            return new Instruction(route.isStartAtUserLocation() ? context.getString(R.string.route_instruction_start)
                    : context.getString(R.string.route_instruction_start_at, route.getStartName()),
                    R.drawable.ic_route_start, null);
        }
        // The index points into the request's destination list, not the visiting order, so a
        // reordered stop still gets its own name; a negative index means the node is not a stop.
        if (cppNode.getDestinationIndex() >= 0) {
            String name = route.getDestination(cppNode.getDestinationIndex()).getName();
            return new Instruction(context.getString(R.string.route_instruction_arrive_at,
                    name != null ? name : context.getString(R.string.route_instruction_your_destination)),
                    R.drawable.ic_route_destination, null);
        }
        InstructionType type = cppNode.getInstructionType();
        // A key point with no type gets the continue text and icon 0, which means no icon.
        if (type == null) {
            return new Instruction(context.getString(R.string.route_instruction_continue), 0, null);
        }
        switch (type) {
            case ELEVATOR_UP:
                return new Instruction(context.getString(R.string.route_instruction_elevator_up, floorName(context)), R.drawable.ic_route_elevator_up, type);
            case ELEVATOR_DOWN:
                return new Instruction(context.getString(R.string.route_instruction_elevator_down, floorName(context)), R.drawable.ic_route_elevator_down, type);
            case STAIRS_UP:
                return new Instruction(context.getString(R.string.route_instruction_stairs_up, floorName(context)), R.drawable.ic_route_stairs_up, type);
            case STAIRS_DOWN:
                return new Instruction(context.getString(R.string.route_instruction_stairs_down, floorName(context)), R.drawable.ic_route_stairs_down, type);
            case ESCALATOR_UP:
                return new Instruction(context.getString(R.string.route_instruction_escalator_up, floorName(context)), R.drawable.ic_route_escalator_up, type);
            case ESCALATOR_DOWN:
                return new Instruction(context.getString(R.string.route_instruction_escalator_down, floorName(context)), R.drawable.ic_route_escalator_down, type);
            case ENTER_BUILDING:
                return new Instruction(context.getString(R.string.route_instruction_enter_building,
                        buildingName(context, cppNode.getTargetBuildingId())), R.drawable.ic_route_enter_building, type);
            // Any other type, including ones added to the enum later, is worded as leaving the
            // node's own building, not the target building.
            default:
                return new Instruction(context.getString(R.string.route_instruction_exit_building,
                        buildingName(context, cppNode.getBuildingId())), R.drawable.ic_route_exit_building, type);
        }
    }

    /** The floor the instruction leads to: its metadata name, else its number. */
    private String floorName(Context context) {
        // Names the floor the user moves to, so it looks up the target building and floor; a
        // missing building or floor gives the generic next-floor text.
        CppBuildingInfo building = MapDataManager.getInstance().getBuildingInfo(cppNode.getTargetBuildingId());
        CppFloorInfo floor = building != null ? building.getFloorInfoMap().get(cppNode.getTargetFloorId()) : null;
        if (floor == null) {
            return context.getString(R.string.route_instruction_the_next_floor);
        }
        // Without a metadata repository, or when the floor has no metadata name, the floor number
        // is shown instead.
        String name = route.metadataRepository != null ? new FloorInfo(floor, route.metadataRepository).getLongName() : null;
        return name != null ? name : context.getString(R.string.route_instruction_floor_number, floor.getFloorNumber());
    }

    private String buildingName(Context context, int buildingId) {
        CppBuildingInfo building = MapDataManager.getInstance().getBuildingInfo(buildingId);
        // The building's metadata name is used only when both the building and the repository are
        // there; otherwise the generic building text is used.
        String name = building != null && route.metadataRepository != null
                ? new BuildingInfo(route.metadataRepository, building).getLongName() : null;
        return name != null ? name : context.getString(R.string.route_instruction_the_building);
    }
}
