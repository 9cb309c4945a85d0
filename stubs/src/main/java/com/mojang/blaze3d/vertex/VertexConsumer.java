// Stand-in for Minecraft's VertexConsumer (no registry serves it); written from the mod's calls.
package com.mojang.blaze3d.vertex;

import org.joml.Vector3f;

public interface VertexConsumer {
    /**
     * These defaults discard the value and return the consumer, unlike Minecraft, where each call
     * reaches the implementing buffer and writes vertex data.
     */
    default VertexConsumer addVertex(float x, float y, float z) {
        return this;
    }

    default VertexConsumer setColor(int argb) {
        return this;
    }

    default VertexConsumer setUv(float u, float v) {
        return this;
    }

    default VertexConsumer setOverlay(int overlay) {
        return this;
    }

    default VertexConsumer setLight(int light) {
        return this;
    }

    default VertexConsumer setNormal(float x, float y, float z) {
        return this;
    }

    default VertexConsumer setLineWidth(float width) {
        return this;
    }

    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f position = pose.pose().transformPosition(x, y, z, new Vector3f());
        return addVertex(position.x(), position.y(), position.z());
    }

    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f normal = pose.transformNormal(new Vector3f(x, y, z), new Vector3f());
        return setNormal(normal.x(), normal.y(), normal.z());
    }

    default void addVertex(float x, float y, float z, int color, float u, float v, int overlay, int light,
            float normalX, float normalY, float normalZ) {
        addVertex(x, y, z).setColor(color).setUv(u, v).setOverlay(overlay).setLight(light).setNormal(normalX, normalY, normalZ);
    }
}
