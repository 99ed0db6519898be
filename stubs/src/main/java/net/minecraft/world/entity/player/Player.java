// Stand-in for Minecraft's Player: held items, abilities, and the action bar and chat messages
// shown to the player, kept for a test to read.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends Entity {
    private final Abilities abilities = new Abilities();
    private ItemStack mainHand = ItemStack.EMPTY;
    private ItemStack offHand = ItemStack.EMPTY;
    private final List<Component> messages = new ArrayList<>();

    protected Player(Level level, UUID uuid) {
        super(level, uuid);
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? mainHand : offHand;
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND)
            mainHand = stack;
        else
            offHand = stack;
    }

    public ItemStack getMainHandItem() {
        return mainHand;
    }

    public void displayClientMessage(Component message, boolean actionBar) {
        messages.add(message);
    }

    /** Every message shown so far, oldest first. */
    public List<Component> messages() {
        return messages;
    }

    public String lastMessage() {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1).getString();
    }
}
