// Stand-in for Create's Carriage: one car of a train, its two bogey points on the track and its
// entity while loaded.
package com.simibubi.create.content.trains.entity;

public class Carriage {
    private final TravellingPoint leadingPoint;
    private final TravellingPoint trailingPoint;
    public CarriageContraptionEntity entity;

    public Carriage(TravellingPoint leadingPoint, TravellingPoint trailingPoint) {
        this.leadingPoint = leadingPoint;
        this.trailingPoint = trailingPoint;
    }

    public TravellingPoint getLeadingPoint() {
        return leadingPoint;
    }

    public TravellingPoint getTrailingPoint() {
        return trailingPoint;
    }

    public CarriageContraptionEntity anyAvailableEntity() {
        return entity;
    }
}
