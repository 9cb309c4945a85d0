/*
 * Keeps an unmodifiable list of entries, each a one-item display stack with a positive count,
 * built through Builder, which merges counts per Item and keeps the first stack seen for display.
 * Factory methods derive bills from a single stack, an area volume, blueprint blocks or tasks.
 * reportAgainstSourceDetails compares the bill with projector storage, adjacent containers and
 * reservations, hands the per-item arithmetic to ProjectionMaterialCounts.balancesAgainst, and
 * attaches each item's source rows to its report entry.
 */
package com.weldatra.engineering.projection;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class ProjectionMaterialBill {
    private final List<Entry> entries;

    private ProjectionMaterialBill(List<Entry> entries) {
        // List.copyOf takes a fixed snapshot that cannot be modified and rejects null entries.
        this.entries = List.copyOf(entries);
    }

    public static ProjectionMaterialBill empty() {
        return new ProjectionMaterialBill(List.of());
    }

    /**
     * An empty stack or a count of zero or less yields an empty bill, since Builder.add ignores
     * it.
     */
    public static ProjectionMaterialBill of(ItemStack stack, long count) {
        Builder builder = builder();
        builder.add(stack, count);
        return builder.build();
    }

    public static ProjectionMaterialBill fromAreaFill(ItemStack requiredStack, ProjectionVolume volume) {
        Objects.requireNonNull(volume, "volume");
        return of(requiredStack, volume.blockCount());
    }

    /**
     * One unit per blueprint block whose state resolves; air and itemless blocks add nothing.
     * Example: three stone blocks and one hopper give stone ×3 and hopper ×1.
     */
    public static ProjectionMaterialBill fromBlueprint(ProjectionBlueprintData blueprint) {
        Objects.requireNonNull(blueprint, "blueprint");
        Builder builder = builder();
        for (ProjectionBlueprintData.BlockEntry block : blueprint.blocks()) {
            ProjectionMaterialAdapter.resolve(block.state())
                .ifPresent(material -> builder.add(material.requiredStack(), 1L));
        }
        return builder.build();
    }

    /**
     * Each task needs one unit of its required stack; empty stacks are dropped by Builder.add.
     */
    public static ProjectionMaterialBill fromTasks(List<ProjectionTask> tasks) {
        Objects.requireNonNull(tasks, "tasks");
        Builder builder = builder();
        for (ProjectionTask task : tasks) {
            builder.add(task.requiredStack(), 1L);
        }
        return builder.build();
    }

    public static Builder builder() {
        return new Builder();
    }

    public List<Entry> entries() {
        return entries;
    }

    public int distinctMaterialCount() {
        return entries.size();
    }

    /**
     * Example: entries stone ×3 and hopper ×1 give 4.
     */
    public long totalItemCount() {
        long total = 0L;
        for (Entry entry : entries) {
            total += entry.count();
        }
        return total;
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    /**
     * Treats available as projector storage with no adjacent containers.
     */
    public ProjectionMaterialReport reportAgainst(
        ProjectionMaterialBill available,
        ProjectionMaterialBill reserved,
        ProjectionMaterialBill alreadySatisfied
    ) {
        Objects.requireNonNull(available, "available");
        Objects.requireNonNull(reserved, "reserved");
        Objects.requireNonNull(alreadySatisfied, "alreadySatisfied");
        return reportAgainstSources(available, empty(), reserved, alreadySatisfied);
    }

    /**
     * Flattens each bill into source rows tagged with their kind, leaving the third Source field
     * null.
     */
    public ProjectionMaterialReport reportAgainstSources(
        ProjectionMaterialBill projectorStored,
        ProjectionMaterialBill adjacentContainers,
        ProjectionMaterialBill reserved,
        ProjectionMaterialBill alreadySatisfied
    ) {
        Objects.requireNonNull(projectorStored, "projectorStored");
        Objects.requireNonNull(adjacentContainers, "adjacentContainers");
        Objects.requireNonNull(reserved, "reserved");
        Objects.requireNonNull(alreadySatisfied, "alreadySatisfied");

        List<ProjectionMaterialReport.Source> sourceDetails = new ArrayList<>();
        addSourceDetails(sourceDetails, projectorStored, ProjectionMaterialReport.SourceKind.PROJECTOR);
        addSourceDetails(sourceDetails, adjacentContainers, ProjectionMaterialReport.SourceKind.ADJACENT_CONTAINER);
        return reportAgainstSourceDetails(sourceDetails, reserved, alreadySatisfied);
    }

    /**
     * Projector and adjacent-container sources feed the available total and their own tallies;
     * RESERVED sources only add to the reserved bill's counts; other kinds add to neither. Every
     * source, whatever its kind, is still listed under its item.
     */
    public ProjectionMaterialReport reportAgainstSourceDetails(
        List<ProjectionMaterialReport.Source> sources,
        ProjectionMaterialBill reserved,
        ProjectionMaterialBill alreadySatisfied
    ) {
        Objects.requireNonNull(sources, "sources");
        Objects.requireNonNull(reserved, "reserved");
        Objects.requireNonNull(alreadySatisfied, "alreadySatisfied");

        Builder availableBuilder = builder();
        ProjectionMaterialCounts<Item> storedCounts = new ProjectionMaterialCounts<>();
        ProjectionMaterialCounts<Item> adjacentCounts = new ProjectionMaterialCounts<>();
        ProjectionMaterialCounts<Item> reservedCounts = reserved.countsByItem();
        Map<Item, List<ProjectionMaterialReport.Source>> sourcesByItem = new LinkedHashMap<>();
        for (ProjectionMaterialReport.Source source : sources) {
            ProjectionMaterialReport.Source detail = Objects.requireNonNull(source, "source");
            Item item = detail.stack().getItem();
            if (detail.kind() == ProjectionMaterialReport.SourceKind.PROJECTOR) {
                availableBuilder.add(detail.stack(), detail.count());
                storedCounts.add(item, detail.count());
            } else if (detail.kind() == ProjectionMaterialReport.SourceKind.ADJACENT_CONTAINER) {
                availableBuilder.add(detail.stack(), detail.count());
                adjacentCounts.add(item, detail.count());
            } else if (detail.kind() == ProjectionMaterialReport.SourceKind.RESERVED) {
                reservedCounts.add(item, detail.count());
            }
            sourcesByItem.computeIfAbsent(item, ignored -> new ArrayList<>()).add(detail);
        }
        // Merges both supplying kinds per item; for example 5 stone in the projector plus 7 in an
        // adjacent chest give 12 available.
        ProjectionMaterialBill available = availableBuilder.build();

        ProjectionMaterialCounts<Item> requiredCounts = countsByItem();
        ProjectionMaterialCounts<Item> availableCounts = available.countsByItem();
        ProjectionMaterialCounts<Item> satisfiedCounts = alreadySatisfied.countsByItem();
        List<ProjectionMaterialReport.Entry> reportEntries = new ArrayList<>();
        // One report entry per balance from this bill's required counts; the display stack comes
        // from this bill's entry for that item.
        for (ProjectionMaterialCounts.Balance<Item> balance : requiredCounts.balancesAgainst(availableCounts, reservedCounts, satisfiedCounts)) {
            reportEntries.add(new ProjectionMaterialReport.Entry(
                displayStack(balance.key()),
                balance.required(),
                balance.available(),
                balance.reserved(),
                balance.alreadySatisfied(),
                balance.missing(),
                storedCounts.count(balance.key()),
                adjacentCounts.count(balance.key()),
                sourcesByItem.getOrDefault(balance.key(), List.of())
            ));
        }
        return new ProjectionMaterialReport(reportEntries);
    }

    private static void addSourceDetails(
        List<ProjectionMaterialReport.Source> target,
        ProjectionMaterialBill bill,
        ProjectionMaterialReport.SourceKind kind
    ) {
        for (Entry entry : bill.entries()) {
            target.add(new ProjectionMaterialReport.Source(entry.stack(), kind, null, entry.count()));
        }
    }

    private ProjectionMaterialCounts<Item> countsByItem() {
        ProjectionMaterialCounts<Item> counts = new ProjectionMaterialCounts<>();
        for (Entry entry : entries) {
            counts.add(entry.stack().getItem(), entry.count());
        }
        return counts;
    }

    /**
     * Linear scan of this bill's entries; returns ItemStack.EMPTY when the item is not in the
     * bill.
     */
    private ItemStack displayStack(Item item) {
        for (Entry entry : entries) {
            if (entry.stack().getItem().equals(item)) {
                return entry.stack();
            }
        }
        return ItemStack.EMPTY;
    }

    /**
     * build does not clear the builder, so adds after a build also appear in later builds.
     */
    public static final class Builder {
        private final ProjectionMaterialCounts<Item> counts = new ProjectionMaterialCounts<>();
        private final Map<Item, ItemStack> displayStacks = new LinkedHashMap<>();

        private Builder() {
        }

        public void add(ItemStack stack, long count) {
            // Skipping empty stacks and non-positive counts keeps the built entries within Entry's
            // checks.
            if (stack.isEmpty() || count <= 0L) {
                return;
            }
            ItemStack material = stack.copyWithCount(1);
            Item key = material.getItem();
            // Keys by Item only, so a renamed stone added after plain stone merges into plain
            // stone's entry and keeps plain stone for display.
            displayStacks.putIfAbsent(key, material);
            counts.add(key, count);
        }

        public void add(ProjectionMaterialBill bill) {
            Objects.requireNonNull(bill, "bill");
            for (Entry entry : bill.entries()) {
                add(entry.stack(), entry.count());
            }
        }

        public ProjectionMaterialBill build() {
            List<Entry> entries = new ArrayList<>();
            for (ProjectionMaterialCounts.Entry<Item> count : counts.entries()) {
                // Every counted key has a display stack, because add stores one before it counts.
                entries.add(new Entry(displayStacks.get(count.key()), count.count()));
            }
            return new ProjectionMaterialBill(entries);
        }
    }

    /**
     * Rejects empty stacks and non-positive counts and cuts the stack to one item, so the size of
     * a stack never stands in for the count.
     */
    public record Entry(ItemStack stack, long count) {
        public Entry {
            Objects.requireNonNull(stack, "stack");
            if (stack.isEmpty()) {
                throw new IllegalArgumentException("Material bill entry stack must not be empty");
            }
            if (count <= 0L) {
                throw new IllegalArgumentException("Material bill entry count must be positive");
            }
            stack = stack.copyWithCount(1);
        }
    }
}
