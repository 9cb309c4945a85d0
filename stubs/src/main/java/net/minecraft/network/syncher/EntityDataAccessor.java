// Stand-in for Minecraft's EntityDataAccessor (no registry serves it): the key of one synced entity value.
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
}
