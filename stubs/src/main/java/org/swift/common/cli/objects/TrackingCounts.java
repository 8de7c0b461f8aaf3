// Replacement of the outside CLI library, written for this project from the calls its code makes.
package org.swift.common.cli.objects;

/**
 * Counts the action lines of a run that succeeded and failed.
 */
public class TrackingCounts {
    protected int good;
    protected int bad;

    public void addGood() {
        good++;
    }

    public void addBad() {
        bad++;
    }

    public boolean noBad() {
        return bad == 0;
    }

    public int getGood() {
        return good;
    }

    public int getBad() {
        return bad;
    }
}
