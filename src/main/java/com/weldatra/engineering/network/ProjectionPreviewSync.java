/*
 * Tracks, per player on the server, which projection preview is shown and streams its show, hide,
 * resume and clear updates, geometry chunks and draft recovery chunks to that player. State sits
 * in five weak-keyed maps holding one entry per player, and most lookups filter by owner, so a
 * call for one owner leaves another owner's entry alone. Each show or clear takes a fresh
 * per-player generation, and patches, recovery streams and progressive streams are checked against
 * the active generation so stale work is dropped. sendTo queues a geometry cursor that
 * tickGeometry drains a few chunks per tick, while beginProgressive and appendProgressive push
 * chunks at once and the next sendTo for that owner ends such a stream instead of queuing new
 * geometry.
 */
package com.weldatra.engineering.network;

import com.weldatra.engineering.projection.ProjectionDraftPatchStream;
import com.weldatra.engineering.projection.ProjectionPlanVerifier;
import com.weldatra.engineering.projection.ProjectionPreviewGeometryStream;
import com.weldatra.engineering.projection.ProjectionPreviewPlanningScheduler;
import com.weldatra.engineering.projection.ProjectionPreviewSnapshot;
import com.weldatra.engineering.projection.ProjectionPreviewUpdate;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalLong;
import java.util.WeakHashMap;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;

public final class ProjectionPreviewSync {
	/**
	 * Shared per-tick budget: base geometry spends first, and draft recovery only gets what is
	 * left.
	 */
	private static final int MAX_GEOMETRY_CHUNKS_PER_TICK = 8;
	/**
	 * Last generation handed out per player; weak keys let an entry go once its Player object is
	 * collected.
	 */
	private static final Map<Player, Long> GENERATIONS = new WeakHashMap<>();
	private static final Map<Player, OutboundGeometry> GEOMETRY_STREAMS = new WeakHashMap<>();
	/**
	 * One active preview per player, so a show from another owner replaces this owner's slot.
	 */
	private static final Map<Player, ActivePreview> ACTIVE_PREVIEWS = new WeakHashMap<>();
	private static final Map<Player, ProgressiveGeometry> PROGRESSIVE_STREAMS = new WeakHashMap<>();
	private static final Map<Player, OutboundDraftRecovery> DRAFT_RECOVERY_STREAMS = new WeakHashMap<>();

	private ProjectionPreviewSync() {
	}

	public static void sendTo(Player player, ProjectionPreviewSnapshot snapshot) {
		sendTo(player, ProjectionPreviewUpdate.Owner.INTERACTION_SESSION, snapshot);
	}

	/**
	 * If a progressive stream exists for this owner, the snapshot closes it under the stream's own
	 * generation and no new geometry is queued. Otherwise a new generation is shown and its cells
	 * are queued for tickGeometry.
	 */
	public static void sendTo(
		Player player,
		ProjectionPreviewUpdate.Owner owner,
		ProjectionPreviewSnapshot snapshot
	) {
		ProjectionPreviewPlanningScheduler.cancel(player, owner);
		discardDraftRecovery(player, owner);
		ProgressiveGeometry progressive = progressiveGeometry(player, owner);
		if (progressive != null) {
			finishProgressive(player, progressive, snapshot);
			return;
		}
		ActivePreview previous = activePreview(player, owner);
		// A preview this owner had hidden stays hidden: the entry is stored with visible false and
		// a hide follows the show at once.
		boolean retainHiddenState = previous != null && !previous.visible();
		long generation = nextGeneration(player);
		if (!send(player, ProjectionPreviewPayload.of(ProjectionPreviewUpdate.show(generation, owner, snapshot)))) {
			// This overload removes a queued stream of any owner, and the active entry is left
			// untouched because the show never went out.
			discardGeometry(player);
			return;
		}
		synchronized (ACTIVE_PREVIEWS) {
			ACTIVE_PREVIEWS.put(player, new ActivePreview(generation, owner, !retainHiddenState));
		}
		if (retainHiddenState) {
			send(player, ProjectionPreviewPayload.of(ProjectionPreviewUpdate.hide(generation, owner)));
		}
		// Nothing is sent here; the cursor is drained later by tickBaseGeometry.
		ProjectionPreviewGeometryStream.Cursor<ProjectionPreviewSnapshot.Cell> cursor =
			new ProjectionPreviewGeometryStream.Cursor<>(
				generation,
				owner,
				snapshot.cells(),
				128
			);
		// Replacing the entry makes a running tickBaseGeometry loop stop, since it checks the map
		// still holds its own stream.
		synchronized (GEOMETRY_STREAMS) {
			GEOMETRY_STREAMS.put(player, new OutboundGeometry(owner, cursor));
		}
	}

