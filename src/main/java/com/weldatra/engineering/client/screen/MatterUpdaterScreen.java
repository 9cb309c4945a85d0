/*
 * Client screen for a container menu that shows an output grid, the player inventory, a status
 * panel, a production queue and a scrollable grid of built-in targets. It draws from menu getters
 * every frame and never changes queue or machine state itself: adding, removing, reordering and
 * clearing tasks and toggling start/pause are each sent as a numeric button id through
 * handleInventoryButtonClick, and the screen only reads the outcome back through the menu. The
 * only local state is two scroll offsets, which refreshTargetButtons clamps on init and every
 * tick, and the queue slot being dragged. Background shapes are placed from leftPos/topPos, while
 * label drawing and all hit tests use coordinates local to the image.
 */
package com.weldatra.engineering.client.screen;

import com.weldatra.engineering.client.ui.EtgThemedButton;
import com.weldatra.engineering.machine.MatterUpdaterTarget;
import com.weldatra.engineering.machine.MatterUpdaterTargets;
import com.weldatra.engineering.menu.MatterUpdaterMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * The 356x222 image holds a 176-wide left column (output grid over player inventory) and a right
 * panel from x 184 to 348 holding status rows, queue and target buttons.
 */
public class MatterUpdaterScreen extends AbstractContainerScreen<MatterUpdaterMenu> {
    private static final String TRANSLATION_PREFIX = "screen.etg_engineering.matter_updater.";
    private static final int IMAGE_WIDTH = 356;
    private static final int IMAGE_HEIGHT = 222;
    private static final int OUTPUT_ROWS = 6;
    private static final int OUTPUT_COLUMNS = 9;
    private static final int SLOT_SIZE = 18;
    private static final int OUTPUT_X = 8;
    private static final int OUTPUT_Y = 18;
    private static final int PLAYER_INV_X = 8;
    private static final int PLAYER_INV_Y = 140;
    private static final int PANEL_X = 184;
    private static final int PANEL_Y = 18;
    private static final int PANEL_WIDTH = 164;
    private static final int PANEL_PADDING = 8;
    private static final int TARGET_BUTTON_X = 192;
    private static final int TARGET_BUTTON_Y = 152;
    private static final int TARGET_BUTTON_WIDTH = 72;
    private static final int TARGET_BUTTON_HEIGHT = 12;
    private static final int TARGET_BUTTON_GAP = 1;
    private static final int TARGET_BUTTON_COLUMNS = 2;
    private static final int TARGET_VISIBLE_ROWS = 5;
    /**
     * Ten target buttons are on screen at once, two per row over five rows; scrolling moves by
     * whole rows.
     */
    private static final int TARGET_VISIBLE_BUTTONS = TARGET_BUTTON_COLUMNS * TARGET_VISIBLE_ROWS;
    private static final int QUEUE_TITLE_Y = 60;
    private static final int QUEUE_ACTION_Y = 74;
    /**
     * Queue rows start at y 88 and are 10px tall, so the five visible rows cover y 88 to 138, just
     * above the target title at y 140.
     */
    private static final int QUEUE_ENTRY_Y = 88;
    private static final int QUEUE_ENTRY_HEIGHT = 10;
    private static final int QUEUE_VISIBLE_ROWS = 5;
    private static final int TARGET_TITLE_Y = 140;
    private static final int STATUS_ROW_X = 192;
    private static final int STATUS_ROW_Y = 22;
    private static final int STATUS_ROW_WIDTH = 148;
    private static final int STATUS_ROW_HEIGHT = 10;
    private static final int STATUS_ROW_GAP = 2;
    private static final int BACKGROUND_COLOR = 0xFFDDE6EA;
    private static final int PANEL_COLOR = 0xFFF7FCFC;
    private static final int PANEL_EDGE_COLOR = 0xFF8DE8F7;
    private static final int PANEL_SOFT_EDGE_COLOR = 0xFFA8CCD8;
    private static final int SLOT_BORDER_COLOR = 0xFFA8CCD8;
    private static final int SLOT_INNER_COLOR = 0xFFCAE3ED;
    private static final int TEXT_COLOR = 0xFF213A45;
    private static final int MUTED_TEXT_COLOR = 0xFF5E7B88;
    private static final int READY_COLOR = 0xFF00A98F;
    private static final int BLOCKED_COLOR = 0xFFD95545;
    private static final int QUEUE_HOVER_COLOR = 0xFFE1F4F7;
    private static final int QUEUE_DRAG_COLOR = 0xFFCAE3ED;
    private static final int QUEUE_HANDLE_COLOR = 0xFF8DE8F7;
    private static final int BUTTON_HOVER_BORDER_COLOR = 0xFF8DE8F7;
    private static final int BUTTON_SELECTED_BORDER_COLOR = 0xFF00AEEF;
    private static final int BUTTON_HOVER_FILL_COLOR = 0xFFCAE3ED;
    private static final int BUTTON_SELECTED_FILL_COLOR = 0xFFF7FCFC;
    private static final int QUEUE_ROW_FILL_COLOR = 0xFFE8F2F5;
    private static final int QUEUE_ROW_BORDER_COLOR = 0xFFA8CCD8;
    private static final int QUEUE_ROW_ACCENT_COLOR = 0xFF8DE8F7;
    private static final int QUEUE_ACTIVE_LINE_COLOR = 0xFF00AEEF;
    private static final int QUEUE_NUMBER_COLOR = 0xFF5E7B88;
    private static final int STATUS_FILL_COLOR = 0xFFE8F2F5;
    private static final int STATUS_BORDER_COLOR = 0xFFA8CCD8;
    private static final int STATUS_PROGRESS_COLOR = 0xFFCAE3ED;
    private static final int STATUS_PROGRESS_EDGE_COLOR = 0xFF00AEEF;
    private static final int SCROLL_TRACK_COLOR = 0xFFA8CCD8;
    private static final int SCROLL_THUMB_COLOR = 0xFF8DE8F7;

