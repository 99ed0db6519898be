// Stand-in for Create's TrackObserver: an observer point on a track edge.
package com.simibubi.create.content.trains.observer;

import com.simibubi.create.content.trains.graph.EdgePointType;
import com.simibubi.create.content.trains.signal.TrackEdgePoint;

public class TrackObserver extends TrackEdgePoint {
    @Override
    public EdgePointType<?> getType() {
        return EdgePointType.OBSERVER;
    }
}
