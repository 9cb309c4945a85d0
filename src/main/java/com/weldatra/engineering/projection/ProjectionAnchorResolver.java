/*
 * Picks the default anchor position for a projection volume by scanning its loaded blocks for
 * anchor blocks and machine controllers. candidates builds a priority-sorted list of those blocks.
 * resolveDefaultAnchor counts that list by kind and picks a unique anchor block first, then a
 * unique controller, and otherwise the volume's minimum corner, returning the choice in a
 * Resolution together with the counts and the list. defaultAnchor and uniqueMachineController each
 * run that same resolution again and return only part of its result. Candidate also builds display
 * names and a selector token for listing the choices.
 */
package com.weldatra.engineering.projection;

import com.weldatra.engineering.block.entity.ProjectionAnchorBlockEntity;
import com.weldatra.engineering.machine.EtgMachineStructureProfiles;
import com.weldatra.engineering.registry.ModBlocks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/**
 * 在投影体积内解析默认锚点：优先唯一的锚点方块，其次唯一的机器控制器，否则使用体积最小角。
 */
public final class ProjectionAnchorResolver {
    private ProjectionAnchorResolver() {
    }

    /**
     * Returns only the position, but the full scan and classification still run on each call.
     */
    public static BlockPos defaultAnchor(ServerLevel level, ProjectionVolume volume) {
        return resolveDefaultAnchor(level, volume).anchor();
    }

    public static Resolution resolveDefaultAnchor(ServerLevel level, ProjectionVolume volume) {
        List<Candidate> candidates = candidates(level, volume);
        // These hold the first candidate of each kind in the sorted list, so lower priority wins
        // and then earlier bottom-up position; each is used only when its kind's count is exactly
        // one.
        BlockPos firstAnchorBlock = null;
        int anchorBlockCount = 0;
        BlockPos firstController = null;
        int controllerCount = 0;

        for (Candidate candidate : candidates) {
            if (candidate.kind() == CandidateKind.ANCHOR_BLOCK) {
                anchorBlockCount++;
                if (firstAnchorBlock == null) {
                    firstAnchorBlock = candidate.pos();
                }
            } else if (candidate.kind() == CandidateKind.MACHINE_CONTROLLER) {
                controllerCount++;
                if (firstController == null) {
                    firstController = candidate.pos();
                }
            }
        }

        // Anchor blocks take precedence over controllers: two anchor blocks and one controller
        // give AMBIGUOUS_ANCHOR_BLOCKS at volume.min(), and the single controller is not used.
        if (anchorBlockCount == 1) {
            return new Resolution(firstAnchorBlock, ResolutionKind.UNIQUE_ANCHOR_BLOCK, controllerCount, anchorBlockCount, candidates);
        }
        if (anchorBlockCount > 1) {
            return new Resolution(volume.min(), ResolutionKind.AMBIGUOUS_ANCHOR_BLOCKS, controllerCount, anchorBlockCount, candidates);
        }
        if (controllerCount == 1) {
            return new Resolution(firstController, ResolutionKind.UNIQUE_MACHINE_CONTROLLER, controllerCount, anchorBlockCount, candidates);
        }
        if (controllerCount > 1) {
            return new Resolution(volume.min(), ResolutionKind.AMBIGUOUS_MACHINE_CONTROLLERS, controllerCount, anchorBlockCount, candidates);
        }
        // Reached only when nothing was found, which includes a volume whose positions are all
        // unloaded.
        return new Resolution(volume.min(), ResolutionKind.VOLUME_MIN, controllerCount, anchorBlockCount, candidates);
    }

    /**
     * Positions that are not loaded are skipped rather than read, so the result depends on which
     * chunks are loaded at call time.
     */
    public static List<Candidate> candidates(ServerLevel level, ProjectionVolume volume) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(volume, "volume");

        List<Candidate> anchorBlocks = new ArrayList<>();
        List<Candidate> machineControllers = new ArrayList<>();
        volume.forEachBottomUp(pos -> {
            if (!level.isLoaded(pos)) {
                return;
            }
            BlockState state = level.getBlockState(pos);
            // Because of the else-if, a state that passes both tests becomes only an ANCHOR_BLOCK
            // candidate.
            if (isAnchorBlock(state)) {
                anchorBlocks.add(new Candidate(
                        pos,
                        CandidateKind.ANCHOR_BLOCK,
                        anchorLabel(level, pos, state),
                        state.getBlock().getName(),
                        blockId(state),
                        anchorPriority(state)
                ));
            } else if (isMachineController(state)) {
                // Controllers are given an empty label; only projection anchors can carry one.
                machineControllers.add(new Candidate(
                        pos,
                        CandidateKind.MACHINE_CONTROLLER,
                        "",
                        state.getBlock().getName(),
                        blockId(state),
                        machineControllerPriority(state)
                ));
            }
        });

