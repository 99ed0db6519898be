// Stand-in for Create's DiscoveredPath: a route a schedule instruction sends the train on.
package com.simibubi.create.content.trains.graph;

public class DiscoveredPath {
}
