/*
 * Keeps a world-saved list of jobs that remove Projection Marker blocks in batches. schedule scans
 * a selection once and stores a list of candidates (position plus projected state), a cursor and
 * counters for each job. advance works forward from the cursor and rechecks each cell before
 * removing anything, and advanceServer shares one work and time budget across all running jobs.
 * pause, resume, cancel and removeFinished only change a job's state, and every change calls
 * setDirty so the overworld's data storage saves the store. On load, restore drops any job record
 * whose cursor and counters disagree.
 */
package com.weldatra.engineering.projection;

import com.weldatra.engineering.block.entity.ProjectionMarkerBlockEntity;
import com.weldatra.engineering.registry.ModBlocks;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jspecify.annotations.Nullable;

/**
 * Durable, cursor-based active Projection Marker cleanup.
 *
 * <p>The store snapshots marker positions and projected per-cell state when a job is scheduled.
 * Later execution revalidates each current cell under server time and work budgets and removes a
 * marker only where Projection protection allows it.</p>
 */
public final class ProjectionMarkerCleanupStore extends SavedData {
    /**
     * The codec always writes this value. The decoding constructor throws for any other value, so
     * data written under a different schema fails to load instead of being misread.
     */
    public static final int SCHEMA_VERSION = 1;
    /**
     * Bounds the store in two places: schedule rejects new jobs with STORE_FULL at this size, and
     * decoding caps the list length and also skips extra jobs in the constructor.
     */
    public static final int MAX_JOBS = 1024;
    /**
     * Caps both the marker limit that schedule applies and the length of a decoded candidate list,
     * so even a large Settings.markerLimit cannot exceed it.
     */
    public static final int MAX_CANDIDATES_PER_JOB = 65536;
    /**
     * tickServer's default: at most 32 candidates are handled per call across all jobs.
     */
    public static final int DEFAULT_SERVER_WORK_BUDGET = 32;
    /**
     * 1_500_000 nanoseconds is 1.5 ms of wall time per tickServer call.
     */
    public static final long DEFAULT_SERVER_TIME_BUDGET_NANOS = 1_500_000L;

    /**
     * UUIDs are stored as strings. A malformed string becomes a DataResult error instead of an
     * uncaught exception, so the failure is reported through the codec.
     */
    private static final Codec<UUID> UUID_CODEC = Codec.STRING.comapFlatMap(value -> {
        try {
            return DataResult.success(UUID.fromString(value));
        } catch (IllegalArgumentException exception) {
            return DataResult.error(() -> "Invalid Projection Marker cleanup UUID: " + value);
        }
    }, UUID::toString);
    /**
     * States are stored by their lowercase serialized name, and an unrecognized name is a decode
     * error, not a default state.
     */
    private static final Codec<JobState> JOB_STATE_CODEC = Codec.STRING.comapFlatMap(value ->
            JobState.bySerializedName(value)
                    .map(DataResult::success)
                    .orElseGet(() -> DataResult.error(() -> "Unknown Projection Marker cleanup state: " + value)),
            JobState::serializedName);

    /**
     * schedule_version defaults to the current version when absent, so data without the field
     * decodes. The getter ignores the instance and always writes SCHEMA_VERSION.
     */
    public static final Codec<ProjectionMarkerCleanupStore> CODEC = RecordCodecBuilder.create(instance ->
            instance.group(
                    Codec.INT.optionalFieldOf("schema_version", SCHEMA_VERSION).forGetter(ignored -> SCHEMA_VERSION),
                    Codec.list(PersistedJob.CODEC, 0, MAX_JOBS)
                            .optionalFieldOf("jobs", List.of())
                            .forGetter(ProjectionMarkerCleanupStore::persistedJobs))
                    .apply(instance, ProjectionMarkerCleanupStore::fromCodec));

