/*
 * Registers the mod's Create display sources through the shared Registrate: signal aspect, signal
 * debug and three selected-route views. Each entry is added when the class initialises, which the
 * empty register method triggers from the mod constructor.
 */
package com.brarezo.createsignalextensions;

import com.brarezo.createsignalextensions.content.display.SelectedRouteDebugDisplaySource;
import com.brarezo.createsignalextensions.content.display.SelectedRouteDestinationDisplaySource;
import com.brarezo.createsignalextensions.content.display.SelectedRouteDisplaySource;
import com.brarezo.createsignalextensions.content.display.SignalAspectDisplaySource;
import com.brarezo.createsignalextensions.content.display.SignalDebugDisplaySource;
import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.tterrag.registrate.util.entry.RegistryEntry;

public class ModDisplaySources {

    /**
     * Each display source is built from its no-argument constructor under a path in this mod's
     * namespace, for example create_signal_extensions:signal_aspect.
     */
    public static final RegistryEntry<DisplaySource, SignalAspectDisplaySource> SIGNAL_ASPECT = CreateSignallingAdditions.REGISTRATE
            .displaySource("signal_aspect", SignalAspectDisplaySource::new)
            .register();
    public static final RegistryEntry<DisplaySource, SignalDebugDisplaySource> SIGNAL_DEBUG = CreateSignallingAdditions.REGISTRATE
            .displaySource("signal_debug", SignalDebugDisplaySource::new)
            .register();
    public static final RegistryEntry<DisplaySource, SelectedRouteDisplaySource> SELECTED_ROUTE = CreateSignallingAdditions.REGISTRATE
            .displaySource("selected_route", SelectedRouteDisplaySource::new)
            .register();
    public static final RegistryEntry<DisplaySource, SelectedRouteDestinationDisplaySource> SELECTED_ROUTE_DESTINATION = CreateSignallingAdditions.REGISTRATE
            .displaySource("selected_route_destination", SelectedRouteDestinationDisplaySource::new)
            .register();
    public static final RegistryEntry<DisplaySource, SelectedRouteDebugDisplaySource> SELECTED_ROUTE_DEBUG = CreateSignallingAdditions.REGISTRATE
            .displaySource("selected_route_debug", SelectedRouteDebugDisplaySource::new)
            .register();

    /**
     * Has no body; calling it only forces this class to initialise so the fields above are
     * registered.
     */
    public static void register() {
    }
}
