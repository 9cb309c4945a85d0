/*
 * Combines material sources into an ordered set keyed by identity, and runs queries and transfers
 * across all of them. When identities repeat, the first source wins; list order then decides which
 * source is drawn from or filled first. extract and insert walk the sources in order, pass each
 * one the amount still outstanding, check that its returned amount lies between zero and that
 * bound, and stop once the request is met. Extraction reports a portion for each source that gave
 * units.
 */
package com.weldatra.engineering.projection;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.world.item.ItemStack;

public final class ProjectionMaterialSourceSet {
    private final List<ProjectionMaterialSource> sources;
    private final Map<ProjectionMaterialSource.Identity, ProjectionMaterialSource> sourcesByIdentity;

    private ProjectionMaterialSourceSet(List<ProjectionMaterialSource> sources) {
        LinkedHashMap<ProjectionMaterialSource.Identity, ProjectionMaterialSource> uniqueSources =
                new LinkedHashMap<>();

        for (ProjectionMaterialSource source : sources) {
            ProjectionMaterialSource nonNullSource =
                    Objects.requireNonNull(source, "source");

            // Keep the first source for a duplicate identity, preserving order.
            uniqueSources.putIfAbsent(
                    Objects.requireNonNull(
                            nonNullSource.identity(),
                            "source identity"
                    ),
                    nonNullSource
            );
        }

        // The map drops order but serves only lookups; iteration order lives in the list built
        // from the LinkedHashMap values.
        sourcesByIdentity = Map.copyOf(uniqueSources);
        this.sources = List.copyOf(uniqueSources.values());
    }

    public static ProjectionMaterialSourceSet of(
            List<? extends ProjectionMaterialSource> sources
    ) {
        // The list is copied, so later changes the caller makes to it do not affect the set.
        return new ProjectionMaterialSourceSet(List.copyOf(
                Objects.requireNonNull(sources, "sources")
        ));
    }

    public static ProjectionMaterialSourceSet merge(
            List<ProjectionMaterialSourceSet> sourceSets
    ) {
        Objects.requireNonNull(sourceSets, "sourceSets");

        List<ProjectionMaterialSource> merged = new ArrayList<>();
        for (ProjectionMaterialSourceSet sourceSet : sourceSets) {
            // Sets are concatenated in argument order before deduplication, so an earlier set wins
            // an identity clash.
            merged.addAll(Objects.requireNonNull(sourceSet, "sourceSet").sources);
        }
        return of(merged);
    }

    public List<ProjectionMaterialSource.Identity> identities() {
        return sources.stream().map(ProjectionMaterialSource::identity).toList();
    }

    public Optional<ProjectionMaterialSource> source(
            ProjectionMaterialSource.Identity identity
    ) {
        return Optional.ofNullable(
                sourcesByIdentity.get(Objects.requireNonNull(identity, "identity"))
        );
    }

    public ProjectionMaterialBill availableMaterials() {
        ProjectionMaterialBill.Builder builder = ProjectionMaterialBill.builder();
        for (ProjectionMaterialSource source : sources) {
            // Sums the available bills of every source, in order.
            builder.add(source.availableMaterials());
        }
        return builder.build();
    }

    public ProjectionMaterialBill availableMaterials(
            ProjectionMaterialReport.SourceKind kind
    ) {
        Objects.requireNonNull(kind, "kind");

        ProjectionMaterialBill.Builder builder = ProjectionMaterialBill.builder();
        for (ProjectionMaterialSource source : sources) {
            // Filters by identity kind; asking for RESERVED matches no source, since Identity
            // rejects that kind.
            if (source.identity().kind() == kind) {
                builder.add(source.availableMaterials());
            }
        }
        return builder.build();
    }

    public List<ProjectionMaterialReport.Source> materialSources() {
        List<ProjectionMaterialReport.Source> details = new ArrayList<>();
        for (ProjectionMaterialSource source : sources) {
            details.addAll(source.materialSources());
        }
        return List.copyOf(details);
    }

