// Stand-in for Create's BlockEntityBehaviour: a part of a smart block entity's logic.
package com.simibubi.create.foundation.blockEntity.behaviour;

public abstract class BlockEntityBehaviour {
}
