// Stand-in for the Mixin @At annotation (plain annotation type); written from the mod's calls.
package org.spongepowered.asm.mixin.injection;

public @interface At {
    String value();

    String target() default "";
}
