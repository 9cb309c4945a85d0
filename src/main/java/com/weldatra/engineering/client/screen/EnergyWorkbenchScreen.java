package com.weldatra.engineering.client.screen;

import com.weldatra.engineering.client.ui.EtgGuiRenderer;
import com.weldatra.engineering.client.ui.EtgGuiTheme;
import com.weldatra.engineering.client.ui.EtgPanelStyle;
import com.weldatra.engineering.client.ui.EtgSlotRenderer;
import com.weldatra.engineering.menu.EnergyWorkbenchMenu;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * Screen for the 5x5 Energy Workbench. Between the grid and the result sits the energy trace
 * (also JEI's click area at 108, 57, 24 x 11); the crystal slot's status light and the "1 ETG"
 * label turn red while the menu reports no energy, and the result slot is shown disabled.
 */
public final class EnergyWorkbenchScreen extends AbstractContainerScreen<EnergyWorkbenchMenu> {
    /**
     * Slot origins copied from EnergyWorkbenchMenu; frames are drawn one pixel up and left of
     * them. The default label positions (8, 6) and (8, 205 - 94) fall in the gaps of this layout.
     */
    private static final int IMAGE_WIDTH = 176;
    private static final int IMAGE_HEIGHT = 205;
    private static final int GRID_X = 8;
    private static final int GRID_Y = 18;
    private static final int RESULT_X = 145;
    private static final int RESULT_Y = 56;
    private static final int CRYSTAL_X = 145;
    private static final int CRYSTAL_Y = 82;
    private static final int PLAYER_INV_X = 8;
    private static final int PLAYER_INV_Y = 123;
    private static final int ARROW_X = 108;
    private static final int ARROW_Y = 57;
    private static final int ARROW_WIDTH = 24;
    private static final Component ENERGY_COST = Component.literal("1 ETG");

    public EnergyWorkbenchScreen(EnergyWorkbenchMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, IMAGE_WIDTH, IMAGE_HEIGHT);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        int x = this.leftPos;
        int y = this.topPos;
        boolean energyReady = this.menu.energyReady();

        EtgGuiRenderer.panel(graphics, EtgPanelStyle.FRAME_DARK, x, y, this.imageWidth, this.imageHeight);
        EtgGuiRenderer.panel(graphics, EtgPanelStyle.HEADER_CRYSTAL, x + 4, y + 3, this.imageWidth - 8, 13);
        EtgSlotRenderer.grid(graphics, x + GRID_X - 1, y + GRID_Y - 1, EnergyWorkbenchMenu.GRID_WIDTH,
                EnergyWorkbenchMenu.GRID_HEIGHT, EtgGuiTheme.ControlState.NORMAL);
        // The grid's last frame ends at x 97; the divider splits it from the energy column.
        EtgGuiRenderer.verticalDivider(graphics, x + 102, y + GRID_Y, 1, EnergyWorkbenchMenu.GRID_HEIGHT * 18);
        // The trace is 16 x 3, centred in the 24 x 11 arrow area.
        EtgGuiRenderer.energyTrace(graphics, x + ARROW_X + 4, y + ARROW_Y + 4);
        EtgSlotRenderer.slot(graphics, x + RESULT_X - 1, y + RESULT_Y - 1,
                energyReady ? EtgGuiTheme.ControlState.NORMAL : EtgGuiTheme.ControlState.DISABLED);
        EtgSlotRenderer.slot(graphics, x + CRYSTAL_X - 1, y + CRYSTAL_Y - 1, EtgGuiTheme.ControlState.NORMAL);
        EtgGuiRenderer.statusIcon(graphics, energyReady ? EtgGuiTheme.Status.READY : EtgGuiTheme.Status.BLOCKED,
                x + CRYSTAL_X - 14, y + CRYSTAL_Y + 3);
        // Between the grid (ending at y 107) and the inventory label at y 111.
        EtgGuiRenderer.horizontalDivider(graphics, x + 8, y + 109, this.imageWidth - 16, 1);
        EtgSlotRenderer.grid(graphics, x + PLAYER_INV_X - 1, y + PLAYER_INV_Y - 1, 9, 3, EtgGuiTheme.ControlState.NORMAL);
        // The hotbar sits 58 px below the first inventory row: 3 rows of 18 plus a 4 px gap.
        EtgSlotRenderer.grid(graphics, x + PLAYER_INV_X - 1, y + PLAYER_INV_Y + 57, 9, 1, EtgGuiTheme.ControlState.NORMAL);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        graphics.text(this.font, this.title, this.titleLabelX, this.titleLabelY, EtgGuiTheme.TEXT_COLOR, false);
        graphics.text(this.font, ENERGY_COST, ARROW_X + (ARROW_WIDTH - this.font.width(ENERGY_COST)) / 2, ARROW_Y + 14,
                this.menu.energyReady() ? EtgGuiTheme.READY_COLOR : EtgGuiTheme.BLOCKED_COLOR, false);
        graphics.text(this.font, this.playerInventoryTitle, this.inventoryLabelX, this.inventoryLabelY,
                EtgGuiTheme.MUTED_TEXT_COLOR, false);
    }
}
