// Stand-in for the loader's input events; written from the mod's calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.world.InteractionHand;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class InputEvent extends Event {
    public static class Key extends InputEvent {
        private final int key;
        private final int action;
        private final int modifiers;

        public Key(int key, int action, int modifiers) {
            this.key = key;
            this.action = action;
            this.modifiers = modifiers;
        }

        public int getKey() { return key; }

        public int getAction() { return action; }

        public int getModifiers() { return modifiers; }
    }

    public static class MouseScrollingEvent extends InputEvent implements ICancellableEvent {
        private final double scrollDeltaY;

        public MouseScrollingEvent(double scrollDeltaY) { this.scrollDeltaY = scrollDeltaY; }

        public double getScrollDeltaY() { return scrollDeltaY; }
    }

    public static class InteractionKeyMappingTriggered extends InputEvent implements ICancellableEvent {
        public enum Kind { ATTACK, USE_ITEM }

        private final Kind kind;
        private final InteractionHand hand;
        private boolean swingHand = true;

        public InteractionKeyMappingTriggered(Kind kind, InteractionHand hand) {
            this.kind = kind;
            this.hand = hand;
        }

        public boolean isAttack() { return kind == Kind.ATTACK; }

        public boolean isUseItem() { return kind == Kind.USE_ITEM; }

        public InteractionHand getHand() { return hand; }

        /**
         * The flag is stored but never read in this stub; the loader's event exposes it through
         * shouldSwingHand.
         */
        public void setSwingHand(boolean swingHand) { this.swingHand = swingHand; }
    }
}
