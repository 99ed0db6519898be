/*
 * Defines the mod's single creative mode tab through a deferred register that the mod constructor
 * attaches to the mod bus. The icon and the item list are lambdas, so they look up the registered
 * items only when the game builds the tab, after registration has finished. Items appear in the
 * tab in the order they are accepted.
 */
package com.brarezo.createsignalextensions;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModCreativeTabs {

    /**
     * Holds the tab until the creative tab registry event fires; it adds nothing unless
     * register(modBus) has been called.
     */
    private static final DeferredRegister<CreativeModeTab> TABS = DeferredRegister.create(Registries.CREATIVE_MODE_TAB, CreateSignallingAdditions.ID);

    /**
     * Registered as create_signal_extensions:main. The translatable title needs a matching
     * language entry, or the raw key is shown.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> MAIN = TABS.register("main", () -> CreativeModeTab.builder()
            .title(Component.translatable("itemGroup.create_signal_extensions.main"))
            .icon(() -> new ItemStack(CreateSignallingAdditions.SIGNAL_LINKING_TOOL.get()))
            .displayItems((parameters, output) -> {
                // The linking tool is a plain item and is passed directly; the rest are blocks and
                // go through asItem() to get their block items.
                output.accept(CreateSignallingAdditions.SIGNAL_LINKING_TOOL.get());
                output.accept(ModBlocks.ROUTE_INTERFACE.get().asItem());
                output.accept(ModBlocks.LARGE_THEATRE_BOX.get().asItem());
                output.accept(ModBlocks.SMALL_THEATRE_BOX.get().asItem());
                // The NSW main signals follow, single colour first and then double colour; moving
                // a line here moves that entry in the tab.
                output.accept(ModBlocks.NSW_SINGLE_COLOUR_SIGNAL.get().asItem());
                output.accept(ModBlocks.NSW_SINGLE_COLOUR_TWO_ASPECT_SIGNAL.get().asItem());
                output.accept(ModBlocks.NSW_SINGLE_COLOUR_DIVERGING_SIGNAL.get().asItem());
                output.accept(ModBlocks.NSW_SINGLE_COLOUR_CONVERGING_SIGNAL.get().asItem());
                output.accept(ModBlocks.NSW_SINGLE_COLOUR_DISTANT_SIGNAL.get().asItem());
                output.accept(ModBlocks.NSW_SINGLE_COLOUR_FIXED_RED_SIGNAL.get().asItem());
                output.accept(ModBlocks.NSW_DOUBLE_COLOUR_SIGNAL.get().asItem());
                output.accept(ModBlocks.NSW_DOUBLE_COLOUR_FIXED_RED_SIGNAL.get().asItem());
                output.accept(ModBlocks.NSW_DOUBLE_COLOUR_DIVERGING_SIGNAL.get().asItem());
                output.accept(ModBlocks.NSW_DOUBLE_COLOUR_CONVERGING_SIGNAL.get().asItem());
                output.accept(ModBlocks.NSW_DOUBLE_COLOUR_UNIVERSAL_SIGNAL.get().asItem());
                output.accept(ModBlocks.NSW_DOUBLE_COLOUR_UNIVERSAL_TUNNEL_SIGNAL.get().asItem());
                output.accept(ModBlocks.NSW_END_OF_LINE_MARKER.get().asItem());
                // The ground and post forms come first, in plain, theatre and running pairs,
                // followed by the three hanging forms.
                output.accept(ModBlocks.NSW_GROUND_SHUNT_SIGNAL.get().asItem());
                output.accept(ModBlocks.NSW_POST_SHUNT_SIGNAL.get().asItem());
                output.accept(ModBlocks.NSW_GROUND_THEATRE_SHUNT_SIGNAL.get().asItem());
                output.accept(ModBlocks.NSW_POST_THEATRE_SHUNT_SIGNAL.get().asItem());
                output.accept(ModBlocks.NSW_GROUND_RUNNING_SHUNT_SIGNAL.get().asItem());
                output.accept(ModBlocks.NSW_POST_RUNNING_SHUNT_SIGNAL.get().asItem());
                output.accept(ModBlocks.NSW_HANGING_SHUNT_SIGNAL.get().asItem());
                output.accept(ModBlocks.NSW_HANGING_THEATRE_SHUNT_SIGNAL.get().asItem());
                output.accept(ModBlocks.NSW_HANGING_RUNNING_SHUNT_SIGNAL.get().asItem());
                output.accept(ModBlocks.NSW_MAINLINE_SHUNT_LAMP.get().asItem());
                output.accept(ModBlocks.NSW_MAINLINE_DEAD_END_LAMP.get().asItem());
                output.accept(ModBlocks.SIGNAL_PLATE.get().asItem());
                output.accept(ModBlocks.NSW_REPEATER_SIGNAL.get().asItem());
                // Speed boards and the end of shunt sign close the list; a new block is shown in
                // the tab only if it gets its own line here.
                output.accept(ModBlocks.SPEED_BOARD.get().asItem());
                output.accept(ModBlocks.SPEED_BOARD_DEFAULT_MU.get().asItem());
                output.accept(ModBlocks.SPEED_BOARD_DEFAULT_HIGH_SPEED.get().asItem());
                output.accept(ModBlocks.SPEED_BOARD_DEFAULT_MU_HIGH_SPEED.get().asItem());
                output.accept(ModBlocks.UNRESTRICTED_SPEED_BOARD.get().asItem());
                output.accept(ModBlocks.END_OF_SHUNT_SIGN.get().asItem());
            })
            .build());

    /**
     * Must run during mod construction so the deferred register sees the registry event; the mod
     * entry point calls it once.
     */
    public static void register(IEventBus modBus) {
        TABS.register(modBus);
    }

    private ModCreativeTabs() {
        // Use ModCreativeTabs.register(modBus) to complete registration instead of creating an instance.
    }
}
