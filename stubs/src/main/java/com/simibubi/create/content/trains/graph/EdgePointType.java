// Stand-in for Create's EdgePointType: the kinds of points that sit on track edges.
package com.simibubi.create.content.trains.graph;

import com.simibubi.create.content.trains.observer.TrackObserver;
import com.simibubi.create.content.trains.signal.SignalBoundary;
import com.simibubi.create.content.trains.signal.TrackEdgePoint;

/**
 * Has no station type, unlike Create's EdgePointType.
 */
public final class EdgePointType<T extends TrackEdgePoint> {
    public static final EdgePointType<SignalBoundary> SIGNAL = new EdgePointType<>("signal");
    public static final EdgePointType<TrackObserver> OBSERVER = new EdgePointType<>("observer");

    private final String name;

    private EdgePointType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
