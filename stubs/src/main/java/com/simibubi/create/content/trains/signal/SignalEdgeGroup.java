// Stand-in for Create's SignalEdgeGroup: the stretch of track between signals, occupied by trains
// or reserved by a signal.
package com.simibubi.create.content.trains.signal;

import com.simibubi.create.content.trains.entity.Train;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class SignalEdgeGroup {
    public final UUID id;
    public final Set<Train> trains = new HashSet<>();
    public SignalBoundary reserved;

    public SignalEdgeGroup(UUID id) {
        this.id = id;
    }

    /** Occupied by a train, or reserved by a boundary other than the one asking. */
    public boolean isOccupiedUnless(SignalBoundary boundary) {
        return !trains.isEmpty() || reserved != null && reserved != boundary;
    }
}
