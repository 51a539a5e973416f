/*
 * Field-only value object with no methods; whoever builds it fills every field directly.
 */
package com.belvira.phonestack.model;

/**
 * One finished group in the user's history.
 */
public class HistoryInfo {
    /**
     * Epoch milliseconds.
     */
    public long startDate;
    /**
     * In milliseconds.
     */
    public long elapsedTime;
    public int participantCount;
    public boolean isWinner;
}
