/*
 * Client screen that shows one page of the storage network listing, held by the menu's state, as a
 * 9 by 6 grid, with a search box, paging, sort and refresh buttons, an information panel and an
 * exact-amount field. Every user action goes to the server as a
 * LogisticsStorageTerminalActionPayload, and the screen never edits the listing itself. Each tick
 * it compares the menu's state with the last one shown, then resyncs the search text and drops a
 * selection that left the page. The selection is kept as an ItemStack, matched by item and
 * components, so it follows the item when rows shift on a page. Drawing runs in two passes:
 * background panels and empty slots first, then rows, counts and the information panel.
 */
package com.weldatra.engineering.client.screen;

import com.weldatra.engineering.client.ui.EtgEditBoxRenderer;
import com.weldatra.engineering.client.ui.EtgGuiRenderer;
import com.weldatra.engineering.client.ui.EtgGuiTheme;
import com.weldatra.engineering.client.ui.EtgPanelStyle;
import com.weldatra.engineering.client.ui.EtgSlotRenderer;
import com.weldatra.engineering.client.ui.EtgThemedButton;
import com.weldatra.engineering.menu.LogisticsStorageTerminalMenu;
import com.weldatra.engineering.network.LogisticsStorageTerminalActionPayload;
import com.weldatra.engineering.storage.LogisticsStorageTerminalPage;
import com.weldatra.engineering.storage.LogisticsStorageTerminalState;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import org.lwjgl.glfw.GLFW;

/** Grid browser for the Logistics storage network. */
public final class LogisticsStorageTerminalScreen extends AbstractContainerScreen<LogisticsStorageTerminalMenu> {
    /**
     * Every translation key in the screen is built by appending a suffix to this prefix.
     */
    private static final String PREFIX = "screen.etg_engineering.logistics_storage_terminal.";
    private static final int IMAGE_WIDTH = 370;
    private static final int IMAGE_HEIGHT = 280;
    /**
     * The grid geometry is shared by drawing and hit testing: 9 columns by 18 px is 162 px wide, 6
     * rows is 108 px tall, giving 54 cells.
     */
    private static final int GRID_X = 14;
    private static final int GRID_Y = 52;
    private static final int GRID_COLUMNS = 9;
    private static final int GRID_ROWS = 6;
    private static final int SLOT_SIZE = 18;
    private static final int INFO_X = 190;
    private static final int INFO_Y = 52;
    private static final int INFO_WIDTH = 166;

    private EditBox searchBox;
    private EditBox exactAmountBox;
    private Button previousButton;
    private Button nextButton;
    private Button sortButton;
    private Button exactButton;
    /**
     * ItemStack.EMPTY means nothing is selected; comparisons use item and components, so the
     * stored count plays no part.
     */
    private ItemStack selectedStack = ItemStack.EMPTY;
    /**
     * Used only to detect that the menu's state has changed since the last tick.
     */
    private LogisticsStorageTerminalState displayedState;

    public LogisticsStorageTerminalScreen(
            LogisticsStorageTerminalMenu menu,
            Inventory inventory,
            Component title) {
        super(menu, inventory, title, IMAGE_WIDTH, IMAGE_HEIGHT);
        // The label sits above the player slot block, which starts at x 104, y 198.
        this.inventoryLabelX = 104;
        this.inventoryLabelY = 186;
        // Seeding from the menu means the first tick sees no change unless the server has already
        // sent a new state.
        this.displayedState = menu.state();
    }