	/**
	 * Resets all of this owner's pending work, shows the planning snapshot under a new generation
	 * and opens an empty stream at sequence 0. Unlike sendTo it always marks the preview visible;
	 * if the show fails nothing is registered, so later appends do nothing.
	 */
	public static void beginProgressive(
		Player player,
		ProjectionPreviewUpdate.Owner owner,
		ProjectionPreviewSnapshot planningSnapshot
	) {
		ProjectionPreviewPlanningScheduler.cancel(player, owner);
		discardGeometry(player, owner);
		discardProgressive(player, owner);
		discardDraftRecovery(player, owner);
		long generation = nextGeneration(player);
		if (!send(player, ProjectionPreviewPayload.of(
			ProjectionPreviewUpdate.show(generation, owner, planningSnapshot)))) {
			return;
		}
		synchronized (ACTIVE_PREVIEWS) {
			ACTIVE_PREVIEWS.put(player, new ActivePreview(generation, owner, true));
		}
		synchronized (PROGRESSIVE_STREAMS) {
			PROGRESSIVE_STREAMS.put(player, new ProgressiveGeometry(generation, owner));
		}
	}

	public static void appendProgressive(
		Player player,
		ProjectionPreviewUpdate.Owner owner,
		List<ProjectionPlanVerifier.Result> results
	) {
		ProgressiveGeometry progressive = progressiveGeometry(player, owner);
		// No-op when this owner has no open progressive stream, so appends after a failed begin or
		// after finishing are dropped.
		if (progressive == null || results.isEmpty()) {
			return;
		}
		List<ProjectionPreviewSnapshot.Cell> cells = ProjectionPreviewSnapshot.streamCellsFromResults(results);
		// Progressive streams are capped at 262144 cells in total, sent in chunks of 128.
		int available = 262144 - progressive.cellsSent();
		int accepted = Math.min(available, cells.size());
		// Example: 300 accepted cells give chunks [0,128), [128,256) and [256,300) with sequences
		// n, n+1, n+2.
		for (int start = 0; start < accepted; start += 128) {
			int end = Math.min(
				start + 128,
				accepted
			);
			ProjectionPreviewGeometryStream.Chunk<ProjectionPreviewSnapshot.Cell> chunk =
				new ProjectionPreviewGeometryStream.Chunk<>(
					progressive.generation(),
					owner,
					progressive.nextSequence(),
					false,
					cells.subList(start, end)
				);
			// On a failed send the stream is closed and the rest of the batch is lost; chunks
			// already sent stay counted.
			if (!send(player, new ProjectionPreviewGeometryPayload(chunk))) {
				discardProgressive(player, progressive);
				return;
			}
			// Sequence and count advance only after a successful send, so the next chunk reuses no
			// number.
			progressive.recordChunk(end - start);
		}
	}

	public static void clearFor(Player player) {
		clearFor(player, ProjectionPreviewUpdate.Owner.INTERACTION_SESSION);
	}

