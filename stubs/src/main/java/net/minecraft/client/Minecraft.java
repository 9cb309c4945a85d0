// Stand-in for Minecraft's Minecraft (no registry serves it); written from the mod's calls.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockModelResolver;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.HitResult;
import org.jspecify.annotations.Nullable;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public final Font font = new Font();
    public final Options options = new Options();
    public final Gui gui = new Gui();
    public @Nullable Player player;
    public @Nullable ClientLevel level;
    public @Nullable MultiPlayerGameMode gameMode;
    public @Nullable Screen screen;
    public @Nullable HitResult hitResult;
    /**
     * Fixed sizes here, whereas Minecraft's window and main render target follow the real
     * framebuffer.
     */
    private final Window window = new Window(427, 240);
    private final RenderTarget mainRenderTarget = new TextureTarget("Main", 854, 480, true);
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final SoundManager soundManager = new SoundManager();
    private final ModelManager modelManager = new ModelManager();
    private final BlockColors blockColors = new BlockColors();
    private final BlockModelResolver blockModelResolver = new BlockModelResolver();
    private final DeltaTracker deltaTracker = new DeltaTracker();

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /**
     * Unlike Minecraft, this only stores the screen and calls init: the previous screen gets no
     * removed(), and null is not replaced by a title or death screen.
     */
    public void setScreen(@Nullable Screen screen) {
        this.screen = screen;
        if (screen != null) {
            screen.init(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    public boolean isPaused() {
        return screen != null && screen.isPauseScreen();
    }

    public Window getWindow() {
        return window;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public BlockColors getBlockColors() {
        return blockColors;
    }

    public BlockModelResolver getBlockModelResolver() {
        return blockModelResolver;
    }

    public DeltaTracker getDeltaTracker() {
        return deltaTracker;
    }
}
