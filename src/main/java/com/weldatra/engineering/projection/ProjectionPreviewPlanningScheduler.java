/*
 * Holds at most one verification job per player and owner, and spends a bounded amount of work on
 * those jobs each server tick. submit registers a job and cancels the one it displaces. tickServer
 * snapshots the keys for the given server and gives each job one turn, in rotating order, through
 * tickPlayer. tickPlayer advances the job, forwards new verifier results while the job is still
 * registered, and publishes the finished plan once, after removing the job. The static map is
 * guarded by the class lock, but job work and callbacks run outside it.
 */
package com.weldatra.engineering.projection;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

/**
 * A bounded, player- and owner-scoped scheduler for verifying complete projection previews.
 *
 * Each server tick advances the active jobs round-robin within a shared work-unit and time budget;
 * later ticks resume the same job without repeating completed work.
 */
public final class ProjectionPreviewPlanningScheduler {
	/**
	 * These are per-tick totals shared by all jobs, and each job's turn is capped at
	 * WORK_CHUNK_SIZE. Each job gets at most one turn per tick, so 32 full turns of 64 units reach
	 * the 2048-unit total.
	 */
	public static final int MAX_WORK_UNITS_PER_TICK = 2048;
	public static final int WORK_CHUNK_SIZE = 64;
	public static final long MAX_WORK_NANOS_PER_TICK = 2_000_000L;

	/**
	 * WeakHashMap lets a player entry disappear once the player object is otherwise unreachable;
	 * empty owner maps are removed explicitly.
	 */
	private static final Map<Player, EnumMap<ProjectionPreviewUpdate.Owner, Job>> JOBS = new WeakHashMap<>();
	/**
	 * Pre-incremented on submit, so the first ticket is 1, which satisfies the positive-id rule in
	 * Ticket.
	 */
	private static long nextTicket;
	private static int roundRobinOffset;

	private ProjectionPreviewPlanningScheduler() {
	}

	public static Ticket submit(
			Player player,
			ProjectionPreviewUpdate.Owner owner,
			ProjectionPlanningJob preparation,
			Consumer<ProjectionBuildPlan> publisher) {
		return submit(player, owner, preparation, ignored -> {
		}, publisher);
	}

	public static Ticket submit(
			Player player,
			ProjectionPreviewUpdate.Owner owner,
			ProjectionPlanningJob preparation,
			Consumer<List<ProjectionPlanVerifier.Result>> progressPublisher,
			Consumer<ProjectionBuildPlan> publisher) {
		Objects.requireNonNull(player, "player");
		Objects.requireNonNull(owner, "owner");
		ProjectionPlanningJob prepared = Objects.requireNonNull(preparation, "preparation");
		Job job;
		Job displaced;
		synchronized (ProjectionPreviewPlanningScheduler.class) {
			job = new Job(
					new Ticket(++nextTicket),
					prepared,
					Objects.requireNonNull(progressPublisher, "progressPublisher"),
					Objects.requireNonNull(publisher, "publisher"));

			// A job for the same player and owner replaces the previous one, which is then canceled.
			displaced = JOBS.computeIfAbsent(player, ignored -> new EnumMap<>(ProjectionPreviewUpdate.Owner.class))
					.put(owner, job);
		}
		// The displaced job is canceled outside the lock. It is not canceled when the same
		// preparation object is resubmitted, because that would cancel the job just registered.
		if (displaced != null && displaced.preparation() != prepared) {
			displaced.preparation().cancel();
		}
		return job.ticket();
	}

	public static void cancel(Player player, ProjectionPreviewUpdate.Owner owner) {
		Job canceled;
		synchronized (ProjectionPreviewPlanningScheduler.class) {
			EnumMap<ProjectionPreviewUpdate.Owner, Job> jobs = JOBS.get(player);
			if (jobs == null) {
				return;
			}
			canceled = jobs.remove(owner);
			if (jobs.isEmpty()) {
				JOBS.remove(player);
			}
		}
		if (canceled != null) {
			canceled.preparation().cancel();
		}
	}

	public static synchronized boolean isPlanning(Player player, ProjectionPreviewUpdate.Owner owner) {
		EnumMap<ProjectionPreviewUpdate.Owner, Job> jobs = JOBS.get(player);
		return jobs != null && jobs.containsKey(owner);
	}

