// Stand-in for the Carto Mobile SDK (com.carto.*), which no registry serves: how line segments join.
package com.carto.styles;

/** How the segments of a line are joined. */
public enum LineJoinType {
    LINE_JOIN_TYPE_ROUND
}
