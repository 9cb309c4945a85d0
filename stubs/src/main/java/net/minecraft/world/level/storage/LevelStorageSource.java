// Stand-in for Minecraft's LevelStorageSource (no registry serves it); written from the mod's calls.
package net.minecraft.world.level.storage;


public class LevelStorageSource {
    public static class LevelStorageAccess {


    }
}