    @Override
    protected void init() {
        super.init();
        this.titleLabelX = GRID_X;
        this.titleLabelY = 7;

        searchBox = new EditBox(
                font,
                leftPos + GRID_X,
                topPos + 27,
                116,
                16,
                Component.translatable(PREFIX + "search"));
        EtgEditBoxRenderer.configure(searchBox);
        searchBox.setMaxLength(96);
        searchBox.setHint(Component.translatable(PREFIX + "search_hint"));
        // Starting from the server's current query keeps an active filter visible when the
        // terminal is reopened.
        searchBox.setValue(menu.state().page().query());
        addRenderableWidget(searchBox);

        addButton(134, 27, 40, Component.translatable(PREFIX + "search_button"),
                button -> submitSearch());
        previousButton = addButton(180, 27, 22, Component.literal("<"),
                button -> sendPassive(LogisticsStorageTerminalActionPayload.Action.PREVIOUS_PAGE));
        nextButton = addButton(206, 27, 22, Component.literal(">"),
                button -> sendPassive(LogisticsStorageTerminalActionPayload.Action.NEXT_PAGE));
        // The label starts empty; refreshControls fills it in from the page's current sort.
        sortButton = addButton(232, 27, 72, Component.empty(),
                button -> sendPassive(LogisticsStorageTerminalActionPayload.Action.CYCLE_SORT));
        addButton(308, 27, 48, Component.translatable(PREFIX + "refresh"),
                button -> sendPassive(LogisticsStorageTerminalActionPayload.Action.REFRESH));

        exactAmountBox = new EditBox(
                font,
                leftPos + INFO_X + 8,
                topPos + 143,
                70,
                16,
                Component.translatable(PREFIX + "exact_amount"));
        EtgEditBoxRenderer.configure(exactAmountBox);
        // Ten characters fit the largest int, 2147483647; a larger ten-digit value such as
        // 9999999999 fails to parse and counts as zero.
        exactAmountBox.setMaxLength(10);
        exactAmountBox.setHint(Component.translatable(PREFIX + "exact_hint"));
        addRenderableWidget(exactAmountBox);
        exactButton = addButton(272, 143, 76,
                Component.translatable(PREFIX + "withdraw_exact"),
                button -> transferExact());
        addButton(INFO_X + 8, 164, INFO_WIDTH - 16,
                Component.translatable(PREFIX + "deposit_all"),
                button -> sendPassive(LogisticsStorageTerminalActionPayload.Action.DEPOSIT_ALL));

        // Must run after every button is built, because refreshControls writes to previousButton,
        // nextButton, sortButton and exactButton.
        refreshControls();
    }

