/*
 * Spreads large projection captures over server ticks so that each tick does bounded work. submit
 * prepares a capture and stores it as the player's single Job. tickServer visits players with jobs
 * in rotating order and gives each a chunk of work under a shared unit and time budget. tickPlayer
 * advances the job, reports progress, and finishes or drops it. The JOBS map is the shared state
 * and is read or changed only under the class lock, while cancellation and item callbacks run
 * outside it.
 */
package com.weldatra.engineering.item;

import com.weldatra.engineering.projection.BlueprintPenSelection;
import com.weldatra.engineering.projection.ProjectionCaptureService;
import com.weldatra.engineering.projection.ProjectionVolume;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class BlueprintPenCaptureScheduler {
    private static final int WORK_CHUNK_SIZE = 64;
    private static final int MAX_WORK_UNITS_PER_TICK = 2_048;
    private static final long MAX_WORK_NANOS_PER_TICK = 2_000_000L;

    /**
     * Weak keys let an entry vanish once nothing else holds its Player; each player has at most
     * one job, and a new submit replaces the old one.
     */
    private static final Map<Player, Job> JOBS = new WeakHashMap<>();
    /**
     * Advanced on each tickServer call, so a different player starts each tick and none is always
     * served last.
     */
    private static int roundRobinOffset;

    private BlueprintPenCaptureScheduler() {
    }

    static void submit(
            ServerLevel level,
            Player player,
            ItemStack pen,
            ItemStack blueprint,
            BlueprintPenSelection selection,
            ProjectionVolume volume,
            BlockPos anchor) {
        // The preparation is built before taking the lock, so the lock is held only for the put.
        ProjectionCaptureService.Preparation preparation = ProjectionCaptureService.prepare(
                level, volume, ProjectionCaptureService.DEFAULT_SETTINGS.withActor(player.getUUID()), anchor);
        Job displaced;
        synchronized (BlueprintPenCaptureScheduler.class) {
            displaced = JOBS.put(player, new Job(level, pen, blueprint, selection, preparation));
        }
        // The replaced job is cancelled after the lock is released.
        if (displaced != null) {
            displaced.preparation.cancel();
        }
    }

    public static synchronized boolean isCapturing(Player player) {
        return JOBS.containsKey(player);
    }

    /**
     * Cancels the player's pending capture, if there is one.
     */
    static void cancel(Player player) {
        Job canceled;
        synchronized (BlueprintPenCaptureScheduler.class) {
            canceled = JOBS.remove(player);
        }
        if (canceled != null) {
            canceled.preparation.cancel();
        }
    }

    public static void tickServer(MinecraftServer server) {
        Objects.requireNonNull(server, "server");
        List<Player> players = activePlayers(server);
        if (players.isEmpty()) {
            return;
        }

        // The loop stops at whichever comes first: 2048 units, 2 ms, or a full lap with no work.
        // For example, three players each doing 64 units per visit use 192 per lap, so about ten
        // laps fit before the units run out, unless the deadline comes sooner.
        long deadline = System.nanoTime() + MAX_WORK_NANOS_PER_TICK;
        int remaining = MAX_WORK_UNITS_PER_TICK;
        int cursor = Math.floorMod(roundRobinOffset++, players.size());
        // Counts consecutive visits that did no work, and any progress resets it, so the loop ends
        // only after every player in turn came up empty.
        int idleVisits = 0;
        while (remaining > 0 && System.nanoTime() < deadline && idleVisits < players.size()) {
            Player player = players.get(cursor);
            int processed = tickPlayer(player, Math.min(WORK_CHUNK_SIZE, remaining));
            if (processed == 0) {
                idleVisits++;
            } else {
                remaining -= processed;
                idleVisits = 0;
            }
            cursor = (cursor + 1) % players.size();
        }
    }

    /**
     * Returns the units done for this player. It returns 0 when there is no job or no budget, or
     * when the job is dropped because the player no longer holds the same pen, blueprint and
     * selection in the same level.
     */
    static int tickPlayer(Player player, int workBudget) {
        Job job;
        synchronized (BlueprintPenCaptureScheduler.class) {
            job = JOBS.get(player);
        }
        if (job == null || workBudget <= 0) {
            return 0;
        }
        if (!job.matches(player)) {
            remove(player, job);
            job.preparation.cancel();
            BlueprintPenItem.captureInterrupted(player);
            return 0;
        }

        int processed = job.preparation.advance(workBudget);
        job.publishProgress(player);
        if (!job.preparation.complete()) {
            return processed;
        }
        // remove succeeds only if the map still holds this exact job, so a job cancelled or
        // replaced in the meantime never delivers its result.
        if (remove(player, job)) {
            BlueprintPenItem.completeCapture(
                    job.level, player, job.pen, job.blueprint, job.selection, job.preparation.result());
        }
        return processed;
    }

    private static synchronized List<Player> activePlayers(MinecraftServer server) {
        List<Player> active = new ArrayList<>();
        for (Map.Entry<Player, Job> entry : JOBS.entrySet()) {
            if (entry.getKey().level().getServer() == server) {
                active.add(entry.getKey());
            }
        }
        return active;
    }

    private static synchronized boolean remove(Player player, Job expected) {
        return JOBS.remove(player, expected);
    }

    private static final class Job {
        private final ServerLevel level;
        private final ItemStack pen;
        private final ItemStack blueprint;
        private final BlueprintPenSelection selection;
        private final ProjectionCaptureService.Preparation preparation;
        /**
         * The next progress threshold; messages go out in 25% steps.
         */
        private int nextProgressPercent = 25;

        private Job(
                ServerLevel level,
                ItemStack pen,
                ItemStack blueprint,
                BlueprintPenSelection selection,
                ProjectionCaptureService.Preparation preparation) {
            this.level = level;
            this.pen = pen;
            this.blueprint = blueprint;
            this.selection = selection;
            this.preparation = preparation;
        }

        private boolean matches(Player player) {
            return player.level() == level
                    && player.getMainHandItem() == pen
                    && player.getOffhandItem() == blueprint
                    && BlueprintPenItem.selection(pen).equals(selection);
        }

        /**
         * For example, 60 of 100 done gives 60, which passes 25, so one message is sent and the
         * threshold moves past 60 to 75, skipping 50. Zero total work counts as 100, and a
         * finished preparation sends no progress message.
         */
        private void publishProgress(Player player) {
            int percent = preparation.totalWork() == 0
                    ? 100
                    : preparation.completedWork() * 100 / preparation.totalWork();
            if (percent >= nextProgressPercent && !preparation.complete()) {
                BlueprintPenItem.captureProgress(
                        player, preparation.completedWork(), preparation.totalWork());
                while (nextProgressPercent <= percent) {
                    nextProgressPercent += 25;
                }
            }
        }
    }
}
