/*
 * Client screen for the dimension updater menu: it draws the slot panels, a column of status rows
 * read from the menu, a growth-multiplier slider and a scrollable list of adjacent containers that
 * can be opened or closed. Each user action becomes an inventory button click sent through the
 * game mode with the menu's container id. The screen keeps no machine state of its own; labels,
 * highlights and button states are re-read from the menu every frame or tick, so they follow
 * whatever values the menu holds. Local state covers only slider dragging, the last multiplier
 * index sent, and the container panel's open flag and scroll offset. Drawing in the label pass
 * uses positions relative to the image corner, while mouse hit tests add leftPos and topPos to the
 * same constants.
 */
package com.weldatra.engineering.client.screen;

import com.weldatra.engineering.client.ui.EtgThemedButton;
import com.weldatra.engineering.etg.EtgBalance;
import com.weldatra.engineering.menu.DimensionUpdaterMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class DimensionUpdaterScreen extends AbstractContainerScreen<DimensionUpdaterMenu> {
	private static final String TRANSLATION_PREFIX = "screen.etg_engineering.dimension_updater.";
	private static final int IMAGE_WIDTH = 432;
	private static final int IMAGE_HEIGHT = 204;
	private static final int SLOT_SIZE = 18;
	private static final int OUTPUT_X = 8;
	private static final int OUTPUT_Y = 18;
	private static final int FILTER_X = 8;
	private static final int FILTER_Y = 68;
	private static final int PLAYER_INV_X = 8;
	private static final int PLAYER_INV_Y = 112;
	private static final int PANEL_X = 184;
	private static final int PANEL_Y = 18;
	private static final int PANEL_WIDTH = 120;
	private static final int PANEL_PADDING = 8;
	private static final int STATUS_ROW_HEIGHT = 10;
	private static final int STATUS_ROW_GAP = 2;
	/**
	 * Shared left edge (184 + 8 = 192) for the status rows, the slider and the toggle buttons, so
	 * they line up in one column.
	 */
	private static final int STATUS_ROW_X = PANEL_X + PANEL_PADDING;
	private static final int STATUS_ROW_WIDTH = 104;
	private static final int STATUS_ROW_Y = 22;
	/**
	 * Must match the y of the sixth status row as drawn: 22 + 5 × (10 + 2) = 82. Reordering rows
	 * or changing their height without updating this moves the click target off the containers
	 * row.
	 */
	private static final int CONTAINER_ROW_Y = 82;
	private static final int SLIDER_Y = 104;
	private static final int SLIDER_WIDTH = 104;
	private static final int SLIDER_HEIGHT = 10;
	private static final int BUTTON_WIDTH = 104;
	private static final int BUTTON_HEIGHT = 13;
	private static final int FILTER_BUTTON_Y = 128;
	private static final int TILL_BUTTON_Y = 146;
	private static final int HARVEST_BUTTON_Y = 164;
	/**
	 * 184 + 120 + 8 = 312; with its width of 108 the container panel ends at 420, inside the
	 * 432-wide image.
	 */
	private static final int CONTAINER_PANEL_X = PANEL_X + PANEL_WIDTH + 8;
	private static final int CONTAINER_PANEL_Y = PANEL_Y;
	private static final int CONTAINER_PANEL_WIDTH = 108;
	private static final int CONTAINER_PANEL_ROW_HEIGHT = 11;
	/**
	 * Twelve rows of 11 px each give 132 px of list, starting 13 px below the panel top.
	 */
	private static final int CONTAINER_PANEL_VISIBLE_ROWS = 12;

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
	private static final int BUTTON_SELECTED_BORDER_COLOR = 0xFF00AEEF;
	private static final int STATUS_FILL_COLOR = 0xFFE8F2F5;
	private static final int STATUS_BORDER_COLOR = 0xFFA8CCD8;
	private static final int STATUS_PROGRESS_COLOR = 0xFFCAE3ED;
	private static final int STATUS_PROGRESS_EDGE_COLOR = 0xFF00AEEF;
	private static final int SLIDER_TRACK_COLOR = 0xFFA8CCD8;
	private static final int SLIDER_FILL_COLOR = 0xFFCAE3ED;
	private static final int SLIDER_KNOB_COLOR = 0xFF00AEEF;
	private static final int PANEL_OVERLAY_COLOR = 0xFFE8F2F5;

	/**
	 * Buttons are null until init runs, which is why refreshButtons checks each one before use.
	 */
	private Button filterModeButton;
	private Button tillButton;
	private Button harvestButton;
	/**
	 * Set by a press inside the slider and cleared by the left-button release; while true, drag
	 * events drive the multiplier.
	 */
	private boolean draggingMultiplier;
	/**
	 * -1 never equals a clamped index, so the first send after a reset always goes out.
	 */
	private int lastSentMultiplierIndex = -1;
	private boolean containerPanelOpen;
	/**
	 * Index into the present-container list of the first row shown; it is clamped on each tick and
	 * each draw because the list can shrink.
	 */
	private int containerPanelScroll;

	public DimensionUpdaterScreen(DimensionUpdaterMenu menu, Inventory playerInventory, Component title) {
		super(menu, playerInventory, title, IMAGE_WIDTH, IMAGE_HEIGHT);
		// Puts the inventory label at y 100, just above the player inventory grid at 112.
		this.inventoryLabelY = PLAYER_INV_Y - 12;
	}

	@Override
	protected void init() {
		super.init();
		this.titleLabelX = 8;
		this.titleLabelY = 6;
		int panelX = this.leftPos + PANEL_X;
		int buttonX = panelX + PANEL_PADDING;
		// The selected supplier reads the menu each time it is asked, so the highlight tracks the
		// synced filter mode; any nonzero mode counts as selected.
		this.filterModeButton = new EtgButton(buttonX, this.topPos + FILTER_BUTTON_Y, BUTTON_WIDTH, BUTTON_HEIGHT,
				filterModeLabel(), button -> toggleFilterMode(), () -> this.menu.filterMode() != 0);
		this.filterModeButton.setTooltip(Tooltip.create(Component.translatable(TRANSLATION_PREFIX + "filter_tooltip")));
		addRenderableWidget(this.filterModeButton);
		this.tillButton = new EtgButton(buttonX, this.topPos + TILL_BUTTON_Y, BUTTON_WIDTH, BUTTON_HEIGHT,
				tillLabel(), button -> toggleTill(), () -> this.menu.autoTill());
		this.tillButton.setTooltip(Tooltip.create(Component.translatable(TRANSLATION_PREFIX + "auto_till_tooltip")));
		addRenderableWidget(this.tillButton);
		this.harvestButton = new EtgButton(buttonX, this.topPos + HARVEST_BUTTON_Y, BUTTON_WIDTH, BUTTON_HEIGHT,
				harvestLabel(), button -> toggleHarvest(), () -> this.menu.autoHarvest());
		this.harvestButton.setTooltip(Tooltip.create(Component.translatable(TRANSLATION_PREFIX + "auto_harvest_tooltip")));
		addRenderableWidget(this.harvestButton);
		// Sets labels and active flags straight away, so the first frame does not show the
		// constructor-time labels.
		refreshButtons();
	}

	@Override
	protected void containerTick() {
		super.containerTick();
		refreshButtons();
		// The present-container list can shrink between ticks; clamping keeps the scroll offset
		// from pointing past its end.
		this.containerPanelScroll = clamp(this.containerPanelScroll, 0, maxContainerPanelScroll());
	}

	private void refreshButtons() {
		if (this.filterModeButton != null) {
			this.filterModeButton.setMessage(filterModeLabel());
		}
		boolean agricultureModule = this.menu.agricultureModulePresent();
		if (this.tillButton != null) {
			this.tillButton.setMessage(tillLabel());
			// Till and harvest are disabled without the agriculture module, while the filter
			// button stays usable.
			this.tillButton.active = agricultureModule;
		}
		if (this.harvestButton != null) {
			this.harvestButton.setMessage(harvestLabel());
			this.harvestButton.active = agricultureModule;
		}
	}

	private void sendButton(int id) {
		// Nothing is sent when there is no client or game mode.
		if (this.minecraft != null && this.minecraft.gameMode != null) {
			this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, id);
		}
	}

	private void sendMultiplierIndex(int index) {
		// Clamping keeps both the table lookup below and the id sent within the multiplier table.
		int clamped = clamp(index, 0, EtgBalance.DIMENSION_UPDATER_GROWTH_MULTIPLIERS.length - 1);
		// Skip if we already asked for this index and the server has caught up — a
		// mouse drag fires far more often than the value actually changes.
		if (clamped == this.lastSentMultiplierIndex
				&& this.menu.growthMultiplier()
				== EtgBalance.DIMENSION_UPDATER_GROWTH_MULTIPLIERS[clamped]) {
			return;
		}
		// Recorded before sending, so repeated drag events at the same index are skipped until a
		// release resets the value.
		this.lastSentMultiplierIndex = clamped;
		sendButton(DimensionUpdaterMenu.setMultiplierButtonId(clamped));
	}

	private void toggleFilterMode() {
		// Fixed id passed to the menu; which toggle it triggers is up to the menu's button
		// handling.
		sendButton(103);
	}

	private void toggleTill() {
		sendButton(101);
	}

	private void toggleHarvest() {
		sendButton(102);
	}

	@Override
	public void extractBackground(net.minecraft.client.gui.GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		super.extractBackground(graphics, mouseX, mouseY, partialTick);
		int x = this.leftPos;
		int y = this.topPos;
		// Fill order matters here: each later fill paints over earlier ones, so the panels sit on
		// the background and the frames and slot grids sit on top of the panels.
		graphics.fill(x, y, x + this.imageWidth, y + this.imageHeight, BACKGROUND_COLOR);
		graphics.fill(x + 4, y + 14, x + 176, y + 58, PANEL_COLOR);
		graphics.fill(x + 4, y + 64, x + 176, y + 90, PANEL_COLOR);
		graphics.fill(x + 4, y + 108, x + 176, y + 200, PANEL_COLOR);
		// The control panel runs 174 px from y 18 to 192; the container panel and its hit box use
		// the same height.
		graphics.fill(x + PANEL_X, y + PANEL_Y, x + PANEL_X + PANEL_WIDTH, y + PANEL_Y + 174, PANEL_COLOR);
		if (this.containerPanelOpen) {
			graphics.fill(x + CONTAINER_PANEL_X, y + CONTAINER_PANEL_Y,
					x + CONTAINER_PANEL_X + CONTAINER_PANEL_WIDTH, y + CONTAINER_PANEL_Y + 174, PANEL_COLOR);
		}
		drawPanelFrame(graphics, x + 4, y + 14, x + 176, y + 58);
		drawPanelFrame(graphics, x + 4, y + 64, x + 176, y + 90);
		drawPanelFrame(graphics, x + 4, y + 108, x + 176, y + 200);
		drawPanelFrame(graphics, x + PANEL_X, y + PANEL_Y, x + PANEL_X + PANEL_WIDTH, y + PANEL_Y + 174);
		if (this.containerPanelOpen) {
			drawPanelFrame(graphics, x + CONTAINER_PANEL_X, y + CONTAINER_PANEL_Y,
					x + CONTAINER_PANEL_X + CONTAINER_PANEL_WIDTH, y + CONTAINER_PANEL_Y + 174);
		}
		// Output is a 9×2 grid at (8, 18), the filter a 9×1 grid at (8, 68), and the player
		// inventory a 9×3 grid at (8, 112). The hotbar sits 4 px lower, at 112 + 54 + 4 = 170.
		drawSlotGrid(graphics, x + OUTPUT_X, y + OUTPUT_Y, 9, 2);
		drawSlotGrid(graphics, x + FILTER_X, y + FILTER_Y, 9, 1);
		drawSlotGrid(graphics, x + PLAYER_INV_X, y + PLAYER_INV_Y, 9, 3);
		drawSlotGrid(graphics, x + PLAYER_INV_X, y + PLAYER_INV_Y + SLOT_SIZE * 3 + 4, 9, 1);
	}

	@Override
	protected void extractLabels(net.minecraft.client.gui.GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
		// Everything drawn after the super call uses image-relative coordinates, the same
		// constants the hit tests offset by leftPos and topPos.
		super.extractLabels(graphics, mouseX, mouseY);
		graphics.text(this.font, Component.translatable(TRANSLATION_PREFIX + "filter_slots"),
				FILTER_X, FILTER_Y - 10, MUTED_TEXT_COLOR, false);
		drawStatusRows(graphics);
		drawMultiplierSlider(graphics);
		if (this.containerPanelOpen) {
			drawContainerPanel(graphics, mouseX, mouseY);
		}
	}

	private void drawStatusRows(net.minecraft.client.gui.GuiGraphicsExtractor graphics) {
		// Rows stack every 12 px from y 22: structure 22, module 34, ETG 46, area 58, boundary 70,
		// containers 82, last run 94.
		int y = STATUS_ROW_Y;
		drawStatusRow(graphics, Component.translatable(TRANSLATION_PREFIX + "structure"),
				Component.translatable(TRANSLATION_PREFIX + (this.menu.structureComplete() ? "complete" : "incomplete")),
				y, this.menu.structureComplete() ? READY_COLOR : BLOCKED_COLOR);
		y += STATUS_ROW_HEIGHT + STATUS_ROW_GAP;
		drawStatusRow(graphics, Component.translatable(TRANSLATION_PREFIX + "module"),
				Component.translatable(TRANSLATION_PREFIX + (this.menu.agricultureModulePresent() ? "module_ready" : "module_missing")),
				y, this.menu.agricultureModulePresent() ? READY_COLOR : BLOCKED_COLOR);
		y += STATUS_ROW_HEIGHT + STATUS_ROW_GAP;
		drawEtgStatusRow(graphics, y);
		y += STATUS_ROW_HEIGHT + STATUS_ROW_GAP;
		drawStatusRow(graphics, Component.translatable(TRANSLATION_PREFIX + "area"),
				Component.literal(String.valueOf(this.menu.areaBlocks())),
				y, READY_COLOR);
		y += STATUS_ROW_HEIGHT + STATUS_ROW_GAP;
		drawStatusRow(graphics, Component.translatable(TRANSLATION_PREFIX + "boundary"),
				Component.literal(String.valueOf(this.menu.boundaryBlocks())),
				y, READY_COLOR);
		y += STATUS_ROW_HEIGHT + STATUS_ROW_GAP;
		// Output containers / linked containers; clicking this row opens the container panel.
		drawStatusRow(graphics, Component.translatable(TRANSLATION_PREFIX + "containers"),
				Component.literal(this.menu.outputContainers() + "/"
						+ this.menu.linkedContainers()),
				y, this.menu.linkedContainers() > 0 ? READY_COLOR : MUTED_TEXT_COLOR);
		y += STATUS_ROW_HEIGHT + STATUS_ROW_GAP;
		// Accelerated / tilled / harvested / output items from the last run.
		drawStatusRow(graphics, Component.translatable(TRANSLATION_PREFIX + "last"),
				Component.literal(this.menu.lastAccelerated() + "/"
						+ this.menu.lastTilled() + "/"
						+ this.menu.lastHarvested() + "/"
						+ this.menu.lastOutputItems()),
				y, READY_COLOR);
		// An extra 3 px gap puts the multiplier caption at 94 + 12 + 3 = 109.
		y += STATUS_ROW_HEIGHT + STATUS_ROW_GAP + 3;
		graphics.text(this.font, Component.translatable(TRANSLATION_PREFIX + "multiplier",
				this.menu.growthMultiplier()), STATUS_ROW_X, y, MUTED_TEXT_COLOR, false);
	}

	/**
	 * Draws a 1 px border, a filled inner area, a 2 px colour accent on the left, the label at the
	 * left and the value right-aligned.
	 */
	private void drawStatusRow(net.minecraft.client.gui.GuiGraphicsExtractor graphics, Component label, Component value, int y, int accent) {
		int rowX = STATUS_ROW_X;
		int rowRight = STATUS_ROW_X + STATUS_ROW_WIDTH;
		graphics.fill(rowX, y, rowRight, y + STATUS_ROW_HEIGHT, STATUS_BORDER_COLOR);
		graphics.fill(rowX + 1, y + 1, rowRight - 1, y + STATUS_ROW_HEIGHT - 1, STATUS_FILL_COLOR);
		graphics.fill(rowX + 2, y + 2, rowX + 4, y + STATUS_ROW_HEIGHT - 2, accent);
		graphics.text(this.font, label, rowX + 7, y + 1, MUTED_TEXT_COLOR, false);
		// Right-aligns the value 4 px inside the row's right edge, so wider values grow to the
		// left.
		int valueX = rowRight - 4 - this.font.width(value);
		graphics.text(this.font, value, valueX, y + 1, TEXT_COLOR, false);
	}

	/**
	 *  ETG row: the row background is filled from the left in proportion to the
	 *  available ETG, with the exact amount shown on the right as stored/max.
	 */
	private void drawEtgStatusRow(net.minecraft.client.gui.GuiGraphicsExtractor graphics, int y) {
		int rowX = STATUS_ROW_X;
		int rowRight = STATUS_ROW_X + STATUS_ROW_WIDTH;
		// Fixed scale for the bar; the available amount is clamped into 0..100000 before both the
		// bar and the text use it.
		int displayMax = 100000;
		int displayEtg = clamp(this.menu.availableEtg(), 0, displayMax);
		int innerLeft = rowX + 1;
		int innerRight = rowRight - 1;
		// The inner width is 104 − 2 = 102, so 50000 ETG gives 102 × 50000 / 100000 = 51 px. The
		// largest product, 102 × 100000, fits easily in an int.
		int fillWidth = (innerRight - innerLeft) * displayEtg / displayMax;
		// The text shows the clamped amount, so any stock above the cap reads as 100000/100000.
		Component yenValue = Component.literal(displayEtg + "/" + displayMax);
		// Bar frame, same as the status rows.
		graphics.fill(rowX, y, rowRight, y + STATUS_ROW_HEIGHT, STATUS_BORDER_COLOR);
		graphics.fill(rowX + 1, y + 1, rowRight - 1, y + STATUS_ROW_HEIGHT - 1, STATUS_FILL_COLOR);
		// At zero ETG no fill is drawn and the plain row background shows.
		if (fillWidth > 0) {
			graphics.fill(innerLeft, y + 1, innerLeft + fillWidth, y + STATUS_ROW_HEIGHT - 1, STATUS_PROGRESS_COLOR);
			// Edge line along the bottom of the filled part.
			graphics.fill(innerLeft, y + STATUS_ROW_HEIGHT - 2, innerLeft + fillWidth, y + STATUS_ROW_HEIGHT - 1, STATUS_PROGRESS_EDGE_COLOR);
		}
		// Status accent + label, same column as the other rows.
		graphics.fill(rowX + 2, y + 2, rowX + 4, y + STATUS_ROW_HEIGHT - 2, READY_COLOR);
		graphics.text(this.font, Component.literal("ETG"), rowX + 7, y + 1, MUTED_TEXT_COLOR, false);
		int yenX = rowRight - 4 - this.font.width(yenValue);
		graphics.text(this.font, yenValue, yenX, y + 1, TEXT_COLOR, false);
	}

	/**
	 * Draws the track, then the filled part up to the knob, then one tick mark per table entry,
	 * then the knob. The position comes from the menu's current multiplier, not from the mouse.
	 */
	private void drawMultiplierSlider(net.minecraft.client.gui.GuiGraphicsExtractor graphics) {
		int sliderX = STATUS_ROW_X;
		int sliderY = SLIDER_Y;
		int sliderRight = sliderX + SLIDER_WIDTH;
		int knobSize = 3;
		int centerY = sliderY + SLIDER_HEIGHT / 2;
		int index = multiplierIndex();
		int knobX = sliderKnobX(index);
		graphics.fill(sliderX, centerY - 1, sliderRight, centerY + 1, SLIDER_TRACK_COLOR);
		graphics.fill(sliderX, centerY - 1, knobX, centerY + 1, SLIDER_FILL_COLOR);
		// The tick for the current index is drawn in the knob colour so the active step stands
		// out.
		for (int tick = 0; tick < EtgBalance.DIMENSION_UPDATER_GROWTH_MULTIPLIERS.length; tick++) {
			int tickX = sliderKnobX(tick);
			graphics.fill(tickX - 1, centerY - 4, tickX + 1, centerY + 4, tick == index
					? SLIDER_KNOB_COLOR : PANEL_EDGE_COLOR);
		}
		// Knob with a light center.
		graphics.fill(knobX - knobSize, sliderY, knobX + knobSize + 1,
				sliderY + SLIDER_HEIGHT, SLIDER_KNOB_COLOR);
		graphics.fill(knobX - 1, sliderY + 2, knobX + 2, sliderY + SLIDER_HEIGHT - 2,
				0xDDFFFFFF);
	}

	private void drawContainerPanel(net.minecraft.client.gui.GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
		// The list is rebuilt on every draw from the menu's presence flags, so containers that
		// appear or vanish show up on the next frame.
		List<Integer> present = presentContainers();
		int panelX = CONTAINER_PANEL_X;
		int panelY = CONTAINER_PANEL_Y;
		int panelRight = panelX + CONTAINER_PANEL_WIDTH;
		graphics.text(this.font, Component.translatable(TRANSLATION_PREFIX + "container_panel"),
				panelX + 3, panelY + 2, TEXT_COLOR, false);
		if (present.isEmpty()) {
			graphics.text(this.font, Component.translatable(TRANSLATION_PREFIX + "container_none"),
					panelX + 3, panelY + 16, MUTED_TEXT_COLOR, false);
			return;
		}
		// Clamped again here because the list can shrink between the last tick and this frame.
		int start = clamp(this.containerPanelScroll, 0, maxContainerPanelScroll());
		// Example: 15 present and scroll 3 give min(12, 15 − 3) = 12 rows, showing list entries 3
		// to 14.
		int visible = Math.min(CONTAINER_PANEL_VISIBLE_ROWS, present.size() - start);
		for (int row = 0; row < visible; row++) {
			int slotIndex = present.get(start + row);
			int rowY = panelY + 13 + row * CONTAINER_PANEL_ROW_HEIGHT;
			boolean outputOn = this.menu.containerOutputEnabled(slotIndex);
			// Row bounds are image-relative, so leftPos and topPos are added before comparing them
			// with the screen-space mouse.
			boolean hovered = mouseX >= this.leftPos + panelX && mouseX < this.leftPos + panelRight
					&& mouseY >= this.topPos + rowY && mouseY < this.topPos + rowY + CONTAINER_PANEL_ROW_HEIGHT;
			graphics.fill(panelX + 2, rowY, panelRight - 2,
					rowY + CONTAINER_PANEL_ROW_HEIGHT - 1, hovered ? 0x66FFFFFF : 0x66EAF8FC);
			graphics.fill(panelX + 4, rowY + 2, panelX + 6, rowY + CONTAINER_PANEL_ROW_HEIGHT - 3,
					outputOn ? READY_COLOR : BLOCKED_COLOR);
			// The row shows the container's x, y, z offset from the machine, as produced by
			// offsetLabel.
			Component label = Component.literal(offsetLabel(slotIndex));
			Component stateLabel = Component.translatable(TRANSLATION_PREFIX
					+ (outputOn ? "container_output_on" : "container_output_off"));
			graphics.text(this.font, label, panelX + 9, rowY + 2, TEXT_COLOR, false);
			graphics.text(this.font, stateLabel, panelRight - 4 - this.font.width(stateLabel), rowY + 2,
					outputOn ? READY_COLOR : BLOCKED_COLOR, false);
		}
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		// Checks run in a fixed order (slider, then containers row, then a panel row), and each
		// one consumes the click. Anything else falls through to the normal slot handling in
		// super.
		if (event.button() == 0 && isInSlider(event.x(), event.y())) {
			this.draggingMultiplier = true;
			// Sending on press means a plain click without a drag also changes the multiplier.
			sendMultiplierIndex(sliderIndexAt(event.x()));
			playUiClick();
			return true;
		}
		if (event.button() == 0 && isInContainersRow(event.x(), event.y())) {
			// Closing the panel keeps the scroll offset; the tick clamp keeps it valid for the
			// next time the panel opens.
			this.containerPanelOpen = !this.containerPanelOpen;
			playUiClick();
			return true;
		}
		if (this.containerPanelOpen && event.button() == 0) {
			int slotIndex = containerAt(event.x(), event.y());
			if (slotIndex >= 0) {
				// The id carries the container's index in the menu's container table, not the row
				// position on screen.
				sendButton(DimensionUpdaterMenu.toggleContainerButtonId(slotIndex));
				playUiClick();
				return true;
			}
		}
		return super.mouseClicked(event, doubleClick);
	}

	@Override
	public boolean mouseReleased(MouseButtonEvent event) {
		if (this.draggingMultiplier && event.button() == 0) {
			this.draggingMultiplier = false;
			// A fresh click after release should always re-send even if value matches.
			this.lastSentMultiplierIndex = -1;
			return true;
		}
		return super.mouseReleased(event);
	}

	@Override
	public boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY) {
		if (this.draggingMultiplier) {
			// Every drag event recomputes the index; sendMultiplierIndex drops repeats so only
			// real changes reach the server.
			sendMultiplierIndex(sliderIndexAt(event.x()));
			return true;
		}
		return super.mouseDragged(event, deltaX, deltaY);
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
		// The wheel is taken only over the open panel and only when there are more than 12
		// entries; otherwise it passes to super.
		if (this.containerPanelOpen && isInContainerPanel(mouseX, mouseY) && maxContainerPanelScroll() > 0) {
			// A positive scrollY (wheel up) moves one row toward the start of the list, and
			// anything else moves one row down.
			int delta = scrollY > 0.0 ? -1 : 1;
			this.containerPanelScroll = clamp(this.containerPanelScroll + delta, 0, maxContainerPanelScroll());
			return true;
		}
		return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
	}

	private boolean isInSlider(double mouseX, double mouseY) {
		int x = this.leftPos + STATUS_ROW_X;
		int y = this.topPos + SLIDER_Y;
		// Adds a 3 px margin above and below the 10 px slider, so the vertical hit band is 16 px
		// tall.
		return mouseX >= x && mouseX < x + SLIDER_WIDTH && mouseY >= y - 3 && mouseY < y + SLIDER_HEIGHT + 3;
	}

	private boolean isInContainersRow(double mouseX, double mouseY) {
		int x = this.leftPos + STATUS_ROW_X;
		int y = this.topPos + CONTAINER_ROW_Y;
		return mouseX >= x && mouseX < x + STATUS_ROW_WIDTH && mouseY >= y && mouseY < y + STATUS_ROW_HEIGHT;
	}

	private boolean isInContainerPanel(double mouseX, double mouseY) {
		// The hit box reaches 2 px past the panel's left, top and right edges.
		int x = this.leftPos + CONTAINER_PANEL_X - 2;
		int y = this.topPos + CONTAINER_PANEL_Y - 2;
		int right = x + CONTAINER_PANEL_WIDTH + 4;
		int bottom = this.topPos + PANEL_Y + 174;
		return mouseX >= x && mouseX < right && mouseY >= y && mouseY < bottom;
	}

	private int containerAt(double mouseX, double mouseY) {
		if (!isInContainerPanel(mouseX, mouseY)) {
			return -1;
		}
		// Measures from the first row at panel y + 13 = 31. For example, mouseY = topPos + 55
		// gives 24 and row 24 / 11 = 2. Clicks on the title strip come out negative and are
		// rejected.
		int rowTop = (int) mouseY - this.topPos - (CONTAINER_PANEL_Y + 13);
		if (rowTop < 0) {
			return -1;
		}
		int row = rowTop / CONTAINER_PANEL_ROW_HEIGHT;
		// Clicks below the twelfth visible row are ignored, even though they are still inside the
		// panel.
		if (row < 0 || row >= CONTAINER_PANEL_VISIBLE_ROWS) {
			return -1;
		}
		List<Integer> present = presentContainers();
		int present_index = this.containerPanelScroll + row;
		// The screen row is shifted by the scroll offset. Rows past the end of a short list return
		// -1, so clicking empty space sends nothing.
		return present_index >= 0 && present_index < present.size() ? present.get(present_index) : -1;
	}

	private List<Integer> presentContainers() {
		List<Integer> present = new ArrayList<>();
		// The menu is asked about indices 0 to 25 in order, so the list is ascending and its
		// positions stay stable while presence is unchanged.
		for (int index = 0; index < 26; index++) {
			if (this.menu.containerPresent(index)) {
				present.add(index);
			}
		}
		return present;
	}

	private int maxContainerPanelScroll() {
		// Example: 15 present containers allow a scroll of 15 − 12 = 3, while 12 or fewer allow 0.
		return Math.max(0, presentContainers().size() - CONTAINER_PANEL_VISIBLE_ROWS);
	}

	private int sliderIndexAt(double mouseX) {
		int x = this.leftPos + STATUS_ROW_X;
		// The offset is clamped to 0..103, so a drag past either end pins the slider to the first
		// or last index.
		int relative = clamp((int) Math.round(mouseX - x), 0, SLIDER_WIDTH - 1);
		int maxIndex = EtgBalance.DIMENSION_UPDATER_GROWTH_MULTIPLIERS.length - 1;
		// Rounds to the nearest step. With a five-entry table (maxIndex 4), an offset of 52 gives
		// round(52 × 4 / 103) = round(2.02) = 2.
		return (int) Math.round((double) relative * maxIndex / (SLIDER_WIDTH - 1));
	}

	private int sliderKnobX(int index) {
		int maxIndex = EtgBalance.DIMENSION_UPDATER_GROWTH_MULTIPLIERS.length - 1;
		// This is the inverse of sliderIndexAt. With maxIndex 4, index 2 lands at 192 + round(2 ×
		// 103 / 4) = 192 + 52 = 244.
		return (STATUS_ROW_X) + (int) Math.round((double) index * (SLIDER_WIDTH - 1) / maxIndex);
	}

	private int multiplierIndex() {
		int value = this.menu.growthMultiplier();
		for (int i = 0; i < EtgBalance.DIMENSION_UPDATER_GROWTH_MULTIPLIERS.length; i++) {
			if (EtgBalance.DIMENSION_UPDATER_GROWTH_MULTIPLIERS[i] == value) {
				return i;
			}
		}
		// A multiplier not found in the table shows as index 0, the leftmost slider position.
		return 0;
	}

	private void playUiClick() {
		if (this.minecraft != null) {
			Button.playButtonClickSound(this.minecraft.getSoundManager());
		}
	}

	private Component filterModeLabel() {
		// Modes 1 and 2 have their own labels, and any other value shows as off. The selected
		// highlight uses a different test: it is on for every nonzero mode.
		String key = switch (this.menu.filterMode()) {
			case 1 -> "filter_whitelist";
			case 2 -> "filter_blacklist";
			default -> "filter_off";
		};
		return Component.translatable(TRANSLATION_PREFIX + key);
	}

	private Component tillLabel() {
		return Component.translatable(TRANSLATION_PREFIX
				+ (this.menu.autoTill() ? "auto_till_on" : "auto_till_off"));
	}

	private Component harvestLabel() {
		return Component.translatable(TRANSLATION_PREFIX
				+ (this.menu.autoHarvest() ? "auto_harvest_on" : "auto_harvest_off"));
	}

	private static String offsetLabel(int slotIndex) {
		int dx = DimensionUpdaterMenu.adjacentContainerDx(slotIndex);
		int dy = DimensionUpdaterMenu.adjacentContainerDy(slotIndex);
		int dz = DimensionUpdaterMenu.adjacentContainerDz(slotIndex);
		// Zero gets a plus sign too: dx 1, dy 0, dz -1 give "+1, +0, -1".
		return (dx >= 0 ? "+" : "") + dx + ", " + (dy >= 0 ? "+" : "") + dy + ", "
				+ (dz >= 0 ? "+" : "") + dz;
	}

	/**
	 * Draws four 1 px lines inside the given bounds; right and bottom are exclusive, matching the
	 * fill calls.
	 */
	private static void drawPanelFrame(net.minecraft.client.gui.GuiGraphicsExtractor graphics, int x, int y, int right, int bottom) {
		graphics.fill(x, y, right, y + 1, PANEL_EDGE_COLOR);
		graphics.fill(x, bottom - 1, right, bottom, PANEL_EDGE_COLOR);
		graphics.fill(x, y, x + 1, bottom, PANEL_EDGE_COLOR);
		graphics.fill(right - 1, y, right, bottom, PANEL_EDGE_COLOR);
	}

	private static void drawSlotGrid(net.minecraft.client.gui.GuiGraphicsExtractor graphics, int x, int y, int columns, int rows) {
		int slotSize = 18;
		for (int row = 0; row < rows; row++) {
			for (int column = 0; column < columns; column++) {
				int slotX = x + column * slotSize;
				int slotY = y + row * slotSize;
				// Each slot is a 16 px inner square with a 1 px border on every side, so
				// neighbours placed 18 px apart share no pixels.
				graphics.fill(slotX - 1, slotY - 1, slotX + 17, slotY + 17, SLOT_BORDER_COLOR);
				graphics.fill(slotX, slotY, slotX + 16, slotY + 16, SLOT_INNER_COLOR);
			}
		}
	}

	private static int clamp(int value, int min, int max) {
		// If min exceeds max the result is min. Callers here always pass a max of at least zero.
		return Math.max(min, Math.min(value, max));
	}

	/**
	 * Thin subclass that only passes its arguments through to the themed button; the selected
	 * supplier decides its highlight.
	 */
	private final class EtgButton extends EtgThemedButton {
		private EtgButton(int x, int y, int width, int height, Component message, Button.OnPress onPress,
				BooleanSupplier selected) {
			super(x, y, width, height, message, onPress, selected);
		}
	}

}
