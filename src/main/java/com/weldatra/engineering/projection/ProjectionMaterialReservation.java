/*
 * Holds items set aside in escrow as a mutable list of stacks, with one stack per item as judged
 * by ItemStack.isSameItem. add merges amounts into an existing stack, and consume takes units from
 * matching stacks, dropping any that empty. asBill, sources and drain expose the contents. load
 * and save persist the list under a tag name chosen by the caller, with one child entry per stack.
 */
package com.weldatra.engineering.projection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class ProjectionMaterialReservation {
    private static final String TAG_STACK = "Stack";

    private final List<ItemStack> stacks = new ArrayList<>();

    public void add(ItemStack stack, int count) {
        if (stack.isEmpty() || count <= 0) {
            return;
        }

        for (ItemStack reserved : stacks) {
            // isSameItem compares only the item type, so stacks of the same item with different
            // components merge into whichever stack was reserved first.
            if (ItemStack.isSameItem(reserved, stack)) {
                reserved.grow(count);
                return;
            }
        }

        // Stores a copy, so the caller's stack is not aliased by the reservation.
        stacks.add(stack.copyWithCount(count));
    }

    public boolean consumeOne(ItemStack requiredStack) {
        return consume(requiredStack, 1) == 1;
    }

    public long consume(ItemStack requiredStack, long maximum) {
        if (requiredStack.isEmpty() || maximum <= 0) {
            return 0;
        }

        Iterator<ItemStack> iterator = stacks.iterator();
        long consumed = 0;
        while (iterator.hasNext()) {
            ItemStack reserved = iterator.next();
            if (!ItemStack.isSameItem(reserved, requiredStack)) {
                continue;
            }

            // Takes the smaller of what is still wanted and what this stack holds, which keeps the
            // int cast within range; for example, maximum 10, consumed 6 and a stack of 8 removes
            // 4.
            int removed = (int) Math.min(maximum - consumed, reserved.getCount());
            reserved.shrink(removed);
            consumed += removed;
            if (reserved.isEmpty()) {
                // Emptied stacks are removed through the iterator, so the loop can keep walking
                // the list safely.
                iterator.remove();
            }
            if (consumed >= maximum) {
                break;
            }
        }
        return consumed;
    }

    public ProjectionMaterialBill asBill() {
        ProjectionMaterialBill.Builder builder = ProjectionMaterialBill.builder();
        for (ItemStack stack : stacks) {
            builder.add(stack, stack.getCount());
        }
        return builder.build();
    }

    public List<ProjectionMaterialReport.Source> sources(BlockPos ownerPos) {
        Objects.requireNonNull(ownerPos, "ownerPos");

        List<ProjectionMaterialReport.Source> sources = new ArrayList<>();
        for (ItemStack stack : stacks) {
            // Every reserved stack is attributed to the owner's position, with the amount passed
            // separately; Source normalises the stack to count 1.
            sources.add(new ProjectionMaterialReport.Source(
                    stack,
                    ProjectionMaterialReport.SourceKind.RESERVED,
                    ownerPos,
                    stack.getCount()
            ));
        }
        return List.copyOf(sources);
    }

    public long totalItemCount() {
        long total = 0;
        for (ItemStack stack : stacks) {
            total += stack.getCount();
        }
        return total;
    }

    public boolean isEmpty() {
        return stacks.isEmpty();
    }

    public List<ItemStack> drain() {
        List<ItemStack> drained = new ArrayList<>();
        for (ItemStack stack : stacks) {
            // Copies are handed out before the list is cleared, so the caller owns the returned
            // stacks.
            drained.add(stack.copy());
        }
        stacks.clear();
        return drained;
    }

    public void clear() {
        stacks.clear();
    }

    public void load(ValueInput input, String tagName) {
        Objects.requireNonNull(input, "input");
        Objects.requireNonNull(tagName, "tagName");

        // Loading replaces the current contents rather than adding to them.
        stacks.clear();
        for (ValueInput entry : input.childrenListOrEmpty(tagName)) {
            ItemStack stack = entry.read(TAG_STACK, ItemStack.OPTIONAL_CODEC)
                    .orElse(ItemStack.EMPTY);
            // Going through add skips entries that read as empty and merges duplicate items into
            // one stack.
            add(stack, stack.getCount());
        }
    }

    public void save(ValueOutput output, String tagName) {
        Objects.requireNonNull(output, "output");
        Objects.requireNonNull(tagName, "tagName");

        ValueOutput.ValueOutputList list = output.childrenList(tagName);
        for (ItemStack stack : stacks) {
            ValueOutput entry = list.addChild();
            entry.store(TAG_STACK, ItemStack.OPTIONAL_CODEC, stack);
        }
    }
}
