/*
 * Places a route interface on stone at (0, 64, 0), then tests its screen and destination rules in
 * three ways: a loaded tag with 70 routes and 70 rules, a NEW rule typed on the screen, and
 * payloads sent straight to the server. Rules are read back by saving the block entity and
 * collecting the Pattern of each entry under DestinationRules, on either the server level or the
 * client's copy.
 */
package com.brarezo.createsignalextensions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarezo.createsignalextensions.network.SaveDestinationRulePayload;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

import standin.Launcher;

/** Issue 8: the route interface's payload, its NEW destination rule, and deleting a rule by a blank pattern. */
class SlipsTest {
    /**
     * JUnit creates one instance per test method, so every test gets a new game and the
     * constructor places the interface again.
     */
    private final Launcher game = Launcher.boot();
    private final BlockPos ri = new BlockPos(0, 65, 0);

    SlipsTest() {
        game.level.setBlock(ri.below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        game.hold(new ItemStack(ModBlocks.ROUTE_INTERFACE.get()));
        // The interface item is used on the stone's top face, so the interface ends up at ri.
        game.useItemOn(ri.below(), Direction.UP);
        game.hold(ItemStack.EMPTY);
    }

    private List<String> shown() {
        return game.renderScreen().drawn().stream().map(GuiGraphics.DrawnText::text).toList();
    }

    /** The destination rule patterns a block entity saves. */
    private List<String> rules(BlockEntity be) {
        // saveWithoutMetadata gives the block entity's own NBT, so rules are checked in the form
        // they are saved in.
        CompoundTag rules = be.saveWithoutMetadata(game.server.registryAccess()).getCompound("DestinationRules");
        return rules.getAllKeys().stream().map(k -> rules.getCompound(k).getString("Pattern")).toList();
    }

    @Test
    void interfaceWithMoreThan64RoutesAndRulesOpensWithTheFirst64() {
        CompoundTag tag = new CompoundTag(), routes = new CompoundTag(), rules = new CompoundTag();
        // Seventy routes and seventy rules, more than the screen opens with, plus an automatic
        // route range of 80.
        for (int i = 0; i < 70; i++) {
            routes.putString(Integer.toString(i), "route " + i);
            CompoundTag rule = new CompoundTag();
            rule.putString("Pattern", "Station " + i);
            rules.put(Integer.toString(i), rule);
        }
        tag.put("KnownRoutes", routes);
        tag.put("DestinationRules", rules);
        tag.putInt("AutomaticRouteRange", 80);
        game.level.getBlockEntity(ri).loadWithComponents(tag, game.server.registryAccess());
        game.useItemOn(ri, Direction.UP);
        game.tick(1);
        game.click("SIGNAL INFO  ▸");
        game.click("ROUTES  ▸");
        game.click("DESTINATION RULES  (* any, ? one)  ▸");
        // The screen opens on the first of 64 routes and rules, shows the range as 80 blocks and
        // shows new routes as allowed.
        assertTrue(shown().containsAll(List.of("80 blocks", "Route 1 of 64", "Rule 1 / 64", "ALLOW NEW ROUTES: ON")));
    }

    @Test
    void newDestinationRuleTakesWhatThePlayerTypes() {
        game.useItemOn(ri, Direction.UP);
        game.tick(1);
        game.click("DESTINATION RULES  (* any, ? one)  ▸");
        game.click("NEW");
        game.type("Cen*");
        game.click("SAVE");
        game.tick(1);
        assertEquals(List.of("Cen*"), rules(game.level.getBlockEntity(ri)));
    }

    @Test
    void ruleDeletedByABlankPatternIsSentToTheClient() {
        // The first payload has a blank first pattern and Cen* as the second, which adds the rule;
        // the second payload names Cen* first and a blank second pattern, which removes it.
        PacketDistributor.sendToServer(new SaveDestinationRulePayload(ri, "", "Cen*", "C", List.of(), false));
        game.tick(1);
        // The client's level is read here, so each change has to reach the client within one tick.
        assertEquals(List.of("Cen*"), rules(game.minecraft.level.getBlockEntity(ri)));
        PacketDistributor.sendToServer(new SaveDestinationRulePayload(ri, "Cen*", " ", "", List.of(), false));
        game.tick(1);
        assertEquals(List.of(), rules(game.minecraft.level.getBlockEntity(ri)));
    }
}
