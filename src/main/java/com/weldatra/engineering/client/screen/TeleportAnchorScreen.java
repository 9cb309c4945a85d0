/*
 * Shows the anchor's destinations as a scrolling list of seven row buttons and sends the player's
 * choice to the server. `scrollOffset` is the index in `menu.destinations()` shown in the top row.
 * `refreshControls` turns that offset into row labels and decides which paging and clear buttons
 * are enabled. It runs after `init`, after each scroll and on every `containerTick`, so changes to
 * the menu's list show up while the screen is open. Clicking a row or Clear only sends a
 * `TeleportAnchorActionPayload`. The "[>]" marker moves only when the menu's `selectedTarget()`
 * changes. The background and labels are drawn from the menu's `active` and `structureComplete`
 * flags.
 */
package com.weldatra.engineering.client.screen;

import com.weldatra.engineering.client.ui.EtgGuiRenderer;
import com.weldatra.engineering.client.ui.EtgGuiTheme;
import com.weldatra.engineering.client.ui.EtgPanelStyle;
import com.weldatra.engineering.client.ui.EtgSlotRenderer;
import com.weldatra.engineering.client.ui.EtgThemedButton;
import com.weldatra.engineering.menu.TeleportAnchorMenu;
import com.weldatra.engineering.network.TeleportAnchorActionPayload;
import com.weldatra.engineering.portal.TeleportDestinationView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/** Screen for choosing a teleport destination from the anchor's list. */
public final class TeleportAnchorScreen extends AbstractContainerScreen<TeleportAnchorMenu> {
    /**
     * Prefix for this screen's translation keys; the code adds suffixes such as "clear", "stone",
     * "destinations" and the three status keys.
     */
    private static final String PREFIX = "screen.etg_engineering.teleport_anchor.";

    private static final int IMAGE_WIDTH = 370;
    private static final int IMAGE_HEIGHT = 250;
    /**
     * The list area is relative to the image origin; seven rows at 18 pixels span 126 pixels, from
     * y 30 down to y 156.
     */
    private static final int LIST_X = 78;
    private static final int LIST_Y = 30;
    private static final int LIST_WIDTH = 278;
    /**
     * Row pitch is 18 while each row button is 16 tall, which leaves a 2-pixel gap between rows.
     */
    private static final int ROW_HEIGHT = 18;
    private static final int VISIBLE_ROWS = 7;

    /**
     * One button per visible position; position i shows the destination at `scrollOffset + i`, not
     * a fixed destination.
     */
    private final List<Button> rowButtons = new ArrayList<>();
    /**
     * Kept within 0 to max(0, size - VISIBLE_ROWS) by `scroll` and `containerTick`.
     */
    private int scrollOffset;
    /**
     * Assigned in `init` after `rowButtons` is filled. `refreshControls` returns early while
     * `rowButtons` is empty, so it never reads these before they exist.
     */
    private Button previousButton;
    private Button nextButton;
    private Button clearButton;

