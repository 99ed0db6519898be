// Stand-in for Minecraft's VertexConsumer: takes vertices; the stand-in draws nothing.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

public interface VertexConsumer {
    VertexConsumer addVertex(Matrix4f pose, float x, float y, float z);

    VertexConsumer setColor(int red, int green, int blue, int alpha);

    VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z);
}
