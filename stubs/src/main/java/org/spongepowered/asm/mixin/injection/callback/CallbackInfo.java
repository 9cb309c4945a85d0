// Stand-in for the Mixin callback info (plain class); written from the mod's calls.
package org.spongepowered.asm.mixin.injection.callback;

public class CallbackInfo {
    private boolean cancelled;

    /**
     * Never throws here; Mixin's throws when the injection isn't cancellable.
     */
    public void cancel() { cancelled = true; }

}
