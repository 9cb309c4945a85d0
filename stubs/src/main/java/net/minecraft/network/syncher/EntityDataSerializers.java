// Stand-in for Minecraft's EntityDataSerializers (no registry serves it); written from the mod's calls.
package net.minecraft.network.syncher;

public final class EntityDataSerializers {
    public static final EntityDataSerializer<Long> LONG = new EntityDataSerializer<>() {};
    public static final EntityDataSerializer<Boolean> BOOLEAN = new EntityDataSerializer<>() {};
    public static final EntityDataSerializer<Integer> INT = new EntityDataSerializer<>() {};

    private EntityDataSerializers() {}
}
