// Stand-in for Create's EdgeData: the points on one directed track edge.
package com.simibubi.create.content.trains.graph;

import com.simibubi.create.content.trains.signal.TrackEdgePoint;

import java.util.ArrayList;
import java.util.List;

public class EdgeData {
    private final TrackEdge edge;
    private final List<TrackEdgePoint> points = new ArrayList<>();

    public EdgeData(TrackEdge edge) {
        this.edge = edge;
    }

    public List<TrackEdgePoint> getPoints() {
        return points;
    }

    /** The nearest point of the type lying beyond minPosition along this edge, or null. */
    @SuppressWarnings("unchecked")
    public <T extends TrackEdgePoint> T next(EdgePointType<T> type, double minPosition) {
        T best = null;
        double bestLocation = Double.MAX_VALUE;
        for (TrackEdgePoint point : points) {
            if (point.getType() != type)
                continue;
            double location = point.getLocationOn(edge);
            if (location > minPosition && location < bestLocation) {
                best = (T) point;
                bestLocation = location;
            }
        }
        return best;
    }
}
