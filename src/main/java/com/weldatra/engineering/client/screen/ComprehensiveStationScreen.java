/*
 * Client screen for a multi-page station menu, where seven tabs switch the page and every button
 * press is sent to the server as an integer button id. Nothing is stored locally except widget
 * references and the drag index; every label, colour and enabled state is read back from the menu.
 * Drawing runs in two passes, both switching on the menu's active page: the background pass draws
 * panels and slot frames with plain fills, and the label pass draws text on top. Each container
 * tick refreshes the toggle captions and shows only the current page's widgets. On the queue page,
 * the mouse wheel turns pages and a press-then-release drag reorders entries.
 */
package com.weldatra.engineering.client.screen;

import com.weldatra.engineering.client.ui.EtgThemedButton;
import com.weldatra.engineering.item.ProcessingBlueprintItem;
import com.weldatra.engineering.menu.ComprehensiveStationMenu;

import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class ComprehensiveStationScreen extends AbstractContainerScreen<ComprehensiveStationMenu> {
    /**
     * Prefix shared by every translation key on this screen; each label appends a suffix such as
     * "record_button" or "status_running".
     */
    private static final String PREFIX = "screen.etg_engineering.comprehensive_station.";
    /**
     * The panel is 410 by 262, wider than a vanilla container, so the tabs and side panels fit
     * beside a 9-column player inventory.
     */
    private static final int IMAGE_WIDTH = 410;
    private static final int IMAGE_HEIGHT = 262;
    /**
     * Distance between neighbouring slot frames: a 16-pixel inner square plus a 1-pixel border on
     * each side, so adjacent frames share no gap.
     */
    private static final int SLOT_SIZE = 18;
    private static final int TABS_X = 10;
    private static final int TABS_Y = 10;
    /**
     * Tabs sit 22 pixels apart (20-pixel buttons plus a 2-pixel gap), so tab 6 starts at y 10 + 6
     * * 22 = 142.
     */
    private static final int TAB_STEP = 22;
    /**
     * Origin of the 5 by 5 grid frame drawn on the record page.
     */
    private static final int RECORD_GRID_X = 76;
    private static final int RECORD_GRID_Y = 28;
    /**
     * Origin of the 10 by 6 library frame, shared by the blueprint page and the queue page.
     */
    private static final int LIBRARY_X = 58;
    private static final int LIBRARY_Y = 24;
    /**
     * The synthesis grid and the plugin slot share the origin 58,42 but appear on different pages,
     * so they never overlap on screen.
     */
    private static final int SYNTHESIS_GRID_X = 58;
    private static final int SYNTHESIS_GRID_Y = 42;
    private static final int SYNTHESIS_PLUGIN_X = 58;
    private static final int SYNTHESIS_PLUGIN_Y = 42;
    /**
     * Player inventory origin: three rows of nine start here, and the hotbar sits 58 pixels lower
     * (3 * 18 plus a 4-pixel gap).
     */
    private static final int PLAYER_X = 56;
    private static final int PLAYER_Y = 174;
    /**
     * The queue shows five rows of 20 pixels starting at y 30, so its rows end at y 130, which is
     * the lower bound used by the queue hit tests.
     */
    private static final int QUEUE_VISIBLE_ROWS = 5;
    private static final int QUEUE_ROW_Y = 30;
    private static final int QUEUE_ROW_HEIGHT = 20;
    /**
     * The logistics page shows twelve rows of 10 pixels starting at y 30, filling y 30 to 150.
     */
    private static final int LOGISTICS_VISIBLE_ROWS = 12;
    private static final int LOGISTICS_ROW_Y = 30;
    private static final int LOGISTICS_ROW_HEIGHT = 10;
    private static final int BACKGROUND_COLOR = -2234646;
    private static final int PANEL_COLOR = -525060;
    private static final int PANEL_EDGE_COLOR = -7477001;
    private static final int SLOT_BORDER_COLOR = -5714728;
    private static final int SLOT_INNER_COLOR = -3480595;
    private static final int TEXT_COLOR = -14599611;
    private static final int MUTED_TEXT_COLOR = -10585208;
    private static final int READY_COLOR = -16733809;
    private static final int BLOCKED_COLOR = -2534075;
    private static final int STATUS_FILL_COLOR = -1510667;
    private static final int STATUS_BORDER_COLOR = -5714728;
    private static final int STATUS_PROGRESS_COLOR = -2558734;
    private static final int STATUS_PROGRESS_EDGE_COLOR = -7477001;

    /**
     * References kept so containerTick can rewrite captions and refreshButtonVisibility can show,
     * hide or enable each widget; they stay null until init runs, hence the null checks.
     */
    private Button recordButton;
    private Button clearBlueprintButton;
    private Button lockButton;
    private Button maintainButton;
    private Button runningButton;
    private Button queueClearAllButton;
    private Button endpointPreviousPageButton;
    private Button endpointNextPageButton;
    /**
     * One button per visible queue row; which queue entry a button acts on is worked out at click
     * time from the menu's current queue page.
     */
    private final Button[] queueDecrementButtons = new Button[QUEUE_VISIBLE_ROWS];
    private final Button[] queueUpButtons = new Button[QUEUE_VISIBLE_ROWS];
    private final Button[] queueDownButtons = new Button[QUEUE_VISIBLE_ROWS];
    private final Button[] queueClearButtons = new Button[QUEUE_VISIBLE_ROWS];
    private final Button[] containerButtons = new Button[LOGISTICS_VISIBLE_ROWS];
    /**
     * One tab button per page 0 to 6, matching the cases in drawPageBackground and extractLabels.
     */
    private final Button[] pageButtons = new Button[7];
    private int queueScrollSlot;
    private int logisticsScrollSlot;
    /**
     * Queue index picked up by a left press on the queue page, or -1 when no drag is in progress;
     * mouseReleased always resets it.
     */
    private int draggingQueueIndex = -1;

    public ComprehensiveStationScreen(ComprehensiveStationMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title, IMAGE_WIDTH, IMAGE_HEIGHT);
        // The player inventory caption is placed 12 pixels above the player grid instead of at the
        // vanilla position.
        this.inventoryLabelX = PLAYER_X;
        this.inventoryLabelY = PLAYER_Y - 12;
    }

    @Override
    protected void init() {
        // super.init() must run first because it computes leftPos and topPos, and addButtonAction
        // bakes those into each button's absolute position.
        super.init();
        for (int page = 0; page < this.pageButtons.length; page++) {
            // The loop variable is copied into an effectively final local so each tab's "selected"
            // lambda compares against its own page number.
            int activePage = page;
            this.pageButtons[page] = addButton(TABS_X, TABS_Y + page * TAB_STEP, 28, 20, tabLabel(page),
                    ComprehensiveStationMenu.pageButtonId(page), tabTooltip(page),
                    () -> this.menu.activePage() == activePage);
        }

        // Fixed button ids 100 to 105 cover record, clear, lock, maintain, running and clear-all;
        // the menu decodes these ids when the click reaches it.
        this.recordButton = addButton(284, 38, 44, 16,
                Component.translatable(PREFIX + "record_button"), 100,
                Component.translatable(PREFIX + "record_tooltip"), () -> false);
        this.clearBlueprintButton = addButton(284, 92, 44, 16,
                Component.translatable(PREFIX + "clear"), 101,
                Component.translatable(PREFIX + "clear_blueprint_tooltip"), () -> false);
        // The lock, running and maintain buttons use their suppliers to show a highlighted state
        // whenever the matching menu flag is on, and containerTick keeps their captions in step.
        this.lockButton = addButton(204, 8, 44, 16,
                lockLabel(), 102,
                Component.translatable(PREFIX + "lock_tooltip"), () -> this.menu.blueprintLocked());
        this.runningButton = addButton(250, 8, 44, 16,
                runningLabel(), 104,
                Component.translatable(PREFIX + "running_tooltip"), () -> this.menu.running());
        this.maintainButton = addButton(296, 8, 52, 16,
                maintainLabel(), 103,
                Component.translatable(PREFIX + "maintain_tooltip"), () -> this.menu.maintainStock());
        this.queueClearAllButton = addButton(350, 8, 48, 16,
                Component.translatable(PREFIX + "clear_all"), 105,
                Component.translatable(PREFIX + "queue_clear_all_tooltip"), () -> false);
        this.endpointPreviousPageButton = addButton(298, LOGISTICS_ROW_Y - 14, 18, 12,
                Component.literal("<"), ComprehensiveStationMenu.endpointPreviousPageButtonId(),
                Component.translatable(PREFIX + "endpoint_previous_page_tooltip"), () -> false);
        this.endpointNextPageButton = addButton(378, LOGISTICS_ROW_Y - 14, 18, 12,
                Component.literal(">"), ComprehensiveStationMenu.endpointNextPageButtonId(),
                Component.translatable(PREFIX + "endpoint_next_page_tooltip"), () -> false);
        for (int row = 0; row < QUEUE_VISIBLE_ROWS; row++) {
            int visibleRow = row;
            // Queue row buttons are inset 2 pixels from the row top so the 14-pixel buttons sit
            // inside the 18-pixel row box drawn in drawQueueBackground.
            int y = QUEUE_ROW_Y + 2 + row * QUEUE_ROW_HEIGHT;
            // These use addButtonAction instead of addButton because the id depends on which queue
            // entry the row shows at the moment of the click; for example, row 2 on queue page 1
            // targets entry 7.
            this.queueDecrementButtons[row] = addButtonAction(340, y, 12, 14, Component.literal("-"),
                    () -> sendButton(ComprehensiveStationMenu.queueDecrementButtonId(queueIndexForVisibleRow(visibleRow))),
                    Component.translatable(PREFIX + "queue_decrement_tooltip"), () -> false);
            this.queueUpButtons[row] = addButtonAction(354, y, 12, 14, Component.literal("^"),
                    () -> sendButton(ComprehensiveStationMenu.queueMoveUpButtonId(queueIndexForVisibleRow(visibleRow))),
                    Component.translatable(PREFIX + "queue_up_tooltip"), () -> false);
            this.queueDownButtons[row] = addButtonAction(368, y, 12, 14, Component.literal("v"),
                    () -> sendButton(ComprehensiveStationMenu.queueMoveDownButtonId(queueIndexForVisibleRow(visibleRow))),
                    Component.translatable(PREFIX + "queue_down_tooltip"), () -> false);
            this.queueClearButtons[row] = addButtonAction(382, y, 12, 14, Component.literal("X"),
                    () -> sendButton(ComprehensiveStationMenu.queueClearButtonId(queueIndexForVisibleRow(visibleRow))),
                    Component.translatable(PREFIX + "queue_clear_tooltip"), () -> false);
        }
        for (int row = 0; row < this.containerButtons.length; row++) {
            int visibleRow = row;
            // The caption built here reflects the mode at creation time only; containerTick
            // rewrites it every tick as the container mode changes.
            this.containerButtons[row] = addButtonAction(322, LOGISTICS_ROW_Y + row * LOGISTICS_ROW_HEIGHT + 1, 64, 9,
                    modeLabel(logisticsIndexForVisibleRow(visibleRow)),
                    () -> sendButton(ComprehensiveStationMenu.cycleContainerButtonId(logisticsIndexForVisibleRow(visibleRow))),
                    Component.translatable(PREFIX + "container_mode_tooltip"),
                    () -> {
                        int containerIndex = logisticsIndexForVisibleRow(visibleRow);
                        return this.menu.containerPresent(containerIndex)
                                && this.menu.containerMode(containerIndex) != 0;
                    });
        }
        // Called at the end of init so freshly created widgets start hidden or shown for the page
        // that is already active.
        refreshButtonVisibility();
    }

    /**
     * Shorthand for buttons whose id is fixed when they are created.
     */
    private Button addButton(int x, int y, int width, int height, Component label, int buttonId,
                             Component tooltip, BooleanSupplier selected) {
        return addButtonAction(x, y, width, height, label, () -> sendButton(buttonId), tooltip, selected);
    }

    /**
     * The x and y arguments are offsets inside the panel; they are turned into absolute screen
     * positions with the leftPos and topPos values current at creation time.
     */
    private Button addButtonAction(int x, int y, int width, int height, Component label, Runnable action,
                                   Component tooltip, BooleanSupplier selected) {
        Button button = new EtgButton(leftPos + x, topPos + y, width, height, label,
                pressed -> action.run(), selected);
        button.setTooltip(Tooltip.create(tooltip));
        addRenderableWidget(button);
        return button;
    }

    /**
     * Sends the id to the server through the game mode's inventory button click, tagged with this
     * menu's container id; nothing is sent if the client or game mode is not yet available.
     */
    private void sendButton(int buttonId) {
        if (minecraft != null && minecraft.gameMode != null) {
            minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, buttonId);
        }
    }

    @Override
    protected void containerTick() {
        // Captions are refreshed every tick because the lock, maintain and running flags and the
        // container modes change on the server and reach this screen only through the menu.
        super.containerTick();
        if (this.lockButton != null) {
            this.lockButton.setMessage(lockLabel());
        }
        if (this.maintainButton != null) {
            this.maintainButton.setMessage(maintainLabel());
        }
        if (this.runningButton != null) {
            this.runningButton.setMessage(runningLabel());
        }
        this.queueScrollSlot = firstVisibleQueueSlot();
        for (int row = 0; row < this.containerButtons.length; row++) {
            if (this.containerButtons[row] != null) {
                int containerIndex = logisticsIndexForVisibleRow(row);
                this.containerButtons[row].setMessage(modeLabel(containerIndex));
                // This active flag is set before refreshButtonVisibility, which sets it again for
                // the logistics page and clears it on every other page.
                this.containerButtons[row].active = this.menu.containerPresent(containerIndex);
            }
        }
        refreshButtonVisibility();
    }

    /**
     * Shows each widget only on its own page and then narrows its active flag; the order matters
     * because setVisible sets active equal to visible, so any condition applied before it would be
     * overwritten.
     */
    private void refreshButtonVisibility() {
        int page = this.menu.activePage();
        for (int pageIndex = 0; pageIndex < this.pageButtons.length; pageIndex++) {
            // The synthesis tab only appears once a plugin is installed
            boolean visible = pageIndex != 6
                    || this.menu.hasSynthesisPlugin();
            // Tabs 0 to 5 are always shown, and tab 6 depends only on whether the synthesis plugin
            // is present.
            setVisible(this.pageButtons[pageIndex], visible);
        }
        setVisible(this.recordButton, page == 1);
        setVisible(this.clearBlueprintButton, page == 1);
        setVisible(this.lockButton, page == 2
                || page == 3);
        setVisible(this.runningButton, page == 3);
        setVisible(this.maintainButton, page == 3);
        setVisible(this.queueClearAllButton, page == 3);
        setVisible(this.endpointPreviousPageButton, page == 4);
        setVisible(this.endpointNextPageButton, page == 4);
        // With endpoint page 0 of 3, the previous arrow is disabled and the next arrow is enabled;
        // on page 2 of 3 it is the other way round; with 0 pages both are disabled.
        if (page == 4) {
            this.endpointPreviousPageButton.active = this.menu.endpointPage() > 0;
            this.endpointNextPageButton.active = this.menu.endpointPage() + 1 < this.menu.endpointPageCount();
        }
        if (this.queueClearAllButton != null) {
            this.queueClearAllButton.active = page == 3
                    && this.menu.craftQueue() > 0;
        }
        for (int row = 0; row < QUEUE_VISIBLE_ROWS; row++) {
            boolean queuePage = page == 3;
            // The queue index comes from the menu's mapping for the current queue page, so each
            // tick re-targets the same row buttons after a scroll.
            int queueIndex = queueIndexForVisibleRow(row);
            setVisible(this.queueDecrementButtons[row], queuePage);
            setVisible(this.queueUpButtons[row], queuePage);
            setVisible(this.queueDownButtons[row], queuePage);
            setVisible(this.queueClearButtons[row], queuePage);
            if (queuePage) {
                if (this.queueDecrementButtons[row] != null) {
                    // Decrement and clear need an entry with a positive count; an empty row leaves
                    // all four row buttons visible but inactive.
                    this.queueDecrementButtons[row].active = this.menu.queueCount(queueIndex) > 0;
                }
                if (this.queueUpButtons[row] != null) {
                    // Move-up is disabled for entry 0, and move-down is disabled for the last
                    // queued row: with 4 queued rows, entry 3 fails the 3 + 1 < 4 check.
                    this.queueUpButtons[row].active = queueIndex > 0
                            && this.menu.queueCount(queueIndex) > 0;
                }
                if (this.queueDownButtons[row] != null) {
                    this.queueDownButtons[row].active = this.menu.queueCount(queueIndex) > 0
                            && queueIndex + 1 < this.menu.queuedOrderRows();
                }
                if (this.queueClearButtons[row] != null) {
                    this.queueClearButtons[row].active = this.menu.queueCount(queueIndex) > 0;
                }
            }
        }
        for (int row = 0; row < this.containerButtons.length; row++) {
            Button button = this.containerButtons[row];
            setVisible(button, page == 4);
            if (button != null && page == 4) {
                button.active = this.menu.containerPresent(logisticsIndexForVisibleRow(row));
            }
        }
    }

    /**
     * Hiding a button also deactivates it, so hidden widgets cannot take clicks or keyboard focus.
     */
    private static void setVisible(Button button, boolean visible) {
        if (button != null) {
            button.visible = visible;
            button.active = visible;
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // The base background is drawn first, and the flat panel fills are painted over it.
        super.extractBackground(graphics, mouseX, mouseY, partialTick);

        int x = this.leftPos;
        int y = this.topPos;
        graphics.fill(x, y, x + this.imageWidth, y + this.imageHeight, BACKGROUND_COLOR);
        // This panel frames the tab column: tabs occupy x 10 to 38 and y 10 to 162, which fits
        // inside 6..44 by 8..164.
        drawPanel(graphics, x + 6, y + 8, x + 44, y + 164);

        drawPageBackground(graphics, x, y);
        // The player grids are drawn on every page, after the page-specific background.
        drawSlotGrid(graphics, x + PLAYER_X, y + PLAYER_Y, 9, 3);
        drawSlotGrid(graphics, x + PLAYER_X, y + PLAYER_Y + 58, 9, 1);
    }

    /**
     * Page 0, and any page number outside 1 to 6, falls through to the structure layout, mirroring
     * tabLabel and extractLabels.
     */
    private void drawPageBackground(GuiGraphicsExtractor graphics, int x, int y) {
        switch (this.menu.activePage()) {
            case 1 -> drawRecordBackground(graphics, x, y);
            case 2 -> drawBlueprintBackground(graphics, x, y);
            case 3 -> drawQueueBackground(graphics, x, y);
            case 4 -> drawLogisticsBackground(graphics, x, y);
            case 5 -> drawPluginBackground(graphics, x, y);
            case 6 -> drawSynthesisBackground(graphics, x, y);
            default -> drawStructureBackground(graphics, x, y);
        }
    }

    private void drawStructureBackground(GuiGraphicsExtractor graphics, int x, int y) {
        drawPanel(graphics, x + 54, y + 16, x + 214, y + 132);
        drawPanel(graphics, x + 224, y + 16, x + 398, y + 136);
        // The isometric preview is drawn inside the left panel of the structure page.
        drawStructurePreview(graphics, x + 82, y + 30);
    }

    private void drawRecordBackground(GuiGraphicsExtractor graphics, int x, int y) {
        drawPanel(graphics, x + 54, y + 16, x + 218, y + 132);
        drawPanel(graphics, x + 226, y + 16, x + 348, y + 132);
        // Below the 5 by 5 grid, the arrow runs from x 184 to 240 into the right panel, where two
        // single slots are joined by the thin vertical and horizontal bars drawn after it.
        drawSlotGrid(graphics, x + RECORD_GRID_X, y + RECORD_GRID_Y, 5, 5);
        drawSlot(graphics, x + 252, y + 34);
        drawSlot(graphics, x + 252, y + 88);
        drawArrow(graphics, x + 184, y + 66, x + 240, y + 66);
        graphics.fill(x + 259, y + 56, x + 261, y + 82, MUTED_TEXT_COLOR);
        graphics.fill(x + 254, y + 78, x + 266, y + 80, MUTED_TEXT_COLOR);
    }

    private void drawBlueprintBackground(GuiGraphicsExtractor graphics, int x, int y) {
        drawPanel(graphics, x + 48, y + 16, x + 246, y + 136);
        drawPanel(graphics, x + 250, y + 30, x + 398, y + 136);
        // The 10 by 6 frame here has 60 cells, matching the 60 container indices from 27 to 86
        // that isBlueprintLibrarySlot treats as library slots.
        drawSlotGrid(graphics, x + LIBRARY_X, y + LIBRARY_Y, 10, 6);
    }

    private void drawQueueBackground(GuiGraphicsExtractor graphics, int x, int y) {
        drawPanel(graphics, x + 48, y + 16, x + 246, y + 162);
        drawPanel(graphics, x + 250, y + 24, x + 398, y + 136);
        drawSlotGrid(graphics, x + LIBRARY_X, y + LIBRARY_Y, 10, 6);
        for (int row = 0; row < QUEUE_VISIBLE_ROWS; row++) {
            int rowY = y + QUEUE_ROW_Y + row * QUEUE_ROW_HEIGHT;
            // Each queue row is an outer border fill, then an inset status fill 1 pixel smaller,
            // then a slot frame that drawQueueLabels fills with the row's output item.
            graphics.fill(x + 256, rowY, x + 396, rowY + QUEUE_ROW_HEIGHT - 2, SLOT_BORDER_COLOR);
            graphics.fill(x + 257, rowY + 1, x + 395, rowY + QUEUE_ROW_HEIGHT - 3, STATUS_FILL_COLOR);
            drawSlot(graphics, x + 260, rowY + 1);
        }
        // The scroll indicator is drawn last so it sits on top of the row boxes at the right edge.
        drawQueueScrollIndicator(graphics, x, y);
    }

    private void drawLogisticsBackground(GuiGraphicsExtractor graphics, int x, int y) {
        drawPanel(graphics, x + 48, y + 16, x + 398, y + 162);
        for (int row = 0; row < LOGISTICS_VISIBLE_ROWS; row++) {
            int rowY = y + LOGISTICS_ROW_Y + row * LOGISTICS_ROW_HEIGHT;
            // Logistics rows are 10 pixels tall with no gap, so their borders touch and form a
            // continuous table.
            graphics.fill(x + 56, rowY, x + 390, rowY + LOGISTICS_ROW_HEIGHT, SLOT_BORDER_COLOR);
            graphics.fill(x + 57, rowY + 1, x + 389, rowY + LOGISTICS_ROW_HEIGHT - 1, STATUS_FILL_COLOR);
        }
    }

    private void drawPluginBackground(GuiGraphicsExtractor graphics, int x, int y) {
        drawPanel(graphics, x + 48, y + 16, x + 224, y + 132);
        drawSlot(graphics, x + SYNTHESIS_PLUGIN_X, y + SYNTHESIS_PLUGIN_Y);
    }

    private void drawSynthesisBackground(GuiGraphicsExtractor graphics, int x, int y) {
        drawPanel(graphics, x + 48, y + 16, x + 398, y + 132);
        drawSlotGrid(graphics, x + SYNTHESIS_GRID_X, y + SYNTHESIS_GRID_Y, 9, 2);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // Label coordinates are relative to the panel's top-left corner, unlike the background
        // methods, which add leftPos and topPos themselves.
        graphics.text(this.font, this.playerInventoryTitle, this.inventoryLabelX, this.inventoryLabelY, MUTED_TEXT_COLOR, false);
        switch (this.menu.activePage()) {
            case 1 -> drawRecordLabels(graphics);
            case 2 -> drawBlueprintLabels(graphics);
            case 3 -> drawQueueLabels(graphics);
            case 4 -> drawLogisticsLabels(graphics);
            case 5 -> drawPluginLabels(graphics);
            case 6 -> drawSynthesisLabels(graphics);
            default -> drawStructureLabels(graphics);
        }
    }

    private void drawStructureLabels(GuiGraphicsExtractor graphics) {
        // Rows start at y 24 and step by 14; the coloured accent turns to the ready colour once
        // each count reaches its threshold of 8 processing, 4 storage or 1 port.
        int y = 24;
        drawStatusRow(graphics, 230, y, Component.translatable(PREFIX + "structure"),
                Component.translatable(PREFIX + (this.menu.structureComplete() ? "complete" : "incomplete")),
                this.menu.structureComplete() ? READY_COLOR : BLOCKED_COLOR);
        y += 14;
        drawStatusRow(graphics, 230, y, Component.translatable(PREFIX + "blocks"),
                Component.literal(this.menu.boundaryBlocks() + "/" + this.menu.requiredBoundaryBlocks()),
                this.menu.boundaryBlocks() >= this.menu.requiredBoundaryBlocks() ? READY_COLOR : BLOCKED_COLOR);
        y += 14;
        drawStatusRow(graphics, 230, y, Component.translatable(PREFIX + "processing"),
                Component.literal(this.menu.processingMatrices() + "/8"),
                this.menu.processingMatrices() >= 8 ? READY_COLOR : BLOCKED_COLOR);
        y += 14;
        drawStatusRow(graphics, 230, y, Component.translatable(PREFIX + "storage"),
                Component.literal(this.menu.storageMatrices() + "/4"),
                this.menu.storageMatrices() >= 4 ? READY_COLOR : BLOCKED_COLOR);
        y += 14;
        drawStatusRow(graphics, 230, y, Component.translatable(PREFIX + "ports"),
                Component.literal(this.menu.ports() + "/1"),
                this.menu.ports() >= 1 ? READY_COLOR : BLOCKED_COLOR);
        y += 14;
        // The sixth row is the ETG row with a fill bar instead of a plain value.
        drawEtgStatusRow(graphics, 230, y);
        y += 14;
        // The queue row shows queued rows against capacity, but its accent colour depends on
        // craftQueue rather than on that ratio.
        drawStatusRow(graphics, 230, y, Component.translatable(PREFIX + "queue"),
                Component.literal(this.menu.queuedOrderRows() + "/" + this.menu.queueCapacity()),
                this.menu.craftQueue() > 0 ? READY_COLOR : MUTED_TEXT_COLOR);
        y += 14;
        drawStatusRow(graphics, 230, y, Component.translatable(PREFIX + "speed"),
                Component.literal(this.menu.craftsPerSecond() + "/s"),
                this.menu.craftsPerSecond() > 0 ? READY_COLOR : BLOCKED_COLOR);
    }

    private void drawRecordLabels(GuiGraphicsExtractor graphics) {
        // The record page shows only the stored ETG, formatted from tenths, for example 1234
        // becomes "123.4".
        graphics.text(this.font, Component.literal("ETG"), 232, 116, MUTED_TEXT_COLOR, false);
        graphics.text(this.font, Component.literal(formatEtg(this.menu.etgTenths())),
                262, 116, TEXT_COLOR, false);
    }

    private void drawBlueprintLabels(GuiGraphicsExtractor graphics) {
        graphics.text(this.font, Component.translatable(PREFIX + "blueprints"), 256, 42,
                MUTED_TEXT_COLOR, false);
        // The lock state is repeated as text, in the ready colour when locked.
        graphics.text(this.font, lockLabel(), 256, 58,
                this.menu.blueprintLocked() ? READY_COLOR : TEXT_COLOR, false);
    }

    private void drawQueueLabels(GuiGraphicsExtractor graphics) {
        Component queueLabel = Component.translatable(PREFIX + "queue");
        graphics.text(this.font, queueLabel, 256, 16, MUTED_TEXT_COLOR, false);
        drawQueueScrollLabel(graphics);

        for (int row = 0; row < QUEUE_VISIBLE_ROWS; row++) {
            int queueIndex = queueIndexForVisibleRow(row);
            ItemStack output = this.menu.queueOutput(queueIndex);
            int count = this.menu.queueCount(queueIndex);
            // Text rows sit 1 pixel below the row boxes, and the item icon lands 1 pixel inside
            // the slot frame drawn at rowY + 1 in the background pass.
            int rowY = QUEUE_ROW_Y + 1 + row * QUEUE_ROW_HEIGHT;
            // Rows with no output or a zero count stay blank, so the trailing rows of the last
            // page show only empty boxes.
            if (!output.isEmpty() && count > 0) {
                graphics.item(output, 261, rowY + 2);
                // Entry numbers are shown 1-based and zero-padded to three digits, so queue index
                // 6 reads "007".
                Component index = Component.literal(String.format("%03d", queueIndex + 1));
                graphics.text(this.font, index, 282, rowY + 1, MUTED_TEXT_COLOR, false);
                graphics.text(this.font, Component.literal(String.valueOf(count)), 282, rowY + 8,
                        TEXT_COLOR, false);
            }
        }

        graphics.text(this.font, Component.translatable(PREFIX + "work_status"),
                PLAYER_X - 2, 140, MUTED_TEXT_COLOR, false);
        graphics.text(this.font, workStatusLabel(), 88, 140,
                workStatusColor(), false);
        graphics.text(this.font, Component.literal("ETG"), PLAYER_X - 2, 152, MUTED_TEXT_COLOR, false);
        // The "/ 0.1" suffix and the "/20" progress suffix are fixed text appended to live menu
        // values.
        graphics.text(this.font, Component.literal(formatEtg(this.menu.etgTenths()) + " / 0.1"),
                84, 152, TEXT_COLOR, false);
        graphics.text(this.font, Component.translatable(PREFIX + "progress"), 174, 152,
                MUTED_TEXT_COLOR, false);
        graphics.text(this.font, Component.literal(this.menu.ordinaryProductionWork() + "/20 @ "
                        + this.menu.craftsPerSecond() + "/s"),
                218, 152, TEXT_COLOR, false);
    }

    private void drawLogisticsLabels(GuiGraphicsExtractor graphics) {
        graphics.text(this.font, Component.translatable(PREFIX + "coords"), LIBRARY_X, 18,
                MUTED_TEXT_COLOR, false);
        graphics.text(this.font, Component.translatable(PREFIX + "endpoint_provenance_header"),
                298, 18, MUTED_TEXT_COLOR, false);
        graphics.text(this.font, Component.translatable(PREFIX + "endpoint_accessibility_header"),
                314, 18, MUTED_TEXT_COLOR, false);
        // Three totals are joined with slashes in the order input, output, linked.
        Component count = Component.literal(this.menu.inputContainers() + "/"
                + this.menu.outputContainers() + "/" + this.menu.linkedContainers());
        graphics.text(this.font, Component.translatable(PREFIX + "containers"),
                232, 18, MUTED_TEXT_COLOR, false);
        graphics.text(this.font, count, 266, 18, TEXT_COLOR, false);
        drawLogisticsScrollLabel(graphics);

        for (int row = 0; row < LOGISTICS_VISIBLE_ROWS; row++) {
            int index = logisticsIndexForVisibleRow(row);
            // The row index is local to the current endpoint page, and the menu maps it to a
            // global index used only for the displayed number.
            int globalIndex = this.menu.endpointIndexForVisibleRow(index);
            int rowY = LOGISTICS_ROW_Y + row * LOGISTICS_ROW_HEIGHT;
            if (this.menu.containerPresent(index)) {
                // A row reads like "03  X 10  Y 64  Z -5" and is cut to 234 pixels so it cannot
                // run into the provenance column at x 298.
                String coordsText = String.format("%02d  X %d  Y %d  Z %d",
                        globalIndex + 1,
                        this.menu.containerX(index), this.menu.containerY(index), this.menu.containerZ(index));
                Component coords = Component.literal(this.font.plainSubstrByWidth(coordsText, 234));
                graphics.text(this.font, coords, LIBRARY_X + 4, rowY + 3, TEXT_COLOR, false);
                Component provenance = endpointProvenanceLabel(index);
                Component accessibility = endpointAccessibilityLabel(index);
                graphics.text(this.font, provenance, 298, rowY + 3,
                        MUTED_TEXT_COLOR, false);
                // The accessibility text is right-aligned to end at x 320, coloured by whether the
                // container is accessible.
                graphics.text(this.font, accessibility,
                        320 - this.font.width(accessibility), rowY + 3,
                        this.menu.containerAccessible(index) ? READY_COLOR : BLOCKED_COLOR, false);
            } else {
                graphics.text(this.font, Component.literal("-"), LIBRARY_X + 4, rowY + 3,
                        MUTED_TEXT_COLOR, false);
            }
        }
    }

    private void drawPluginLabels(GuiGraphicsExtractor graphics) {
        graphics.text(this.font, Component.translatable(PREFIX + "plugin_title"), 58, 26,
                MUTED_TEXT_COLOR, false);
        graphics.text(this.font, Component.translatable(PREFIX + "plugin_slot"), 84, 46,
                TEXT_COLOR, false);
        Component status = Component.translatable(PREFIX
                + (this.menu.hasSynthesisPlugin() ? "plugin_installed" : "plugin_empty"));
        graphics.text(this.font, status, 58, 82,
                this.menu.hasSynthesisPlugin() ? READY_COLOR : MUTED_TEXT_COLOR, false);
    }

    private void drawSynthesisLabels(GuiGraphicsExtractor graphics) {
        graphics.text(this.font, Component.translatable(PREFIX + "synthesis_title"), SYNTHESIS_GRID_X, 26,
                MUTED_TEXT_COLOR, false);
        // Occupied synthesis slots are shown against a fixed 18, which matches the 9 by 2 grid
        // drawn for this page.
        Component capacity = Component.translatable(PREFIX + "synthesis_capacity",
                this.menu.synthesisOccupiedSlots(), 18);
        graphics.text(this.font, capacity, SYNTHESIS_GRID_X, 82, MUTED_TEXT_COLOR, false);
        Component status = Component.translatable(PREFIX
                + (this.menu.hasSynthesisPlugin() ? "synthesis_ready" : "synthesis_plugin_required"));
        graphics.text(this.font, status, SYNTHESIS_GRID_X, 98,
                this.menu.hasSynthesisPlugin() ? READY_COLOR : BLOCKED_COLOR, false);
    }

    private void drawLogisticsScrollLabel(GuiGraphicsExtractor graphics) {
        int pageCount = this.menu.endpointPageCount();
        // The page is shown 1-based, for example "2/5", and as "0/0" when there are no endpoint
        // pages.
        int page = pageCount == 0 ? 0 : this.menu.endpointPage() + 1;
        Component label = Component.literal(page + "/" + pageCount);
        graphics.text(this.font, label, 368 - this.font.width(label), 18, MUTED_TEXT_COLOR, false);
        // When the menu reports excluded endpoints, a "!n" marker is drawn right-aligned to x 350,
        // just left of the page counter.
        if (this.menu.endpointExcludedCount() > 0) {
            Component excluded = Component.literal("!" + this.menu.endpointExcludedCount());
            graphics.text(this.font, excluded, 350 - this.font.width(excluded), 18,
                    BLOCKED_COLOR, false);
        }
    }

    private void drawQueueScrollLabel(GuiGraphicsExtractor graphics) {
        // With 12 queued rows on queue page 1 this reads "6-10/12 [capacity]"; with an empty queue
        // the total is lifted to 5, so it reads "1-5/5".
        int first = firstVisibleQueueSlot() + 1;
        int last = Math.min(visibleQueueTotal(), firstVisibleQueueSlot() + QUEUE_VISIBLE_ROWS);
        Component label = Component.literal(first + "-" + last + "/"
                + visibleQueueTotal() + " [" + this.menu.queueCapacity() + "]");
        graphics.text(this.font, label, 390 - this.font.width(label), 16, MUTED_TEXT_COLOR, false);
    }

    private void drawQueueScrollIndicator(GuiGraphicsExtractor graphics, int x, int y) {
        // The indicator is drawn only when there is more than one queue page.
        if (maxQueueScrollSlot() <= 0) {
            return;
        }
        int trackX = x + 398;
        int trackY = y + QUEUE_ROW_Y;
        int trackHeight = QUEUE_VISIBLE_ROWS * QUEUE_ROW_HEIGHT - 2;
        // The track is 98 pixels; with 20 rows the thumb is 98 * 5 / 20 = 24 pixels, and it never
        // shrinks below 8.
        int thumbHeight = Math.max(8, trackHeight * QUEUE_VISIBLE_ROWS / Math.max(QUEUE_VISIBLE_ROWS, visibleQueueTotal()));
        int thumbTravel = Math.max(1, trackHeight - thumbHeight);
        // The thumb moves in proportion to the first visible slot: with 4 pages the maximum is 15,
        // so page 1 (slot 5) puts the thumb 74 * 5 / 15 = 24 pixels down the track.
        int thumbY = trackY + thumbTravel * firstVisibleQueueSlot() / maxQueueScrollSlot();
        graphics.fill(trackX, trackY, trackX + 1, trackY + trackHeight, SLOT_BORDER_COLOR);
        graphics.fill(trackX - 1, thumbY, trackX + 2, thumbY + thumbHeight, PANEL_EDGE_COLOR);
    }

    // Blueprints in the library show the item they produce instead of the blueprint itself
    @Override
    protected void renderSlotContents(GuiGraphicsExtractor graphics, ItemStack itemStack, Slot slot, String itemCount) {
        // Only blueprints that carry a recipe are replaced, and only when their output is
        // non-empty; any other stack is drawn unchanged.
        if (isBlueprintLibrarySlot(slot)
                && ProcessingBlueprintItem.hasRecipe(itemStack)) {
            ItemStack output = ProcessingBlueprintItem.output(itemStack);
            if (!output.isEmpty()) {
                // The output is drawn with no count text passed, so the blueprint's own stack
                // count is not shown over the output icon.
                super.renderSlotContents(graphics, output, slot, null);
                return;
            }
        }
        super.renderSlotContents(graphics, itemStack, slot, itemCount);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        // Wheel input is taken only on the queue page, over the queue rows, and when another page
        // exists; otherwise it passes to the base screen.
        if (this.menu.activePage() == 3
                && isInQueuePanel(x, y)
                && maxQueueScrollSlot() > 0) {
            // A positive scrollY (wheel up) asks the server for the previous queue page and a
            // negative one for the next page; the visible page changes only once the menu reports
            // it.
            sendButton(scrollY > 0.0
                    ? ComprehensiveStationMenu.queuePreviousPageButtonId()
                    : ComprehensiveStationMenu.queueNextPageButtonId());
            return true;
        }
        return super.mouseScrolled(x, y, scrollX, scrollY);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // A left press starts a drag only in the row area to the left of the x 340 button column,
        // so the row buttons still receive their own clicks.
        if (this.menu.activePage() == 3
                && event.button() == 0
                && isInQueueDragArea(event.x(), event.y())) {
            int queueIndex = queueSlotAt(event.x(), event.y());
            // Pressing an empty row does not start a drag and falls through to the base handler.
            if (queueIndex >= 0 && this.menu.queueCount(queueIndex) > 0) {
                this.draggingQueueIndex = queueIndex;
                playUiClick();
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Releasing over a different queue row sends one move-to id carrying both indices;
        // releasing outside the rows or on the same row cancels, and the release is consumed
        // either way.
        if (this.draggingQueueIndex >= 0 && event.button() == 0) {
            int fromIndex = this.draggingQueueIndex;
            int toIndex = queueSlotAt(event.x(), event.y());
            this.draggingQueueIndex = -1;
            if (toIndex >= 0 && toIndex != fromIndex) {
                sendButton(ComprehensiveStationMenu.queueMoveToButtonId(fromIndex, toIndex));
            }
            return true;
        }
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        // While a queue drag is active, drag events are consumed so the base screen's own drag
        // handling does not run.
        if (this.draggingQueueIndex >= 0) {
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    private boolean isInQueuePanel(double mouseX, double mouseY) {
        double localX = mouseX - this.leftPos;
        double localY = mouseY - this.topPos;
        // The hit box spans x 250 to 400 and y 30 to 130, which is exactly the five 20-pixel queue
        // rows.
        return localX >= 250.0 && localX < 400.0 && localY >= QUEUE_ROW_Y && localY < 130.0;
    }

    private boolean isInQueueDragArea(double mouseX, double mouseY) {
        double localX = mouseX - this.leftPos;
        return isInQueuePanel(mouseX, mouseY) && localX < 340.0;
    }

    private int queueSlotAt(double mouseX, double mouseY) {
        if (!isInQueuePanel(mouseX, mouseY)) {
            return -1;
        }
        double localY = mouseY - this.topPos;
        // For example, local y 75 gives row (75 - 30) / 20 = 2, so the index is 2 plus five times
        // the current queue page.
        int row = (int) ((localY - QUEUE_ROW_Y) / QUEUE_ROW_HEIGHT);
        int index = firstVisibleQueueSlot() + row;
        // Indices outside 0 to 255 are reported as no slot.
        return index >= 0 && index < 256 ? index : -1;
    }

    private int queueIndexForVisibleRow(int row) {
        // Delegates to the menu, which knows the current queue page.
        return this.menu.queueIndexForVisibleRow(row);
    }

    private int logisticsIndexForVisibleRow(int row) {
        // Logistics rows map one to one onto the menu's per-page container indices 0 to 11; the
        // clamp keeps any row inside that range.
        return clamp(row, 0, LOGISTICS_VISIBLE_ROWS - 1);
    }

    private int firstVisibleQueueSlot() {
        // The queue page comes from the menu, so the first visible slot is always a multiple of
        // five.
        return this.menu.queuePage() * QUEUE_VISIBLE_ROWS;
    }

    private int firstVisibleLogisticsSlot() {
        return clamp(this.logisticsScrollSlot, 0, maxLogisticsScrollSlot());
    }

    private int maxQueueScrollSlot() {
        // Three pages give (3 - 1) * 5 = 10; one page or none gives 0, which turns off the wheel
        // handling and the scroll indicator.
        return Math.max(0, (this.menu.queuePageCount() - 1) * QUEUE_VISIBLE_ROWS);
    }

    private int maxLogisticsScrollSlot() {
        return Math.max(0, visibleLogisticsTotal() - LOGISTICS_VISIBLE_ROWS);
    }

    private int visibleQueueTotal() {
        // Never below five, so the label and thumb math treat a short queue as one full page.
        return Math.max(QUEUE_VISIBLE_ROWS, this.menu.queuedOrderRows());
    }

    private int visibleLogisticsTotal() {
        int last = -1;
        for (int index = 0; index < 12; index++) {
            if (this.menu.containerPresent(index)) {
                last = index;
            }
        }
        return Math.max(LOGISTICS_VISIBLE_ROWS, last + 1);
    }

    private boolean isInLogisticsPanel(double mouseX, double mouseY) {
        double localX = mouseX - this.leftPos;
        double localY = mouseY - this.topPos;
        return localX >= 48.0 && localX < 400.0
                && localY >= LOGISTICS_ROW_Y && localY < LOGISTICS_ROW_Y + LOGISTICS_VISIBLE_ROWS * LOGISTICS_ROW_HEIGHT;
    }

    private void playUiClick() {
        if (this.minecraft != null) {
            Button.playButtonClickSound(this.minecraft.getSoundManager());
        }
    }

    /**
     * Draws a 112 by 11 box with a 2-pixel accent stripe on the left, the label after it and the
     * value right-aligned 4 pixels from the right edge.
     */
    private void drawStatusRow(GuiGraphicsExtractor graphics, int x, int y, Component label,
                               Component value, int accentColor) {
        int width = 112;
        graphics.fill(x, y, x + width, y + 11, STATUS_BORDER_COLOR);
        graphics.fill(x + 1, y + 1, x + width - 1, y + 10, STATUS_FILL_COLOR);
        graphics.fill(x + 2, y + 2, x + 4, y + 9, accentColor);
        graphics.text(this.font, label, x + 7, y + 2, MUTED_TEXT_COLOR, false);
        graphics.text(this.font, value, x + width - 4 - this.font.width(value), y + 2, TEXT_COLOR, false);
    }

    private void drawEtgStatusRow(GuiGraphicsExtractor graphics, int x, int y) {
        int width = 112;
        // Stored tenths are clamped to 0 to 1,000,000 before both the bar and the text, so the
        // label never reads above "100000.0".
        int stored = clamp(this.menu.etgTenths(), 0, 1000000);
        // The bar fills 110 pixels at most: 500,000 tenths gives 110 * 500,000 / 1,000,000 = 55
        // pixels, and the product stays well within int range.
        int progressWidth = (width - 2) * stored / 1000000;
        Component value = Component.literal(formatEtg(stored));
        graphics.fill(x, y, x + width, y + 11, STATUS_BORDER_COLOR);
        graphics.fill(x + 1, y + 1, x + width - 1, y + 10, STATUS_FILL_COLOR);
        if (progressWidth > 0) {
            graphics.fill(x + 1, y + 1, x + 1 + progressWidth, y + 10, STATUS_PROGRESS_COLOR);
            graphics.fill(x + 1, y + 9, x + 1 + progressWidth, y + 10, STATUS_PROGRESS_EDGE_COLOR);
        }
        // The accent stripe is painted after the bar so it stays visible when the bar covers the
        // left edge.
        graphics.fill(x + 2, y + 2, x + 4, y + 9, READY_COLOR);
        graphics.text(this.font, Component.literal("ETG"), x + 7, y + 2, MUTED_TEXT_COLOR, false);
        graphics.text(this.font, value, x + width - 4 - this.font.width(value), y + 2, TEXT_COLOR, false);
    }

    /**
     * Draws five layers of 4 by 5 cells, 11 pixels each on a 13-pixel pitch, with each layer
     * shifted 7 right and 5 down; later layers paint over earlier ones.
     */
    private void drawStructurePreview(GuiGraphicsExtractor graphics, int x, int y) {
        int cell = 13;
        for (int z = 0; z < 5; z++) {
            for (int row = 0; row < 4; row++) {
                int drawX = x + z * 7;
                int drawY = y + row * cell + z * 5;
                for (int col = 0; col < 5; col++) {
                    int px = drawX + col * cell;
                    graphics.fill(px, drawY, px + 11, drawY + 11, SLOT_BORDER_COLOR);
                    graphics.fill(px + 1, drawY + 1, px + 10, drawY + 10,
                            row == 1 && col == 2 && z == 0 ? STATUS_PROGRESS_COLOR : STATUS_FILL_COLOR);
                }
            }
        }
    }

    /**
     * Fills the rectangle, then draws 1-pixel edges along the top, bottom, left and right inside
     * its bounds.
     */
    private static void drawPanel(GuiGraphicsExtractor graphics, int left, int top, int right, int bottom) {
        graphics.fill(left, top, right, bottom, PANEL_COLOR);
        graphics.fill(left, top, right, top + 1, PANEL_EDGE_COLOR);
        graphics.fill(left, bottom - 1, right, bottom, PANEL_EDGE_COLOR);
        graphics.fill(left, top, left + 1, bottom, PANEL_EDGE_COLOR);
        graphics.fill(right - 1, top, right, bottom, PANEL_EDGE_COLOR);
    }

    private static void drawSlotGrid(GuiGraphicsExtractor graphics, int x, int y, int columns, int rows) {
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                drawSlot(graphics, x + column * SLOT_SIZE, y + row * SLOT_SIZE);
            }
        }
    }

    /**
     * The 18 by 18 border starts one pixel up and left of (x, y), so the 16 by 16 inner square
     * lines up with an item drawn at (x, y).
     */
    private static void drawSlot(GuiGraphicsExtractor graphics, int x, int y) {
        graphics.fill(x - 1, y - 1, x + 17, y + 17, SLOT_BORDER_COLOR);
        graphics.fill(x, y, x + 16, y + 16, SLOT_INNER_COLOR);
    }

    /**
     * Draws a 4-pixel shaft ending 8 pixels short of the right end, then three stepped columns of
     * 13, 9 and 5 pixels that form the head, centred on centerY.
     */
    private static void drawArrow(GuiGraphicsExtractor graphics, int left, int y, int right, int centerY) {
        graphics.fill(left, y - 2, right - 8, y + 2, MUTED_TEXT_COLOR);
        graphics.fill(right - 8, centerY - 6, right - 5, centerY + 7, MUTED_TEXT_COLOR);
        graphics.fill(right - 5, centerY - 4, right - 2, centerY + 5, MUTED_TEXT_COLOR);
        graphics.fill(right - 2, centerY - 2, right, centerY + 3, MUTED_TEXT_COLOR);
    }

    private Component workStatusLabel() {
        // For status 5, a non-empty missing item gives a detailed text such as "label: item name
        // x3", cut to 150 pixels; an empty missing item falls back to the generic status 5 text in
        // the switch.
        if (this.menu.workStatus() == 5) {
            ItemStack missing = this.menu.missingItem();
            if (!missing.isEmpty()) {
                String label = Component.translatable(PREFIX + "status_missing_input").getString()
                        + ": " + missing.getHoverName().getString() + " x" + missing.getCount();
                return Component.literal(this.font.plainSubstrByWidth(label, 150));
            }
        }
        return switch (this.menu.workStatus()) {
            case 7 -> Component.translatable(PREFIX + "status_running");
            case 2 -> Component.translatable(PREFIX + "status_incomplete");
            case 4 -> Component.translatable(PREFIX + "status_no_energy");
            case 5 -> Component.translatable(PREFIX + "status_missing_input");
            case 6 -> Component.translatable(PREFIX + "status_output_blocked");
            case 1 -> Component.translatable(PREFIX + "status_paused");
            case 3 -> Component.translatable(PREFIX + "status_no_task");
            case 9 -> Component.translatable(PREFIX + "status_accumulating");
            case 8 -> Component.translatable(PREFIX + "status_waiting_budget");
            case 10 -> Component.translatable(PREFIX + "status_plugin_required");
            case 11 -> Component.translatable(PREFIX + "status_method_required");
            // Status 0, and any code not listed, shows the idle text.
            default -> Component.translatable(PREFIX + "status_idle");
        };
    }

    private int workStatusColor() {
        // Only status 7 uses the ready colour; statuses 0, 1, 3 and 9 are muted, and every other
        // code, including unknown ones, uses the blocked colour.
        return switch (this.menu.workStatus()) {
            case 7 -> READY_COLOR;
            case 0, 1, 3, 9 -> MUTED_TEXT_COLOR;
            default -> BLOCKED_COLOR;
        };
    }

    private Component lockLabel() {
        return Component.translatable(PREFIX + (this.menu.blueprintLocked() ? "locked" : "unlocked"));
    }

    private Component maintainLabel() {
        return Component.translatable(PREFIX + (this.menu.maintainStock() ? "maintain_on" : "maintain_off"));
    }

    private Component runningLabel() {
        return Component.translatable(PREFIX + (this.menu.running() ? "pause" : "start"));
    }

    private Component modeLabel(int index) {
        // Absent containers show a dash instead of a mode, and their buttons are disabled by
        // containerTick and refreshButtonVisibility.
        if (!this.menu.containerPresent(index)) {
            return Component.literal("-");
        }
        return switch (this.menu.containerMode(index)) {
            case 1 -> Component.translatable(PREFIX + "mode_input_short");
            case 2 -> Component.translatable(PREFIX + "mode_output_short");
            case 3 -> Component.translatable(PREFIX + "mode_both_short");
            // Mode 0 and any value outside 1 to 3 are shown as disabled.
            default -> Component.translatable(PREFIX + "mode_disabled_short");
        };
    }

    private Component endpointProvenanceLabel(int index) {
        return Component.translatable(PREFIX
                + (this.menu.containerProvenance(index) == 1
                ? "endpoint_remote_short" : "endpoint_direct_short"));
    }

    private Component endpointAccessibilityLabel(int index) {
        return Component.translatable(PREFIX
                + (this.menu.containerAccessible(index)
                ? "endpoint_accessible_short" : "endpoint_inaccessible_short"));
    }

    /**
     * One-letter tab captions in page order; page 0 and any unlisted page get "S", matching the
     * structure layout.
     */
    private static Component tabLabel(int page) {
        return switch (page) {
            case 1 -> Component.literal("R");
            case 2 -> Component.literal("B");
            case 3 -> Component.literal("Q");
            case 4 -> Component.literal("L");
            case 5 -> Component.literal("P");
            case 6 -> Component.literal("C");
            default -> Component.literal("S");
        };
    }

    private static Component tabTooltip(int page) {
        return switch (page) {
            case 1 -> Component.translatable(PREFIX + "tab_record");
            case 2 -> Component.translatable(PREFIX + "tab_blueprints");
            case 3 -> Component.translatable(PREFIX + "tab_queue");
            case 4 -> Component.translatable(PREFIX + "tab_logistics");
            case 5 -> Component.translatable(PREFIX + "tab_plugins");
            case 6 -> Component.translatable(PREFIX + "tab_synthesis");
            default -> Component.translatable(PREFIX + "tab_structure");
        };
    }

    private static boolean isBlueprintLibrarySlot(Slot slot) {
        int containerSlot = slot.getContainerSlot();
        // Library slots are the non-player slots with container indices 27 to 86, which is 60
        // slots, the same count as the 10 by 6 library frame.
        return !(slot.container instanceof Inventory) && containerSlot >= 27
                && containerSlot < 87;
    }

    private static String formatEtg(int tenths) {
        // Splits tenths into whole and fractional parts, for example 1234 becomes "123.4" and 7
        // becomes "0.7".
        return (tenths / 10) + "." + Math.abs(tenths % 10);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(value, max));
    }

    /**
     * Thin subclass that passes its arguments straight to the themed button, including the
     * supplier that decides when the button is drawn as selected.
     */
    private static final class EtgButton extends EtgThemedButton {
        private EtgButton(int x, int y, int width, int height, Component message, OnPress onPress,
                          BooleanSupplier selected) {
            super(x, y, width, height, message, onPress, selected);
        }
    }
}
