// Stand-in for the Mixin @Redirect annotation (plain annotation type); written from the mod's calls.
package org.spongepowered.asm.mixin.injection;

public @interface Redirect {
    String[] method();

    At at();

    int require() default -1;
}
