/*
 * Holds the enumerator's splits, each tagged ASSIGNED or UNASSIGNED, either as a ready set or
 * built from two collections.
 */
package com.pelravik.flink.connector.cls.source.enumerator;

import com.pelravik.flink.connector.cls.source.split.ClsSourceSplit;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * The enumerator's checkpoint: every split it knows with its assignment status.
 */
public class ClsSourceEnumState {
    private final Set<SplitAndAssignmentStatus> splits;

    /**
     * Keeps the given set itself, so later changes to that set show in this state.
     */
    public ClsSourceEnumState(Set<SplitAndAssignmentStatus> splits) {
        this.splits = splits;
    }

    /**
     * Builds a new set owned by this state. Assigned splits are added first, and the two input
     * collections are only read.
     */
    public ClsSourceEnumState(Collection<ClsSourceSplit> assignedSplits, Collection<ClsSourceSplit> unassignedSplits) {
        this.splits = new HashSet<>();
        assignedSplits.forEach(split -> splits.add(new SplitAndAssignmentStatus(split, AssignmentStatus.ASSIGNED)));
        unassignedSplits.forEach(split -> splits.add(new SplitAndAssignmentStatus(split, AssignmentStatus.UNASSIGNED)));
    }

    public Set<SplitAndAssignmentStatus> splits() {
        return splits;
    }
}