    /**
     * Ten reusable buttons whose labels, tooltips and visibility are rewritten for whatever
     * targets the current scroll row exposes.
     */
    private final List<Button> targetButtons = new ArrayList<>();
    private Button runningButton;
    /**
     * Counted in rows of two targets; the first shown target index is this value times two.
     */
    private int targetScrollRow;
    /**
     * Counted in single queue slots, so the first shown queue slot equals this value.
     */
    private int queueScrollSlot;
    /**
     * Absolute queue slot picked up by a left click, or -1 when no drag is in progress.
     */
    private int draggingQueueSlot = -1;

    public MatterUpdaterScreen(MatterUpdaterMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, IMAGE_WIDTH, IMAGE_HEIGHT);
        // Puts the inventory label at y 128, 12px above the first player inventory row at y 140.
        this.inventoryLabelY = PLAYER_INV_Y - 12;
    }

    @Override
    protected void init() {
        super.init();
        this.titleLabelX = 8;
        this.titleLabelY = 6;
        // Buttons must exist before refreshTargetButtons, which fills in their empty labels and
        // hides buttons past the end of the target list.
        addTargetButtons();
        addRunningButton();
        addClearQueueButton();
        refreshTargetButtons();
    }

    private void addTargetButtons() {
        // Init runs again when the window is resized, so the list is emptied to avoid keeping
        // buttons from the previous layout.
        targetButtons.clear();
        for (int visibleSlot = 0; visibleSlot < TARGET_VISIBLE_BUTTONS; visibleSlot++) {
            final int buttonSlot = visibleSlot;
            int column = visibleSlot % TARGET_BUTTON_COLUMNS;
            int row = visibleSlot / TARGET_BUTTON_COLUMNS;
            // Columns are spaced 4px apart, rows by TARGET_BUTTON_GAP.
            int x = leftPos + TARGET_BUTTON_X + column * (TARGET_BUTTON_WIDTH + 4);
            int y = topPos + TARGET_BUTTON_Y + row * (TARGET_BUTTON_HEIGHT + TARGET_BUTTON_GAP);
            // The label starts empty and is set by refreshTargetButtons; the selected check is
            // evaluated live, so the highlight follows the target index shown in this slot as the
            // list scrolls.
            Button button = new EtgButton(x, y, TARGET_BUTTON_WIDTH, TARGET_BUTTON_HEIGHT, Component.literal(""),
                    pressed -> selectVisibleTarget(buttonSlot, 1),
                    () -> menu.selectedTargetIndex() == targetIndexForVisibleSlot(buttonSlot));
            targetButtons.add(button);
            addRenderableWidget(button);
        }
    }

    private void addClearQueueButton() {
        int width = 44;
        // With a 44px width this lands at x 296, so the button's right edge sits at the panel's
        // inner padding (348 - 8 = 340).
        int x = leftPos + PANEL_X + PANEL_WIDTH - PANEL_PADDING - width;
        int y = topPos + QUEUE_ACTION_Y - 3;
        Button button = new EtgButton(x, y, width, 12, Component.translatable(TRANSLATION_PREFIX + "clear_queue"),
                pressed -> clearQueue(), () -> false);
        button.setTooltip(Tooltip.create(
                Component.translatable(TRANSLATION_PREFIX + "clear_queue_tooltip")));
        addRenderableWidget(button);
    }

    private void addRunningButton() {
        int width = 44;
        // Placed one button width plus 4px left of the clear button: x 248 to 292, leaving a 4px
        // gap before 296.
        int x = leftPos + PANEL_X + PANEL_WIDTH - PANEL_PADDING - width * 2 - 4;
        int y = topPos + QUEUE_ACTION_Y - 3;
        runningButton = new EtgButton(x, y, width, 12, runningButtonLabel(), pressed -> toggleRunning(), () -> menu.running());
        runningButton.setTooltip(Tooltip.create(
                Component.translatable(TRANSLATION_PREFIX + "toggle_running_tooltip")));
        addRenderableWidget(runningButton);
    }

    private void selectVisibleTarget(int visibleSlot, int amount) {
        int targetIndex = targetIndexForVisibleSlot(visibleSlot);
        // Guards against slots scrolled past the end of the target list.
        if (targetIndex < 0 || targetIndex >= MatterUpdaterTargets.BUILT_INS.size()) {
            return;
        }
        addProductionTasks(targetIndex, amount, 1);
    }

    private void addProductionTasks(int targetIndex, int amount, int taskCount) {
        // minecraft or its gameMode can be null when no game session is active, in which case the
        // click is dropped.
        if (minecraft == null || minecraft.gameMode == null) {
            return;
        }
        // Target, amount and task count are packed into one button id by the menu, since a
        // container button click carries only an integer.
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId,
                MatterUpdaterMenu.addTaskButtonId(targetIndex, amount, taskCount));
    }

    private void clearQueue() {
        if (minecraft == null || minecraft.gameMode == null) {
            return;
        }
        // Sends the fixed id 100 for the clear action; the menu decides what it does.
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 100);
    }

    private void toggleRunning() {
        if (minecraft == null || minecraft.gameMode == null) {
            return;
        }
        // Sends the fixed id 101 for the start/pause action.
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 101);
    }

    private void removeQueueTask(int slot) {
        if (minecraft == null || minecraft.gameMode == null) {
            return;
        }
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, MatterUpdaterMenu.removeQueueButtonId(slot));
    }

    private void moveQueueTask(int fromSlot, int toSlot) {
        if (minecraft == null || minecraft.gameMode == null) {
            return;
        }
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, MatterUpdaterMenu.moveQueueButtonId(fromSlot, toSlot));
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        if (runningButton != null) {
            // The running flag can change without any click on this screen, so the Start/Pause
            // label is refreshed each tick rather than only on press.
            runningButton.setMessage(runningButtonLabel());
        }
        // Also re-clamps both scroll offsets each tick.
        refreshTargetButtons();
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        int x = leftPos;
        int y = topPos;

        // Draws in absolute screen coordinates, so every shape is offset by leftPos/topPos.
        graphics.fill(x, y, x + imageWidth, y + imageHeight, BACKGROUND_COLOR);
        // Output panel spans y 14 to 126: six 18px rows (108px) plus 4px of padding below the grid
        // start at y 18.
        graphics.fill(x + 4, y + 14, x + 176, y + 14 + OUTPUT_ROWS * SLOT_SIZE + 4, PANEL_COLOR);
        // Player panel runs from y 136 to 218, covering three inventory rows and the hotbar drawn
        // 58px lower (3 x 18 + 4).
        graphics.fill(x + 4, y + PLAYER_INV_Y - 4, x + 176, y + PLAYER_INV_Y + 78, PANEL_COLOR);
        graphics.fill(x + PANEL_X, y + PANEL_Y, x + PANEL_X + PANEL_WIDTH, y + imageHeight - 4, PANEL_COLOR);

        drawPanelFrame(graphics, x + 4, y + 14, x + 176, y + 14 + OUTPUT_ROWS * SLOT_SIZE + 4);
        drawPanelFrame(graphics, x + 4, y + PLAYER_INV_Y - 4, x + 176, y + PLAYER_INV_Y + 78);
        drawPanelFrame(graphics, x + PANEL_X, y + PANEL_Y, x + PANEL_X + PANEL_WIDTH, y + imageHeight - 4);

        drawSlotGrid(graphics, x + OUTPUT_X, y + OUTPUT_Y, OUTPUT_COLUMNS, OUTPUT_ROWS);
        drawSlotGrid(graphics, x + PLAYER_INV_X, y + PLAYER_INV_Y, 9, 3);
        drawSlotGrid(graphics, x + PLAYER_INV_X, y + PLAYER_INV_Y + 58, 9, 1);
    }

    private static void drawPanelFrame(GuiGraphicsExtractor graphics, int left, int top, int right, int bottom) {
        graphics.fill(left, top, right, top + 1, PANEL_EDGE_COLOR);
        graphics.fill(left, bottom - 1, right, bottom, PANEL_EDGE_COLOR);
        graphics.fill(left, top, left + 1, bottom, PANEL_EDGE_COLOR);
        graphics.fill(right - 1, top, right, bottom, PANEL_EDGE_COLOR);
    }

    private static void drawSlotGrid(GuiGraphicsExtractor graphics, int x, int y, int columns, int rows) {
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                int slotX = x + column * SLOT_SIZE;
                int slotY = y + row * SLOT_SIZE;
                // Each cell is an 18x18 border square starting one pixel up and left of the slot,
                // with a 16x16 inner square at the slot position where the item sits.
                graphics.fill(slotX - 1, slotY - 1, slotX + SLOT_SIZE - 1, slotY + SLOT_SIZE - 1, SLOT_BORDER_COLOR);
                graphics.fill(slotX, slotY, slotX + SLOT_SIZE - 2, slotY + SLOT_SIZE - 2, SLOT_INNER_COLOR);
            }
        }
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // Label drawing uses coordinates local to the image (no leftPos/topPos added), matching
        // the local values the hit-test helpers compute.
        super.extractLabels(graphics, mouseX, mouseY);
        drawStatusPanel(graphics);
        graphics.text(font, Component.translatable(TRANSLATION_PREFIX + "queue"), PANEL_X + PANEL_PADDING,
                QUEUE_TITLE_Y, MUTED_TEXT_COLOR, false);
        drawQueue(graphics, mouseX, mouseY);
        drawQueueScrollLabel(graphics);
        drawQueueScrollIndicator(graphics);
        graphics.text(font, Component.translatable(TRANSLATION_PREFIX + "targets"), PANEL_X + PANEL_PADDING,
                TARGET_TITLE_Y, MUTED_TEXT_COLOR, false);
        drawTargetScrollLabel(graphics);
    }

    private void drawStatusPanel(GuiGraphicsExtractor graphics) {
        int structureColor = menu.structureComplete() ? READY_COLOR : BLOCKED_COLOR;
        int runningColor = menu.running() ? READY_COLOR : MUTED_TEXT_COLOR;
        drawStatusRow(graphics, Component.translatable(TRANSLATION_PREFIX + "structure_label"), structureText(),
                STATUS_ROW_Y, structureColor);
        drawStatusRow(graphics, Component.translatable(TRANSLATION_PREFIX + "running_label"), runningText(),
                STATUS_ROW_Y + STATUS_ROW_HEIGHT + STATUS_ROW_GAP, runningColor);
        drawEtgStatusRow(graphics, STATUS_ROW_Y + (STATUS_ROW_HEIGHT + STATUS_ROW_GAP) * 2);
    }

    private void drawStatusRow(GuiGraphicsExtractor graphics, Component label, Component value, int y, int accentColor) {
        int left = PANEL_X + PANEL_PADDING;
        int right = PANEL_X + PANEL_WIDTH - PANEL_PADDING;
        graphics.fill(left, y, right, y + STATUS_ROW_HEIGHT, STATUS_BORDER_COLOR);
        graphics.fill(left + 1, y + 1, right - 1, y + STATUS_ROW_HEIGHT - 1, STATUS_FILL_COLOR);
        graphics.fill(left + 2, y + 2, left + 4, y + STATUS_ROW_HEIGHT - 2, accentColor);
        graphics.text(font, label, left + 7, y + 1, MUTED_TEXT_COLOR, false);
        // Right-aligns the value 4px inside the row by subtracting its rendered width.
        int valueX = right - 4 - font.width(value);
        graphics.text(font, value, valueX, y + 1, TEXT_COLOR, false);
    }

    private void drawEtgStatusRow(GuiGraphicsExtractor graphics, int y) {
        int left = PANEL_X + PANEL_PADDING;
        int right = PANEL_X + PANEL_WIDTH - PANEL_PADDING;
        // The stored amount is clamped to 0..100000 so the bar never overflows or runs backward;
        // the inner width is 146px, so 50000 stored fills 146 * 50000 / 100000 = 73px.
        int stored = clamp(menu.availableEtg(), 0, 100000);
        int width = right - left - 2;
        int progressWidth = width * stored / 100000;
        Component value = Component.literal(stored + "/100000");
        graphics.fill(left, y, right, y + STATUS_ROW_HEIGHT, STATUS_BORDER_COLOR);
        graphics.fill(left + 1, y + 1, right - 1, y + STATUS_ROW_HEIGHT - 1, STATUS_FILL_COLOR);
        // Skipped at zero so no empty fill or edge line is drawn.
        if (progressWidth > 0) {
            graphics.fill(left + 1, y + 1, left + 1 + progressWidth, y + STATUS_ROW_HEIGHT - 1,
                    STATUS_PROGRESS_COLOR);
            graphics.fill(left + 1, y + STATUS_ROW_HEIGHT - 2, left + 1 + progressWidth, y + STATUS_ROW_HEIGHT - 1,
                    STATUS_PROGRESS_EDGE_COLOR);
        }
        graphics.fill(left + 2, y + 2, left + 4, y + STATUS_ROW_HEIGHT - 2, STATUS_PROGRESS_EDGE_COLOR);
        graphics.text(font, Component.literal("ETG"), left + 7, y + 1, MUTED_TEXT_COLOR, false);
        int valueX = right - 4 - font.width(value);
        graphics.text(font, value, valueX, y + 1, TEXT_COLOR, false);
    }

    private void drawQueue(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // Computed once before the loop; the empty message is drawn only after all rows, and only
        // when every one of the 36 slots has no target.
        boolean empty = queueIsEmpty();
        // Returns an absolute slot index already including the scroll offset, so it compares
        // directly with slot below.
        int hoveredSlot = queueSlotAt(mouseX, mouseY);
        for (int visibleSlot = 0; visibleSlot < QUEUE_VISIBLE_ROWS; visibleSlot++) {
            int slot = firstVisibleQueueSlot() + visibleSlot;
            int targetIndex = menu.queuedTargetIndex(slot);
            int remaining = menu.queuedRemaining(slot);
            int y = QUEUE_ENTRY_Y + visibleSlot * QUEUE_ENTRY_HEIGHT;
            // Slots with no target or nothing remaining are left blank, but the y offset still
            // advances so rows stay aligned to their slot numbers.
            if (targetIndex < 0 || remaining <= 0) {
                continue;
            }
            if (slot == draggingQueueSlot) {
                graphics.fill(PANEL_X + PANEL_PADDING - 2, y - 1, PANEL_X + PANEL_WIDTH - PANEL_PADDING, y + 10,
                        QUEUE_DRAG_COLOR);
            } else if (slot == hoveredSlot) {
                graphics.fill(PANEL_X + PANEL_PADDING - 2, y - 1, PANEL_X + PANEL_WIDTH - PANEL_PADDING, y + 10,
                        QUEUE_HOVER_COLOR);
            }

            MatterUpdaterTarget target = MatterUpdaterTargets.byIndex(targetIndex);
            int rowLeft = PANEL_X + PANEL_PADDING - 2;
            int rowRight = PANEL_X + PANEL_WIDTH - PANEL_PADDING;
            // Only the head of the queue is processed while running.
            boolean activeTask = slot == 0 && menu.running();
            drawQueueRow(graphics, rowLeft, y - 1, rowRight, y + 10,
                    slot == hoveredSlot, slot == draggingQueueSlot, activeTask);
            // Numbers are 1-based and zero-padded: slot 0 shows "01", slot 11 shows "12".
            Component number = Component.literal(String.format("%02d", slot + 1));
            graphics.text(font, number, PANEL_X + PANEL_PADDING, y, activeTask ? QUEUE_ACTIVE_LINE_COLOR : QUEUE_NUMBER_COLOR, false);
            graphics.text(font, queueEntryLabel(target, remaining), PANEL_X + PANEL_PADDING + 19, y, TEXT_COLOR, false);
            drawQueueHandle(graphics, PANEL_X + PANEL_WIDTH - PANEL_PADDING - 8, y + 2);
        }
        if (empty) {
            graphics.text(font, Component.translatable(TRANSLATION_PREFIX + "queue_empty"), PANEL_X + 20,
                    QUEUE_ENTRY_Y, MUTED_TEXT_COLOR, false);
        }
    }

    private void drawQueueScrollLabel(GuiGraphicsExtractor graphics) {
        if (queueIsEmpty() || maxQueueScrollSlot() <= 0) {
            return;
        }
        int first = firstVisibleQueueSlot() + 1;
        // With the offset at 3 this shows "04-08/36"; last is capped at 36 so the range never
        // passes the final slot.
        int last = Math.min(36, firstVisibleQueueSlot() + QUEUE_VISIBLE_ROWS);
        Component label = Component.literal(String.format("%02d-%02d/%02d", first, last, 36));
        int x = PANEL_X + PANEL_PADDING + 34;
        graphics.text(font, label, x, QUEUE_TITLE_Y, MUTED_TEXT_COLOR, false);
    }

    private void drawQueueScrollIndicator(GuiGraphicsExtractor graphics) {
        if (queueIsEmpty() || maxQueueScrollSlot() <= 0) {
            return;
        }
        int trackX = PANEL_X + PANEL_WIDTH - PANEL_PADDING + 2;
        int trackY = QUEUE_ENTRY_Y - 1;
        int trackHeight = QUEUE_ENTRY_HEIGHT * QUEUE_VISIBLE_ROWS + 1;
        // The track is 51px (5 rows x 10 + 1) and the thumb max(6, 51 * 5 / 36) = 7px, leaving
        // 44px of travel; at the last offset 31 the thumb sits at trackY + 44, its bottom touching
        // the track end.
        int thumbHeight = Math.max(6, trackHeight * QUEUE_VISIBLE_ROWS / 36);
        int thumbTravel = Math.max(1, trackHeight - thumbHeight);
        int thumbY = trackY + thumbTravel * queueScrollSlot / maxQueueScrollSlot();
        graphics.fill(trackX, trackY, trackX + 1, trackY + trackHeight, SCROLL_TRACK_COLOR);
        graphics.fill(trackX - 1, thumbY, trackX + 2, thumbY + thumbHeight, SCROLL_THUMB_COLOR);
    }

    private static void drawQueueHandle(GuiGraphicsExtractor graphics, int x, int y) {
        graphics.fill(x, y, x + 2, y + 2, QUEUE_HANDLE_COLOR);
        graphics.fill(x + 3, y, x + 5, y + 2, QUEUE_HANDLE_COLOR);
        graphics.fill(x, y + 3, x + 2, y + 5, QUEUE_HANDLE_COLOR);
        graphics.fill(x + 3, y + 3, x + 5, y + 5, QUEUE_HANDLE_COLOR);
    }

    private void drawQueueRow(GuiGraphicsExtractor graphics, int left, int top, int right, int bottom,
                              boolean hovered, boolean dragged, boolean activeTask) {
        // Border priority is dragged, then active, then hovered, then the plain row border; a
        // dragged row also gets the panel fill, while hovered or active rows share the lighter
        // drag fill.
        int borderColor = dragged ? QUEUE_ACTIVE_LINE_COLOR : activeTask ? QUEUE_ACTIVE_LINE_COLOR : hovered
                ? QUEUE_ROW_ACCENT_COLOR : QUEUE_ROW_BORDER_COLOR;
        int fillColor = dragged ? PANEL_COLOR : hovered || activeTask ? QUEUE_DRAG_COLOR : QUEUE_ROW_FILL_COLOR;
        graphics.fill(left, top, right, bottom, borderColor);
        graphics.fill(left + 1, top + 1, right - 1, bottom - 1, fillColor);
        graphics.fill(left + 2, top + 2, left + 4, bottom - 2, activeTask ? QUEUE_ACTIVE_LINE_COLOR : QUEUE_ROW_ACCENT_COLOR);
        // Semi-transparent white line along the top inside edge of the row.
        graphics.fill(left + 5, top + 2, right - 2, top + 3, 0x88FFFFFF);
        if (activeTask) {
            // Animated progress line along the bottom edge of the active row.
            int lineLeft = left + 5;
            int lineRight = right - 11;
            int width = lineRight - lineLeft;
            // For a row from x 190 to 340 the line spans 195 to 329, so width is 134; at game time
            // 200 the phase is 1 + 200 % 134 = 67px, growing one pixel per tick and restarting
            // every 134 ticks.
            int phase = animationPhase(Math.max(1, width));
            graphics.fill(lineLeft, bottom - 2, lineLeft + phase, bottom - 1, QUEUE_ACTIVE_LINE_COLOR);
        }
    }

    private void drawTargetScrollLabel(GuiGraphicsExtractor graphics) {
        int total = MatterUpdaterTargets.BUILT_INS.size();
        // Hidden when every target fits in the five visible rows.
        if (maxTargetScrollRow() <= 0) {
            return;
        }
        int first = firstVisibleTargetIndex() + 1;
        // With 13 targets and the row offset at 2, first is 4 + 1 = 5 and last is min(13, 4 + 10)
        // = 13, giving "5-13/13".
        int last = Math.min(total, firstVisibleTargetIndex() + TARGET_VISIBLE_BUTTONS);
        Component label = Component.literal(first + "-" + last + "/" + total);
        int x = PANEL_X + PANEL_WIDTH - PANEL_PADDING - font.width(label);
        graphics.text(font, label, x, TARGET_TITLE_Y, MUTED_TEXT_COLOR, false);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        int targetIndex = targetAt(event.x(), event.y());
        // Target clicks are taken here before super, so for left and right mouse clicks the button
        // widget's own onPress (one unit per press) is not what runs; amount and task count come
        // from the mouse button and Shift instead.
        if (targetIndex >= 0 && (event.button() == 0 || event.button() == 1)) {
            addProductionTasks(targetIndex, clickTaskAmount(event), clickTaskCount(event));
            playUiClick();
            return true;
        }
        int queueSlot = queueSlotAt(event.x(), event.y());
        // Only occupied slots react; clicks on blank queue rows fall through to the default
        // handling.
        if (queueSlot >= 0 && menu.queuedTargetIndex(queueSlot) >= 0) {
            if (event.button() == 1) {
                removeQueueTask(queueSlot);
                playUiClick();
                return true;
            }
            if (event.button() == 0) {
                // Nothing is sent yet; the move request waits for the release.
                draggingQueueSlot = queueSlot;
                playUiClick();
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (draggingQueueSlot >= 0 && event.button() == 0) {
            int fromSlot = draggingQueueSlot;
            int toSlot = queueSlotAt(event.x(), event.y());
            // The drag state is cleared before sending, so releasing outside the queue or on the
            // same slot just ends the drag with no request.
            draggingQueueSlot = -1;
            // The drop slot may hold no task; the request is still sent and the menu decides the
            // result.
            if (toSlot >= 0 && toSlot != fromSlot) {
                moveQueueTask(fromSlot, toSlot);
            }
            return true;
        }
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        // Swallowed while dragging so the drag is not also handled as a slot drag by the container
        // screen.
        if (draggingQueueSlot >= 0) {
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        // Queue scrolling is checked first; the two regions do not overlap, as the queue ends at y
        // 138 and the target area begins at y 140.
        if (isInQueuePanel(x, y) && maxQueueScrollSlot() > 0) {
            // Scrolling up (positive scrollY) moves toward the start of the list, one slot or row
            // per event regardless of scroll magnitude.
            int step = scrollY > 0 ? -1 : 1;
            queueScrollSlot = clamp(queueScrollSlot + step, 0, maxQueueScrollSlot());
            return true;
        }
        if (isInTargetPanel(x, y) && maxTargetScrollRow() > 0) {
            int step = scrollY > 0 ? -1 : 1;
            targetScrollRow = clamp(targetScrollRow + step, 0, maxTargetScrollRow());
            // Relabels the buttons immediately instead of waiting for the next tick, so labels
            // never lag the new scroll row.
            refreshTargetButtons();
            return true;
        }
        return super.mouseScrolled(x, y, scrollX, scrollY);
    }

    private void refreshTargetButtons() {
        // Keeps both offsets inside their ranges even if the target list is shorter than the
        // stored row.
        targetScrollRow = clamp(targetScrollRow, 0, maxTargetScrollRow());
        queueScrollSlot = clamp(queueScrollSlot, 0, maxQueueScrollSlot());
        for (int visibleSlot = 0; visibleSlot < targetButtons.size(); visibleSlot++) {
            Button button = targetButtons.get(visibleSlot);
            int targetIndex = targetIndexForVisibleSlot(visibleSlot);
            // Buttons beyond the last target are hidden and made inactive, e.g. with 13 targets at
            // row offset 2 the last slot maps to index 13 and is hidden.
            boolean visible = targetIndex >= 0 && targetIndex < MatterUpdaterTargets.BUILT_INS.size();
            button.visible = visible;
            button.active = visible;
            if (visible) {
                MatterUpdaterTarget target = MatterUpdaterTargets.byIndex(targetIndex);
                button.setMessage(buttonLabel(target));
                button.setTooltip(Tooltip.create(buttonTooltip(target)));
            }
        }
    }

    /**
     * Left click adds 1, right click 10, and either with Shift adds 64 per task.
     */
    private int clickTaskAmount(MouseButtonEvent event) {
        if (event.button() == 1) {
            return event.hasShiftDown() ? 64 : 10;
        }
        return event.hasShiftDown() ? 64 : 1;
    }

    private int clickTaskCount(MouseButtonEvent event) {
        // Only Shift plus right click queues five tasks at once, so that combination adds five
        // tasks of 64.
        return event.button() == 1 && event.hasShiftDown() ? 5 : 1;
    }

    private int targetAt(double mouseX, double mouseY) {
        double localX = mouseX - leftPos;
        double localY = mouseY - topPos;
        // Cell indexes come from division first: local (270, 170) gives row (170 - 152) / 13 = 1
        // and column (270 - 192) / 76 = 1, i.e. the fourth visible target.
        int row = (int) ((localY - TARGET_BUTTON_Y) / (TARGET_BUTTON_HEIGHT + TARGET_BUTTON_GAP));
        int column = (int) ((localX - TARGET_BUTTON_X) / (TARGET_BUTTON_WIDTH + 4));
        if (row < 0 || row >= TARGET_VISIBLE_ROWS || column < 0 || column >= TARGET_BUTTON_COLUMNS) {
            return -1;
        }
        int rowY = TARGET_BUTTON_Y + row * (TARGET_BUTTON_HEIGHT + TARGET_BUTTON_GAP);
        int columnX = TARGET_BUTTON_X + column * (TARGET_BUTTON_WIDTH + 4);
        // The exact rectangle check rejects the 4px column gap and the 1px row gap, and points
        // just left of or above the grid, where the int cast truncates small negatives to 0 and
        // would otherwise map to row or column 0.
        if (localX < columnX || localX >= columnX + TARGET_BUTTON_WIDTH
                || localY < rowY || localY >= rowY + TARGET_BUTTON_HEIGHT) {
            return -1;
        }
        int targetIndex = firstVisibleTargetIndex() + row * TARGET_BUTTON_COLUMNS + column;
        return targetIndex < MatterUpdaterTargets.BUILT_INS.size() ? targetIndex : -1;
    }

    private boolean isInTargetPanel(double mouseX, double mouseY) {
        double localX = mouseX - leftPos;
        double localY = mouseY - topPos;
        // Covers from the target title at y 140 down to 152 + 5 * 13 = 217, so scrolling also
        // works over the title line.
        return localX >= TARGET_BUTTON_X && localX < PANEL_X + PANEL_WIDTH - PANEL_PADDING
                && localY >= TARGET_TITLE_Y && localY < TARGET_BUTTON_Y + TARGET_VISIBLE_ROWS * 13;
    }

    private boolean isInQueuePanel(double mouseX, double mouseY) {
        double localX = mouseX - leftPos;
        double localY = mouseY - topPos;
        return localX >= PANEL_X + PANEL_PADDING - 2 && localX < PANEL_X + PANEL_WIDTH - PANEL_PADDING
                && localY >= QUEUE_ENTRY_Y && localY < QUEUE_ENTRY_Y + QUEUE_VISIBLE_ROWS * QUEUE_ENTRY_HEIGHT;
    }

    private int queueSlotAt(double mouseX, double mouseY) {
        double localX = mouseX - leftPos;
        double localY = mouseY - topPos;
        if (localX < PANEL_X + PANEL_PADDING - 2 || localX >= PANEL_X + PANEL_WIDTH - PANEL_PADDING
                || localY < QUEUE_ENTRY_Y || localY >= QUEUE_ENTRY_Y + QUEUE_VISIBLE_ROWS * QUEUE_ENTRY_HEIGHT) {
            return -1;
        }
        // Local y 109 with the offset at 3 gives 3 + (109 - 88) / 10 = 5.
        int slot = firstVisibleQueueSlot() + (int) ((localY - QUEUE_ENTRY_Y) / QUEUE_ENTRY_HEIGHT);
        // Slot indexes run from 0 to 35, anything else is treated as no slot.
        return slot >= 0 && slot < 36 ? slot : -1;
    }

    private int firstVisibleQueueSlot() {
        return queueScrollSlot;
    }

    private int firstVisibleTargetIndex() {
        return targetScrollRow * TARGET_BUTTON_COLUMNS;
    }

    private int targetIndexForVisibleSlot(int visibleSlot) {
        return firstVisibleTargetIndex() + visibleSlot;
    }

    private int maxTargetScrollRow() {
        // Rounds up to whole rows: 13 targets give (13 + 1) / 2 = 7 rows, so the offset can reach
        // 7 - 5 = 2.
        int rows = (MatterUpdaterTargets.BUILT_INS.size() + TARGET_BUTTON_COLUMNS - 1) / TARGET_BUTTON_COLUMNS;
        return Math.max(0, rows - TARGET_VISIBLE_ROWS);
    }

    private int maxQueueScrollSlot() {
        // 36 slots minus five visible rows gives a fixed maximum offset of 31.
        return Math.max(0, 36 - QUEUE_VISIBLE_ROWS);
    }

    private boolean queueIsEmpty() {
        // Scans all 36 slots; a single slot with a target makes the queue count as non-empty even
        // if its remaining count is zero.
        for (int slot = 0; slot < 36; slot++) {
            if (menu.queuedTargetIndex(slot) >= 0) {
                return false;
            }
        }
        return true;
    }

    private void playUiClick() {
        if (minecraft != null) {
            Button.playButtonClickSound(minecraft.getSoundManager());
        }
    }

    private Component structureText() {
        return Component.translatable(TRANSLATION_PREFIX + (menu.structureComplete() ? "complete" : "incomplete"));
    }

    private Component runningText() {
        return Component.translatable(TRANSLATION_PREFIX + (menu.running() ? "running_on" : "running_off"));
    }

    private Component runningButtonLabel() {
        return Component.translatable(TRANSLATION_PREFIX + (menu.running() ? "pause" : "start"));
    }

    private Component queueEntryLabel(MatterUpdaterTarget target, int remaining) {
        String label = target.displayName().getString() + " x" + remaining;
        int maxWidth = 114;
        // The name plus " xN" is cut to 114px so it stays left of the drag handle; the remaining
        // count is lost first when the name is long.
        return Component.literal(font.plainSubstrByWidth(label, maxWidth));
    }

    private int animationPhase(int length) {
        if (minecraft == null || minecraft.level == null) {
            // Without a level the full length is returned, so the progress line is drawn at full
            // width instead of animating.
            return length;
        }
        return 1 + (int) (minecraft.level.getGameTime() % length);
    }

    private Component buttonLabel(MatterUpdaterTarget target) {
        // Gives 64px for the name on a 72px button, leaving 4px of margin per side.
        int nameWidth = Math.max(12, TARGET_BUTTON_WIDTH - 8);
        return Component.literal(font.plainSubstrByWidth(target.displayName().getString(), nameWidth));
    }

    private static Component buttonTooltip(MatterUpdaterTarget target) {
        // Passes the five click quantities in the same order as clickTaskAmount and clickTaskCount
        // produce them (1, 10, 64, 64, 5), followed by the target's cost.
        return Component.translatable(TRANSLATION_PREFIX + "target_tooltip",
                target.displayName(), 1, 10, 64, 64, 5, target.etgCost());
    }

    private static int clamp(int value, int min, int max) {
        // If min were greater than max, min would win; every caller here passes a max of at least
        // zero.
        return Math.max(min, Math.min(value, max));
    }

    /**
     * Inner class so buttons built here get the themed rendering with a live selected supplier
     * that decides when the button is drawn as selected.
     */
    private final class EtgButton extends EtgThemedButton {
        private EtgButton(int x, int y, int width, int height, Component message, Button.OnPress onPress,
                          BooleanSupplier selected) {
            super(x, y, width, height, message, onPress, selected);
        }
    }
}
