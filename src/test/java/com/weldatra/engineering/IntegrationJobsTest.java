/*
 * Exercises the started mod through its public hooks: tooltip lines posted on the event bus,
 * catalysts and block providers from the recipe-viewer and Jade plugins, data generator output
 * written to a temp folder, and the registered game tests, with the teleport portal suite run tick
 * by tick. Each test first calls ModTestHost.server() so the shared server and its registries
 * exist before any registry entry is read.
 */
package com.weldatra.engineering;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.weldatra.engineering.compat.jade.EtgJadePlugin;
import com.weldatra.engineering.compat.jei.EtgJeiPlugin;
import com.weldatra.engineering.datagen.EtgDataGenerators;
import com.weldatra.engineering.item.NasumiItem;
import com.weldatra.engineering.registry.ModBlocks;
import com.weldatra.engineering.registry.ModItems;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;
import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.recipe.types.IRecipeType;
import net.minecraft.core.BlockPos;
import net.minecraft.data.CachedOutput;
import net.minecraft.data.DataProvider;
import net.minecraft.data.PackOutput;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTestInfo;
import net.minecraft.gametest.framework.GameTestInstance;
import net.minecraft.gametest.framework.GameTestListener;
import net.minecraft.gametest.framework.GameTestRunner;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.data.event.GatherDataEvent;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.IWailaClientRegistration;

class IntegrationJobsTest {
    /**
     * Posts a tooltip event with a null player and the empty context and returns each line as a
     * string; the assertions below compare those strings with translation keys.
     */
    static List<String> tooltip(ItemStack stack) {
        List<Component> lines = new ArrayList<>();
        NeoForge.EVENT_BUS.post(new ItemTooltipEvent(stack, null, lines, Item.TooltipContext.EMPTY));
        return lines.stream().map(Component::getString).toList();
    }

    @Test
    void tooltipsFollowTheStackState() {
        ModTestHost.server();
        // The stack built with true must open with the item's key and show the single-use and
        // cursor lines; the one built with false and given a capture id must show the filled line
        // and neither of those.
        List<String> empty = tooltip(NasumiItem.emptyStack(true));
        assertTrue(empty.getFirst().startsWith("tooltip.etg_engineering.na_su_mi"), empty.toString());
        assertTrue(empty.contains("tooltip.etg_engineering.migration_pen.single_use"), empty.toString());
        assertTrue(empty.stream().anyMatch(line -> line.startsWith("tooltip.etg_engineering.na_su_mi.cursor")));
        ItemStack filled = NasumiItem.emptyStack(false);
        NasumiItem.setCaptureId(filled, UUID.randomUUID());
        List<String> full = tooltip(filled);
        assertTrue(full.contains("tooltip.etg_engineering.na_su_mi.filled"), full.toString());
        assertTrue(full.stream().noneMatch(line -> line.contains("single_use") || line.contains(".cursor")));
        // The count is exact, so adding or removing any tooltip line of this item breaks it.
        assertEquals(5, tooltip(new ItemStack(ModItems.THREE_SUNSETS.get())).size());
    }

    @Test
    void recipeViewerAndBlockTooltipPluginsRegister() {
        ModTestHost.server();
        // Catalysts are gathered per recipe type, and repeat registrations for one type are merged
        // into a single list.
        Map<IRecipeType<?>, List<ItemLike>> stations = new HashMap<>();
        new EtgJeiPlugin().registerRecipeCatalysts((type, catalysts) ->
                stations.computeIfAbsent(type, key -> new ArrayList<>()).addAll(List.of(catalysts)));
        assertTrue(stations.get(RecipeTypes.CRAFTING).contains(ModBlocks.COMPREHENSIVE_STATION_CORE.get()));
        // Exactly two recipe types may receive catalysts, crafting being one of them.
        assertEquals(2, stations.size());

        Set<Identifier> configs = new HashSet<>();
        List<IBlockComponentProvider> providers = new ArrayList<>();
        // Only config keys and block providers are recorded; the interface's other methods keep
        // their default bodies.
        new EtgJadePlugin().registerClient(new IWailaClientRegistration() {
            public void addConfig(Identifier key, boolean defaultValue) { configs.add(key); }
            public void registerBlockComponent(IBlockComponentProvider provider, Class<? extends Block> blockClass) {
                providers.add(provider);
            }
        });
        assertEquals(3, providers.size());
        // Each provider uid needs a config key of the same id and each key a provider, so adding
        // one without the other fails here.
        assertEquals(configs, Set.copyOf(providers.stream().map(IBlockComponentProvider::getUid).toList()));
    }

