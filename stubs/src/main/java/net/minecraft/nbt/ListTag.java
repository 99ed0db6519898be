// Stand-in for Minecraft's ListTag: an ordered list of tags of one type.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> tags = new ArrayList<>();

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    public int getElementType() {
        return tags.isEmpty() ? TAG_END : tags.get(0).getId();
    }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        for (Tag tag : tags) copy.tags.add(tag.copy());
        return copy;
    }

    @Override
    public Tag get(int index) {
        return tags.get(index);
    }

    @Override
    public Tag set(int index, Tag tag) {
        // Unlike Minecraft's ListTag, which throws UnsupportedOperationException when the new
        // tag's type differs from the list's, this stub sets any tag.
        return tags.set(index, tag);
    }

    @Override
    public void add(int index, Tag tag) {
        if (!tags.isEmpty() && tag.getId() != getElementType())
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + getElementType());
        tags.add(index, tag);
    }

    @Override
    public Tag remove(int index) {
        return tags.remove(index);
    }

    @Override
    public int size() {
        return tags.size();
    }

    public CompoundTag getCompound(int index) {
        return index >= 0 && index < tags.size() && tags.get(index) instanceof CompoundTag c ? c : new CompoundTag();
    }
}
