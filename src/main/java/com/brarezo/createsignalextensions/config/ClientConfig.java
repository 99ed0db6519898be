/*
 * Declares one client option, in the display.route_interface_gui section, for the smallest Route
 * Interface scale allowed before vertical scrolling.
 */
package com.brarezo.createsignalextensions.config;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Client-only display options.
 */
public final class ClientConfig {
    public static final ModConfigSpec SPEC;

    public static final ModConfigSpec.IntValue MINIMUM_GUI_SCALE_PERCENT;

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        b.push("display");
        b.push("route_interface_gui");
        // Accepts whole percentages from 50 to 100 and defaults to 75.
        MINIMUM_GUI_SCALE_PERCENT = b
            .comment("Smallest percentage of the designed Route Interface/Route Map size before vertical scrolling is used.")
            .translation("create_signal_extensions.configuration.display.route_interface_gui.minimum_gui_scale_percent")
            .defineInRange("minimum_gui_scale_percent", 75, 50, 100);
        b.pop();
        b.pop();
        SPEC = b.build();
    }

    private ClientConfig() {}

    /**
     * Converts the percentage to a fraction; for example, 75 becomes 0.75.
     */
    public static double minimumGuiScale() {
        return MINIMUM_GUI_SCALE_PERCENT.get() / 100.0;
    }
}