    /**
     * The default constructor supplies an empty store when nothing has been saved yet; CODEC
     * handles reading and writing.
     */
    public static final SavedDataType<ProjectionMarkerCleanupStore> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("etg_engineering", "projection_marker_cleanup"),
            ProjectionMarkerCleanupStore::new,
            CODEC);

    /**
     * Insertion order matters: advanceServer serves jobs oldest-first and persistedJobs writes
     * them in scheduling order, which decoding then reproduces.
     */
    private final Map<UUID, CleanupJob> jobsById = new LinkedHashMap<>();

    public ProjectionMarkerCleanupStore() {
    }

    /**
     * Used only by the codec. It rebuilds jobs one at a time, and a bad record is dropped rather
     * than failing the whole load.
     */
    private ProjectionMarkerCleanupStore(int schemaVersion, List<PersistedJob> persistedJobs) {
        if (schemaVersion != SCHEMA_VERSION) {
            throw new IllegalArgumentException("Unsupported Projection Marker cleanup schema: " + schemaVersion);
        }
        for (PersistedJob persisted : persistedJobs) {
            // When job IDs are duplicated, the first record wins. Records beyond MAX_JOBS are
            // dropped without error.
            if (this.jobsById.size() >= MAX_JOBS || this.jobsById.containsKey(persisted.jobId())) {
                continue;
            }
            // restore returns null for records whose cursor, counters or state disagree, and those
            // jobs are discarded.
            CleanupJob restored = CleanupJob.restore(persisted);
            if (restored != null) {
                this.jobsById.put(restored.jobId, restored);
            }
        }
    }

    private static ProjectionMarkerCleanupStore fromCodec(int schemaVersion, List<PersistedJob> jobs) {
        return new ProjectionMarkerCleanupStore(schemaVersion, jobs);
    }

    /**
     * The store always lives in the overworld's data storage, whatever dimension a job targets.
     * Each job records its own dimension for later lookup.
     */
    public static ProjectionMarkerCleanupStore get(MinecraftServer server) {
        return Objects.requireNonNull(server, "server").overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /**
     * Takes a one-time snapshot of valid markers in the selection and stores them as a new job.
     * Rejections store nothing and report the counts gathered up to that point.
     */
    public ScheduleResult schedule(ServerLevel level, ProjectionVolume worldSelection, Settings settings) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(worldSelection, "worldSelection");
        Objects.requireNonNull(settings, "settings");

        // The size check runs before any scanning, so an oversized selection costs no block
        // lookups. For example, a 100x100x100 selection (1,000,000 blocks) with a limit of 500,000
        // is rejected right away.
        long selectionBlocks = worldSelection.blockCount();
        if (selectionBlocks > settings.selectionBlockLimit()) {
            return ScheduleResult.rejected(ScheduleRejection.SELECTION_TOO_LARGE, 0, 0, 0, selectionBlocks, settings);
        }
        if (this.jobsById.size() >= MAX_JOBS) {
            return ScheduleResult.rejected(ScheduleRejection.STORE_FULL, 0, 0, 0, selectionBlocks, settings);
        }

        List<Candidate> candidates = new ArrayList<>();
        int invalidMarkers = 0;
        int unloadedPositions = 0;
        // betweenClosed reuses one mutable position while iterating, so immutable() is required
        // before a position is kept in a Candidate.
        for (BlockPos position : BlockPos.betweenClosed(worldSelection.min(), worldSelection.max())) {
            BlockPos worldPos = position.immutable();
            // Positions outside the build height or world border are skipped and not counted
            // anywhere.
            if (!level.isInWorldBounds(worldPos) || !level.getWorldBorder().isWithinBounds(worldPos)) {
                continue;
            }
            // Unloaded cells are counted but never become candidates, so this job will not revisit
            // them later even after they load.
            if (!level.isLoaded(worldPos)) {
                unloadedPositions++;
                continue;
            }
            if (!level.getBlockState(worldPos).is(ModBlocks.PROJECTION_MARKER.get())) {
                continue;
            }

            // A marker block without the expected block entity, or without readable projection
            // data, is counted as invalid.
            ProjectionMarkerBlockEntity marker = level.getBlockEntity(worldPos) instanceof ProjectionMarkerBlockEntity value
                    ? value : null;
            ProjectionMarkerPlacement.ProjectionData projection = marker == null
                    ? null : ProjectionMarkerPlacement.fromMarker(marker);
            // Only markers whose projection forms an executable task are kept. The same test is
            // repeated at execution time in currentProjection.
            if (projection == null || !ProjectionTask.marker(worldPos, projection.stack(), projection.state())
                    .hasExecutableStructure()) {
                invalidMarkers++;
                continue;
            }

            candidates.add(new Candidate(worldPos, projection.state()));
            // The count is checked after adding, so a selection with exactly markerLimit markers
            // (at most MAX_CANDIDATES_PER_JOB) is accepted and one more rejects the whole
            // schedule; nothing is stored on rejection.
            if (candidates.size() > Math.min(settings.markerLimit(), MAX_CANDIDATES_PER_JOB)) {
                return ScheduleResult.rejected(ScheduleRejection.MARKER_LIMIT_EXCEEDED,
                        candidates.size(), invalidMarkers, unloadedPositions, selectionBlocks, settings);
            }
        }

        // UUIDs are redrawn until one is unused, so a job ID never overwrites an existing job.
        UUID jobId;
        do {
            jobId = UUID.randomUUID();
        } while (this.jobsById.containsKey(jobId));
        // With no candidates, the job is stored already COMPLETE. It still takes a store slot
        // until removeFinished is called.
        JobState initialState = candidates.isEmpty() ? JobState.COMPLETE : JobState.RUNNING;
        // The dimension is stored as its identifier string. advance compares against this string,
        // and advanceServer parses it back into a level.
        this.jobsById.put(jobId, new CleanupJob(jobId, level.dimension().identifier().toString(),
                candidates, 0, initialState, Optional.ofNullable(settings.actorId()), 0, 0, 0));
        this.setDirty();
        return ScheduleResult.accepted(jobId, candidates.size(), invalidMarkers, unloadedPositions,
                selectionBlocks, settings);
    }

    /**
     * Only a RUNNING job can be paused. Any other state, or an unknown ID, returns false without
     * marking the store dirty.
     */
    public boolean pause(UUID jobId) {
        CleanupJob job = this.jobsById.get(Objects.requireNonNull(jobId, "jobId"));
        if (job == null || job.state != JobState.RUNNING) return false;
        job.state = JobState.PAUSED;
        this.setDirty();
        return true;
    }

    public boolean resume(UUID jobId) {
        CleanupJob job = this.jobsById.get(Objects.requireNonNull(jobId, "jobId"));
        // A paused job whose cursor is already at the end is not resumed, so a job with nothing
        // left cannot re-enter RUNNING.
        if (job == null || job.state != JobState.PAUSED || job.cursor >= job.candidates.size()) return false;
        job.state = JobState.RUNNING;
        this.setDirty();
        return true;
    }

    public boolean cancel(UUID jobId) {
        CleanupJob job = this.jobsById.get(Objects.requireNonNull(jobId, "jobId"));
        // Because && binds tighter than ||, this rejects unknown jobs and any job that is neither
        // RUNNING nor PAUSED. COMPLETE and CANCELED are final.
        if (job == null || job.state != JobState.RUNNING && job.state != JobState.PAUSED) return false;
        job.state = JobState.CANCELED;
        this.setDirty();
        return true;
    }

    /**
     * Returns an immutable record built at call time, so callers cannot change the live job
     * through it.
     */
    public Optional<JobSnapshot> job(UUID jobId) {
        CleanupJob job = this.jobsById.get(Objects.requireNonNull(jobId, "jobId"));
        return job == null ? Optional.empty() : Optional.of(job.snapshot());
    }

    /**
     * Only COMPLETE or CANCELED jobs can be removed. A running or paused job must be canceled
     * first to free its slot.
     */
    public boolean removeFinished(UUID jobId) {
        CleanupJob job = this.jobsById.get(Objects.requireNonNull(jobId, "jobId"));
        if (job == null || job.state != JobState.COMPLETE && job.state != JobState.CANCELED) return false;
        this.jobsById.remove(jobId);
        this.setDirty();
        return true;
    }

    /**
     * Processes candidates for one job from its cursor until the work or time budget runs out, the
     * candidates end, or an unloaded cell is reached.
     */
    public AdvanceResult advance(ServerLevel level, UUID jobId, int workBudget, long timeBudgetNanos) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(jobId, "jobId");
        if (workBudget <= 0 || timeBudgetNanos <= 0L) {
            throw new IllegalArgumentException("Projection Marker cleanup budgets must be positive");
        }

        CleanupJob job = this.jobsById.get(jobId);
        if (job == null) return AdvanceResult.missing();
        // A level from another dimension, or a job that is not RUNNING, returns an idle result
        // with the cursor unchanged. advanceServer always passes the job's own level, so the
        // mismatch case applies only to direct callers.
        if (!job.dimension.equals(level.dimension().identifier().toString()) || job.state != JobState.RUNNING) {
            return AdvanceResult.idle(job.state, job.cursor, job.candidates.size());
        }

        long startedAt = System.nanoTime();
        int processed = 0, removed = 0, preserved = 0, protectedPositions = 0;
        boolean blockedOnUnloaded = false;
        // The time check is skipped while processed is 0, so each call handles at least one
        // candidate even with a tiny time budget. For example, with budgets of 32 and 1 ns,
        // exactly one candidate is processed.
        while (processed < workBudget && job.cursor < job.candidates.size()
                && (processed <= 0 || System.nanoTime() - startedAt < timeBudgetNanos)) {
            Candidate candidate = job.candidates.get(job.cursor);
            // The cursor is not moved past an unloaded cell. The same candidate is retried on the
            // next call, so a cell that never loads holds the job at that point.
            if (!level.isLoaded(candidate.worldPos())) {
                blockedOnUnloaded = true;
                break;
            }
            // The cursor moves before classification, and each processed candidate then adds to
            // exactly one counter. This keeps removed + preserved + protected equal to cursor,
            // which restore and AdvanceResult both require.
            job.cursor++;
            processed++;

            // Null means the cell no longer holds the marker captured at scheduling time. The cell
            // is left untouched and counted as preserved.
            ProjectionMarkerPlacement.ProjectionData currentProjection = currentProjection(level, candidate);
            if (currentProjection == null) {
                preserved++;
                job.preservedWorldFacts++;
                continue;
            }
            ProjectionTask markerTask = ProjectionTask.marker(candidate.worldPos(),
                    currentProjection.stack(), currentProjection.state());
            // The actor recorded at scheduling is passed through and may be null. A refusal leaves
            // the block in place and counts it as protected.
            if (!ProjectionProtection.modifyResult(level, candidate.worldPos(),
                    markerTask, job.actorId.orElse(null), null).allowed()) {
                protectedPositions++;
                job.protectedPositions++;
                continue;
            }
            // If removeBlock reports failure, the cell is counted as preserved rather than
            // removed, so the counters reflect what actually happened in the world.
            if (level.removeBlock(candidate.worldPos(), false)) {
                removed++;
                job.removedMarkers++;
            } else {
                preserved++;
                job.preservedWorldFacts++;
            }
        }
        // Completion only applies to a job that was RUNNING and has reached the end of its
        // candidate list.
        if (job.cursor >= job.candidates.size() && job.state == JobState.RUNNING) {
            job.state = JobState.COMPLETE;
        }
        // An idle call that processed nothing does not trigger a save. A completion does, even
        // with nothing processed.
        if (processed > 0 || job.state == JobState.COMPLETE) this.setDirty();
        return new AdvanceResult(true, job.state, processed, removed, preserved,
                protectedPositions, blockedOnUnloaded, job.cursor, job.candidates.size());
    }

    /**
     * Spreads one work and time budget over running jobs in insertion order. Each job gets
     * whatever budget the earlier jobs left, and the method returns the total number of candidates
     * processed.
     */
    public int advanceServer(MinecraftServer server, int workBudget, long timeBudgetNanos) {
        Objects.requireNonNull(server, "server");
        if (workBudget <= 0 || timeBudgetNanos <= 0L) {
            throw new IllegalArgumentException("Projection Marker cleanup server budgets must be positive");
        }
        long startedAt = System.nanoTime();
        int processed = 0;
        // Iterates a copy of the jobs taken when the loop starts.
        for (CleanupJob job : List.copyOf(this.jobsById.values())) {
            if (processed >= workBudget || System.nanoTime() - startedAt >= timeBudgetNanos) break;
            if (job.state != JobState.RUNNING) continue;
            // Jobs whose dimension string is unparsable or not loaded on this server are skipped
            // and stay RUNNING.
            ServerLevel level = level(server, job.dimension);
            if (level == null) continue;
            // Time keeps passing between the check above and this line, so the remainder can reach
            // zero or go negative. Flooring it at 1 ns avoids advance's positive-budget exception,
            // and one candidate is still processed.
            long remainingTime = Math.max(1L, timeBudgetNanos - (System.nanoTime() - startedAt));
            AdvanceResult result = advance(level, job.jobId, workBudget - processed, remainingTime);
            processed += result.processedCandidates();
        }
        return processed;
    }

    /**
     * Uses the fixed default budgets. Callers invoke this once per scheduling slot, such as a
     * server tick.
     */
    public static int tickServer(MinecraftServer server) {
        return get(server).advanceServer(server, DEFAULT_SERVER_WORK_BUDGET, DEFAULT_SERVER_TIME_BUDGET_NANOS);
    }

    /**
     * Rechecks a snapshotted cell. It returns null unless the cell still has a marker block with
     * its block entity, the projected state equals the snapshot, the stack matches that state, and
     * the projection still forms an executable task.
     */
    private static ProjectionMarkerPlacement.@Nullable ProjectionData currentProjection(
            ServerLevel level, Candidate candidate) {
        if (!level.getBlockState(candidate.worldPos()).is(ModBlocks.PROJECTION_MARKER.get())
                || !(level.getBlockEntity(candidate.worldPos()) instanceof ProjectionMarkerBlockEntity marker)) {
            return null;
        }
        ProjectionMarkerPlacement.ProjectionData projection =
                ProjectionMarkerPlacement.fromMarker(marker);
        if (projection == null || !projection.state().equals(candidate.projectedState())
                || !ProjectionMaterialAdapter.matches(candidate.projectedState(), projection.stack())) {
            return null;
        }
        return ProjectionTask.marker(candidate.worldPos(), projection.stack(), projection.state())
                .hasExecutableStructure() ? projection : null;
    }

    /**
     * Returns null for an unparsable identifier or a dimension the server does not have.
     */
    private static @Nullable ServerLevel level(MinecraftServer server, String dimension) {
        Identifier identifier = Identifier.tryParse(dimension);
        return identifier == null ? null : server.getLevel(ResourceKey.create(Registries.DIMENSION, identifier));
    }

    /**
     * Converts live jobs into codec records in map order. Only the codec getter uses this.
     */
    private List<PersistedJob> persistedJobs() {
        return this.jobsById.values().stream().map(CleanupJob::persisted).toList();
    }

    /**
     * Jobs move from RUNNING to PAUSED, COMPLETE or CANCELED, and from PAUSED back to RUNNING or
     * to CANCELED. COMPLETE and CANCELED never change again.
     */
    public enum JobState {
        RUNNING("running"), PAUSED("paused"), COMPLETE("complete"), CANCELED("canceled");

        private final String serializedName;

        JobState(String serializedName) {
            this.serializedName = serializedName;
        }

        public String serializedName() {
            return this.serializedName;
        }

        private static Optional<JobState> bySerializedName(String serializedName) {
            for (JobState state : values()) {
                if (state.serializedName.equals(serializedName)) return Optional.of(state);
            }
            return Optional.empty();
        }
    }

    /**
     * NONE marks an accepted schedule. Each other value names the single check that stopped it.
     */
    public enum ScheduleRejection {
        NONE, SELECTION_TOO_LARGE, MARKER_LIMIT_EXCEEDED, STORE_FULL
    }

    /**
     * Both limits must be positive. A null actorId is stored as an empty Optional and passed to
     * protection checks as null.
     */
    public record Settings(
            int selectionBlockLimit,
            int markerLimit,
            @Nullable UUID actorId
    ) {
        public Settings {
            if (selectionBlockLimit <= 0 || markerLimit <= 0) {
                throw new IllegalArgumentException("Projection Marker cleanup limits must be positive");
            }
        }
    }

    /**
     * The limits are copied from Settings so callers can report them alongside the counts.
     */
    public record ScheduleResult(
            boolean accepted,
            ScheduleRejection rejectionReason,
            Optional<UUID> jobId,
            int capturedCandidates,
            int invalidMarkers,
            int unloadedPositions,
            long selectionBlocks,
            int selectionBlockLimit,
            int markerLimit
    ) {
        public ScheduleResult {
            Objects.requireNonNull(rejectionReason, "rejectionReason");
            jobId = Objects.requireNonNull(jobId, "jobId");
            // The checks force consistency between fields: an accepted result must have reason
            // NONE and a job ID, and a rejection must have neither.
            if (accepted != (rejectionReason == ScheduleRejection.NONE) || accepted != jobId.isPresent()
                    || capturedCandidates < 0 || invalidMarkers < 0 || unloadedPositions < 0
                    || selectionBlocks < 0L || selectionBlockLimit <= 0 || markerLimit <= 0) {
                throw new IllegalArgumentException("Projection Marker cleanup schedule result is invalid");
            }
        }

        private static ScheduleResult accepted(UUID jobId, int capturedCandidates, int invalidMarkers,
                int unloadedPositions, long selectionBlocks, Settings settings) {
            return new ScheduleResult(true, ScheduleRejection.NONE, Optional.of(jobId), capturedCandidates,
                    invalidMarkers, unloadedPositions, selectionBlocks, settings.selectionBlockLimit(),
                    settings.markerLimit());
        }

        private static ScheduleResult rejected(ScheduleRejection rejectionReason, int capturedCandidates,
                int invalidMarkers, int unloadedPositions, long selectionBlocks, Settings settings) {
            return new ScheduleResult(false, rejectionReason, Optional.empty(), capturedCandidates,
                    invalidMarkers, unloadedPositions, selectionBlocks, settings.selectionBlockLimit(),
                    settings.markerLimit());
        }
    }

    /**
     * Result of one advance call. The counts cover only this call, while cursor and
     * totalCandidates give the job's overall progress.
     */
    public record AdvanceResult(
            boolean jobFound,
            @Nullable JobState state,
            int processedCandidates,
            int removedMarkers,
            int preservedWorldFacts,
            int protectedPositions,
            boolean blockedOnUnloaded,
            int cursor,
            int totalCandidates
    ) {
        public AdvanceResult {
            // The sum is done in long so three large counts cannot overflow int and falsely match
            // processedCandidates.
            long classified = (long) removedMarkers + preservedWorldFacts + protectedPositions;
            if (processedCandidates < 0 || removedMarkers < 0 || preservedWorldFacts < 0
                    || protectedPositions < 0 || cursor < 0 || totalCandidates < 0
                    || cursor > totalCandidates || classified != processedCandidates
                    || !jobFound && (state != null || processedCandidates != 0 || cursor != 0 || totalCandidates != 0)) {
                throw new IllegalArgumentException("Projection Marker cleanup advance result is invalid");
            }
        }

        /**
         * Used for an unknown job ID. The constructor requires that such a result carry no state
         * and all-zero progress.
         */
        private static AdvanceResult missing() {
            return new AdvanceResult(false, null, 0, 0, 0, 0, false, 0, 0);
        }

        /**
         * Reports the job's current position without any work or counts.
         */
        private static AdvanceResult idle(JobState state, int cursor, int totalCandidates) {
            return new AdvanceResult(true, state, 0, 0, 0, 0, false, cursor, totalCandidates);
        }
    }

    /**
     * A read-only copy of a job's progress for callers, without the candidate list or actor.
     */
    public record JobSnapshot(
            UUID jobId,
            String dimension,
            JobState state,
            int cursor,
            int totalCandidates,
            int removedMarkers,
            int preservedWorldFacts,
            int protectedPositions
    ) {
    }

    /**
     * One scheduled cell: its position and the block state its marker projected when the job was
     * created.
     */
    private record Candidate(BlockPos worldPos, BlockState projectedState) {
        private static final Codec<Candidate> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                BlockPos.CODEC.fieldOf("pos").forGetter(Candidate::worldPos),
                BlockState.CODEC.fieldOf("state").forGetter(Candidate::projectedState))
                .apply(instance, Candidate::new));

        /**
         * The position is made immutable here so it cannot change after being stored. An air state
         * is rejected because a marker capture never produces one.
         */
        private Candidate {
            worldPos = Objects.requireNonNull(worldPos, "worldPos").immutable();
            Objects.requireNonNull(projectedState, "projectedState");
            if (projectedState.isAir()) {
                throw new IllegalArgumentException("Projection Marker cleanup candidate state must not be air");
            }
        }
    }

    /**
     * The on-disk form of a job. The three counters default to 0 and the actor is optional, so
     * records missing those fields still decode.
     */
    private record PersistedJob(
            UUID jobId,
            String dimension,
            List<Candidate> candidates,
            int cursor,
            JobState state,
            Optional<UUID> actorId,
            int removedMarkers,
            int preservedWorldFacts,
            int protectedPositions
    ) {
        private static final Codec<PersistedJob> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                UUID_CODEC.fieldOf("job_id").forGetter(PersistedJob::jobId),
                Codec.STRING.fieldOf("dimension").forGetter(PersistedJob::dimension),
                Codec.list(Candidate.CODEC, 0, MAX_CANDIDATES_PER_JOB)
                        .fieldOf("candidates").forGetter(PersistedJob::candidates),
                Codec.INT.fieldOf("cursor").forGetter(PersistedJob::cursor),
                JOB_STATE_CODEC.fieldOf("state").forGetter(PersistedJob::state),
                UUID_CODEC.optionalFieldOf("actor_id").forGetter(PersistedJob::actorId),
                Codec.INT.optionalFieldOf("removed", 0).forGetter(PersistedJob::removedMarkers),
                Codec.INT.optionalFieldOf("preserved", 0).forGetter(PersistedJob::preservedWorldFacts),
                Codec.INT.optionalFieldOf("protected", 0).forGetter(PersistedJob::protectedPositions))
                .apply(instance, PersistedJob::new));

        private PersistedJob {
            Objects.requireNonNull(jobId, "jobId");
            Objects.requireNonNull(dimension, "dimension");
            // The list is copied so the record does not share the caller's list.
            candidates = List.copyOf(Objects.requireNonNull(candidates, "candidates"));
            Objects.requireNonNull(state, "state");
            actorId = Objects.requireNonNull(actorId, "actorId");
        }
    }

    /**
     * The live, mutable form of a job. Only the cursor, state and counters change after
     * construction, and only through the store's own methods.
     */
    private static final class CleanupJob {
        private final UUID jobId;
        private final String dimension;
        private final List<Candidate> candidates;
        private final Optional<UUID> actorId;
        private int cursor;
        private JobState state;
        private int removedMarkers;
        private int preservedWorldFacts;
        private int protectedPositions;

        private CleanupJob(UUID jobId, String dimension, List<Candidate> candidates, int cursor,
                JobState state, Optional<UUID> actorId, int removedMarkers, int preservedWorldFacts,
                int protectedPositions) {
            this.jobId = jobId;
            this.dimension = dimension;
            // The copy keeps the job's candidate order fixed even if the list passed in is
            // modified later.
            this.candidates = List.copyOf(candidates);
            this.cursor = cursor;
            this.state = state;
            this.actorId = actorId;
            this.removedMarkers = removedMarkers;
            this.preservedWorldFacts = preservedWorldFacts;
            this.protectedPositions = protectedPositions;
        }

        /**
         * Rejects records with an unparsable dimension, an out-of-range cursor, negative counters,
         * a COMPLETE state before the end, or counters that do not add up to the cursor.
         */
        private static @Nullable CleanupJob restore(PersistedJob persisted) {
            if (Identifier.tryParse(persisted.dimension()) == null
                    || persisted.candidates().size() > MAX_CANDIDATES_PER_JOB
                    || persisted.cursor() < 0 || persisted.cursor() > persisted.candidates().size()
                    || persisted.removedMarkers() < 0 || persisted.preservedWorldFacts() < 0
                    || persisted.protectedPositions() < 0
                    || persisted.state() == JobState.COMPLETE
                            && persisted.cursor() != persisted.candidates().size()
                    || (long) persisted.removedMarkers() + persisted.preservedWorldFacts()
                            + persisted.protectedPositions() != persisted.cursor()) {
                return null;
            }
            JobState restoredState = persisted.state();
            // A running or paused record whose cursor is already at the end is loaded as COMPLETE,
            // matching what advance would have set.
            if (persisted.cursor() == persisted.candidates().size()
                    && (restoredState == JobState.RUNNING || restoredState == JobState.PAUSED)) {
                restoredState = JobState.COMPLETE;
            }
            return new CleanupJob(persisted.jobId(), persisted.dimension(), persisted.candidates(),
                    persisted.cursor(), restoredState, persisted.actorId(), persisted.removedMarkers(),
                    persisted.preservedWorldFacts(), persisted.protectedPositions());
        }

        /**
         * Builds the codec record from the current fields. The constructor copies the candidate
         * list again.
         */
        private PersistedJob persisted() {
            return new PersistedJob(this.jobId, this.dimension, this.candidates, this.cursor,
                    this.state, this.actorId, this.removedMarkers, this.preservedWorldFacts,
                    this.protectedPositions);
        }

        /**
         * Reports the candidate count rather than the candidates themselves.
         */
        private JobSnapshot snapshot() {
            return new JobSnapshot(this.jobId, this.dimension, this.state, this.cursor,
                    this.candidates.size(), this.removedMarkers, this.preservedWorldFacts,
                    this.protectedPositions);
        }
    }
}
