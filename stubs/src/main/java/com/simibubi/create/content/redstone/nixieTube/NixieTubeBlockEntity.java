// Stand-in for Create's NixieTubeBlockEntity: a tube showing a custom text given as a JSON text
// component.
package com.simibubi.create.content.redstone.nixieTube;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class NixieTubeBlockEntity extends SmartBlockEntity {
    private String customText;

    public NixieTubeBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    /** Shows the text of the component; a plain string shows as it is. */
    public void displayCustomText(String tagElement, int nixiePositionInRow) {
        JsonElement json = JsonParser.parseString(tagElement);
        customText = json.isJsonObject() ? json.getAsJsonObject().get("text").getAsString() : json.getAsString();
    }

    public String getCustomText() {
        return customText;
    }
}
