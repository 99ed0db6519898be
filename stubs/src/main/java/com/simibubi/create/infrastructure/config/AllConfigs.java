// Stand-in for Create's AllConfigs: the server train settings the mod reads, at Create's defaults.
package com.simibubi.create.infrastructure.config;

public final class AllConfigs {
    private static final CServer SERVER = new CServer();

    private AllConfigs() {}

    public static CServer server() {
        return SERVER;
    }

    public static class CServer {
        public final CTrains trains = new CTrains();
    }

    public static class CTrains {
        /**
         * Fixed values that no config file ever changes, unlike Create's, which are loaded from
         * the server config.
         */
        public final ConfigFloat trainTopSpeed = new ConfigFloat(28);
        public final ConfigFloat manualTrainSpeedModifier = new ConfigFloat(0.75f);
        public final ConfigInt maxTrackPlacementLength = new ConfigInt(32);
    }

    public static class ConfigFloat {
        private float value;

        ConfigFloat(float value) {
            this.value = value;
        }

        public float getF() {
            return value;
        }

        public void set(float value) {
            this.value = value;
        }
    }

    public static class ConfigInt {
        private final int value;

        ConfigInt(int value) {
            this.value = value;
        }

        public Integer get() {
            return value;
        }
    }
}
