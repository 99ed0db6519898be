// Stand-in for Create's client main class: the client's own railway manager, which holds the
// trains the server syncs to this client.
package com.simibubi.create;

import com.simibubi.create.content.trains.GlobalRailwayManager;

public final class CreateClient {
    public static final GlobalRailwayManager RAILWAYS = new GlobalRailwayManager();

    private CreateClient() {}
}
