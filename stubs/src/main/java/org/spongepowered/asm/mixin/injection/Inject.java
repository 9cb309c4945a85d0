// Stand-in for the Mixin @Inject annotation (plain annotation type); written from the mod's calls.
package org.spongepowered.asm.mixin.injection;

public @interface Inject {
    String[] method();

    At[] at();

    boolean cancellable() default false;

    boolean remap() default true;
}
