// Stand-in for Minecraft's StringRepresentable: values named in block states and saved data.
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();
}
