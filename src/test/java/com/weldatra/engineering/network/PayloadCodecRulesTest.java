/*
 * Tests the stream codecs of the mod's network payloads by encoding each value into a
 * registry-aware buffer and decoding it back. Each value must come back equal, with no bytes left
 * unread. The values cover present and empty optionals, lists, enum kinds, vectors, negative
 * numbers and empty strings. The second test checks that names and dimension ids of 65 and 257
 * characters make the round trip throw.
 */
package com.weldatra.engineering.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.weldatra.engineering.ModTestHost;
import com.weldatra.engineering.portal.TeleportDestinationView;
import io.netty.buffer.Unpooled;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class PayloadCodecRulesTest {
    /**
     * Leftover bytes would mean decode read less than encode wrote, so the check catches codecs
     * that disagree even when the decoded value looks equal.
     */
    static <T> T roundTrip(StreamCodec<RegistryFriendlyByteBuf, T> codec, T value) {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), ModTestHost.server().registryAccess());
        codec.encode(buffer, value);
        T decoded = codec.decode(buffer);
        assertEquals(0, buffer.readableBytes());
        return decoded;
    }

    @Test
    void payloadsSurviveTheWireWithOptionalListsEnumsAndVectors() {
        UUID target = UUID.randomUUID();
        // One action carries a target and one carries none, and 300 is above what one unsigned
        // byte can hold.
        for (var action : List.of(new TeleportAnchorActionPayload(7, Optional.of(target)),
                new TeleportAnchorActionPayload(300, Optional.empty()))) {
            assertEquals(action, roundTrip(TeleportAnchorActionPayload.STREAM_CODEC, action));
        }
        // The second destination has an empty name and a distance of -1; the payload's own
        // optional is empty.
        var sync = new TeleportAnchorSyncPayload(3, List.of(
                new TeleportDestinationView(target, "Beta", "minecraft:overworld", 12.5, false),
                new TeleportDestinationView(UUID.randomUUID(), "", "etg_engineering:void_rooms", -1, true)),
                Optional.empty(), true, false);
        assertEquals(sync, roundTrip(TeleportAnchorSyncPayload.STREAM_CODEC, sync));
        var effect = new ParallelPortalEffectPayload(ParallelPortalEffectPayload.Kind.ARRIVAL,
                "etg_engineering:limited_parallel_space_end", new Vec3(5200.5, -3.25, 103.5), 180);
        assertEquals(effect, roundTrip(ParallelPortalEffectPayload.STREAM_CODEC, effect));
        var kala = new KalaVisualPayload(KalaVisualPayload.Kind.IMPACT, 42, "minecraft:overworld",
                new Vec3(1, 2, 3), new Vec3(0, 0, 1), 0.75F);
        assertEquals(kala, roundTrip(KalaVisualPayload.STREAM_CODEC, kala));
    }

    @Test
    void oversizedStringsAreRefusedWhenSent() {
        // A 65-character destination name must make the round trip throw.
        var longName = new TeleportAnchorSyncPayload(1, List.of(
                new TeleportDestinationView(UUID.randomUUID(), "n".repeat(65), "minecraft:overworld", 0, false)),
                Optional.empty(), false, false);
        assertThrows(RuntimeException.class, () -> roundTrip(TeleportAnchorSyncPayload.STREAM_CODEC, longName));
        // The same holds for a dimension id of 257 characters in the portal effect payload.
        var longDimension = new ParallelPortalEffectPayload(ParallelPortalEffectPayload.Kind.CLOSE,
                "d".repeat(257), Vec3.ZERO, 0);
        assertThrows(RuntimeException.class, () -> roundTrip(ParallelPortalEffectPayload.STREAM_CODEC, longDimension));
    }
}
