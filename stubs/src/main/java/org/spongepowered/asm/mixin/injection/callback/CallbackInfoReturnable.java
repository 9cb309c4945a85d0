// Stand-in for the Mixin returnable callback info (plain class); written from the mod's calls.
package org.spongepowered.asm.mixin.injection.callback;

public class CallbackInfoReturnable<R> extends CallbackInfo {
    private R returnValue;


    public R getReturnValue() { return returnValue; }

    public void setReturnValue(R returnValue) {
        this.returnValue = returnValue;
        cancel();
    }
}
