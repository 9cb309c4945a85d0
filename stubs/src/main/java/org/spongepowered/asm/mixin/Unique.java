// Stand-in for the Mixin @Unique annotation (plain annotation type); written from the mod's calls.
package org.spongepowered.asm.mixin;

public @interface Unique {}
