/*
 * Static checks that decide which slots of a container automation may see from a face, and whether
 * a stack can go into or come out of a slot. Sided containers limit slots and moves by face and
 * refuse everything when no face is given. Plain containers expose every slot regardless of face.
 * The endpoint overloads add the endpoint's mode and filters on top of these container rules.
 */
package com.weldatra.engineering.automation;

import java.util.Arrays;

import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.item.ItemStack;

public final class AutomationInventoryAccess {
    private AutomationInventoryAccess() {}

    /**
     * Returns the slot indices reachable from the face, in declared order, with out-of-range and
     * repeated indices dropped. Example: a sided container of size 3 declaring [2, 5, 2, 0] yields
     * [2, 0].
     */
    public static int[] visibleSlots(Container container, Direction face) {
        if (container instanceof WorldlyContainer worldly) {
            if (face == null) {
                return new int[0];
            }
            // Negative sizes are clamped to zero so the array allocations below cannot fail.
            int containerSize = Math.max(0, container.getContainerSize());
            int[] declaredSlots = worldly.getSlotsForFace(face);
            // Unique in-range slots can't outnumber either the declared slots or the container
            // size, so this length is always enough; the array is trimmed to visibleCount at the
            // end.
            int[] visibleSlots = new int[Math.min(declaredSlots.length, containerSize)];
            int visibleCount = 0;
            for (int declaredSlot : declaredSlots) {
                if (declaredSlot < 0 || declaredSlot >= containerSize) {
                    continue;
                }
                boolean duplicate = false;
                // Linear scan over the slots kept so far, so the first occurrence of a slot wins.
                for (int index = 0; index < visibleCount; index++) {
                    if (visibleSlots[index] == declaredSlot) {
                        duplicate = true;
                        break;
                    }
                }
                if (!duplicate) {
                    visibleSlots[visibleCount++] = declaredSlot;
                }
            }
            return Arrays.copyOf(visibleSlots, visibleCount);
        }
        // Unsided containers ignore the face, including null, and expose slots 0 to size minus
        // one.
        int size = Math.max(0, container.getContainerSize());
        int[] slots = new int[size];
        for (int slot = 0; slot < size; slot++) {
            slots[slot] = slot;
        }
        return slots;
    }

    /**
     * Computes how many more items like incoming fit into a slot holding existing, ignoring
     * incoming's own count. The limit is the smaller of the item's stack size and the container's
     * per-item limit, clamped at zero. Example: limits 64 and 64 with 40 matching items present
     * give 24. A different item or different components give 0, and so does an existing count
     * already above the limit.
     */
    public static int insertionCapacity(Container container, ItemStack existing, ItemStack incoming) {
        if (incoming.isEmpty()) {
            return 0;
        }
        int slotLimit = Math.max(
                0,
                Math.min(incoming.getMaxStackSize(), container.getMaxStackSize(incoming))
        );
        if (existing.isEmpty()) {
            return slotLimit;
        }
        if (!ItemStack.isSameItemSameComponents(existing, incoming)) {
            return 0;
        }
        return Math.max(0, slotLimit - existing.getCount());
    }

    /**
     * The container's own placement rule always applies. A sided container also needs a non-null
     * face that it accepts for this slot and stack.
     */
    public static boolean canInsert(Container container, int slot, ItemStack stack, Direction face) {
        return container.canPlaceItem(slot, stack)
                && (!(container instanceof WorldlyContainer worldly)
                || face != null && worldly.canPlaceItemThroughFace(slot, stack, face));
    }

    /**
     * Requires, in order: a mode that allows insertion, a stack that passes the endpoint filters,
     * a slot visible from the contacted face, and finally the container's own rules.
     */
    public static boolean canInsert(AutomationInventoryEndpoint.Resolved endpoint, int slot, ItemStack stack) {
        return endpoint.mode().allowsInsertion()
                && endpoint.accepts(stack)
                && isVisibleSlot(endpoint.container(), slot, endpoint.contactedFace())
                && canInsert(endpoint.container(), slot, stack, endpoint.contactedFace());
    }

    /**
     * Mirror of canInsert for removal: the source's canTakeItem check, plus face approval when the
     * source is sided.
     */
    public static boolean canExtract(Container source, Container destination, int slot, ItemStack stack, Direction face) {
        return source.canTakeItem(destination, slot, stack)
                && (!(source instanceof WorldlyContainer worldly)
                || face != null && worldly.canTakeItemThroughFace(slot, stack, face));
    }

    /**
     * Same chain as the insertion overload, but gated on the mode allowing extraction.
     */
    public static boolean canExtract(AutomationInventoryEndpoint.Resolved endpoint, Container destination, int slot, ItemStack stack) {
        return endpoint.mode().allowsExtraction()
                && endpoint.accepts(stack)
                && isVisibleSlot(endpoint.container(), slot, endpoint.contactedFace())
                && canExtract(endpoint.container(), destination, slot, stack, endpoint.contactedFace());
    }

    /**
     * Recomputes the visible slot list on every call, so each endpoint check allocates a new list
     * and scans it.
     */
    private static boolean isVisibleSlot(Container container, int slot, Direction face) {
        for (int visibleSlot : visibleSlots(container, face)) {
            if (visibleSlot == slot) {
                return true;
            }
        }
        return false;
    }
}