        List<Candidate> orderedCandidates = new ArrayList<>(anchorBlocks.size() + machineControllers.size());
        orderedCandidates.addAll(anchorBlocks);
        orderedCandidates.addAll(machineControllers);
        // List.sort is stable, so equal priorities keep bottom-up scan order. With the current
        // values (projection anchor 0, the other anchor block 20, area projector 100, other
        // controllers 120), every anchor block sorts ahead of every controller.
        orderedCandidates.sort(Comparator.comparingInt(Candidate::priority));
        // The returned list is unmodifiable.
        return List.copyOf(orderedCandidates);
    }

    /**
     * Present only when the volume has no anchor block and exactly one controller; if any anchor
     * block is present, this is empty even when there is a single controller.
     */
    public static Optional<BlockPos> uniqueMachineController(ServerLevel level, ProjectionVolume volume) {
        Resolution resolution = resolveDefaultAnchor(level, volume);
        return resolution.kind() == ResolutionKind.UNIQUE_MACHINE_CONTROLLER
                ? Optional.of(resolution.anchor())
                : Optional.empty();
    }

    /**
     * Applies the same two tests the scan uses, for checking a single state without a volume.
     */
    public static boolean isAnchorCandidate(BlockState state) {
        return isAnchorBlock(state) || isMachineController(state);
    }

    public static boolean isAnchorBlock(BlockState state) {
        return state.is(ModBlocks.PROJECTION_ANCHOR.get()) || state.is(ModBlocks.CANDIDATE_C_SPAN_ANCHOR.get());
    }

    public static boolean isMachineController(BlockState state) {
        return state.is(ModBlocks.AREA_PROJECTOR.get()) || EtgMachineStructureProfiles.ALL.isController(state);
    }

    /**
     * Only a PROJECTION_ANCHOR with a ProjectionAnchorBlockEntity at the position yields a label;
     * every other case returns the empty string, which the Candidate constructor then normalizes.
     */
    private static String anchorLabel(ServerLevel level, BlockPos pos, BlockState state) {
        if (!state.is(ModBlocks.PROJECTION_ANCHOR.get())) {
            return "";
        }
        if (level.getBlockEntity(pos) instanceof ProjectionAnchorBlockEntity anchor) {
            return anchor.label();
        }
        return "";
    }

    private static String blockId(BlockState state) {
        return BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
    }

    /**
     * Lower values sort earlier in candidates().
     */
    private static int anchorPriority(BlockState state) {
        if (state.is(ModBlocks.PROJECTION_ANCHOR.get())) {
            return 0;
        }
        if (state.is(ModBlocks.CANDIDATE_C_SPAN_ANCHOR.get())) {
            return 20;
        }
        return CandidateKind.ANCHOR_BLOCK.defaultPriority();
    }

    private static int machineControllerPriority(BlockState state) {
        if (state.is(ModBlocks.AREA_PROJECTOR.get())) {
            return 100;
        }
        return CandidateKind.MACHINE_CONTROLLER.defaultPriority();
    }

    /**
     * Records which rule chose the anchor; both AMBIGUOUS kinds and VOLUME_MIN mean the anchor is
     * volume.min().
     */
    public enum ResolutionKind {
        VOLUME_MIN,
        UNIQUE_ANCHOR_BLOCK,
        AMBIGUOUS_ANCHOR_BLOCKS,
        UNIQUE_MACHINE_CONTROLLER,
        AMBIGUOUS_MACHINE_CONTROLLERS
    }

    public enum CandidateKind {
        /**
         * The id is used in selector tokens and as the translation key suffix; the default
         * priority applies to candidates built without an explicit one.
         */
        ANCHOR_BLOCK("anchor_block", 10),
        MACHINE_CONTROLLER("machine_controller", 120);

        private static final String TRANSLATION_PREFIX =
                "command.etg_engineering.projection_blueprint.anchor_candidate_kind.";

        private final String id;
        private final int defaultPriority;

        CandidateKind(String id, int defaultPriority) {
            this.id = id;
            this.defaultPriority = defaultPriority;
        }

        public String id() {
            return id;
        }

        public int defaultPriority() {
            return defaultPriority;
        }

        public String translationKey() {
            return TRANSLATION_PREFIX + id;
        }
    }

    /**
     * One anchor block or controller found in the volume; candidates() orders these by ascending
     * priority.
     */
    public record Candidate(
            BlockPos pos,
            CandidateKind kind,
            String label,
            Component detailName,
            String detailId,
            int priority
    ) {
        private static final String NAMED_TRANSLATION_KEY =
                "command.etg_engineering.projection_blueprint.anchor_candidate_named";
        private static final String UNKNOWN_DETAIL_ID = "unknown";

        public Candidate(BlockPos pos, CandidateKind kind) {
            this(pos, kind, "");
        }

        public Candidate(BlockPos pos, CandidateKind kind, String label) {
            this(pos, kind, label, Component.empty());
        }

        /**
         * The shorter constructors supply an empty detail name, an empty detail id and the kind's
         * default priority, so an ANCHOR_BLOCK built this way gets priority 10.
         */
        public Candidate(BlockPos pos, CandidateKind kind, String label, Component detailName) {
            this(pos, kind, label, detailName, "", kind.defaultPriority());
        }

        /**
         * detailName and detailId are never null after this, and priority is clamped to zero or
         * above, so a priority of -5 becomes 0 and ties with a projection anchor.
         */
        public Candidate {
            Objects.requireNonNull(pos, "pos");
            Objects.requireNonNull(kind, "kind");
            pos = pos.immutable();
            label = ProjectionAnchorBlockEntity.normalizeLabel(label);
            detailName = detailName == null ? Component.empty() : detailName;
            detailId = normalizeDetailId(detailId);
            priority = Math.max(0, priority);
        }

        public boolean hasLabel() {
            return !label.isBlank();
        }

        public boolean hasDetailName() {
            return !detailName.getString().isBlank();
        }

        public boolean hasDetailId() {
            return !detailId.isBlank();
        }

        public String detailIdOrUnknown() {
            return hasDetailId() ? detailId : UNKNOWN_DETAIL_ID;
        }

        /**
         * A controller at (1, 64, -3) with a blank detail id gives
         * machine_controller/unknown@1,64,-3.
         */
        public String selectorToken() {
            return kind.id() + "/" + detailIdOrUnknown() + "@" + pos.getX() + "," + pos.getY() + "," + pos.getZ();
        }

        /**
         * A label takes precedence over the block name; when there is neither, only the translated
         * kind name is shown.
         */
        public Component displayName() {
            Component kindName = Component.translatable(kind.translationKey());
            if (hasLabel()) {
                return Component.translatable(NAMED_TRANSLATION_KEY, Component.literal(label), kindName);
            }
            return hasDetailName()
                    ? Component.translatable(NAMED_TRANSLATION_KEY, detailName, kindName)
                    : kindName;
        }

        private static String normalizeDetailId(String detailId) {
            return detailId == null ? "" : detailId.strip();
        }
    }

    /**
     * Besides the chosen anchor, the counts and candidates describe everything the scan found, so
     * a caller can report why the minimum corner was used.
     */
    public record Resolution(
            BlockPos anchor,
            ResolutionKind kind,
            int machineControllerCount,
            int anchorBlockCount,
            List<Candidate> candidates
    ) {
        public Resolution(BlockPos anchor, ResolutionKind kind, int machineControllerCount, int anchorBlockCount) {
            this(anchor, kind, machineControllerCount, anchorBlockCount, List.of());
        }

        public Resolution(BlockPos anchor, ResolutionKind kind, int machineControllerCount) {
            this(anchor, kind, machineControllerCount, 0, List.of());
        }

        /**
         * Counts are clamped to zero or above, and candidates are copied into an unmodifiable
         * list, with null becoming empty; the shorter constructors always leave it empty.
         */
        public Resolution {
            Objects.requireNonNull(anchor, "anchor");
            Objects.requireNonNull(kind, "kind");
            anchor = anchor.immutable();
            machineControllerCount = Math.max(0, machineControllerCount);
            anchorBlockCount = Math.max(0, anchorBlockCount);
            candidates = candidates == null ? List.of() : List.copyOf(candidates);
        }
    }
}
