// Stand-in for Minecraft's InteractionHand (no registry serves it); written from the mod's calls.
package net.minecraft.world;

public enum InteractionHand { MAIN_HAND, OFF_HAND }