	/**
	 * Drops all of this owner's pending work and sends a clear under a fresh generation even when
	 * nothing is active. The send result is ignored, and the active entry is removed only if it is
	 * still the one read earlier.
	 */
	public static void clearFor(Player player, ProjectionPreviewUpdate.Owner owner) {
		ProjectionPreviewPlanningScheduler.cancel(player, owner);
		discardGeometry(player, owner);
		discardProgressive(player, owner);
		discardDraftRecovery(player, owner);
		ActivePreview active = activePreview(player, owner);
		send(player, ProjectionPreviewPayload.of(ProjectionPreviewUpdate.clear(nextGeneration(player), owner)));
		if (active != null) {
			synchronized (ACTIVE_PREVIEWS) {
				ACTIVE_PREVIEWS.remove(player, active);
			}
		}
	}

	public static void hideFor(Player player, ProjectionPreviewUpdate.Owner owner) {
		ActivePreview active = activePreview(player, owner);
		if (active != null) {
			send(player, ProjectionPreviewPayload.of(ProjectionPreviewUpdate.hide(active.generation(), owner)));
			synchronized (ACTIVE_PREVIEWS) {
				// replace with the old value skips the update if another call swapped the entry
				// meanwhile.
				ACTIVE_PREVIEWS.replace(player, active, active.withVisible(false));
			}
		}
	}

	public static void resumeFor(Player player, ProjectionPreviewUpdate.Owner owner) {
		ActivePreview active = activePreview(player, owner);
		if (active != null) {
			send(player, ProjectionPreviewPayload.of(ProjectionPreviewUpdate.resume(active.generation(), owner)));
			synchronized (ACTIVE_PREVIEWS) {
				ACTIVE_PREVIEWS.replace(player, active, active.withVisible(true));
			}
		}
	}

	/**
	 * Resends the show under the current generation without bumping it or queuing geometry; false
	 * when this owner has no active preview or the send fails.
	 */
	public static boolean updateSummary(
		Player player,
		ProjectionPreviewUpdate.Owner owner,
		ProjectionPreviewSnapshot snapshot
	) {
		ActivePreview active = activePreview(player, owner);
		return active != null && send(player, ProjectionPreviewPayload.of(
			ProjectionPreviewUpdate.show(active.generation(), owner, snapshot)));
	}

	/**
	 * Sent at once, but only when the patch's owner and generation match the active preview.
	 */
	public static boolean sendDraftPatch(Player player, ProjectionDraftPatchStream.Patch patch) {
		Objects.requireNonNull(player, "player");
		Objects.requireNonNull(patch, "patch");
		ActivePreview active = activePreview(player, patch.owner());
		if (active == null || active.generation() != patch.generation()) {
			return false;
		}
		return send(player, new ProjectionDraftPatchPayload(patch));
	}

	/**
	 * Nothing is sent here; the snapshot is queued for tickDraftRecovery and replaces any recovery
	 * stream the player had, whatever its owner. True means it was queued.
	 */
	public static boolean sendDraftRecovery(Player player, ProjectionDraftPatchStream.OverlaySnapshot snapshot) {
		Objects.requireNonNull(player, "player");
		Objects.requireNonNull(snapshot, "snapshot");
		ActivePreview active = activePreview(player, snapshot.owner());
		if (active == null || active.generation() != snapshot.generation()) {
			return false;
		}
		synchronized (DRAFT_RECOVERY_STREAMS) {
			DRAFT_RECOVERY_STREAMS.put(player, new OutboundDraftRecovery(snapshot));
		}
		return true;
	}

	public static boolean isDraftRecovering(Player player, ProjectionPreviewUpdate.Owner owner) {
		synchronized (DRAFT_RECOVERY_STREAMS) {
			OutboundDraftRecovery recovery = DRAFT_RECOVERY_STREAMS.get(player);
			return recovery != null && recovery.snapshot().owner() == owner;
		}
	}

	public static boolean isActive(Player player, ProjectionPreviewUpdate.Owner owner, long generation) {
		ActivePreview active = activePreview(player, owner);
		return active != null && active.generation() == generation;
	}

	public static OptionalLong activeGeneration(Player player, ProjectionPreviewUpdate.Owner owner) {
		ActivePreview active = activePreview(player, owner);
		return active == null ? OptionalLong.empty() : OptionalLong.of(active.generation());
	}

