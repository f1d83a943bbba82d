package com.pelravik.flink.connector.cls.source.enumerator;

/**
 * Whether a split has been handed to a reader. The status code is what the checkpoint stores.
 */
public enum AssignmentStatus {
    ASSIGNED(0),
    UNASSIGNED(1);

    private final int statusCode;

    AssignmentStatus(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public static AssignmentStatus ofStatusCode(int statusCode) {
        for (AssignmentStatus status : values()) {
            if (status.statusCode == statusCode) {
                return status;
            }
        }
        throw new IllegalArgumentException("Unknown assignment status code: " + statusCode);
    }
}
