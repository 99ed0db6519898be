/*
 * Builds one config spec with three sections (signals, chunk_loading, speed_restrictions), each
 * opened with push and closed with pop so its keys nest under that section name. The static
 * accessors read the live configured value on every call, so callers see changes without caching
 * anything.
 */
package com.brarezo.createsignalextensions.config;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Server/common configuration.
 */
public final class CommonConfig {
    public static final ModConfigSpec SPEC;

    public static final ModConfigSpec.BooleanValue OUT_OF_USE_X;
    public static final ModConfigSpec.BooleanValue SIGNAL_DEBUG;
    public static final ModConfigSpec.IntValue SIGNAL_REFRESH_TICKS;
    public static final ModConfigSpec.BooleanValue ADAPTIVE_CHUNK_LOADING;
    public static final ModConfigSpec.IntValue MAX_SIGNALLING_FORCED_CHUNKS;
    public static final ModConfigSpec.IntValue SHUNT_PROCEED_SPEED_KMH;

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        // Keys in this section resolve as signals.out_of_use_x, signals.signal_debug and
        // signals.signal_refresh_ticks.
        b.push("signals");
        OUT_OF_USE_X = b
            .comment("Show the prototypical white Out of Use X on unlinked NSW signals.",
                "When false, unlinked signals use their normal diagnostic indication (usually flashing STOP).",
                "Distant signals keep their yellow unlinked marker when false. Markers such as the End of Line Marker are unaffected.")
            .define("out_of_use_x", false);
        SIGNAL_DEBUG = b
            .comment("Enable verbose CSA signal/route diagnostic logging. Does not disable Signal Debug Display Link sources.")
            .define("signal_debug", false);
        // The range 5 to 40 ticks gives 4 down to 0.5 refreshes per second at 20 TPS.
        SIGNAL_REFRESH_TICKS = b
            .comment("Server ticks between CSA signal and Route Interface refreshes. 10 ticks = 2 refreshes/second at 20 TPS.")
            .defineInRange("signal_refresh_ticks", 10, 5, 40);
        b.pop();

        b.push("chunk_loading");
        ADAPTIVE_CHUNK_LOADING = b
            .comment("Dynamically keep signalling chunks loaded ahead of nearby players and active train paths.")
            .define("adaptive_chunk_loading", true);
        // The forced-chunk budget is bounded to 16 through 2048, with 128 as the default.
        MAX_SIGNALLING_FORCED_CHUNKS = b
            .comment("Maximum number of chunks Create: Signalling Additions may force-load at once. Player-triggered signalling has priority over train-triggered signalling.")
            .defineInRange("max_forced_chunks", 128, 16, 2048);
        b.pop();

        b.push("speed_restrictions");
        // Limited to 1 to 999 km/h, with a default of 25.
        SHUNT_PROCEED_SPEED_KMH = b
            .comment("Maximum speed in km/h while a train is under SHUNT PROCEED authority. Cleared by an End of Shunt sign.")
            .defineInRange("shunt_proceed_speed_kmh", 25, 1, 999);
        b.pop();
        // The spec is built only after every section has been popped back to the root.
        SPEC = b.build();
    }

    private CommonConfig() {}

    public static boolean outOfUseX() { return OUT_OF_USE_X.get(); }
    public static boolean signalDebug() { return SIGNAL_DEBUG.get(); }
    public static int signalRefreshTicks() { return SIGNAL_REFRESH_TICKS.get(); }
    public static boolean adaptiveChunkLoading() { return ADAPTIVE_CHUNK_LOADING.get(); }
    public static int maxSignallingForcedChunks() { return MAX_SIGNALLING_FORCED_CHUNKS.get(); }
    public static int shuntProceedSpeedKmh() { return SHUNT_PROCEED_SPEED_KMH.get(); }
}
