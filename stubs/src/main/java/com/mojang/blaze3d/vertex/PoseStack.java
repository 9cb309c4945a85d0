// Stand-in for Minecraft's PoseStack (no registry serves it); written from the mod's calls.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionfc;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.addLast(new Pose(new Matrix4f(), new Matrix3f()));
    }

    public void pushPose() {
        Pose top = last();
        poses.addLast(new Pose(new Matrix4f(top.pose), new Matrix3f(top.normal)));
    }

    public void popPose() {
        poses.removeLast();
    }

    public Pose last() {
        return poses.getLast();
    }

    public void translate(float x, float y, float z) {
        last().pose.translate(x, y, z);
    }

    public void translate(double x, double y, double z) {
        translate((float) x, (float) y, (float) z);
    }

    public void scale(float x, float y, float z) {
        Pose top = last();
        top.pose.scale(x, y, z);
        if (x != y || y != z) {
            top.normal.scale(1.0F / x, 1.0F / y, 1.0F / z);
        } else if (x < 0.0F) {
            top.normal.scale(-1.0F);
        }
    }

    public void mulPose(Quaternionfc rotation) {
        Pose top = last();
        top.pose.rotate(rotation);
        top.normal.rotate(rotation);
    }

    public static final class Pose {
        private final Matrix4f pose;
        private final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f pose() {
            return pose;
        }


        public void set(Pose other) {
            pose.set(other.pose);
            normal.set(other.normal);
        }

        /**
         * Always normalizes here; Minecraft skips that step while no non-uniform scale has been
         * applied to the pose.
         */
        public Vector3f transformNormal(Vector3fc vector, Vector3f destination) {
            return normal.transform(vector, destination).normalize();
        }
    }
}
