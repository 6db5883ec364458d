package com.calvitia.corepositioning.cppObjects.swig;

/** The core asks the user to confirm a move from one zone (floor) to another. */
public class ZoneChangeConfirmationRequest {
    private final Zone prevZone;
    private final Zone newZone;

    public ZoneChangeConfirmationRequest(Zone prevZone, Zone newZone) {
        this.prevZone = prevZone;
        this.newZone = newZone;
    }

    public Zone getPrevZone() {
        return prevZone;
    }

    public Zone getNewZone() {
        return newZone;
    }
}