	/** Advances one player/owner at most the supplied number of verification steps. */
	public static int tickPlayer(Player player, ProjectionPreviewUpdate.Owner owner, int workBudget) {
		Job job;
		synchronized (ProjectionPreviewPlanningScheduler.class) {
			EnumMap<ProjectionPreviewUpdate.Owner, Job> jobs = JOBS.get(player);
			job = jobs == null ? null : jobs.get(owner);
		}
		if (job == null || workBudget <= 0) {
			return 0;
		}

		// Verification runs outside the lock, so the job may be replaced or canceled meanwhile;
		// the checks below decide whether its output still counts.
		int processed = job.preparation().advance(workBudget);
		List<ProjectionPlanVerifier.Result> progress = job.preparation().drainNewResults();
		if (!progress.isEmpty() && isCurrent(player, owner, job)) {
			job.progressPublisher().accept(progress);
		}
		if (!job.preparation().complete()) {
			return processed;
		}

		ProjectionBuildPlan completedPlan = job.preparation().plan();
		boolean publish = false;
		synchronized (ProjectionPreviewPlanningScheduler.class) {
			EnumMap<ProjectionPreviewUpdate.Owner, Job> jobs = JOBS.get(player);
			// Two-argument remove succeeds only if this exact job is still registered, so a job
			// displaced during advance never publishes, and a finished plan is published once.
			if (jobs != null && jobs.remove(owner, job)) {
				publish = true;
				if (jobs.isEmpty()) {
					JOBS.remove(player);
				}
			}
		}
		if (publish) {
			job.publisher().accept(completedPlan);
		}
		return processed;
	}

	/** Advances the active jobs round-robin within the per-tick work and time budget. */
	public static void tickServer(MinecraftServer server) {
		Objects.requireNonNull(server, "server");
		long deadline = System.nanoTime() + MAX_WORK_NANOS_PER_TICK;
		int remaining = MAX_WORK_UNITS_PER_TICK;
		List<JobKey> jobs = activeJobs(server);
		if (jobs.isEmpty()) {
			return;
		}

		// The start index rotates by one each tick; with 3 jobs and an offset of 4, the order is
		// 1, 2, 0.
		int start = Math.floorMod(roundRobinOffset++, jobs.size());
		// The deadline is checked only between turns, so a single advance call can run past it.
		for (int offset = 0; offset < jobs.size() && remaining > 0 && System.nanoTime() < deadline; offset++) {
			JobKey key = jobs.get((start + offset) % jobs.size());
			int processed = tickPlayer(key.player(), key.owner(), Math.min(WORK_CHUNK_SIZE, remaining));
			remaining -= processed;
		}
	}

	private static synchronized List<JobKey> activeJobs(MinecraftServer server) {
		List<JobKey> active = new ArrayList<>();
		for (Map.Entry<Player, EnumMap<ProjectionPreviewUpdate.Owner, Job>> entry : JOBS.entrySet()) {
			Player player = entry.getKey();
			// Players whose level belongs to a different server instance are left out.
			if (player.level().getServer() != server) {
				continue;
			}
			for (ProjectionPreviewUpdate.Owner owner : entry.getValue().keySet()) {
				active.add(new JobKey(player, owner));
			}
		}
		return active;
	}

	private static synchronized boolean isCurrent(Player player, ProjectionPreviewUpdate.Owner owner, Job expected) {
		EnumMap<ProjectionPreviewUpdate.Owner, Job> jobs = JOBS.get(player);
		return jobs != null && jobs.get(owner) == expected;
	}

	public record Ticket(long id) {
		public Ticket {
			if (id <= 0L) {
				throw new IllegalArgumentException("Projection preview planning ticket must be positive");
			}
		}
	}

	private record Job(
			Ticket ticket,
			ProjectionPlanningJob preparation,
			Consumer<List<ProjectionPlanVerifier.Result>> progressPublisher,
			Consumer<ProjectionBuildPlan> publisher) {
	}

	private record JobKey(Player player, ProjectionPreviewUpdate.Owner owner) {
	}
}
