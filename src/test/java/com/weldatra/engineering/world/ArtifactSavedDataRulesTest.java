/*
 * Checks rules in two saved-data classes, each round-tripped through its codec with NbtOps.
 * ThreeSunsetsSavedData keeps a per-player count of protections per day plus an invulnerability
 * window on a second clock. NasumiSavedData stores block snapshots that must fit their declared
 * size and cannot be stored twice under one id.
 */
package com.weldatra.engineering.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.nbt.NbtOps;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class ArtifactSavedDataRulesTest {
    @Test
    void sunsetAllowanceSurvivesSavingAndCannotBeWoundBack() {
        ThreeSunsetsSavedData data = new ThreeSunsetsSavedData();
        UUID player = UUID.randomUUID();
        // The day clock is a multiple of DAY_TICKS. The third argument, 1000 and later 1100, is a
        // separate time that the invulnerability checks below use.
        long day5 = 5 * ThreeSunsetsSavedData.DAY_TICKS;
        // Three uses on the same day report 2, 1 and 0 left, and a fourth on that day is refused.
        for (int left = 2; left >= 0; left--) {
            assertEquals(Optional.of(left), data.consumeProtection(player, day5 + 10, 1000));
        }
        assertTrue(data.consumeProtection(player, day5 + 20, 1100).isEmpty());
        // Turning the clock back to an earlier day gives nothing back.
        assertEquals(0, data.remaining(player, day5 - 1));
        var copy = ThreeSunsetsSavedData.CODEC.parse(NbtOps.INSTANCE,
                ThreeSunsetsSavedData.CODEC.encodeStart(NbtOps.INSTANCE, data).getOrThrow()).getOrThrow();
        assertEquals(0, copy.remaining(player, day5 + 30));
        // The last accepted use was at 1000, and the window ends before 1060: 1059 is covered,
        // while 1060 and 999 are not.
        assertTrue(copy.isInvulnerable(player, 1059));
        assertFalse(copy.isInvulnerable(player, 1060));
        assertFalse(copy.isInvulnerable(player, 999));
        // One full DAY_TICKS later the allowance is back at 3.
        assertEquals(3, copy.remaining(player, day5 + ThreeSunsetsSavedData.DAY_TICKS));
    }

    @Test
    void snapshotsMustMatchTheirVolumeAndKeepTheirIds() {
        NasumiSavedData data = new NasumiSavedData();
        UUID id = UUID.randomUUID();
        var stone = new NasumiSavedData.Cell(0, 0, 0, Blocks.STONE.defaultBlockState(), Optional.empty());
        var outside = new NasumiSavedData.Cell(1, 0, 0, Blocks.STONE.defaultBlockState(), Optional.empty());
        // Declared 2x1x1 with one cell is refused, and a cell at x=1 in a 1x1x1 volume is refused
        // too.
        assertFalse(data.store(new NasumiSavedData.Snapshot(id, 2, 1, 1, List.of(stone))));
        assertFalse(data.store(new NasumiSavedData.Snapshot(id, 1, 1, 1, List.of(outside))));
        assertTrue(data.store(new NasumiSavedData.Snapshot(id, 1, 1, 1, List.of(stone))));
        // The same id cannot be stored a second time, even with identical content.
        assertFalse(data.store(new NasumiSavedData.Snapshot(id, 1, 1, 1, List.of(stone))));
        var copy = NasumiSavedData.CODEC.parse(NbtOps.INSTANCE,
                NasumiSavedData.CODEC.encodeStart(NbtOps.INSTANCE, data).getOrThrow()).getOrThrow();
        assertEquals(Blocks.STONE.defaultBlockState(), copy.snapshot(id).orElseThrow().cells().getFirst().state());
    }
}
