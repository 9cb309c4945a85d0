// Stand-in for the Mixin @Final annotation (plain annotation type); written from the mod's calls.
package org.spongepowered.asm.mixin;

public @interface Final {}
