// Stand-in for Minecraft's EntityDataSerializer (no registry serves it): the kind of a synced entity value.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
}
