/*
 * Checks the client wiring by posting each registration event again on the mod bus and counting
 * what the handlers register. The first test asserts exact counts, and a few specific entries, for
 * screens, renderers, particles, item decorations, keys and special renderers, but only a lower
 * bound for render pipelines. The second opens a container screen, focuses its text box, and
 * presses the inventory key's letter.
 */
package com.weldatra.engineering.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldatra.engineering.ModTestHost;
import com.weldatra.engineering.client.screen.ProjectionBlueprintLibraryScreen;
import com.weldatra.engineering.menu.ProjectionBlueprintLibraryMenu;
import com.weldatra.engineering.registry.ModBlockEntities;
import com.weldatra.engineering.registry.ModItems;
import com.weldatra.engineering.registry.ModMenuTypes;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterItemDecorationsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.event.RegisterSpecialModelRendererEvent;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class ClientWiringJobsTest {
    // The client registration the launcher ran on the mod bus, asked again.
    @Test
    void clientRegistrationWiresScreensRenderersParticlesAndKeys() {
        // Called for its effect of starting the test host before the mod bus is used; the returned
        // server is not needed.
        ModTestHost.server();
        IEventBus modBus = Launcher.modBus();
        // Each post returns the event, so the registrations the handlers made can be read off it.
        var screens = modBus.post(new RegisterMenuScreensEvent());
        var renderers = modBus.post(new EntityRenderersEvent.RegisterRenderers());
        var particles = modBus.post(new RegisterParticleProvidersEvent());
        var decorations = modBus.post(new RegisterItemDecorationsEvent());
        var keys = modBus.post(new RegisterKeyMappingsEvent());
        var specials = modBus.post(new RegisterSpecialModelRendererEvent());
        var pipelines = modBus.post(new RegisterRenderPipelinesEvent());

        assertEquals(9, screens.screens().size());
        assertTrue(screens.screens().keySet().containsAll(List.of(ModMenuTypes.ENERGY_WORKBENCH.get(),
                ModMenuTypes.MATTER_UPDATER.get(), ModMenuTypes.DIMENSION_UPDATER.get())));
        assertEquals(2, renderers.entityRenderers().size());
        assertEquals(5, renderers.blockEntityRenderers().size());
        assertTrue(renderers.blockEntityRenderers().containsKey(ModBlockEntities.COLLECTOR_PRISM.get()));
        assertEquals(5, particles.providers().size());
        // Copying the key set into a list and comparing it with a one-element list asserts that
        // the processing blueprint is the only item with a decorator.
        assertEquals(List.of(ModItems.PROCESSING_BLUEPRINT.get()), List.copyOf(decorations.decorators().keySet()));
        assertEquals(19, keys.mappings().size());
        assertEquals(3, specials.renderers().size());
        // Only a minimum is checked here, unlike the exact counts above.
        assertTrue(pipelines.pipelines().size() >= 4);
    }

    // Typing the inventory key's letter into a focused text box of a container screen.
    @Test
    void focusedTextBoxKeepsTheInventoryKey() {
        Inventory inventory = ModTestHost.join("typist").getInventory();
        // Menu id 1 is arbitrary; the screen is built over the joined player's inventory.
        var screen = new ProjectionBlueprintLibraryScreen(
                new ProjectionBlueprintLibraryMenu(1, inventory), inventory, Component.empty());
        // Making this the current screen is what lets the last line compare it with
        // Minecraft.getInstance().screen.
        Minecraft.getInstance().setScreen(screen);
        // Focuses the first EditBox among the screen's children. orElseThrow fails the test if the
        // screen has no text box.
        screen.setFocused(screen.children().stream().filter(EditBox.class::isInstance).findFirst().orElseThrow());
        // GLFW_KEY_E with scancode 0 and no modifiers.
        screen.keyPressed(new KeyEvent(GLFW.GLFW_KEY_E, 0, 0));
        // The screen is still current, so the key press went to the text box and did not close the
        // screen.
        assertSame(screen, Minecraft.getInstance().screen);
    }
}