    public TeleportAnchorScreen(TeleportAnchorMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, IMAGE_WIDTH, IMAGE_HEIGHT);
        this.titleLabelX = 14;
        this.titleLabelY = 8;
        // The inventory label sits 12 pixels above the player slot grid, which starts at y 168.
        this.inventoryLabelX = 99;
        this.inventoryLabelY = 156;
    }

    @Override
    protected void init() {
        super.init();
        // `init` can run more than once for the same screen. Clearing here stops old buttons from
        // piling up in the list, which `refreshControls` walks in full.
        this.rowButtons.clear();

        for (int visibleIndex = 0; visibleIndex < VISIBLE_ROWS; visibleIndex++) {
            // Effectively final copy of the loop index for the lambda to capture.
            int row = visibleIndex;
            // Row i is placed at topPos + 30 + i * 18; row 3, for example, sits at topPos + 84.
            // Its label stays empty until `refreshControls` fills it.
            Button button = new EtgThemedButton(
                this.leftPos + LIST_X,
                this.topPos + LIST_Y + visibleIndex * ROW_HEIGHT,
                LIST_WIDTH,
                16,
                Component.empty(),
                ignored -> chooseVisibleRow(row)
            );

            this.rowButtons.add(button);
            this.addRenderableWidget(button);
        }

        // Paging moves a whole page at a time; `scroll` clamps the result, so the last page can
        // overlap the one before it.
        this.previousButton = this.addButton(78, 158, 26, Component.literal("<"), ignored -> this.scroll(-VISIBLE_ROWS));
        this.nextButton = this.addButton(108, 158, 26, Component.literal(">"), ignored -> this.scroll(VISIBLE_ROWS));
        // Clear sends an empty `Optional` rather than a destination id.
        this.clearButton = this.addButton(
            140,
            158,
            216,
            Component.translatable(PREFIX + "clear"),
            ignored -> this.sendSelection(java.util.Optional.empty())
        );

        // Fills the row labels and button states at once, so the first frame shows no blank rows.
        this.refreshControls();
    }

    /**
     * Takes x and y relative to the image origin. Height 16 matches the row buttons.
     */
    private Button addButton(int x, int y, int width, Component label, Button.OnPress action) {
        Button button = new EtgThemedButton(this.leftPos + x, this.topPos + y, width, 16, label, action);
        this.addRenderableWidget(button);
        return button;
    }

    /**
     * Turns a visible row into a list index; for example, offset 7 and row 2 give index 9. Indexes
     * outside the current list are ignored, which covers a list that has shrunk since the last
     * refresh.
     */
    private void chooseVisibleRow(int visibleIndex) {
        int index = this.scrollOffset + visibleIndex;
        if (index < 0 || index >= this.menu.destinations().size()) {
            return;
        }
        // Sends the destination's UUID rather than its list index.
        this.sendSelection(java.util.Optional.of(this.menu.destinations().get(index).id()));
    }

    private void sendSelection(java.util.Optional<UUID> target) {
        // The menu's `containerId` goes with the target, so the payload names which open container
        // it belongs to.
        ClientPacketDistributor.sendToServer(new TeleportAnchorActionPayload(this.menu.containerId, target));
    }

    /**
     * With 10 destinations the maximum is 3. Pressing ">" at offset 0 gives min(3, 7) = 3, showing
     * rows 3–9. Pressing "<" from there gives max(0, -4) = 0.
     */
    private void scroll(int amount) {
        int maximum = Math.max(0, this.menu.destinations().size() - VISIBLE_ROWS);
        this.scrollOffset = Math.max(0, Math.min(maximum, this.scrollOffset + amount));
        this.refreshControls();
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // The list can shrink while the screen is open, so the offset is pulled back under the new
        // maximum. Only the upper bound is needed here because the offset never goes below zero.
        int maximum = Math.max(0, this.menu.destinations().size() - VISIBLE_ROWS);
        this.scrollOffset = Math.min(this.scrollOffset, maximum);
        // Runs every tick so labels, marker and button states follow the menu's current data.
        this.refreshControls();
    }

    private void refreshControls() {
        // Guards against a call before `init` has created the buttons.
        if (this.rowButtons.isEmpty()) {
            return;
        }

        List<TeleportDestinationView> rows = this.menu.destinations();
        for (int visible = 0; visible < this.rowButtons.size(); visible++) {
            int index = this.scrollOffset + visible;
            Button button = this.rowButtons.get(visible);
            // Rows past the end of the list are hidden and made inactive so they can't be clicked.
            if (index >= rows.size()) {
                button.visible = false;
                button.active = false;
                continue;
            }

            TeleportDestinationView row = rows.get(index);
            button.visible = true;
            button.active = true;
            // A cross-dimension row shows the dimension's short name. A same-dimension row shows
            // the distance to one decimal with `Locale.ROOT`, so the decimal mark is always ".";
            // 12.345 becomes "12.3 m".
            String detail = row.crossDimension()
                ? Component.translatable(PREFIX + "cross_dimension", shortDimension(row.dimension())).getString()
                : String.format(Locale.ROOT, "%.1f m", row.distance());
            // The marker appears only on the row whose id equals the menu's selected target.
            String marker = this.menu.selectedTarget().filter(row.id()::equals).isPresent() ? "[>] " : "";
            // A blank name falls back to the translated teleport stone item name.
            String name = row.name().isBlank()
                ? Component.translatable("item.etg_engineering.teleport_stone").getString()
                : row.name();
            String text = marker + name + "  |  " + detail;
            // Text is cut to fit 278 - 14 = 264 pixels so it stays inside the button.
            button.setMessage(Component.literal(this.font.plainSubstrByWidth(text, LIST_WIDTH - 14)));
        }

        // With offset 3 and 10 rows, 3 + 7 = 10 is not below 10, so ">" is disabled on the last
        // page.
        this.previousButton.active = this.scrollOffset > 0;
        this.nextButton.active = this.scrollOffset + VISIBLE_ROWS < rows.size();
        // Clear is enabled only while a target is selected.
        this.clearButton.active = this.menu.selectedTarget().isPresent();
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Panels are drawn in order, so each one paints over the frame drawn before it.
        super.extractBackground(graphics, mouseX, mouseY, partialTick);

        int x = this.leftPos;
        int y = this.topPos;
        EtgGuiRenderer.panel(graphics, EtgPanelStyle.FRAME_DARK, x, y, this.imageWidth, this.imageHeight);
        EtgGuiRenderer.panel(graphics, EtgPanelStyle.HEADER_CRYSTAL, x + 8, y + 4, this.imageWidth - 16, 18);
        // The left panel holds the stone slot drawn at (28, 50) and the status text.
        EtgGuiRenderer.panel(graphics, EtgPanelStyle.CONTENT_MUTED, x + 10, y + 27, 58, 76);
        // The list panel reaches 4 pixels past the list on every side, so it is 278 + 8 = 286
        // pixels wide.
        EtgGuiRenderer.panel(graphics, EtgPanelStyle.CONTENT_MUTED, x + LIST_X - 4, y + LIST_Y - 4, LIST_WIDTH + 8, 151);
        // The inventory panel starts 4 pixels left of and above the slot grid at (99, 168).
        EtgGuiRenderer.panel(graphics, EtgPanelStyle.CONTENT_MUTED, x + 99 - 4, y + 168 - 4, 170, 82);
        EtgSlotRenderer.slot(graphics, x + 28, y + 50, EtgGuiTheme.ControlState.NORMAL);
        drawPlayerSlots(graphics, x, y);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // Label coordinates are relative to the image origin. The colors are the theme's text,
        // muted, ready and blocked values written out as literals.
        graphics.text(this.font, this.title, this.titleLabelX, this.titleLabelY, 0xFF213A45, false);
        graphics.text(this.font, Component.translatable(PREFIX + "stone"), 18, 33, 0xFF5E7B88, false);

        // `active` takes priority over `structureComplete`. The status color follows the same
        // three-way choice: teal when active, dark when ready, red when incomplete.
        Component status = Component.translatable(PREFIX
            + (this.menu.active() ? "status_active" : this.menu.structureComplete() ? "status_ready" : "status_incomplete"));
        graphics.text(this.font, status, 16, 79, this.menu.active() ? 0xFF00A98F : this.menu.structureComplete() ? 0xFF213A45 : 0xFFD95545, false);

        graphics.text(
            this.font,
            Component.translatable(PREFIX + "destinations", this.menu.destinations().size()),
            78,
            19,
            0xFF5E7B88,
            false
        );
        graphics.text(this.font, this.playerInventoryTitle, this.inventoryLabelX, this.inventoryLabelY, 0xFF5E7B88, false);
    }

    /**
     * Drops everything up to and including the first colon; "a:b" becomes "b". A string with no
     * colon comes back unchanged.
     */
    private static String shortDimension(String dimension) {
        int separator = dimension.indexOf(':');
        return separator >= 0 ? dimension.substring(separator + 1) : dimension;
    }

    /**
     * The three main rows sit at y 168, 186 and 204 and end at 222. The hotbar at 168 + 58 = 226
     * leaves a 4-pixel gap below them.
     */
    private static void drawPlayerSlots(GuiGraphicsExtractor graphics, int x, int y) {
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                EtgSlotRenderer.slot(graphics, x + 99 + column * 18, y + 168 + row * 18, EtgGuiTheme.ControlState.NORMAL);
            }
        }
        for (int column = 0; column < 9; column++) {
            EtgSlotRenderer.slot(graphics, x + 99 + column * 18, y + 168 + 58, EtgGuiTheme.ControlState.NORMAL);
        }
    }
}
