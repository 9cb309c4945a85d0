/*
 * Registers this mod's data providers with NeoForge's gather events: block states, item models and
 * language on the client side, and recipes, loot tables and block tags on the server side. Each
 * createProvider call receives a constructor reference that takes the pack output.
 */
package com.weldatra.engineering.datagen;

import net.neoforged.neoforge.data.event.GatherDataEvent;

public final class EtgDataGenerators {
    private EtgDataGenerators() {
    }

    public static void gatherClientData(GatherDataEvent.Client event) {
        event.createProvider(EtgBlockStateProvider::new);
        event.createProvider(EtgItemModelProvider::new);
        event.createProvider(EtgLanguageProvider::new);
    }

    public static void gatherServerData(GatherDataEvent.Server event) {
        event.createProvider(EtgRecipeProvider::new);
        event.createProvider(EtgLootTableProvider::new);
        event.createProvider(EtgBlockTagProvider::new);
    }
}
