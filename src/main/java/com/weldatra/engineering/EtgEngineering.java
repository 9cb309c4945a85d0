/*
 * Bootstraps the mod when the loader constructs it with the mod event bus. It first attaches the
 * deferred registers for items, entities, blocks, block entities, menus, recipe serializers,
 * creative tabs and particles. It then installs default projection adapters, the blueprint access
 * rule and protection defaults, and subscribes the event handlers. Loading-time handlers such as
 * networking, capabilities, data generation and game-test registration go on the mod bus. Gameplay
 * handlers for ticks, block clicks, spawning, damage, death, dimension travel and login go on the
 * global NeoForge bus, and client setup runs last, only on the client distribution.
 */
package com.weldatra.engineering;

import com.weldatra.engineering.client.EtgClient;
import com.weldatra.engineering.datagen.EtgDataGenerators;
import com.weldatra.engineering.event.ComprehensiveStationInteractionEvents;
import com.weldatra.engineering.event.CreativeArtifactEvents;
import com.weldatra.engineering.event.CreativeRoomRuleEvents;
import com.weldatra.engineering.event.EtgTooltipEvents;
import com.weldatra.engineering.event.LogisticsNetworkEvents;
import com.weldatra.engineering.event.LogisticsWarehouseProtectionEvents;
import com.weldatra.engineering.event.MatterUpdaterInteractionEvents;
import com.weldatra.engineering.event.ProjectionDraftMaintenanceEvents;
import com.weldatra.engineering.event.ProjectionInteractionEvents;
import com.weldatra.engineering.event.ProjectionMarkerCleanupEvents;
import com.weldatra.engineering.event.ProjectionPreviewServerEvents;
import com.weldatra.engineering.event.SecondaryCrystalChestRewardEvents;
import com.weldatra.engineering.event.WuhouObservationService;
import com.weldatra.engineering.gametest.AutomationGameTests;
import com.weldatra.engineering.gametest.CreativeArtifactGameTests;
import com.weldatra.engineering.gametest.EnergyWorkbenchGameTests;
import com.weldatra.engineering.gametest.EtgProjectionGameTests;
import com.weldatra.engineering.gametest.LimitedParallelSpaceGameTests;
import com.weldatra.engineering.gametest.ProjectionDraftEditGameTests;
import com.weldatra.engineering.gametest.ProjectionDraftGameTests;
import com.weldatra.engineering.gametest.ProjectionDraftLifecycleGameTests;
import com.weldatra.engineering.gametest.ProjectionDraftLinkedProjectorGameTests;
import com.weldatra.engineering.gametest.ProjectionDraftMarkerCompatibilityGameTests;
import com.weldatra.engineering.gametest.ProjectionDraftPatchGameTests;
import com.weldatra.engineering.gametest.ProjectionDraftReviewGameTests;
import com.weldatra.engineering.gametest.ProjectionDraftStoreGameTests;
import com.weldatra.engineering.gametest.ProjectionDraftWorkflowGameTests;
import com.weldatra.engineering.gametest.ProjectorLinkGameTests;
import com.weldatra.engineering.gametest.SecondaryCrystalGameTests;
import com.weldatra.engineering.gametest.StorageNetworkGameTests;
import com.weldatra.engineering.gametest.TeleportPortalGameTests;
import com.weldatra.engineering.network.ModNetworking;
import com.weldatra.engineering.projection.EtgProjectionBlockEntityAdapters;
import com.weldatra.engineering.projection.ProjectionBlueprintCommands;
import com.weldatra.engineering.projection.ProjectionBlueprintPermissions;
import com.weldatra.engineering.projection.ProjectionProtectionDefaults;
import com.weldatra.engineering.registry.ModBlockEntities;
import com.weldatra.engineering.registry.ModBlocks;
import com.weldatra.engineering.registry.ModCapabilities;
import com.weldatra.engineering.registry.ModCreativeTabs;
import com.weldatra.engineering.registry.ModEntityTypes;
import com.weldatra.engineering.registry.ModItems;
import com.weldatra.engineering.registry.ModMenuTypes;
import com.weldatra.engineering.registry.ModParticleTypes;
import com.weldatra.engineering.registry.ModRecipeSerializers;
import com.weldatra.engineering.world.CreativeDoorService;
import com.weldatra.engineering.world.LimitedParallelSpaceReset;
import com.weldatra.engineering.world.LimitedParallelSpaceService;
import com.weldatra.engineering.world.LimitedParallelWorlds;
import com.mojang.logging.LogUtils;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;