	/**
	 * Returns chunks sent this tick, at most 8. Example: if base geometry sends 5, recovery may
	 * send 3; if it sends 8, recovery is skipped.
	 */
	public static int tickGeometry(Player player) {
		int sent = tickBaseGeometry(player, MAX_GEOMETRY_CHUNKS_PER_TICK);
		return sent + tickDraftRecovery(player, MAX_GEOMETRY_CHUNKS_PER_TICK - sent);
	}

	private static int tickBaseGeometry(Player player, int budget) {
		OutboundGeometry outbound;
		synchronized (GEOMETRY_STREAMS) {
			// Only the lookup is locked; sending happens outside the lock.
			outbound = GEOMETRY_STREAMS.get(player);
		}
		if (outbound == null || budget <= 0) {
			return 0;
		}
		int sentChunks = 0;
		// The identity check each pass stops the loop once sendTo or clearFor has replaced or
		// removed this stream.
		while (sentChunks < budget && isCurrentGeometry(player, outbound)) {
			if (!outbound.cursor().hasNext()) {
				discardGeometry(player, outbound);
				break;
			}
			ProjectionPreviewGeometryPayload payload =
				new ProjectionPreviewGeometryPayload(outbound.cursor().next());
			if (!send(player, payload)) {
				discardGeometry(player, outbound);
				break;
			}
			sentChunks++;
		}
		// Removes a cursor that ran out exactly as the budget did, instead of waiting a tick;
		// after a break this removal is a no-op.
		if (!outbound.cursor().hasNext()) {
			discardGeometry(player, outbound);
		}
		return sentChunks;
	}

	private static int tickDraftRecovery(Player player, int budget) {
		OutboundDraftRecovery recovery;
		synchronized (DRAFT_RECOVERY_STREAMS) {
			recovery = DRAFT_RECOVERY_STREAMS.get(player);
		}
		if (recovery == null || budget <= 0) {
			return 0;
		}
		// A recovery whose owner or generation no longer matches the active preview is stale and
		// is dropped without sending.
		ActivePreview active = activePreview(player, recovery.snapshot().owner());
		if (active == null || active.generation() != recovery.snapshot().generation()) {
			discardDraftRecovery(player, recovery);
			return 0;
		}
		int sent = 0;
		while (sent < budget && recovery.hasNext()) {
			if (!send(player, new ProjectionDraftRecoveryPayload(recovery.next()))) {
				discardDraftRecovery(player, recovery);
				return sent;
			}
			sent++;
		}
		if (!recovery.hasNext()) {
			discardDraftRecovery(player, recovery);
		}
		return sent;
	}

	/**
	 * Reports only the queued base geometry stream, not progressive or recovery streams.
	 */
	public static boolean isStreaming(Player player, ProjectionPreviewUpdate.Owner owner) {
		synchronized (GEOMETRY_STREAMS) {
			OutboundGeometry outbound = GEOMETRY_STREAMS.get(player);
			return outbound != null && outbound.owner() == owner;
		}
	}

	private static boolean isCurrentGeometry(Player player, OutboundGeometry expected) {
		synchronized (GEOMETRY_STREAMS) {
			return GEOMETRY_STREAMS.get(player) == expected;
		}
	}

	/**
	 * True only for a ServerPlayer whose connection exists and reports connected; true means the
	 * payload was handed to PacketDistributor.
	 */
	private static boolean send(Player player, CustomPacketPayload payload) {
		if (player instanceof ServerPlayer serverPlayer && serverPlayer.connection != null
			&& serverPlayer.connection.getConnection().isConnected()) {
			PacketDistributor.sendToPlayer(serverPlayer, payload);
			return true;
		}
		return false;
	}

	/**
	 * Owner-agnostic removal, used by sendTo when its show fails.
	 */
	private static void discardGeometry(Player player) {
		synchronized (GEOMETRY_STREAMS) {
			GEOMETRY_STREAMS.remove(player);
		}
	}

