package com.calvitia.corepositioning.cppObjects.swig;

/** The user's answer to a zone change request: the zone confirmed, or the zone kept when the timer ran out. */
public class ZoneChangeConfirmationResponse {
    private Zone confirmedZone;
    private Zone timerElapsedZone;

    public Zone getConfirmedZone() {
        return confirmedZone;
    }

    public void setConfirmedZone(Zone confirmedZone) {
        this.confirmedZone = confirmedZone;
    }

    public Zone getTimerElapsedZone() {
        return timerElapsedZone;
    }

    public void setTimerElapsedZone(Zone timerElapsedZone) {
        this.timerElapsedZone = timerElapsedZone;
    }
}
