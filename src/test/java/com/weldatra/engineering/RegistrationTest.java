/*
 * Counts the entries the mod adds under its own namespace to several game registries, checks the
 * payload total, and confirms the projection blueprint command answers with one of its message
 * keys.
 */
package com.weldatra.engineering;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

class RegistrationTest {
    /**
     * Only ids in the mod's namespace count, so entries from vanilla or other mods never change
     * these totals.
     */
    private static long ours(Registry<?> registry) {
        return registry.keySet().stream().filter(id -> id.getNamespace().equals(EtgEngineering.MOD_ID)).count();
    }

    @Test
    void theModRegistersItsContentPayloadsAndCommand() {
        ModTestHost.server();
        assertEquals(87, ours(BuiltInRegistries.BLOCK));
        assertEquals(15, ours(BuiltInRegistries.BLOCK_ENTITY_TYPE));
        assertEquals(9, ours(BuiltInRegistries.MENU));
        assertEquals(2, ours(BuiltInRegistries.ENTITY_TYPE));
        // This payload total is not filtered by namespace, unlike the counts above.
        assertEquals(36, NetworkRegistry.payloads().size());
        assertTrue(ModTestHost.run("etg projection_blueprint list").get(0).startsWith("command.etg_engineering.projection_blueprint."));
    }
}