	private static void discardGeometry(Player player, ProjectionPreviewUpdate.Owner owner) {
		synchronized (GEOMETRY_STREAMS) {
			OutboundGeometry outbound = GEOMETRY_STREAMS.get(player);
			if (outbound != null && outbound.owner() == owner) {
				GEOMETRY_STREAMS.remove(player);
			}
		}
	}

	/**
	 * If the active preview no longer carries this stream's generation, the stream is dropped
	 * silently. Otherwise the final snapshot is shown and an empty chunk flagged final closes the
	 * sequence; after three data chunks it carries sequence 3. The stream is removed whether or
	 * not that chunk is sent.
	 */
	private static void finishProgressive(
		Player player,
		ProgressiveGeometry progressive,
		ProjectionPreviewSnapshot snapshot
	) {
		ActivePreview active = activePreview(player, progressive.owner());
		if (active == null || active.generation() != progressive.generation()) {
			discardProgressive(player, progressive);
			return;
		}
		if (!send(player, ProjectionPreviewPayload.of(
			ProjectionPreviewUpdate.show(progressive.generation(), progressive.owner(), snapshot)))) {
			discardProgressive(player, progressive);
			return;
		}
		ProjectionPreviewGeometryStream.Chunk<ProjectionPreviewSnapshot.Cell> terminal =
			new ProjectionPreviewGeometryStream.Chunk<>(
				progressive.generation(),
				progressive.owner(),
				progressive.nextSequence(),
				true,
				List.of()
			);
		send(player, new ProjectionPreviewGeometryPayload(terminal));
		discardProgressive(player, progressive);
	}

	private static ProgressiveGeometry progressiveGeometry(Player player, ProjectionPreviewUpdate.Owner owner) {
		synchronized (PROGRESSIVE_STREAMS) {
			ProgressiveGeometry progressive = PROGRESSIVE_STREAMS.get(player);
			return progressive != null && progressive.owner() == owner ? progressive : null;
		}
	}

	private static void discardProgressive(Player player, ProjectionPreviewUpdate.Owner owner) {
		synchronized (PROGRESSIVE_STREAMS) {
			ProgressiveGeometry progressive = PROGRESSIVE_STREAMS.get(player);
			if (progressive != null && progressive.owner() == owner) {
				PROGRESSIVE_STREAMS.remove(player);
			}
		}
	}

	/**
	 * ProgressiveGeometry does not override equals, so this removes only that exact instance.
	 */
	private static void discardProgressive(Player player, ProgressiveGeometry expected) {
		synchronized (PROGRESSIVE_STREAMS) {
			PROGRESSIVE_STREAMS.remove(player, expected);
		}
	}

	/**
	 * Removes only if the mapped record equals the one read, so a newer stream put in meanwhile
	 * survives.
	 */
	private static void discardGeometry(Player player, OutboundGeometry expected) {
		synchronized (GEOMETRY_STREAMS) {
			GEOMETRY_STREAMS.remove(player, expected);
		}
	}

	private static void discardDraftRecovery(Player player, ProjectionPreviewUpdate.Owner owner) {
		synchronized (DRAFT_RECOVERY_STREAMS) {
			OutboundDraftRecovery recovery = DRAFT_RECOVERY_STREAMS.get(player);
			if (recovery != null && recovery.snapshot().owner() == owner) {
				DRAFT_RECOVERY_STREAMS.remove(player);
			}
		}
	}

	private static void discardDraftRecovery(Player player, OutboundDraftRecovery expected) {
		synchronized (DRAFT_RECOVERY_STREAMS) {
			DRAFT_RECOVERY_STREAMS.remove(player, expected);
		}
	}

	/**
	 * Locks the class object, not the maps; a player's first generation is 1.
	 */
	private static synchronized long nextGeneration(Player player) {
		long generation = GENERATIONS.getOrDefault(player, 0L) + 1L;
		GENERATIONS.put(player, generation);
		return generation;
	}

