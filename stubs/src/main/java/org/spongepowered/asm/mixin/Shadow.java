// Stand-in for the Mixin @Shadow annotation (plain annotation type); written from the mod's calls.
package org.spongepowered.asm.mixin;

public @interface Shadow {
    boolean remap() default true;
}