    /**
     * Extracts up to the requested amount, taking from the sources in order and
     * recording how much each one supplied.
     */
    public Extraction extract(ItemStack requiredStack, long maximum) {
        Objects.requireNonNull(requiredStack, "requiredStack");
        if (requiredStack.isEmpty() || maximum <= 0) {
            return Extraction.empty();
        }

        List<Extraction.Portion> portions = new ArrayList<>();
        long remaining = maximum;
        for (ProjectionMaterialSource source : sources) {
            if (remaining <= 0) {
                break;
            }

            long extracted = source.extract(requiredStack, remaining);
            // Any source that reports a negative amount, or more than it was asked for, fails the
            // whole call.
            if (extracted < 0 || extracted > remaining) {
                throw new IllegalStateException(
                        "Material source extracted outside the requested bound"
                );
            }
            // Sources that give nothing leave no portion, which keeps every portion positive as
            // Portion requires.
            if (extracted <= 0) {
                continue;
            }

            portions.add(new Extraction.Portion(
                    source.identity(),
                    requiredStack,
                    extracted
            ));
            // For example, with maximum 10, a first source giving 6 leaves 4 to ask of the next
            // source.
            remaining -= extracted;
        }

        return new Extraction(portions);
    }

    public boolean extractOne(ItemStack requiredStack) {
        // With a maximum of 1 the total is 0 or 1, so true means one unit was taken.
        return extract(requiredStack, 1).totalCount() == 1;
    }

    public long insert(ItemStack stack, long maximum) {
        Objects.requireNonNull(stack, "stack");
        if (stack.isEmpty() || maximum <= 0) {
            return 0;
        }

        long inserted = 0;
        for (ProjectionMaterialSource source : sources) {
            // The outstanding amount is recomputed from the running total, so each source is asked
            // only for what is still needed.
            long remaining = maximum - inserted;
            if (remaining <= 0) {
                break;
            }

            long sourceInserted = source.insert(stack, remaining);
            if (sourceInserted < 0 || sourceInserted > remaining) {
                throw new IllegalStateException(
                        "Material source inserted outside the requested bound"
                );
            }
            inserted += sourceInserted;
        }
        return inserted;
    }

    public record Extraction(
            List<Portion> portions,
            long totalCount
    ) {
        /**
         * Derives the total from the portions.
         */
        public Extraction(List<Portion> portions) {
            this(portions, totalCount(portions));
        }

        public Extraction {
            portions = List.copyOf(Objects.requireNonNull(portions, "portions"));

            long actualCount = totalCount(portions);
            // Rejects a stated total that differs from the summed portions; addExact throws
            // ArithmeticException if the sum overflows.
            if (totalCount != actualCount) {
                throw new IllegalArgumentException(
                        "Material source extraction count does not match its portions"
                );
            }
        }

        public static Extraction empty() {
            return new Extraction(List.of(), 0);
        }

        private static long totalCount(List<Portion> portions) {
            long count = 0;
            for (Portion portion : portions) {
                count = Math.addExact(
                        count,
                        Objects.requireNonNull(portion, "portion").count()
                );
            }
            return count;
        }

        public record Portion(
                ProjectionMaterialSource.Identity source,
                ItemStack stack,
                long count
        ) {
            public Portion(
                    ProjectionMaterialSource.Identity source,
                    ItemStack stack,
                    long count
            ) {
                Objects.requireNonNull(source, "source");
                Objects.requireNonNull(stack, "stack");
                if (stack.isEmpty() || count <= 0) {
                    throw new IllegalArgumentException(
                            "Material source extraction portion must be non-empty"
                    );
                }

                // The stack is kept at count 1 as an item identity, while count holds the amount
                // taken.
                stack = stack.copyWithCount(1);
                this.source = source;
                this.stack = stack;
                this.count = count;
            }
        }
    }
}