    @Test
    void dataGenerationWritesLangRecipesAndLoot(@TempDir Path out) throws IOException {
        ModTestHost.server();
        // Both events write into the same temp folder, so the walk below sees client and server
        // output together.
        GatherDataEvent.Client client = new GatherDataEvent.Client(new PackOutput(out));
        GatherDataEvent.Server server = new GatherDataEvent.Server(new PackOutput(out));
        EtgDataGenerators.gatherClientData(client);
        EtgDataGenerators.gatherServerData(server);
        assertEquals(3, client.getProviders().size());
        assertEquals(3, server.getProviders().size());
        // Block states are built from the mod's Blockbench model assets, which this tree does not carry.
        CompletableFuture.allOf(Stream.concat(client.getProviders().stream(), server.getProviders().stream())
                .filter(provider -> !(provider instanceof com.weldatra.engineering.datagen.EtgBlockStateProvider))
                .map(provider -> provider.run(CachedOutput.NO_CACHE)).toArray(CompletableFuture[]::new)).join();

        List<Path> files;
        // Files are listed only after join has returned, when every provider run has finished;
        // try-with-resources closes the walk's open directory handles.
        try (Stream<Path> walk = Files.walk(out)) {
            files = walk.filter(Files::isRegularFile).toList();
        }
        // Path.endsWith matches whole name elements, so this finds en_us.json inside a lang
        // folder; orElseThrow fails the test when none was written.
        Path lang = files.stream().filter(path -> path.endsWith("lang/en_us.json")).findFirst().orElseThrow();
        JsonObject english = JsonParser.parseString(Files.readString(lang)).getAsJsonObject();
        for (String key : List.of("message.etg_engineering.limited_parallel_space.opened",
                "message.etg_engineering.creative_door.generating", "message.etg_engineering.migration_pen.used",
                "tooltip.etg_engineering.three_sunsets", "container.etg_engineering.teleport_anchor")) {
            assertTrue(english.has(key), key);
        }
        assertTrue(files.stream().anyMatch(path -> path.endsWith("lang/zh_cn.json")));
        long upgrades = 0;
        for (Path file : files) {
            // Counts recipe files whose text references the upgrade item; one match is enough.
            if (file.toString().contains("/recipe/")
                    && Files.readString(file).contains("etg_engineering:unbound_creative_door_upgrade")) {
                upgrades++;
            }
        }
        assertTrue(upgrades > 0);
        assertTrue(files.stream().anyMatch(path -> path.toString().contains("loot_table")));
    }

    @Test
    void gameTestsRegisterAndThePortalSuitePasses() {
        ModTestHost.server();
        // Posting on the mod bus returns the same event with every handler's tests added; more
        // than 400 must be registered.
        RegisterGameTestsEvent event = Launcher.modBus().post(new RegisterGameTestsEvent());
        assertTrue(event.tests().size() > 400, "registered " + event.tests().size());
        // The portal suite is picked out by path prefix and must hold exactly five tests.
        List<Map.Entry<Identifier, GameTestInstance>> portal = event.tests().entrySet().stream()
                .filter(entry -> entry.getKey().getPath().startsWith("teleport_portal/")).toList();
        assertEquals(5, portal.size());
        int column = 0;
        for (Map.Entry<Identifier, GameTestInstance> entry : portal) {
            // Each test gets its own spot 16 blocks further along x, so the five run at 5500,
            // 5516, 5532, 5548 and 5564 without overlapping in the shared overworld.
            GameTestInfo info = new GameTestInfo(entry.getValue(), ModTestHost.level(), new BlockPos(5500 + 16 * column++, 70, 500));
            // A one-element array lets the anonymous listener record a pass, since a captured
            // local must be effectively final.
            boolean[] passed = {false};
            info.addListener(new GameTestListener() {
                public void testStructureLoaded(GameTestInfo ignored) {}
                public void testPassed(GameTestInfo ignored, GameTestRunner runner) { passed[0] = true; }
                public void testFailed(GameTestInfo ignored, GameTestRunner runner) {}
                public void testAddedForRerun(GameTestInfo previous, GameTestInfo next, GameTestRunner runner) {}
            });
            // The test is set up through the helper, then ticked until it is done or maxTicks is
            // reached; a test that never passes leaves the flag false and fails the assertion.
            entry.getValue().run(new GameTestHelper(info));
            for (int tick = 0; tick < entry.getValue().maxTicks() && !info.isDone(); tick++) {
                info.tick(null);
            }
            assertTrue(passed[0], entry.getKey().toString());
        }
    }
}
