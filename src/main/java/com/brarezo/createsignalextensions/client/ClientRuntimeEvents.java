package com.brarezo.createsignalextensions.client;

import com.brarezo.createsignalextensions.ModTags;
import com.brarezo.createsignalextensions.content.signal.SignalPlateBlock;
import com.brarezo.createsignalextensions.network.AdjustSignalVerticalPayload;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "create_signal_extensions", value = Dist.CLIENT)
public final class ClientRuntimeEvents {

    private ClientRuntimeEvents() {
    }

    /**
     * The event fires once per hand. Keeping only the main hand sends at most one packet per
     * click, and a held item keeps its normal use.
     */
    @SubscribeEvent
    public static void click(PlayerInteractEvent.RightClickBlock e) {
        if (e.getHand() != InteractionHand.MAIN_HAND || !e.getItemStack().isEmpty()) {
            return;
        }

        BlockState state = e.getLevel().getBlockState(e.getPos());
        // Sneaking lowers the block by one step (-1), otherwise it rises (+1). Cancelling stops
        // the normal block interaction from also running. In single player the integrated
        // server's copy of the event is cancelled too, but only the client's copy sends.
        if (ClientEvents.VERTICAL_ADJUST.isDown() && state.is(ModTags.HEIGHTVARIABLE_BLOCKS)) {
            if (e.getLevel().isClientSide())
                PacketDistributor.sendToServer(new AdjustSignalVerticalPayload(e.getPos(), e.getEntity().isShiftKeyDown() ? -1 : 1));
            e.setCanceled(true);
            return;
        }

        // Signal plates open the direct editor instead of their normal right-click behaviour.
        if (state.getBlock() instanceof SignalPlateBlock) {
            if (e.getLevel().isClientSide())
                SignalPlateDirectEditor.begin(e.getPos());
            e.setCanceled(true);
        }
    }
}