	/**
	 * Returns null when the player's slot belongs to another owner.
	 */
	private static ActivePreview activePreview(Player player, ProjectionPreviewUpdate.Owner owner) {
		synchronized (ACTIVE_PREVIEWS) {
			ActivePreview active = ACTIVE_PREVIEWS.get(player);
			return active != null && active.owner() == owner ? active : null;
		}
	}

	private record OutboundGeometry(
		ProjectionPreviewUpdate.Owner owner,
		ProjectionPreviewGeometryStream.Cursor<ProjectionPreviewSnapshot.Cell> cursor
	) {
	}

	/**
	 * visible becomes false through hideFor or when sendTo inherits a hidden state.
	 */
	private record ActivePreview(
		long generation,
		ProjectionPreviewUpdate.Owner owner,
		boolean visible
	) {
		private ActivePreview withVisible(boolean nextVisible) {
			return new ActivePreview(generation, owner, nextVisible);
		}
	}

	/**
	 * Walks a snapshot's change list as numbered recovery chunks starting at sequence 0; it is not
	 * synchronized and is used from tickDraftRecovery.
	 */
	private static final class OutboundDraftRecovery {
		private final ProjectionDraftPatchStream.OverlaySnapshot snapshot;
		private int nextChange;
		private int nextSequence;
		private boolean emptyChunkPending;

		private OutboundDraftRecovery(ProjectionDraftPatchStream.OverlaySnapshot snapshot) {
			this.snapshot = Objects.requireNonNull(snapshot, "snapshot");
			// An empty change list still yields one final chunk, so the player always receives the
			// snapshot's draft and revision.
			this.emptyChunkPending = snapshot.changes().isEmpty();
		}

		private ProjectionDraftPatchStream.OverlaySnapshot snapshot() {
			return snapshot;
		}

		private boolean hasNext() {
			return emptyChunkPending || nextChange < snapshot.changes().size();
		}

		/**
		 * The chunk holding the last change is flagged final. Example: 600 changes give [0,256),
		 * [256,512) and [512,600) with sequences 0, 1, 2, the last one final.
		 */
		private ProjectionDraftPatchStream.RecoveryChunk next() {
			if (!hasNext()) {
				throw new IllegalStateException("Projection Draft recovery stream is exhausted");
			}
			if (emptyChunkPending) {
				emptyChunkPending = false;
				return new ProjectionDraftPatchStream.RecoveryChunk(
					snapshot.owner(),
					snapshot.generation(),
					snapshot.draftId(),
					snapshot.revision(),
					nextSequence++,
					true,
					List.of()
				);
			}
			// Recovery changes are sent in chunks of at most 256.
			int end = Math.min(
				nextChange + 256,
				snapshot.changes().size()
			);
			ProjectionDraftPatchStream.RecoveryChunk chunk = new ProjectionDraftPatchStream.RecoveryChunk(
				snapshot.owner(),
				snapshot.generation(),
				snapshot.draftId(),
				snapshot.revision(),
				nextSequence++,
				end == snapshot.changes().size(),
				snapshot.changes().subList(nextChange, end)
			);
			nextChange = end;
			return chunk;
		}
	}

	/**
	 * Counters for a progressive stream; they change only through recordChunk in
	 * appendProgressive.
	 */
	private static final class ProgressiveGeometry {
		private final long generation;
		private final ProjectionPreviewUpdate.Owner owner;
		private int nextSequence;
		private int cellsSent;

		private ProgressiveGeometry(long generation, ProjectionPreviewUpdate.Owner owner) {
			this.generation = generation;
			this.owner = owner;
		}

		private long generation() {
			return generation;
		}

		private ProjectionPreviewUpdate.Owner owner() {
			return owner;
		}

		private int nextSequence() {
			return nextSequence;
		}

		private int cellsSent() {
			return cellsSent;
		}

		private void recordChunk(int cellCount) {
			nextSequence++;
			cellsSent += cellCount;
		}
	}
}
