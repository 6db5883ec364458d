/*
 * Carries one action kind with a from and a to integer, all three set by the constructor and
 * exposed read-only, and prints them in toString.
 */
package com.calvitia.ui.models.beans.map;

public class ItineraryActionNotification {
    private Type type;
    private int from;
    private int to;

    public ItineraryActionNotification(Type type, int from, int to) {
        this.type = type;
        this.from = from;
        this.to = to;
    }

    public Type getType() {
        return type;
    }

    public int getFrom() {
        return from;
    }

    public int getTo() {
        return to;
    }

    @Override
    public String toString() {
        return "ItineraryActionNotification{" + "type=" + type + ", from=" + from + ", to=" + to + '}';
    }

    /**
     * The class attaches no meaning of its own to from and to for any of these kinds.
     */
    public enum Type {
        ADD,
        CHANGED,
        REMOVE,
        MOVE,
        SWIPED
    }
}
