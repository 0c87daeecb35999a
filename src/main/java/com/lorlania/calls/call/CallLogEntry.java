/*
 * One row of the call log as CallLogStore reads it back. Direction uses the service's log types:
 * 0 incoming answered, 1 outgoing, 2 missed.
 */
package com.lorlania.calls.call;

/** Immutable call-log row. */
public final class CallLogEntry {
    public final long id;
    public final String number;
    /** Saved extension name at the time of the call, or "". */
    public final String label;
    public final int direction;
    /** Epoch milliseconds. */
    public final long startTime;
    public final int durationSeconds;

    public CallLogEntry(long id, String number, String label, int direction, long startTime,
                        int durationSeconds) {
        this.id = id;
        this.number = number == null ? "" : number;
        this.label = label == null ? "" : label;
        this.direction = direction;
        this.startTime = startTime;
        this.durationSeconds = durationSeconds;
    }

    /** The label when it has one, else the number. */
    public String displayName() {
        return label.trim().isEmpty() ? number : label;
    }
}
