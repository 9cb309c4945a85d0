/*
 * Tests ProjectionConstructionSchedule.advance: which tasks are tried in a pass, in what order,
 * and what stays queued. Each task is a stone marker whose x coordinate serves as its identity, so
 * pass returns the order of tries as a list of x values. Each outcome function receives the
 * 1-based number of the attempt within the pass, so a test can script results per attempt.
 */
package com.weldatra.engineering.block.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.weldatra.engineering.ModTestHost;
import com.weldatra.engineering.projection.ProjectionTask;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class AreaProjectorScheduleRulesTest {
    /**
     * Only x varies, so x is the task's identity throughout these tests.
     */
    private static ProjectionTask task(int x) {
        return ProjectionTask.marker(new BlockPos(x, 64, 0), new ItemStack(Items.STONE), Blocks.STONE.defaultBlockState());
    }

    /**
     * Wraps AttemptResult.deferred with zero for its three numeric arguments. The given resolution
     * and stop flag are the only parts that vary.
     */
    private static ProjectionBuildExecutor.AttemptResult defer(ProjectionConstructionSchedule.Resolution resolution, boolean stop) {
        return ProjectionBuildExecutor.AttemptResult.deferred(resolution, 0, 0, 0, stop);
    }

    private static List<Integer> pass(ProjectionConstructionSchedule schedule, long tick,
            java.util.function.Function<Integer, ProjectionBuildExecutor.AttemptResult> outcome) {
        List<Integer> tried = new ArrayList<>();
        // Both limits of 16 exceed the number of tasks used with this helper, so they cap nothing
        // here.
        schedule.advance(tick, 16, 16, t -> {
            tried.add(t.targetPos().getX());
            // The number is read after the add, so the first attempt in a pass receives 1.
            return outcome.apply(tried.size());
        });
        return tried;
    }

    @Test
    void deferredTasksWaitTheirDelayAPlacementWakesSupportWaitersAndEnergyStopsThePass() {
        ModTestHost.server();
        ProjectionConstructionSchedule schedule = new ProjectionConstructionSchedule();
        schedule.addOrReplace(task(9));
        // At tick 0, task 9 is the only task and is deferred for material.
        assertEquals(List.of(9), pass(schedule, 0L, n -> defer(ProjectionConstructionSchedule.Resolution.DEFER_MATERIAL, false)));
        schedule.addOrReplace(task(0));
        // In the tick 1 pass, task 9 is absent because its delay has not elapsed. Attempt 1 defers
        // task 0 for support, attempt 2 places task 1, and attempt 3 places task 0.
        schedule.addOrReplace(task(1));
        // Task 0 waits for support, task 1 is placed and wakes it, so it is tried again in the same pass.
        assertEquals(List.of(0, 1, 0), pass(schedule, 1L, n -> n == 1
                ? defer(ProjectionConstructionSchedule.Resolution.DEFER_SUPPORT, false)
                : ProjectionBuildExecutor.AttemptResult.placed(0)));
        // At tick 19, tasks 0 and 1 are gone and task 9's material deferral from tick 0 is still
        // running, so nothing is tried. At tick 20 below it is due again.
        assertEquals(List.of(), pass(schedule, 19L, n -> ProjectionBuildExecutor.AttemptResult.placed(0)));
        schedule.addOrReplace(task(2));
        schedule.addOrReplace(task(3));
        // Task 9 is tried first, and its energy deferral with stop set ends the pass there. Tasks
        // 2 and 3 are never tried, leaving tasks 9, 2 and 3 queued.
        assertEquals(List.of(9), pass(schedule, 20L, n -> defer(ProjectionConstructionSchedule.Resolution.DEFER_ENERGY, true)));
        assertEquals(3, schedule.size());
    }

    /**
     * Five tasks with limits of 2 place only two. An exception thrown by an attempt propagates out
     * of advance without removing the task it was trying.
     */
    @Test
    void attemptsAreCappedPerPassAndAFailingAttemptKeepsItsTask() {
        ModTestHost.server();
        ProjectionConstructionSchedule schedule = new ProjectionConstructionSchedule();
        for (int x = 0; x < 5; x++) {
            schedule.addOrReplace(task(x));
        }
        ProjectionBuildExecutor.Result capped = schedule.advance(0L, 2, 2, t -> ProjectionBuildExecutor.AttemptResult.placed(0));
        assertEquals(2, capped.placed());
        assertEquals(3, schedule.size());
        assertThrows(IllegalStateException.class, () -> schedule.advance(0L, 16, 16, t -> {
            throw new IllegalStateException("boom");
        }));
        // The count is still 3 after the throw, so the failing task is still queued.
        assertEquals(3, schedule.size());
        // Task 4 is queued and untouched after both passes, and adding it again answers false.
        assertEquals(false, schedule.addOrReplace(task(4)));
    }
}
