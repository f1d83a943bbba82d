/*
 * Pairs a split with its assignment status. The enumerator state holds a set of these pairs, and
 * the state serializer writes each one as split bytes followed by a status code.
 */
package com.pelravik.flink.connector.cls.source.enumerator;

import com.pelravik.flink.connector.cls.source.split.ClsSourceSplit;

public class SplitAndAssignmentStatus {
    private final ClsSourceSplit split;
    private final AssignmentStatus assignmentStatus;

    public SplitAndAssignmentStatus(ClsSourceSplit split, AssignmentStatus assignStatus) {
        this.split = split;
        this.assignmentStatus = assignStatus;
    }

    public ClsSourceSplit split() {
        return split;
    }

    public AssignmentStatus assignmentStatus() {
        return assignmentStatus;
    }
}
