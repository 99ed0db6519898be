/*
 * Three shunt aspects whose serialized names let them be stored as a block-state value through
 * StringRepresentable; only SHUNT_PROCEED is flagged as a restrictive proceed, while STOP and
 * RUNNING_PROCEED are not.
 */
package com.brarezo.createsignalextensions.content.signal;

import net.minecraft.util.StringRepresentable;

public enum ShuntDisplayedAspect implements StringRepresentable {
    STOP("stop", false),
    SHUNT_PROCEED("shunt_proceed", true),
    RUNNING_PROCEED("running_proceed", false);

    private final String serializedName;
    private final boolean restrictiveProceed;

    ShuntDisplayedAspect(String serializedName, boolean restrictiveProceed) {
        this.serializedName = serializedName;
        this.restrictiveProceed = restrictiveProceed;
    }

    @Override
    public String getSerializedName() {
        return serializedName;
    }

    public boolean isRestrictiveProceed() {
        return restrictiveProceed;
    }
}