    /**
     * Converts image-relative coordinates to screen coordinates, fixes the height at 16 and
     * registers the widget. It returns the button so callers can later update its label or active
     * flag.
     */
    private Button addButton(
            int x,
            int y,
            int width,
            Component label,
            Button.OnPress onPress) {
        Button button = new EtgThemedButton(leftPos + x, topPos + y, width, 16, label, onPress);
        addRenderableWidget(button);
        return button;
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        if (!displayedState.equals(menu.state())) {
            displayedState = menu.state();
            // A focused search box is left untouched, so text the player is typing is not replaced
            // by the query echoed from the server.
            if (!searchBox.isFocused()) {
                searchBox.setValue(displayedState.page().query());
            }
            retainSelectedRow();
        }
        // Runs every tick, not only on a state change, because the exact button depends on the
        // carried stack and the amount text, and both can change while the state stays the same.
        refreshControls();
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Escape still reaches the container screen so the terminal can be closed. While a text
        // box has focus, every other key stays with that box.
        if (event.key() != GLFW.GLFW_KEY_ESCAPE) {
            // If both boxes report focus, the search box wins.
            EditBox typing = searchBox.isFocused() ? searchBox
                    : exactAmountBox.isFocused() ? exactAmountBox : null;
            if (typing != null) {
                if (typing.keyPressed(event)) return true;
                // Enter or keypad Enter submits the query only while the search box has focus, and
                // only after the focused widget has declined the key.
                if ((event.key() == GLFW.GLFW_KEY_ENTER || event.key() == GLFW.GLFW_KEY_KP_ENTER) && typing == searchBox) {
                    submitSearch();
                    return true;
                }
                // An editable focused box swallows any key it declined, so keys such as the
                // inventory key do not close the screen mid-typing.
                if (typing.canConsumeInput()) return true;
            }
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        int index = hoveredTerminalIndex(event.x(), event.y());
        if (index >= 0) {
            // A carried stack takes precedence over withdrawing. A click on any cell, even an
            // empty one, deposits: the right button (1) deposits one item and other buttons
            // deposit the whole stack.
            if (!menu.getCarried().isEmpty()) {
                sendPassive(event.button() == 1
                        ? LogisticsStorageTerminalActionPayload.Action.DEPOSIT_CARRIED_ONE
                        : LogisticsStorageTerminalActionPayload.Action.DEPOSIT_CARRIED_STACK);
                return true;
            }
            // Cells past the last row give null, and the click falls through to the container
            // screen.
            LogisticsStorageTerminalPage.Row row = row(index);
            if (row != null) {
                // The selection is set before the request goes out, so the information panel shows
                // the item at once.
                selectedStack = row.stack();
                // Right click withdraws one. A shifted click with another button fills the
                // inventory, and otherwise a stack is withdrawn. The amount argument is 0 because
                // each of these actions implies its own quantity.
                LogisticsStorageTerminalActionPayload.Action action = event.button() == 1
                        ? LogisticsStorageTerminalActionPayload.Action.WITHDRAW_ONE
                        : event.hasShiftDown()
                                ? LogisticsStorageTerminalActionPayload.Action.WITHDRAW_FILL_INVENTORY
                                : LogisticsStorageTerminalActionPayload.Action.WITHDRAW_STACK;
                ClientPacketDistributor.sendToServer(
                        LogisticsStorageTerminalActionPayload.withdraw(
                                menu.containerId,
                                action,
                                row.stack(),
                                0));
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolling up goes to the previous page and scrolling down to the next. Purely horizontal
        // scrolling (scrollY of 0) is passed on.
        if (insideGrid(mouseX, mouseY) && scrollY != 0.0D) {
            sendPassive(scrollY > 0.0D
                    ? LogisticsStorageTerminalActionPayload.Action.PREVIOUS_PAGE
                    : LogisticsStorageTerminalActionPayload.Action.NEXT_PAGE);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * Sends the raw box text; any filtering is left to the server.
     */
    private void submitSearch() {
        ClientPacketDistributor.sendToServer(
                LogisticsStorageTerminalActionPayload.query(menu.containerId, searchBox.getValue()));
    }

    /**
     * Depositing the carried stack takes priority over withdrawing the selection. Nothing is sent
     * when the amount is not positive or there is neither a carried stack nor a selection.
     */
    private void transferExact() {
        int amount = parsePositiveAmount();
        if (amount <= 0) return;
        if (!menu.getCarried().isEmpty()) {
            // This deposit payload carries an empty query string and ItemStack.EMPTY; only the
            // action and the amount are filled in.
            ClientPacketDistributor.sendToServer(new LogisticsStorageTerminalActionPayload(
                    menu.containerId,
                    LogisticsStorageTerminalActionPayload.Action.DEPOSIT_CARRIED_EXACT,
                    "",
                    ItemStack.EMPTY,
                    amount));
        } else if (!selectedStack.isEmpty()) {
            ClientPacketDistributor.sendToServer(
                    LogisticsStorageTerminalActionPayload.withdraw(
                            menu.containerId,
                            LogisticsStorageTerminalActionPayload.Action.WITHDRAW_EXACT,
                            selectedStack,
                            amount));
        }
    }

    /**
     * Always returns zero or more, and zero means unusable. For example " 25 " gives 25 after
     * strip, "-5" gives max(0, -5) = 0, and "", "abc" or an overflowing number hit the catch and
     * give 0.
     */
    private int parsePositiveAmount() {
        try {
            return Math.max(0, Integer.parseInt(exactAmountBox.getValue().strip()));
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * For actions that need neither an item nor an amount.
     */
    private void sendPassive(LogisticsStorageTerminalActionPayload.Action action) {
        ClientPacketDistributor.sendToServer(
                LogisticsStorageTerminalActionPayload.passive(menu.containerId, action));
    }

    private void refreshControls() {
        LogisticsStorageTerminalPage page = menu.state().page();
        // Pages are zero-based. On page 0 of 3, previous is off and next is on because 0 + 1 < 3;
        // on page 2, 3 < 3 fails. With pageCount 0 both buttons are off.
        previousButton.active = page.page() > 0;
        nextButton.active = page.page() + 1 < page.pageCount();
        // The sort constant's name is lowercased with Locale.ROOT, so the key does not change with
        // the user's locale.
        sortButton.setMessage(Component.translatable(PREFIX + "sort_"
                + page.sort().name().toLowerCase(Locale.ROOT)));
        boolean depositing = !menu.getCarried().isEmpty();
        exactButton.setMessage(Component.translatable(PREFIX
                + (depositing ? "deposit_exact" : "withdraw_exact")));
        // Follows the guards in transferExact, so the button is enabled only when a click would
        // actually send something.
        exactButton.active = parsePositiveAmount() > 0
                && (depositing || !selectedStack.isEmpty());
    }

    /**
     * Clears the selection when the item no longer appears on the current page, so the information
     * panel and the exact withdraw never refer to an item that is not shown.
     */
    private void retainSelectedRow() {
        if (selectedStack.isEmpty()) return;
        boolean present = menu.state().page().rows().stream().anyMatch(row ->
                ItemStack.isSameItemSameComponents(row.stack(), selectedStack));
        if (!present) selectedStack = ItemStack.EMPTY;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        int x = leftPos;
        int y = topPos;
        EtgGuiRenderer.panel(graphics, EtgPanelStyle.FRAME_DARK, x, y, imageWidth, imageHeight);
        EtgGuiRenderer.panel(graphics, EtgPanelStyle.HEADER_CRYSTAL, x + 8, y + 4, imageWidth - 16, 17);
        EtgEditBoxRenderer.field(graphics, searchBox);
        EtgEditBoxRenderer.field(graphics, exactAmountBox);

        // The grid panel adds a 4 px margin on every side of the 162 by 108 slot area.
        drawPanel(graphics,
                x + GRID_X - 4,
                y + GRID_Y - 4,
                x + GRID_X + GRID_COLUMNS * SLOT_SIZE + 4,
                y + GRID_Y + GRID_ROWS * SLOT_SIZE + 4);
        drawPanel(graphics,
                x + INFO_X,
                y + INFO_Y - 4,
                x + INFO_X + INFO_WIDTH,
                y + 184);
        // Frames the 9 by 4 player slot block at 104, 198 with the same 4 px margin.
        EtgGuiRenderer.panel(graphics, EtgPanelStyle.CONTENT_MUTED,
                x + 104 - 4,
                y + 198 - 4,
                170,
                82);

        // All 54 empty frames are drawn whatever the number of rows; the row contents are drawn
        // over them in extractRenderState.
        for (int index = 0; index < GRID_COLUMNS * GRID_ROWS; index++) {
            int slotX = x + GRID_X + index % GRID_COLUMNS * SLOT_SIZE;
            int slotY = y + GRID_Y + index / GRID_COLUMNS * SLOT_SIZE;
            drawSlot(graphics, slotX, slotY);
        }
        drawPlayerSlots(graphics, x, y);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        LogisticsStorageTerminalState state = menu.state();
        LogisticsStorageTerminalPage page = state.page();

        // A row index maps to column index % 9 and row index / 9. Index 10, for example, lands at
        // column 1, row 1, which is an offset of (18, 18).
        for (int index = 0; index < page.rows().size(); index++) {
            LogisticsStorageTerminalPage.Row row = page.rows().get(index);
            int slotX = leftPos + GRID_X + index % GRID_COLUMNS * SLOT_SIZE;
            int slotY = topPos + GRID_Y + index / GRID_COLUMNS * SLOT_SIZE;
            // The selected highlight wins over the hover highlight on the same cell.
            if (isSelected(row.stack())) {
                EtgSlotRenderer.slot(graphics, slotX, slotY, EtgGuiTheme.ControlState.SELECTED);
            } else if (insideSlot(mouseX, mouseY, index)) {
                EtgSlotRenderer.slot(graphics, slotX, slotY, EtgGuiTheme.ControlState.HOVERED);
            }
            graphics.item(row.stack(), slotX + 1, slotY + 1);
            String count = compact(row.amounts().available());
            // The count is right-aligned so that it ends 1 px inside the slot's right edge: x =
            // slotX + 17 - text width.
            graphics.text(font, Component.literal(count),
                    slotX + SLOT_SIZE - 1 - font.width(count), slotY + 10, 0xFFFFFFFF, true);
        }

        // The page number is shown one-based, just below the grid at GRID_Y + 108 + 6.
        graphics.text(font, Component.translatable(PREFIX + "page",
                        page.page() + 1, page.pageCount(), page.totalRows()),
                leftPos + GRID_X, topPos + GRID_Y + GRID_ROWS * SLOT_SIZE + 6,
                0xFF5E7B88, false);
        drawInformation(graphics, state, leftPos, topPos);
    }

    /**
     * Writes lines top to bottom, advancing y by 11 to 14 px: network status, matrix count and
     * type usage, then either three help lines or the selected item's name and amounts.
     */
    private void drawInformation(
            GuiGraphicsExtractor graphics,
            LogisticsStorageTerminalState state,
            int screenLeft,
            int screenTop) {
        int x = screenLeft + INFO_X + 8;
        int y = screenTop + INFO_Y;
        EtgGuiRenderer.statusIcon(graphics, state.structureComplete()
                        ? EtgGuiTheme.Status.READY
                        : EtgGuiTheme.Status.BLOCKED,
                screenLeft + INFO_X + INFO_WIDTH - 18, y - 1);
        graphics.text(font, Component.translatable(PREFIX
                        + (state.structureComplete() ? "status_online" : "status_offline")),
                x, y, state.structureComplete() ? 0xFF00A98F : 0xFFD95545, false);
        y += 12;
        graphics.text(font, Component.translatable(PREFIX + "matrices",
                state.storageMatrices()), x, y, 0xFF213A45, false);
        y += 11;
        // The type line turns red when the state reports over capacity.
        graphics.text(font, Component.translatable(PREFIX + "types",
                        state.usedKeyCapacity(), state.keyCapacity()),
                x, y, state.overCapacity() ? 0xFFD95545 : 0xFF213A45, false);
        y += 14;
        LogisticsStorageTerminalPage.Row selected = selectedRow();
        if (selected == null) {
            graphics.text(font, Component.translatable(PREFIX + "selection_help_primary"),
                    x, y, 0xFF5E7B88, false);
            y += 11;
            graphics.text(font, Component.translatable(PREFIX + "selection_help_fill"),
                    x, y, 0xFF5E7B88, false);
            y += 11;
            graphics.text(font, Component.translatable(PREFIX + "selection_help_deposit"),
                    x, y, 0xFF5E7B88, false);
            // Without a selection the help text is all that is shown below the type line.
            return;
        }
        // The name is cut to INFO_WIDTH - 18 = 148 px so it stays clear of the panel edge.
        String name = font.plainSubstrByWidth(selected.stack().getHoverName().getString(), INFO_WIDTH - 18);
        graphics.text(font, Component.literal(name), x, y, 0xFF213A45, false);
        y += 12;
        graphics.text(font, Component.translatable(PREFIX + "available",
                exact(selected.amounts().available())), x, y, 0xFF00A98F, false);
        y += 11;
        graphics.text(font, Component.translatable(PREFIX + "reserved",
                exact(selected.amounts().reserved())), x, y, 0xFF5E7B88, false);
        y += 11;
        graphics.text(font, Component.translatable(PREFIX + "in_transit",
                exact(selected.amounts().inTransit())), x, y, 0xFF5E7B88, false);
    }

    /**
     * Returns the first row with the same item and components, or null when nothing is selected or
     * the item is not on this page.
     */
    private LogisticsStorageTerminalPage.Row selectedRow() {
        if (selectedStack.isEmpty()) return null;
        return menu.state().page().rows().stream()
                .filter(row -> ItemStack.isSameItemSameComponents(row.stack(), selectedStack))
                .findFirst()
                .orElse(null);
    }

    /**
     * Bounds-checked, so -1 from hoveredTerminalIndex or an index past the last row gives null.
     */
    private LogisticsStorageTerminalPage.Row row(int index) {
        return index >= 0 && index < menu.state().page().rows().size()
                ? menu.state().page().rows().get(index)
                : null;
    }

    private boolean isSelected(ItemStack stack) {
        return !selectedStack.isEmpty() && ItemStack.isSameItemSameComponents(stack, selectedStack);
    }

    /**
     * Returns -1 outside the grid. Inside it the offsets are never negative, so the int cast
     * rounds down. For example, mouse at leftPos + 14 + 40, topPos + 52 + 20 gives column 2, row 1
     * and index 11.
     */
    private int hoveredTerminalIndex(double mouseX, double mouseY) {
        if (!insideGrid(mouseX, mouseY)) return -1;
        int column = (int) (mouseX - leftPos - GRID_X) / SLOT_SIZE;
        int row = (int) (mouseY - topPos - GRID_Y) / SLOT_SIZE;
        return row * GRID_COLUMNS + column;
    }

    /**
     * The ranges are half-open, so a point on the right or bottom edge is outside the grid.
     */
    private boolean insideGrid(double mouseX, double mouseY) {
        return mouseX >= leftPos + GRID_X
                && mouseX < leftPos + GRID_X + GRID_COLUMNS * SLOT_SIZE
                && mouseY >= topPos + GRID_Y
                && mouseY < topPos + GRID_Y + GRID_ROWS * SLOT_SIZE;
    }

    /**
     * Uses the same half-open rule as insideGrid, one cell at a time, with integer mouse
     * coordinates.
     */
    private boolean insideSlot(int mouseX, int mouseY, int index) {
        int x = leftPos + GRID_X + index % GRID_COLUMNS * SLOT_SIZE;
        int y = topPos + GRID_Y + index / GRID_COLUMNS * SLOT_SIZE;
        return mouseX >= x && mouseX < x + SLOT_SIZE && mouseY >= y && mouseY < y + SLOT_SIZE;
    }

    private static void drawPanel(
            GuiGraphicsExtractor graphics,
            int left,
            int top,
            int right,
            int bottom) {
        EtgGuiRenderer.panel(graphics, EtgPanelStyle.CONTENT_DARK,
                left, top, right - left, bottom - top);
    }

    private static void drawSlot(GuiGraphicsExtractor graphics, int x, int y) {
        EtgSlotRenderer.slot(graphics, x, y, EtgGuiTheme.ControlState.NORMAL);
    }

    /**
     * Three rows of the main inventory from y 198, then the hotbar at 198 + 58 = 256, which is 4
     * px below the 54 px block.
     */
    private static void drawPlayerSlots(GuiGraphicsExtractor graphics, int left, int top) {
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                drawSlot(graphics, left + 104 + column * SLOT_SIZE, top + 198 + row * SLOT_SIZE);
            }
        }
        for (int column = 0; column < 9; column++) {
            drawSlot(graphics, left + 104 + column * SLOT_SIZE, top + 198 + 58);
        }
    }

    /**
     * Truncates rather than rounds: 1,999 gives "1K", 2,500,000 gives "2M". Negative values are
     * below 1,000 and are returned unchanged.
     */
    private static String compact(long value) {
        if (value < 1_000L) return Long.toString(value);
        if (value < 1_000_000L) return value / 1_000L + "K";
        if (value < 1_000_000_000L) return value / 1_000_000L + "M";
        if (value < 1_000_000_000_000L) return value / 1_000_000_000L + "B";
        return value / 1_000_000_000_000L + "T";
    }

    /**
     * Locale.ROOT grouping uses comma separators, so 1234567 gives "1,234,567".
     */
    private static String exact(long value) {
        return String.format(Locale.ROOT, "%,d", value);
    }
}
