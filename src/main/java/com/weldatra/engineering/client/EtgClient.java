/*
 * Wires the mod's client side into NeoForge. register adds listeners for the mod-bus registration
 * events: entity and block entity renderers, menu screens, particle providers, an item decoration,
 * key mappings, render pipelines and special model renderers. It also adds tick, input, render and
 * logout handlers from other client classes to the game event bus. Most registration work is
 * handed to the classes that own it, such as the render type classes and
 * ProjectionPreviewClientEvents. The only drawing logic kept here is the processing blueprint
 * decoration, which alternates the slot icon with the blueprint's output item.
 */
package com.weldatra.engineering.client;

import com.weldatra.engineering.client.particle.CreativePortalParticle;
import com.weldatra.engineering.client.render.BlueprintPenSelectionRenderer;
import com.weldatra.engineering.client.render.CollectorPrismRenderer;
import com.weldatra.engineering.client.render.CrystalCoreRenderer;
import com.weldatra.engineering.client.render.KalaArrowRenderer;
import com.weldatra.engineering.client.render.KalaCelestialRenderer;
import com.weldatra.engineering.client.render.KalaRenderTypes;
import com.weldatra.engineering.client.render.KalaVisualEffects;
import com.weldatra.engineering.client.render.LimitedParallelPortalRenderer;
import com.weldatra.engineering.client.render.NasumiBlockRenderer;
import com.weldatra.engineering.client.render.NasumiItemSpecialRenderer;
import com.weldatra.engineering.client.render.ParallelPortalEffects;
import com.weldatra.engineering.client.render.ProjectionMarkerRenderer;
import com.weldatra.engineering.client.render.ProjectionPreviewRenderer;
import com.weldatra.engineering.client.render.ProjectionRenderTypes;
import com.weldatra.engineering.client.render.SacredArmorBloom;
import com.weldatra.engineering.client.render.SacredArmorRenderTypes;
import com.weldatra.engineering.client.render.TeleportAnchorEyeRenderer;
import com.weldatra.engineering.client.render.WuhouBloodRiverRenderer;
import com.weldatra.engineering.client.render.WuhouLineRenderer;
import com.weldatra.engineering.client.render.WuhouRenderTypes;
import com.weldatra.engineering.client.render.WuhouVisionRenderer;
import com.weldatra.engineering.client.screen.AreaProjectorScreen;
import com.weldatra.engineering.client.screen.ComprehensiveStationScreen;
import com.weldatra.engineering.client.screen.DimensionUpdaterScreen;
import com.weldatra.engineering.client.screen.EnergyWorkbenchScreen;
import com.weldatra.engineering.client.screen.LogisticsStorageTerminalScreen;
import com.weldatra.engineering.client.screen.MatterUpdaterScreen;
import com.weldatra.engineering.client.screen.ProjectionBlueprintLibraryScreen;
import com.weldatra.engineering.client.screen.StorageNetworkConfigurationScreen;
import com.weldatra.engineering.client.screen.TeleportAnchorScreen;
import com.weldatra.engineering.item.ProcessingBlueprintItem;
import com.weldatra.engineering.registry.ModBlockEntities;
import com.weldatra.engineering.registry.ModEntityTypes;
import com.weldatra.engineering.registry.ModItems;
import com.weldatra.engineering.registry.ModMenuTypes;
import com.weldatra.engineering.registry.ModParticleTypes;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterItemDecorationsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.event.RegisterSpecialModelRendererEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class EtgClient {
    private EtgClient() {
    }

    /**
     * Must be given the mod event bus, and must run before that bus posts its registration events,
     * since listeners added afterwards miss them. The game-bus handlers below always go on
     * NeoForge.EVENT_BUS, whatever bus is passed in.
     */
    public static void register(IEventBus modEventBus) {
        // addListener takes each event type from the method's parameter, so each private method
        // below answers exactly one registration event.
        modEventBus.addListener(EtgClient::registerRenderers);
        modEventBus.addListener(EtgClient::registerMenuScreens);
        modEventBus.addListener(EtgClient::registerParticleProviders);
        modEventBus.addListener(EtgClient::registerItemDecorations);
        modEventBus.addListener(EtgClient::registerKeyMappings);
        modEventBus.addListener(EtgClient::registerRenderPipelines);
        modEventBus.addListener(EtgClient::registerSpecialModelRenderers);

        // These handlers go on NeoForge's game bus rather than the mod bus. A class with several
        // handlers, such as ParallelPortalEffects with four, registers each one on its own line.
        NeoForge.EVENT_BUS.addListener(ProjectionPreviewClientEvents::onClientTick);
        NeoForge.EVENT_BUS.addListener(ProjectionPreviewClientEvents::onClientLogout);
        NeoForge.EVENT_BUS.addListener(ProjectionPreviewClientEvents::onInteractionKeyMapping);
        NeoForge.EVENT_BUS.addListener(ProjectionPreviewClientEvents::onKeyInput);
        NeoForge.EVENT_BUS.addListener(BlueprintPenClientEvents::onMouseScroll);
        NeoForge.EVENT_BUS.addListener(ProjectionPreviewRenderer::onExtractLevelRenderState);
        NeoForge.EVENT_BUS.addListener(ProjectionPreviewRenderer::onSubmitCustomGeometry);
        NeoForge.EVENT_BUS.addListener(BlueprintPenSelectionRenderer::onExtractLevelRenderState);
        NeoForge.EVENT_BUS.addListener(BlueprintPenSelectionRenderer::onSubmitCustomGeometry);
        NeoForge.EVENT_BUS.addListener(WuhouLineRenderer::onClientTick);
        NeoForge.EVENT_BUS.addListener(WuhouLineRenderer::onRenderLiving);
        NeoForge.EVENT_BUS.addListener(WuhouLineRenderer::onInteractionKeyMapping);
        NeoForge.EVENT_BUS.addListener(ParallelPortalEffects::onTick);
        NeoForge.EVENT_BUS.addListener(ParallelPortalEffects::onExtract);
        NeoForge.EVENT_BUS.addListener(ParallelPortalEffects::onSubmit);
        NeoForge.EVENT_BUS.addListener(ParallelPortalEffects::onGui);
        NeoForge.EVENT_BUS.addListener(SacredArmorBloom::onFrameStart);
        NeoForge.EVENT_BUS.addListener(SacredArmorBloom::onOpaqueBlocks);
        NeoForge.EVENT_BUS.addListener(SacredArmorBloom::onOpaqueFeatures);
        NeoForge.EVENT_BUS.addListener(SacredArmorBloom::onLevelEnd);
        NeoForge.EVENT_BUS.addListener(WuhouVisionRenderer::onClientTick);
        NeoForge.EVENT_BUS.addListener(WuhouVisionRenderer::onLevelEnd);
        NeoForge.EVENT_BUS.addListener(KalaVisualEffects::onTick);
        NeoForge.EVENT_BUS.addListener(KalaVisualEffects::onExtract);
        NeoForge.EVENT_BUS.addListener(KalaVisualEffects::onSubmit);
    }

    /**
     * Binds two entity types and five block entity types to renderer constructors. Each registry
     * holder is resolved with get() here, so those types must already be registered when this
     * event fires.
     */
    private static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ModEntityTypes.LIMITED_PARALLEL_PORTAL.get(), LimitedParallelPortalRenderer::new);
        event.registerEntityRenderer(ModEntityTypes.KALA_PROJECTILE.get(), KalaArrowRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.PROJECTION_MARKER.get(), ProjectionMarkerRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.COLLECTOR_PRISM.get(), CollectorPrismRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.ETG_CRYSTAL_CORE.get(), CrystalCoreRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.TELEPORT_ANCHOR.get(), TeleportAnchorEyeRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.NA_SU_MI.get(), NasumiBlockRenderer::new);
    }

    /**
     * Attaches a screen constructor to each of the nine menu types, so opening one of those menus
     * on the client builds the matching screen from the menu, the player inventory and the title.
     */
    private static void registerMenuScreens(RegisterMenuScreensEvent event) {
        event.register(
            ModMenuTypes.ENERGY_WORKBENCH.get(),
            (menu, inventory, title) -> new EnergyWorkbenchScreen(menu, inventory, title)
        );
        event.register(
            ModMenuTypes.MATTER_UPDATER.get(),
            (menu, inventory, title) -> new MatterUpdaterScreen(menu, inventory, title)
        );
        event.register(
            ModMenuTypes.COMPREHENSIVE_STATION.get(),
            (menu, inventory, title) -> new ComprehensiveStationScreen(menu, inventory, title)
        );
        event.register(
            ModMenuTypes.DIMENSION_UPDATER.get(),
            (menu, inventory, title) -> new DimensionUpdaterScreen(menu, inventory, title)
        );
        event.register(
            ModMenuTypes.AREA_PROJECTOR.get(),
            (menu, inventory, title) -> new AreaProjectorScreen(menu, inventory, title)
        );
        event.register(
            ModMenuTypes.PROJECTION_BLUEPRINT_LIBRARY.get(),
            (menu, inventory, title) -> new ProjectionBlueprintLibraryScreen(menu, inventory, title)
        );
        event.register(
            ModMenuTypes.STORAGE_NETWORK_CONFIGURATION.get(),
            (menu, inventory, title) -> new StorageNetworkConfigurationScreen(menu, inventory, title)
        );
        event.register(
            ModMenuTypes.LOGISTICS_STORAGE_TERMINAL.get(),
            (menu, inventory, title) -> new LogisticsStorageTerminalScreen(menu, inventory, title)
        );
        event.register(
            ModMenuTypes.TELEPORT_ANCHOR.get(),
            (menu, inventory, title) -> new TeleportAnchorScreen(menu, inventory, title)
        );
    }

    /**
     * Each of the five creative portal particle types gets a sprite-set provider built with three
     * float arguments; CREATIVE_PORTAL and CREATIVE_PORTAL_NATURAL pass the same three values.
     */
    private static void registerParticleProviders(RegisterParticleProvidersEvent event) {
        event.registerSpriteSet(ModParticleTypes.CREATIVE_PORTAL.get(),
            sprites -> new CreativePortalParticle.Provider(sprites, 0.82F, 0.95F, 1.0F));
        event.registerSpriteSet(ModParticleTypes.CREATIVE_PORTAL_GROWTH.get(),
            sprites -> new CreativePortalParticle.Provider(sprites, 0.32F, 1.0F, 0.22F));
        event.registerSpriteSet(ModParticleTypes.CREATIVE_PORTAL_CREATURES.get(),
            sprites -> new CreativePortalParticle.Provider(sprites, 0.78F, 1.0F, 0.22F));
        event.registerSpriteSet(ModParticleTypes.CREATIVE_PORTAL_MONSTERS.get(),
            sprites -> new CreativePortalParticle.Provider(sprites, 1.0F, 0.18F, 0.72F));
        event.registerSpriteSet(ModParticleTypes.CREATIVE_PORTAL_NATURAL.get(),
            sprites -> new CreativePortalParticle.Provider(sprites, 0.82F, 0.95F, 1.0F));
    }

    /**
     * Only the processing blueprint item gets a decoration, drawn over its slot by
     * renderProcessingBlueprintDecoration.
     */
    private static void registerItemDecorations(RegisterItemDecorationsEvent event) {
        event.register(ModItems.PROCESSING_BLUEPRINT.get(), EtgClient::renderProcessingBlueprintDecoration);
    }

    /**
     * Key mappings come only from ProjectionPreviewClientEvents, whose onKeyInput handler is added
     * to the game bus in register.
     */
    private static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        ProjectionPreviewClientEvents.registerKeyMappings(event);
    }

    /**
     * Each of the four render type classes adds its own pipelines to the same event.
     */
    private static void registerRenderPipelines(RegisterRenderPipelinesEvent event) {
        ProjectionRenderTypes.registerPipelines(event);
        SacredArmorRenderTypes.registerPipelines(event);
        WuhouRenderTypes.registerPipelines(event);
        KalaRenderTypes.registerPipelines(event);
    }

    /**
     * Maps three identifiers in the etg_engineering namespace to the map codecs of their unbaked
     * special renderers. Item model files that name one of these identifiers are decoded into that
     * renderer.
     */
    private static void registerSpecialModelRenderers(RegisterSpecialModelRendererEvent event) {
        event.register(
            Identifier.fromNamespaceAndPath("etg_engineering", "kala_celestial"),
            KalaCelestialRenderer.Unbaked.MAP_CODEC
        );
        event.register(
            Identifier.fromNamespaceAndPath("etg_engineering", "wuhou_blood_river"),
            WuhouBloodRiverRenderer.Unbaked.MAP_CODEC
        );
        event.register(
            Identifier.fromNamespaceAndPath("etg_engineering", "na_su_mi"),
            NasumiItemSpecialRenderer.Unbaked.MAP_CODEC
        );
    }

    /**
     * Draws nothing when the blueprint has no output. Otherwise, during the odd 900 ms phase, it
     * draws the output item and its decorations at the slot position over the blueprint icon. It
     * returns false on every path.
     */
    private static boolean renderProcessingBlueprintDecoration(GuiGraphicsExtractor graphics, Font font, ItemStack stack, int x, int y) {
        ItemStack output = ProcessingBlueprintItem.output(stack);
        if (output.isEmpty()) {
            return false;
        }

        // Every other 900 ms the blueprint icon is drawn over with its output item
        long phase = System.currentTimeMillis() / 900L % 2L;
        if (phase != 1L) {
            return false;
        }

        // The output's own decorations, such as its stack count, are drawn as well, so the overlay
        // looks like a full item slot.
        graphics.item(output, x, y);
        graphics.itemDecorations(font, output, x, y);
        return false;
    }
}
