// Stand-in for Create's GlobalStation: a named station a train can be sent to.
package com.simibubi.create.content.trains.station;

public class GlobalStation {
    public String name;

    public GlobalStation(String name) {
        this.name = name;
    }
}
