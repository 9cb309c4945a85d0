// Stand-in for Minecraft's SwingAnimation (no registry serves it); written from the mod's calls.
package net.minecraft.world.item.component;

import net.minecraft.world.item.SwingAnimationType;

public record SwingAnimation(SwingAnimationType type, int duration) {}
