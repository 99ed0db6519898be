// Stand-in for Create's BezierConnection: a curved track piece, a cubic bezier from start to end
// leaving and entering along the given axes.
package com.simibubi.create.content.trains.track;

import net.minecraft.world.phys.Vec3;

public class BezierConnection {
    private final Vec3 start;
    private final Vec3 end;
    private final Vec3 startAxis;
    private final Vec3 endAxis;

    /** startAxis points from start into the curve; endAxis points from end into the curve. */
    public BezierConnection(Vec3 start, Vec3 end, Vec3 startAxis, Vec3 endAxis) {
        this.start = start;
        this.end = end;
        this.startAxis = startAxis.normalize();
        this.endAxis = endAxis.normalize();
    }

    /** The same curve run from its end to its start. */
    public BezierConnection secondary() {
        return new BezierConnection(end, start, endAxis, startAxis);
    }

    private double handle() {
        return start.distanceTo(end) / 3.0;
    }

    public Vec3 getPosition(double t) {
        Vec3 p1 = start.add(startAxis.scale(handle()));
        Vec3 p2 = end.add(endAxis.scale(handle()));
        double u = 1 - t;
        return start.scale(u * u * u).add(p1.scale(3 * u * u * t)).add(p2.scale(3 * u * t * t)).add(end.scale(t * t * t));
    }

    /** The unit direction of travel at t. */
    public Vec3 getDirection(double t) {
        double a = Math.max(0, t - 0.01);
        double b = Math.min(1, t + 0.01);
        return getPosition(b).subtract(getPosition(a)).normalize();
    }

    public double getLength() {
        double length = 0;
        Vec3 previous = start;
        for (int i = 1; i <= 64; i++) {
            Vec3 next = getPosition(i / 64.0);
            length += next.distanceTo(previous);
            previous = next;
        }
        return length;
    }

    public int getSegmentCount() {
        return (int) (getLength() * 2);
    }
}