import org.slf4j.Logger;

@Mod(EtgEngineering.MOD_ID)
public final class EtgEngineering {
    public static final String MOD_ID = "etg_engineering";
    /**
     * Shared logger; within this class it is used only for the single start-up message in the
     * constructor.
     */
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * The loader calls this once with the mod's own bus. No world exists yet, so it only registers
     * and subscribes, and the real work happens when those events fire later.
     */
    public EtgEngineering(IEventBus modEventBus) {
        // Deferred registers must be attached here, before the bus fires its registry events;
        // attaching them later would leave their entries unregistered.
        ModItems.ITEMS.register(modEventBus);
        ModEntityTypes.ENTITY_TYPES.register(modEventBus);
        ModBlocks.BLOCKS.register(modEventBus);
        ModBlockEntities.BLOCK_ENTITY_TYPES.register(modEventBus);
        ModMenuTypes.MENU_TYPES.register(modEventBus);
        ModRecipeSerializers.RECIPE_SERIALIZERS.register(modEventBus);
        ModCreativeTabs.CREATIVE_MODE_TABS.register(modEventBus);
        ModParticleTypes.PARTICLE_TYPES.register(modEventBus);
        // These three calls run directly rather than through an event, so their defaults are in
        // place before any world is loaded or any command runs.
        EtgProjectionBlockEntityAdapters.registerDefaults();
        ProjectionBlueprintPermissions.registerAccessRule();
        ProjectionProtectionDefaults.registerDefaults();
        // Mod-bus listeners receive loading and lifecycle events; the event each one handles is
        // taken from its method's parameter type.
        modEventBus.addListener(ModNetworking::register);
        modEventBus.addListener(ModCapabilities::register);
        modEventBus.addListener(EtgDataGenerators::gatherClientData);
        modEventBus.addListener(EtgDataGenerators::gatherServerData);
        // The projection game tests are registered in every run. The other test classes are added
        // only when EtgProjectionGameTests does not report a functional-building target run, so
        // such a run registers just the projection suite.
        modEventBus.addListener(EtgProjectionGameTests::register);
        if (!EtgProjectionGameTests.isFunctionalBuildingTargetRun()) {
            modEventBus.addListener(EnergyWorkbenchGameTests::register);
            modEventBus.addListener(AutomationGameTests::register);
            modEventBus.addListener(ProjectionDraftGameTests::register);
            modEventBus.addListener(ProjectionDraftStoreGameTests::register);
            modEventBus.addListener(ProjectionDraftLifecycleGameTests::register);
            modEventBus.addListener(ProjectionDraftEditGameTests::register);
            modEventBus.addListener(ProjectionDraftPatchGameTests::register);
            modEventBus.addListener(ProjectionDraftReviewGameTests::register);
            modEventBus.addListener(ProjectionDraftWorkflowGameTests::register);
            modEventBus.addListener(ProjectionDraftMarkerCompatibilityGameTests::register);
            modEventBus.addListener(ProjectionDraftLinkedProjectorGameTests::register);
            modEventBus.addListener(ProjectorLinkGameTests::register);
            modEventBus.addListener(StorageNetworkGameTests::register);
            modEventBus.addListener(SecondaryCrystalGameTests::register);
            modEventBus.addListener(TeleportPortalGameTests::register);
            modEventBus.addListener(LimitedParallelSpaceGameTests::register);
            modEventBus.addListener(CreativeArtifactGameTests::register);
        }

        // Game-bus listeners run during play rather than during loading. Several classes subscribe
        // more than one handler; for example, the crystal chest rewards react to right clicks,
        // container opening and logout.
        NeoForge.EVENT_BUS.addListener(EtgTooltipEvents::onItemTooltip);
        NeoForge.EVENT_BUS.addListener(ProjectionBlueprintCommands::register);
        NeoForge.EVENT_BUS.addListener(ProjectionBlueprintPermissions::registerPermissionNodes);
        NeoForge.EVENT_BUS.addListener(ProjectionInteractionEvents::onRightClickBlock);
        NeoForge.EVENT_BUS.addListener(SecondaryCrystalChestRewardEvents::onRightClickBlock);
        NeoForge.EVENT_BUS.addListener(SecondaryCrystalChestRewardEvents::onContainerOpen);
        NeoForge.EVENT_BUS.addListener(SecondaryCrystalChestRewardEvents::onPlayerLoggedOut);
        // Each of these handlers is called on server ticks, so any work they do repeats
        // continually while the server runs rather than once.
        NeoForge.EVENT_BUS.addListener(ProjectionDraftMaintenanceEvents::onServerTick);
        NeoForge.EVENT_BUS.addListener(ProjectionPreviewServerEvents::onServerTick);
        NeoForge.EVENT_BUS.addListener(ProjectionMarkerCleanupEvents::onServerTick);
        NeoForge.EVENT_BUS.addListener(LogisticsNetworkEvents::onServerTick);
        NeoForge.EVENT_BUS.addListener(LogisticsWarehouseProtectionEvents::onBreakBlock);
        NeoForge.EVENT_BUS.addListener(MatterUpdaterInteractionEvents::onRightClickBlock);
        NeoForge.EVENT_BUS.addListener(ComprehensiveStationInteractionEvents::onRightClickBlock);
        // The creative-room rules hook crop growth, feature growth, bonemeal and each spawning
        // step, from candidate selection through placement and position checks to finalizing and
        // joining the level.
        NeoForge.EVENT_BUS.addListener(CreativeRoomRuleEvents::onCropGrowPre);
        NeoForge.EVENT_BUS.addListener(CreativeRoomRuleEvents::onBlockGrowFeature);
        NeoForge.EVENT_BUS.addListener(CreativeRoomRuleEvents::onBonemeal);
        NeoForge.EVENT_BUS.addListener(CreativeRoomRuleEvents::onPotentialSpawns);
        NeoForge.EVENT_BUS.addListener(CreativeRoomRuleEvents::onSpawnPlacementCheck);
        NeoForge.EVENT_BUS.addListener(CreativeRoomRuleEvents::onPositionCheck);
        NeoForge.EVENT_BUS.addListener(CreativeRoomRuleEvents::onFinalizeSpawn);
        NeoForge.EVENT_BUS.addListener(CreativeRoomRuleEvents::onEntityJoinLevel);
        NeoForge.EVENT_BUS.addListener(CreativeDoorService::onServerTick);
        NeoForge.EVENT_BUS.addListener(LimitedParallelSpaceService::onServerTick);
        NeoForge.EVENT_BUS.addListener(LimitedParallelSpaceReset::onServerStopping);
        NeoForge.EVENT_BUS.addListener(LimitedParallelWorlds::onCustomSpawners);
        NeoForge.EVENT_BUS.addListener(CreativeArtifactEvents::onPlayerTick);
        // LOWEST priority makes these damage and death handlers run after listeners at higher
        // priorities, so they act on the amounts and outcome those listeners leave behind.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST,
                LivingIncomingDamageEvent.class,
                CreativeArtifactEvents::onLivingIncomingDamage);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST,
                LivingDamageEvent.Pre.class,
                CreativeArtifactEvents::onLivingDamagePre);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST,
                LivingDeathEvent.class,
                CreativeArtifactEvents::onLivingDeath);
        // Both login and logout are hooked, so the parallel-space service sees players entering as
        // well as leaving the server.
        NeoForge.EVENT_BUS.addListener(LimitedParallelSpaceService::onPlayerLoggedOut);
        NeoForge.EVENT_BUS.addListener(LimitedParallelSpaceService::onPlayerLoggedIn);
        // Dimension travel is also handled at LOWEST priority, after other listeners on that event
        // have run.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST,
                EntityTravelToDimensionEvent.class,
                LimitedParallelSpaceService::onDimensionTravel);
        NeoForge.EVENT_BUS.addListener(WuhouObservationService::onPlayerTick);
        // Only the attack handler of the observation service uses LOWEST priority; its tick and
        // logout handlers use the default priority.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST,
                AttackEntityEvent.class,
                WuhouObservationService::onAttackEntity);
        NeoForge.EVENT_BUS.addListener(WuhouObservationService::onPlayerLoggedOut);

        // Client setup is skipped on a dedicated server, where client-only classes must not be
        // loaded.
        if (FMLEnvironment.getDist() == Dist.CLIENT) {
            EtgClient.register(modEventBus);
        }

        // Reached only after every registration call above has returned without throwing.
        LOGGER.info("Initializing ETG Crystal Engineering");
    }
}
