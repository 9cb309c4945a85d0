/*
 * Cancels the target screen's scaled click and scroll handlers at their start and supplies their
 * results itself, sending each event only to the child found by the target's own getScaledChildAt
 * lookup. The click path also updates the screen's focus and drag state by treating the target
 * instance as a ContainerEventHandler. The scroll path changes no screen state.
 */
package com.weldatra.engineering.mixin.client;

import java.util.Optional;

import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.MouseButtonEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Replaces GuideMe's scaled click and scroll handling with a direct dispatch to the
 * child under the scaled cursor position.
 */
@Pseudo
@Mixin(targets = "guideme.internal.screen.IndepentScaleScreen", remap = false)
public abstract class GuideMeAdaptiveScaleScreenMixin {

    @Shadow(remap = false)
    protected abstract Optional<GuiEventListener> getScaledChildAt(double mouseX, double mouseY);

    /**
     * Returns false when no child is under the cursor and true otherwise, even when the child
     * ignores the click. Focus moves only if the child both consumed the click and asks to take
     * focus after interaction. Dragging starts only for button 0.
     */
    @Inject(method = "scaledMouseClicked", at = @At("HEAD"), cancellable = true, remap = false)
    private void etg$dispatchScaledWidgetClick(MouseButtonEvent event, boolean doubleClick,
            CallbackInfoReturnable<Boolean> callback) {
        Optional<GuiEventListener> scaledChild = getScaledChildAt(event.x(), event.y());
        if (scaledChild.isEmpty()) {
            callback.setReturnValue(false);
            return;
        }

        GuiEventListener child = scaledChild.orElseThrow();
        if (child.mouseClicked(event, doubleClick) && child.shouldTakeFocusAfterInteraction()) {
            ContainerEventHandler screen = (ContainerEventHandler) this;
            screen.setFocused(child);
            if (event.button() == 0) {
                screen.setDragging(true);
            }
        }
        callback.setReturnValue(true);
    }

    @Inject(method = "scaledMouseScrolled", at = @At("HEAD"), cancellable = true, remap = false)
    private void etg$dispatchScaledWidgetScroll(double mouseX, double mouseY, double horizontalAmount,
            double verticalAmount, CallbackInfoReturnable<Boolean> callback) {
        // The result is true only when a child is found and its mouseScrolled reports the scroll
        // as handled. With no child, or a child that ignores the scroll, the result is false.
        callback.setReturnValue(getScaledChildAt(mouseX, mouseY)
                .filter(child -> child.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount))
                .isPresent());
    }
}
