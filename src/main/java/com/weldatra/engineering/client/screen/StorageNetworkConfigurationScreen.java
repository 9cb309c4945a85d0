/*
 * Drives the configuration screen for a storage network host, offering a manager session (network
 * and group pages) or an interface session (network, filter and upgrade pages) depending on the
 * host kind read once from the menu state. Clicks, keys and scrolls change local selection and
 * draft values, and every lasting change is sent to the server as a payload rather than applied
 * here. Each container tick compares the menu's admin view, directory view and editor kind with
 * the last copies shown, adopts server changes, and then recomputes every widget's visibility and
 * enabled state in refreshControls. Widgets are created in init after the panel origin is known,
 * so refreshControls and the edit-box helpers must not rely on widgets before that point.
 */
package com.weldatra.engineering.client.screen;

import com.weldatra.engineering.client.ui.EtgEditBoxRenderer;
import com.weldatra.engineering.client.ui.EtgGuiRenderer;
import com.weldatra.engineering.client.ui.EtgGuiTheme;
import com.weldatra.engineering.client.ui.EtgPanelStyle;
import com.weldatra.engineering.client.ui.EtgSlotRenderer;
import com.weldatra.engineering.client.ui.EtgThemedButton;
import com.weldatra.engineering.logistics.LogisticsNetworkAdminView;
import com.weldatra.engineering.logistics.LogisticsNetworkDirectoryView;
import com.weldatra.engineering.logistics.NetworkSelectionToken;
import com.weldatra.engineering.menu.StorageNetworkConfigurationMenu;
import com.weldatra.engineering.network.StorageInterfaceFilterActionPayload;
import com.weldatra.engineering.network.StorageNetworkAdminActionPayload;
import com.weldatra.engineering.network.StorageNetworkConfigurationActionPayload;
import com.weldatra.engineering.network.StorageNetworkDirectoryQueryV3Payload;
import com.weldatra.engineering.registry.ModItems;
import com.weldatra.engineering.storage.StorageKeyFilter;
import com.weldatra.engineering.storage.StorageNetworkConfigurationState;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * Hit tests and background drawing add leftPos and topPos to layout offsets, while label drawing
 * uses the same offsets directly because labels are drawn relative to the panel origin.
 */
public final class StorageNetworkConfigurationScreen extends AbstractContainerScreen<StorageNetworkConfigurationMenu> {
    /**
     * Translation key prefix shared by every tab, button, hint and label on this screen.
     */
    private static final String PREFIX = "screen.etg_engineering.storage_network_configuration.";
    private static final int IMAGE_WIDTH = 360;
    private static final int IMAGE_HEIGHT = 242;
    /**
     * Directory list geometry: rows start 72 px down, are 9 px tall, and eight of them fit the
     * clickable area tested in insideDirectory.
     */
    private static final int DIRECTORY_X = 12;
    private static final int DIRECTORY_WIDTH = 112;
    private static final int DIRECTORY_ROW_Y = 72;
    private static final int DIRECTORY_ROW_HEIGHT = 9;
    private static final int DETAIL_X = 130;
    private static final int DETAIL_WIDTH = 218;
    /**
     * Top-left of the 3x9 player inventory grid; the hotbar row sits 58 px below it.
     */
    private static final int PLAYER_INV_X = 99;
    private static final int PLAYER_INV_Y = 160;
    /**
     * Tag option list geometry: six visible rows of 9 px, 86 px wide, starting at (46, 92).
     */
    private static final int TAG_OPTION_X = 46;
    private static final int TAG_OPTION_Y = 92;
    private static final int TAG_OPTION_WIDTH = 86;
    private static final int TAG_OPTION_ROW_HEIGHT = 9;
    private static final int TAG_OPTION_VISIBLE_ROWS = 6;
    /**
     * A selected tag too wide for its row pauses 1000 ms at each end and scrolls at 24 px per
     * second in between.
     */
    private static final int TAG_MARQUEE_PAUSE_MILLIS = 1000;
    private static final int TAG_MARQUEE_PIXELS_PER_SECOND = 24;
    /**
     * Fixed at construction; chooses which pages, tabs and widgets exist for the whole session.
     */
    private final boolean managerSession;
    private Page page = Page.NETWORK;
    /**
     * Index into the admin view's group list; it may point past the end, so selectedGroup returns
     * null in that case.
     */
    private int selectedGroupIndex;
    private int groupOffset;
    /**
     * Index into the filter's full rule list, with -1 meaning no rule is selected.
     */
    private int selectedFilterIndex = -1;
    private int filterOffset;
    /**
     * Local copy of the filter editor kind; it can run ahead of the server state until the server
     * echoes the change.
     */
    private StorageKeyFilter.Kind editorKind = StorageKeyFilter.Kind.ITEM;
/**
 * Set when the kind is changed locally, so containerTick does not revert it to the older server
 * value before the echo arrives.
 */
private boolean editorKindPending;

/**
 * Durability draft bounds, kept within 0 to 100 with minimum no greater than maximum.
 */
private int durabilityMinimum = 0;

private int durabilityMaximum = 100;

/**
 * At most one of the two drag flags is true while a slider knob is held.
 */
private boolean draggingDurabilityMinimum;

private boolean draggingDurabilityMaximum;

/**
 * Millisecond deadlines for the two-press delete confirmations; 0 disarms the prompt.
 */
private long deletePromptUntil;

private long filterDeletePromptUntil;
    /**
     * Single-item copy of the stack whose tags are offered in the tag editor.
     */
    private ItemStack tagSource = ItemStack.EMPTY;
    /**
     * Tag ids of tagSource, sorted as strings.
     */
    private List<String> tagOptions = List.of();
    private int tagOptionIndex;
    /**
     * When true, arrow keys and Enter act on the tag list; when false, they act on the selected
     * tag rule.
     */
    private boolean tagSourceFocused = true;
    /**
     * Start time for the marquee of a long selected tag name; reset whenever the selected tag
     * changes.
     */
    private long tagMarqueeStartedAt = System.currentTimeMillis();
    /**
     * Last admin and directory views shown, compared in containerTick to spot updates from the
     * server.
     */
    private LogisticsNetworkAdminView displayedAdmin;
    private LogisticsNetworkDirectoryView displayedDirectory;
    private EditBox searchBox;
    private EditBox networkNameBox;
    private EditBox groupNameBox;
    private EditBox priorityBox;

private EditBox durabilityMinimumBox;

private EditBox durabilityMaximumBox;
    private Button networkTab;
    private Button secondTab;
    private Button upgradeTab;
    private Button previousNetworkButton;
    private Button nextNetworkButton;
    private Button createNetworkButton;
    private Button deleteNetworkButton;
    private Button interfaceDeleteNetworkButton;
    private Button addGroupButton;
    private Button deleteGroupButton;
    private Button applyPriorityButton;
    private Button joinButton;
    private Button leaveButton;
    private Button refreshNetworkButton;
    private Button filterModeButton;
    private Button addExactButton;
    private Button addItemButton;
    private Button addModButton;
    private Button addTagButton;

private Button addDurabilityButton;

private Button filterKindButton;

private Button filterPreviousPageButton;

private Button filterNextPageButton;
    private Button removeRuleButton;
    private Button clearRulesButton;
    private Button tagRemoveRuleButton;
    private Button tagClearRulesButton;
    private Button tagPreviousButton;
    private Button tagNextButton;

    public StorageNetworkConfigurationScreen(
            StorageNetworkConfigurationMenu menu,
            Inventory inventory,
            Component title
    ) {
        // Passes the fixed panel size to the base screen.
        super(menu, inventory, title, IMAGE_WIDTH, IMAGE_HEIGHT);
        managerSession = menu.state().hostKind() == StorageNetworkConfigurationState.HostKind.MANAGER;
        editorKind = menu.state().editorKind();
        // Runs before init, so the edit boxes are still null and only the draft fields are filled;
        // the boxes receive these values once they exist.
        readDurabilityDraftFromState();
        displayedAdmin = menu.adminView();
        displayedDirectory = menu.networkDirectory();
        inventoryLabelX = PLAYER_INV_X;
        // The inventory label sits one text line (12 px) above the inventory grid.
        inventoryLabelY = PLAYER_INV_Y - 12;
    }

    @Override
    protected void init() {
        super.init();
        titleLabelX = 12;
        titleLabelY = 9;
        // The network name and group name boxes share one position; refreshControls shows at most
        // one of them per page.
        searchBox = editBox(16, 54, 104, "search_network");
        networkNameBox = editBox(138, 59, 124, "network_name");
        groupNameBox = editBox(138, 59, 104, "group_name");
        priorityBox = editBox(138, 122, 54, "priority");
        // Priority input is capped at 6 characters instead of the default 64.
        priorityBox.setMaxLength(6);
durabilityMinimumBox = editBox(18, 100, 42, "filter.durability.minimum_hint");
durabilityMaximumBox = editBox(72, 100, 42, "filter.durability.maximum_hint");
// Three characters suffice for the largest bound, 100.
durabilityMinimumBox.setMaxLength(3);
durabilityMaximumBox.setMaxLength(3);

        networkTab = button(12, 27, 104, "tab.network", ignored ->
                setPage(Page.NETWORK));
        // Both the manager groups tab and the interface filter tab lead to the SECONDARY page.
        secondTab = button(122, 27, 104, managerSession ? "tab.groups" : "tab.filter", ignored ->
                setPage(Page.SECONDARY));
        upgradeTab = button(232, 27, 104, "tab.upgrades", ignored -> setPage(Page.UPGRADES));

        // Directory paging: -1 and +1 move a page, 0 re-queries the current page as a refresh.
        previousNetworkButton = button(16, 132, 28, Component.literal("<"), ignored ->
                requestDirectory(-1));
        nextNetworkButton = button(92, 132, 28, Component.literal(">"), ignored ->
                requestDirectory(1));
        refreshNetworkButton = button(48, 132, 40, "refresh", ignored -> requestDirectory(0));

        // Sends the typed name as the value; priority is unused for this action and sent as 0.
        createNetworkButton = button(268, 58, 70, "create_network", ignored ->
                admin(StorageNetworkAdminActionPayload.Action.CREATE_NETWORK,
                        networkNameBox.getValue(), 0));
        // Manager and interface layouts each get their own delete button, but both go through the
        // same two-press confirmation.
        deleteNetworkButton = button(138, 82, 96, "delete_network", ignored ->
                requestDeleteNetwork());
        interfaceDeleteNetworkButton = button(246, 122, 92, "delete_network", ignored ->
                requestDeleteNetwork());
        addGroupButton = button(248, 58, 90, "add_group", ignored ->
                admin(StorageNetworkAdminActionPayload.Action.ADD_GROUP,
                        groupNameBox.getValue(), 0));
        deleteGroupButton = button(284, 122, 54, "delete_group", ignored ->
                deleteSelectedGroup());
        applyPriorityButton = button(198, 122, 82, "apply_priority", ignored ->
                applyGroupPriority());
        joinButton = button(138, 122, 50, "join", ignored -> joinSelectedGroup());
        // Leaving needs no confirmation and sends its request straight away.
        leaveButton = button(192, 122, 50, "leave", ignored -> ClientPacketDistributor.sendToServer(
                StorageNetworkConfigurationActionPayload.leave(menu.containerId)));

        // The label is left empty here and set from the filter mode on every refreshControls call.
        filterModeButton = button(18, 50, 140, Component.empty(), ignored ->
                cycleFilterMode());
        filterModeButton.setTooltip(Tooltip.create(Component.translatable(PREFIX + "filter.mode_hint")));
        addModButton = button(18, 96, 44, "filter.add_mod", ignored ->
                selectFilterKind(StorageKeyFilter.Kind.MOD));
        addTagButton = button(64, 96, 44, "filter.add_tag", ignored ->
                selectFilterKind(StorageKeyFilter.Kind.TAG));
        addDurabilityButton = button(110, 96, 48, "filter.add_durability", ignored ->
                selectFilterKind(StorageKeyFilter.Kind.DURABILITY));
        addExactButton = button(18, 115, 67, "filter.add_exact", ignored ->
                selectFilterKind(StorageKeyFilter.Kind.EXACT));
        addItemButton = button(87, 115, 71, "filter.add_item", ignored ->
                selectFilterKind(StorageKeyFilter.Kind.ITEM));
        filterKindButton = button(18, 70, 140, Component.empty(), ignored ->
                cycleFilterKind());
        filterKindButton.setTooltip(Tooltip.create(Component.translatable(PREFIX + "filter.kind_hint")));
        // Page through the filter slot grid when it has more than one page of 27 slots.
        filterPreviousPageButton = button(172, 133, 20, Component.literal("<"), ignored ->
                changeFilterGridPage(-1));
        filterNextPageButton = button(322, 133, 20, Component.literal(">"), ignored ->
                changeFilterGridPage(1));
        tagPreviousButton = button(136, 91, 20, Component.literal("^"), ignored -> cycleTag(-1));
        tagNextButton = button(136, 111, 20, Component.literal("v"), ignored -> cycleTag(1));
        // The item-style editors use the left remove/clear pair; the tag editor uses the wider
        // pair at the bottom right, since its left column holds the tag source panel.
        removeRuleButton = button(18, 133, 67, "filter.remove", ignored ->
                removeSelectedRule());
        clearRulesButton = button(87, 133, 71, "filter.clear", ignored ->
                filterPassive(StorageInterfaceFilterActionPayload.Action.CLEAR_RULES));
        tagRemoveRuleButton = button(172, 133, 82, "filter.remove", ignored ->
                removeSelectedRule());
        tagClearRulesButton = button(260, 133, 82, "filter.clear", ignored ->
                filterPassive(StorageInterfaceFilterActionPayload.Action.CLEAR_RULES));

        // Asks the server for the current directory page with the current search text, now that
        // searchBox exists.
        requestDirectory(0);
        // Must come after every widget is created, because refreshControls touches all of them.
        refreshControls();
    }

    /**
     * Changing page disarms both delete prompts so a confirmation armed on one page cannot be
     * completed on another; clicking the current tab keeps them armed.
     */
    private void setPage(Page replacement) {
        if (page != replacement) {
            deletePromptUntil = 0L;
            filterDeletePromptUntil = 0L;
        }
        page = replacement;
        refreshControls();
    }

    /**
     * An empty hint suffix yields an empty hint; boxes are 14 px high and default to 64
     * characters, with callers lowering the limit afterwards where needed.
     */
    private EditBox editBox(int x, int y, int width, String hintSuffix) {
        Component hint = hintSuffix.isEmpty()
                ? Component.empty()
                : Component.translatable(PREFIX + hintSuffix);
        EditBox box = new EditBox(font, leftPos + x, topPos + y, width, 14, hint);
        EtgEditBoxRenderer.configure(box);
        box.setMaxLength(64);
        box.setHint(hint);
        addRenderableWidget(box);
        return box;
    }

    /**
     * Convenience overload that turns a key suffix into a translated label.
     */
    private Button button(int x, int y, int width, String suffix, Button.OnPress onPress) {
        return button(x, y, width, Component.translatable(PREFIX + suffix), onPress);
    }

    private Button button(int x, int y, int width, Component label, Button.OnPress onPress) {
        Button button = new EtgThemedButton(leftPos + x, topPos + y, width, 16, label, onPress);
        addRenderableWidget(button);
        return button;
    }

    private Button button(
            int x, int y, int width, String suffix, Button.OnPress onPress, BooleanSupplier selected) {
        Button button = new EtgThemedButton(leftPos + x, topPos + y, width, 16,
                Component.translatable(PREFIX + suffix), onPress, selected);
        addRenderableWidget(button);
        return button;
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // While a local kind change is pending, wait until the server reports the same kind;
        // otherwise adopt any kind the server changed on its own and reload the durability draft
        // for it.
        if (editorKindPending) {
            if (menu.state().editorKind() == editorKind) {
                editorKindPending = false;
            }
        } else if (menu.state().editorKind() != editorKind) {
            editorKind = menu.state().editorKind();
            readDurabilityDraftFromState();
        }
        // A new admin view can reorder or remove groups, so the selection and scroll offset are
        // re-fitted to it.
        if (!displayedAdmin.equals(menu.adminView())) {
            displayedAdmin = menu.adminView();
            retainGroupSelection();
        }
        if (!displayedDirectory.equals(menu.networkDirectory())) {
            displayedDirectory = menu.networkDirectory();
            // The search text is only overwritten when the user is not typing in the box.
            if (!searchBox.isFocused()) {
                searchBox.setValue(displayedDirectory.search());
            }
        }
        refreshControls();
    }

    private void refreshControls() {
        // Recomputes visibility and enabled state of every widget from the page, the session kind
        // and the menu state; called after each local change and every tick.
        boolean networkPage = page == Page.NETWORK;
        networkTab.active = !networkPage;
        secondTab.active = page != Page.SECONDARY;
        upgradeTab.visible = !managerSession;
        upgradeTab.active = page != Page.UPGRADES;
        searchBox.visible = networkPage || managerSession;
        previousNetworkButton.visible = networkPage || managerSession;
        nextNetworkButton.visible = networkPage || managerSession;
        refreshNetworkButton.visible = networkPage || managerSession;
        networkNameBox.visible = managerSession && networkPage;
        createNetworkButton.visible = managerSession && networkPage;
        deleteNetworkButton.visible = managerSession && networkPage;
        // Delete is only enabled while the admin view names a network, that is, a non-blank
        // network name.
        deleteNetworkButton.active = !menu.adminView().networkName().isBlank();
        interfaceDeleteNetworkButton.visible = !managerSession && networkPage;
        interfaceDeleteNetworkButton.active = !menu.adminView().networkName().isBlank();

        groupNameBox.visible = managerSession && !networkPage;
        priorityBox.visible = managerSession && !networkPage;
        addGroupButton.visible = managerSession && !networkPage;
        deleteGroupButton.visible = managerSession && !networkPage;
        applyPriorityButton.visible = managerSession && !networkPage;
        LogisticsNetworkAdminView.GroupRow group = selectedGroup();
        // A group named "default" can never be deleted, and any other group only when it has zero
        // members.
        boolean mutableGroup = group != null && !group.name().equals("default");
        deleteGroupButton.active = mutableGroup && group.memberCount() == 0;
        // Priority can be applied only to a selected group and only when the priority box parses
        // as an integer.
        applyPriorityButton.active = group != null && parsePriority().isPresent();

        joinButton.visible = !managerSession && networkPage;
        leaveButton.visible = !managerSession && networkPage;
        joinButton.active = !menu.adminView().networkName().isBlank() && selectedGroup() != null;
        // Leave is enabled for any membership status except UNBOUND.
        leaveButton.active = menu.state().membershipStatus()
                != StorageNetworkConfigurationState.MembershipStatus.UNBOUND;

        boolean filterPage = !managerSession && page == Page.SECONDARY;
        boolean upgradePage = !managerSession && page == Page.UPGRADES;
        menu.setFilterPageVisible(filterPage);
        menu.setUpgradePageVisible(upgradePage);
durabilityMinimumBox.visible = filterPage && editorKind == StorageKeyFilter.Kind.DURABILITY;
durabilityMaximumBox.visible = durabilityMinimumBox.visible;
// Non-forced sync keeps text the user is typing in a focused durability box.
if (durabilityMinimumBox.visible) {
    updateDurabilityBoxValues(false);
}
        tagPreviousButton.visible = filterPage && editorKind == StorageKeyFilter.Kind.TAG;
        tagNextButton.visible = tagPreviousButton.visible;
        tagPreviousButton.active = !tagOptions.isEmpty();
        tagNextButton.active = !tagOptions.isEmpty();
        filterModeButton.visible = filterPage;
        filterModeButton.active = filterPage;
        StorageKeyFilter.Mode mode = menu.state().filter().mode();
        filterModeButton.setMessage(Component.translatable(PREFIX + "filter.mode_button",
                Component.translatable(PREFIX + "filter.mode." + mode.name().toLowerCase(Locale.ROOT))));
        filterKindButton.visible = filterPage;
        filterKindButton.active = filterPage;
        filterKindButton.setMessage(Component.translatable(PREFIX + "filter.kind_button",
                Component.translatable(PREFIX + "filter.kind." + editorKind.name().toLowerCase(Locale.ROOT))));

        // The 27-slot item grid and its paging exist only for the EXACT, ITEM and MOD editors.
        boolean gridPage = filterPage && itemRuleEditor();
        filterPreviousPageButton.visible = gridPage;
        filterNextPageButton.visible = gridPage;
        filterPreviousPageButton.active = menu.filterGridPage() > 0;
        filterNextPageButton.active = menu.filterGridPage() + 1 < menu.filterGridPageCount();
        addExactButton.visible = false;
        addItemButton.visible = false;
        addModButton.visible = false;
        addTagButton.visible = false;
addDurabilityButton.visible = false;
        boolean tagEditor = filterPage && editorKind == StorageKeyFilter.Kind.TAG;
        removeRuleButton.visible = filterPage && !tagEditor;
        clearRulesButton.visible = filterPage && !tagEditor;
        tagRemoveRuleButton.visible = tagEditor;
        tagClearRulesButton.visible = tagEditor;
        int ruleCount = menu.state().filter().rules().size();
        // Keeps the rule list from scrolling past its end when rules shrink; for example 5 listed
        // rules with 2 visible rows allow offsets 0 to 3.
        filterOffset = Math.clamp(
                filterOffset, 0,
        Math.max(0, menu.selectorRuleIndices().size() - selectorVisibleRows()));
        // A selection that points past the current rule count is dropped, for example after a rule
        // was removed.
        if (selectedFilterIndex >= ruleCount) {
            selectedFilterIndex = -1;
        }
        removeRuleButton.active = selectedFilterIndex >= 0 && selectedFilterIndex < ruleCount;
        clearRulesButton.active = ruleCount > 0;
        tagRemoveRuleButton.active = removeRuleButton.active;
        tagClearRulesButton.active = clearRulesButton.active;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if ((page == Page.NETWORK || managerSession) && insideDirectory(event.x(), event.y())) {
            // Row from the vertical offset inside the list: a click 20 px below the first row
            // gives 20 / 9 = row 2.
            int row = (int) ((event.y() - topPos - DIRECTORY_ROW_Y) / DIRECTORY_ROW_HEIGHT);
            var rows = menu.networkDirectory().rows();
            if (row >= 0 && row < rows.size()) {
                selectNetwork(rows.get(row).token());
                return true;
            }
        }
        // The group list lives on the manager's groups page and on the interface's network page.
        if ((managerSession && page == Page.SECONDARY) || (!managerSession && page == Page.NETWORK)) {
            int row = groupRowAt(event.x(), event.y());
            if (row >= 0) {
                selectedGroupIndex = row;
                LogisticsNetworkAdminView.GroupRow group = selectedGroup();
                if (group != null) {
                    // Selecting a group loads its current priority into the priority box for
                    // editing.
                    priorityBox.setValue(Integer.toString(group.priority()));
                }
                refreshControls();
                return true;
            }
        }
if (!managerSession && page == Page.SECONDARY) {
    // Only the left button grabs a durability knob.
    if (editorKind == StorageKeyFilter.Kind.DURABILITY
            && event.button() == 0
            && durabilitySliderAt(event.x(), event.y())) {
        beginDurabilityDrag(event.x(), event.y());
        return true;
    }

    int playerSlot = playerSlotAt(event.x(), event.y());
    // A shift-click with left or right button on a non-empty player slot either sets the tag
    // source (tag editor, no packet) or asks the server to add a slot-based rule; in the
    // durability editor slotRuleAction gives null, so the click falls through.
    if (event.hasShiftDown() && (event.button() == 0 || event.button() == 1)
            && playerSlot >= 0 && !playerInventoryItem(playerSlot).isEmpty()) {
        if (editorKind == StorageKeyFilter.Kind.TAG) {
            captureTagSource(playerInventoryItem(playerSlot));
            return true;
        }
        StorageInterfaceFilterActionPayload.Action action = slotRuleAction();
        if (action != null) {
            ClientPacketDistributor.sendToServer(
                    StorageInterfaceFilterActionPayload.slot(menu.containerId, action, playerSlot));
            return true;
        }
    }
    // Clicking a tag option selects it and hands key focus back to the tag list, dropping any rule
    // selection and armed delete prompt.
    int tagOption = tagOptionAt(event.x(), event.y());
    if (editorKind == StorageKeyFilter.Kind.TAG && tagOption >= 0) {
            tagSourceFocused = true;
            selectedFilterIndex = -1;
            filterDeletePromptUntil = 0L;
            tagOptionIndex = tagOption;
            restartTagMarquee();
            return true;
    }
    // A click on the tag source slot focuses it and, when an item is carried, captures a copy of
    // that item; the carried stack itself is not moved.
    if (editorKind == StorageKeyFilter.Kind.TAG && tagSourceSlotAt(event.x(), event.y())) {
        tagSourceFocused = true;
        selectedFilterIndex = -1;
        filterDeletePromptUntil = 0L;
        if (!menu.getCarried().isEmpty()) {
            captureTagSource(menu.getCarried());
        }
        return true;
    }
    // On the item grid the clicked slot selects the rule mapped to it by the menu.
    int filterSlot = filterSlotAt(event.x(), event.y());
    if (filterSlot >= 0) {
        selectedFilterIndex = menu.filterRuleIndexForSlot(filterSlot);
        refreshControls();
        // Carrying an item, a left or right click goes to the base screen's slot handling instead
        // of removing anything.
        if (!menu.getCarried().isEmpty() && (event.button() == 0 || event.button() == 1)) {
            return super.mouseClicked(event, doubleClick);
        }
        // An empty-handed click on a slot that holds a rule removes it at once, without the Enter
        // confirmation.
        if (selectedFilterIndex >= 0) {
            removeSelectedRule();
            return true;
        }
    }
    // A click on a rule row selects that rule and moves key focus off the tag source.
    int row = filterRowAt(event.x(), event.y());
    if (row >= 0) {
        selectedFilterIndex = row;
        tagSourceFocused = false;
        filterDeletePromptUntil = 0L;
        // In the durability editor the boxes lose focus and reload the selected rule's bounds, so
        // the sliders show that rule.
        if (editorKind == StorageKeyFilter.Kind.DURABILITY) {
            durabilityMinimumBox.setFocused(false);
            durabilityMaximumBox.setFocused(false);
            readDurabilityDraftFromState();
        }
        refreshControls();
        return true;
    }
}
        // On the upgrades page a shift-click with left or right button on a non-empty player slot
        // asks the server to install that stack as an upgrade.
        if (!managerSession && page == Page.UPGRADES && event.hasShiftDown()
                && (event.button() == 0 || event.button() == 1)) {
            int playerSlot = playerSlotAt(event.x(), event.y());
            if (playerSlot >= 0 && !playerInventoryItem(playerSlot).isEmpty()) {
                ClientPacketDistributor.sendToServer(StorageInterfaceFilterActionPayload.slot(
                        menu.containerId, StorageInterfaceFilterActionPayload.Action.ADD_UPGRADE,
                        playerSlot));
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY) {
        // While a knob is held, every drag event moves it; nothing is sent until release.
        if (draggingDurabilityMinimum || draggingDurabilityMaximum) {
            updateDurabilityFromSlider(event.x());
            return true;
        }
        return super.mouseDragged(event, deltaX, deltaY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Releasing the left button ends the drag and commits the range, so one packet is sent per
        // drag.
        if ((draggingDurabilityMinimum || draggingDurabilityMaximum) && event.button() == 0) {
            draggingDurabilityMinimum = false;
            draggingDurabilityMaximum = false;
            commitDurabilityRule();
            return true;
        }
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (isGroupList(mouseX, mouseY)) {
            scrollGroups(scrollY);
            return true;
        }
// The grid area is 9 columns by 3 rows of 18 px (162 x 54) starting at (172, 58); scrolling it
// pages only when there is more than one page.
if (!managerSession && page == Page.SECONDARY && itemRuleEditor()
        && mouseX >= leftPos + 172 && mouseX < leftPos + 172 + 162
        && mouseY >= topPos + 58 && mouseY < topPos + 112
        && menu.filterGridPageCount() > 1) {
    changeFilterGridPage(scrollY < 0.0 ? 1 : -1);
    return true;
}
        if (!managerSession && page == Page.SECONDARY && editorKind == StorageKeyFilter.Kind.TAG
                && tagOptionListAt(mouseX, mouseY) && !tagOptions.isEmpty()) {
            cycleTag(scrollY < 0.0 ? 1 : -1);
            return true;
        }
        // Scrolling the rule list moves the offset by one row, clamped so the last rule stays at
        // the bottom.
        if (!managerSession && page == Page.SECONDARY
                && mouseX >= leftPos + 172 && mouseX < leftPos + IMAGE_WIDTH - 18
                && mouseY >= topPos + selectorListStartY()
        && mouseY < topPos + selectorListStartY() + selectorVisibleRows() * selectorListRowHeight()) {
            int maximum = Math.max(
            0, menu.selectorRuleIndices().size() - selectorVisibleRows());
            filterOffset = Math.clamp(filterOffset + (scrollY < 0.0 ? 1 : -1), 0, maximum);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * The clickable area is inset 3 px on each side and is exactly eight rows tall.
     */
    private boolean insideDirectory(double mouseX, double mouseY) {
        return mouseX >= leftPos + DIRECTORY_X + 3
                && mouseX < leftPos + DIRECTORY_X + DIRECTORY_WIDTH - 3
                && mouseY >= topPos + DIRECTORY_ROW_Y
                && mouseY < topPos + DIRECTORY_ROW_Y + 8 * DIRECTORY_ROW_HEIGHT;
    }

    /**
     * Rows are 10 px; the scroll offset is added, so with offset 1 a click 25 px into the list
     * gives row 1 + 2 = 3, or -1 if no such group exists.
     */
    private int groupRowAt(double mouseX, double mouseY) {
        int y = groupListStartY();
        int visible = groupListVisibleRows();
        if (mouseX < leftPos + DETAIL_X + 8 || mouseX >= leftPos + DETAIL_X + DETAIL_WIDTH - 8
                || mouseY < topPos + y || mouseY >= topPos + y + visible * 10) {
            return -1;
        }
        int row = groupOffset + (int) ((mouseY - topPos - y) / 10.0);
        return row < menu.adminView().groups().size() ? row : -1;
    }

    /**
     * Same bounds as groupRowAt but without requiring a group under the cursor, so scrolling works
     * over empty rows too.
     */
    private boolean isGroupList(double mouseX, double mouseY) {
        if (!((managerSession && page == Page.SECONDARY) || (!managerSession && page == Page.NETWORK))) {
            return false;
        }
        int y = groupListStartY();
        return mouseX >= leftPos + DETAIL_X + 8 && mouseX < leftPos + DETAIL_X + DETAIL_WIDTH - 8
                && mouseY >= topPos + y && mouseY < topPos + y + groupListVisibleRows() * 10;
    }

    /**
     * The offset stops where the last group fills the bottom visible row, and is 0 when all groups
     * fit.
     */
    private void scrollGroups(double scrollY) {
        int maximum = Math.max(0, menu.adminView().groups().size() - groupListVisibleRows());
        groupOffset = Math.clamp(groupOffset + (scrollY < 0.0 ? 1 : -1), 0, maximum);
    }

    /**
     * Manager lists start higher and show four rows; the interface network page shows three below
     * its extra labels.
     */
    private int groupListStartY() {
        return managerSession ? 78 : 89;
    }

    private int groupListVisibleRows() {
        return managerSession ? 4 : 3;
    }

    /**
     * Maps a click to a rule index through the menu's selector list; for example offset 1 and the
     * second visible row give list position 2, whose stored rule index is returned.
     */
    private int filterRowAt(double mouseX, double mouseY) {
        if (mouseX < leftPos + 172 || mouseX >= leftPos + IMAGE_WIDTH - 18
    || mouseY < topPos + selectorListStartY()
            || mouseY >= topPos + selectorListStartY() + selectorVisibleRows() * selectorListRowHeight()) {
            return -1;
        }
        int visible = (int) ((mouseY - topPos - selectorListStartY()) / selectorListRowHeight());
        int listIndex = filterOffset + visible;
        List<Integer> selectorIndices = menu.selectorRuleIndices();
        return listIndex < selectorIndices.size() ? selectorIndices.get(listIndex) : -1;
    }

    /**
     * Returns an absolute slot number across grid pages of 27, or -1 outside the slots drawn for
     * the current page.
     */
    private int filterSlotAt(double mouseX, double mouseY) {
        if (!itemRuleEditor()) {
            return -1;
        }
        int localX = (int) mouseX - leftPos - 172;
        int localY = (int) mouseY - topPos - 58;
        // Rows drawn on a page are min(3, ceil(remaining / 9)); with capacity 40 on page 1, 13
        // slots remain, giving (13 + 8) / 9 = 2 rows.
        int remaining = menu.filterSlotCapacity() - menu.filterGridPage() * 27;
        int visibleRows = Math.min(3,
        Math.max(0, (remaining + 8) / 9));
        if (localX < 0 || localX >= 162
                || localY < 0 || localY >= visibleRows * 18) {
            return -1;
        }
        int column = localX / 18;
        int row = localY / 18;
        int cellX = localX % 18;
        int cellY = localY % 18;
        if (cellX >= 18 || cellY >= 18) {
            return -1;
        }
        // On page 1, row 1 column 5 gives 27 + 9 + 5 = 41, which is past a capacity of 40 and so
        // returns -1.
        int slot = menu.filterGridPage() * 27
                + row * 9 + column;
        return slot < menu.filterSlotCapacity() ? slot : -1;
    }

    /**
     * Returns a player inventory index: the three main rows give 9 to 35, and the hotbar, 4 px
     * below them, gives 0 to 8.
     */
    private int playerSlotAt(double mouseX, double mouseY) {
        int localX = (int) mouseX - leftPos - PLAYER_INV_X;
        int localY = (int) mouseY - topPos - PLAYER_INV_Y;
        if (localX < 0 || localX >= 9 * 18) {
            return -1;
        }
        int column = localX / 18;
        int cellX = localX % 18;
        if (cellX >= 18) {
            return -1;
        }
        if (localY >= 0 && localY < 3 * 18) {
            int row = localY / 18;
            int cellY = localY % 18;
            return cellY < 18 ? 9 + row * 9 + column : -1;
        }
        // For example localY 60 falls in 58 to 75, the hotbar band, so the column alone is the
        // index.
        if (localY >= 3 * 18 + 4 && localY < 3 * 18 + 4 + 18) {
            return column;
        }
        return -1;
    }

    /**
     * Indices outside 0 to 35 give an empty stack; inventory slot 3 reads menu slot 30 and
     * inventory slot 12 reads menu slot 3.
     */
    private ItemStack playerInventoryItem(int inventorySlot) {
        if (inventorySlot < 0 || inventorySlot >= 36) {
            return ItemStack.EMPTY;
        }
        // The menu lists the 27 main-inventory slots first, then the hotbar.
        int menuSlot = inventorySlot < 9
                ? 27 + inventorySlot
                : inventorySlot - 9;
        return menu.getSlot(menuSlot).getItem();
    }

    /**
     * Asks the server to select the clicked network while staying on the current directory page
     * and search, then resets the group list to its top for the new network's groups.
     */
    private void selectNetwork(NetworkSelectionToken token) {
        ClientPacketDistributor.sendToServer(new StorageNetworkDirectoryQueryV3Payload(
                menu.containerId, searchBox.getValue(), menu.networkDirectory().pageIndex(),
                Optional.of(token)));
        selectedGroupIndex = 0;
        groupOffset = 0;
    }

    /**
     * Clamps the target page to the known page range, which is just page 0 when there are no
     * pages, and sends an empty search if the box has not been created yet.
     */
    private void requestDirectory(int pageDelta) {
        int pageIndex = Math.clamp(menu.networkDirectory().pageIndex() + pageDelta,
                0, Math.max(0, menu.networkDirectory().totalPages() - 1));
        ClientPacketDistributor.sendToServer(new StorageNetworkDirectoryQueryV3Payload(
                menu.containerId, searchBox == null ? "" : searchBox.getValue(),
                pageIndex, Optional.empty()));
    }

    /**
     * All manager actions share one payload carrying a text value and a priority, which callers
     * fill or zero as the action needs.
     */
    private void admin(StorageNetworkAdminActionPayload.Action action, String value, int priority) {
        ClientPacketDistributor.sendToServer(new StorageNetworkAdminActionPayload(
                menu.containerId, action, value, priority));
    }

    private void deleteSelectedGroup() {
        LogisticsNetworkAdminView.GroupRow group = selectedGroup();
        if (group != null) {
            admin(StorageNetworkAdminActionPayload.Action.DELETE_GROUP, group.name(), 0);
        }
    }

    private void applyGroupPriority() {
        LogisticsNetworkAdminView.GroupRow group = selectedGroup();
        Optional<Integer> priority = parsePriority();
        if (group != null && priority.isPresent()) {
            admin(StorageNetworkAdminActionPayload.Action.SET_GROUP_PRIORITY,
                    group.name(), priority.orElseThrow());
        }
    }

    /**
     * Leading and trailing spaces are stripped, so " 12 " parses to 12, while text such as "1e3"
     * gives an empty result.
     */
    private Optional<Integer> parsePriority() {
        try {
            return Optional.of(Integer.parseInt(priorityBox.getValue().strip()));
        } catch (NumberFormatException ignored) {
            return Optional.empty();
        }
    }

    /**
     * Joining needs both a selected group and a named network; the request carries only the group
     * name.
     */
    private void joinSelectedGroup() {
        LogisticsNetworkAdminView.GroupRow group = selectedGroup();
        if (group == null || menu.adminView().networkName().isBlank()) {
            return;
        }
        ClientPacketDistributor.sendToServer(new StorageNetworkConfigurationActionPayload(
                menu.containerId,
                StorageNetworkConfigurationActionPayload.Action.APPLY,
                group.name()));
    }

    /**
     * Returns null when the list is empty or the index is past its end.
     */
    private LogisticsNetworkAdminView.GroupRow selectedGroup() {
        List<LogisticsNetworkAdminView.GroupRow> groups = menu.adminView().groups();
        return selectedGroupIndex >= 0 && selectedGroupIndex < groups.size()
                ? groups.get(selectedGroupIndex)
                : null;
    }

    /**
     * Re-fits the group selection to a freshly received admin view; with no groups both index and
     * offset go back to 0.
     */
    private void retainGroupSelection() {
        List<LogisticsNetworkAdminView.GroupRow> groups = menu.adminView().groups();
        if (groups.isEmpty()) {
            selectedGroupIndex = 0;
            groupOffset = 0;
            return;
        }
        // In an interface session the selection follows the group the server reports the interface
        // is in, when that group is listed.
        if (!managerSession) {
            for (int index = 0; index < groups.size(); index++) {
                if (groups.get(index).name().equals(menu.state().group())) {
                    selectedGroupIndex = index;
                    break;
                }
            }
        }
        selectedGroupIndex = Math.clamp(selectedGroupIndex, 0, groups.size() - 1);
        int visible = groupListVisibleRows();
        // Scrolls just enough to keep the selection visible; with 6 groups, 3 rows and selection 4
        // at offset 0, the offset becomes 2.
        if (selectedGroupIndex < groupOffset) {
            groupOffset = selectedGroupIndex;
        } else if (selectedGroupIndex >= groupOffset + visible) {
            groupOffset = selectedGroupIndex - visible + 1;
        }
        groupOffset = Math.clamp(groupOffset, 0, Math.max(0, groups.size() - visible));
        // The priority box is left alone while the user is editing it.
        if (!priorityBox.isFocused()) {
            priorityBox.setValue(Integer.toString(groups.get(selectedGroupIndex).priority()));
        }
    }

    private void filterPassive(StorageInterfaceFilterActionPayload.Action action) {
        ClientPacketDistributor.sendToServer(StorageInterfaceFilterActionPayload.passive(menu.containerId, action));
    }

    /**
     * TAG and DURABILITY rules cannot be made from an inventory slot, so null tells callers to
     * handle the click another way.
     */
    private StorageInterfaceFilterActionPayload.Action slotRuleAction() {
        return switch (editorKind) {
            case ITEM -> StorageInterfaceFilterActionPayload.Action.ADD_SLOT_ITEM;
            case MOD -> StorageInterfaceFilterActionPayload.Action.ADD_SLOT_MOD;
            case EXACT -> StorageInterfaceFilterActionPayload.Action.ADD_SLOT_EXACT;
            case TAG, DURABILITY -> null;
        };
    }

    /**
     * Advances through a fixed order that wraps, so DURABILITY at position 4 goes to (4 + 1) % 5 =
     * 0, EXACT; a kind not in the list counts as position 0.
     */
    private void cycleFilterKind() {
StorageKeyFilter.Kind[] kinds = {
        StorageKeyFilter.Kind.EXACT,
        StorageKeyFilter.Kind.ITEM,
        StorageKeyFilter.Kind.MOD,
        StorageKeyFilter.Kind.TAG,
        StorageKeyFilter.Kind.DURABILITY
};
        int current = 0;
        for (int index = 0; index < kinds.length; index++) {
            if (kinds[index] == editorKind) {
                current = index;
                break;
            }
        }
        selectFilterKind(kinds[(current + 1) % kinds.length]);
    }

    /**
     * Applies the kind locally and in the menu at once, marks it pending until the server echoes
     * it, and returns the grid to its first page.
     */
    private void selectFilterKind(StorageKeyFilter.Kind kind) {
        editorKind = kind;
        editorKindPending = true;
        tagSourceFocused = kind == StorageKeyFilter.Kind.TAG;
        menu.setClientEditorKind(kind);
        menu.setFilterGridPage(0);
        ClientPacketDistributor.sendToServer(StorageInterfaceFilterActionPayload.selector(
                menu.containerId, StorageInterfaceFilterActionPayload.Action.SET_EDITOR_KIND,
                kind.name()));
        // Clearing the rule selection first makes readDurabilityDraftFromState take the first
        // durability rule rather than the old selection.
        selectedFilterIndex = -1;
if (kind != StorageKeyFilter.Kind.DURABILITY) {
    durabilityMinimumBox.setFocused(false);
    durabilityMaximumBox.setFocused(false);
}
        // Entering the tag editor while holding an item uses that item as the tag source straight
        // away.
        if (kind == StorageKeyFilter.Kind.TAG && !menu.getCarried().isEmpty()) {
            captureTagSource(menu.getCarried());
        } else if (kind == StorageKeyFilter.Kind.DURABILITY) {
readDurabilityDraftFromState();
        }
        refreshControls();
    }

    /**
     * Does nothing when the clamped page equals the current one, so no packet is sent at either
     * end.
     */
    private void changeFilterGridPage(int delta) {
        int next = Math.clamp(menu.filterGridPage() + delta, 0, menu.filterGridPageCount() - 1);
        if (next == menu.filterGridPage()) {
            return;
        }
        menu.setFilterGridPage(next);
        ClientPacketDistributor.sendToServer(StorageInterfaceFilterActionPayload.slot(
                menu.containerId, StorageInterfaceFilterActionPayload.Action.SET_GRID_PAGE, next));
        refreshControls();
    }

    /**
     * Keeps its own one-item copy of the source, resets to the first tag, and restarts the
     * marquee.
     */
    private void captureTagSource(ItemStack source) {
        tagSource = source == null || source.isEmpty() ? ItemStack.EMPTY : source.copyWithCount(1);
        tagSourceFocused = true;
        selectedFilterIndex = -1;
        filterDeletePromptUntil = 0L;
        tagOptionIndex = 0;
        updateTagOptions();
        restartTagMarquee();
    }

    /**
     * Reads the item's tags from its built-in registry holder as id strings sorted alphabetically,
     * and keeps the index inside the new list.
     */
    private void updateTagOptions() {
        tagOptions = tagSource.isEmpty()
                ? List.of()
                : tagSource.getItem().builtInRegistryHolder().tags()
                        .map(tag -> tag.location().toString())
                        .sorted()
                        .toList();
        tagOptionIndex = Math.clamp(tagOptionIndex, 0, Math.max(0, tagOptions.size() - 1));
    }

    /**
     * True for the editors whose rules come from items in grid slots.
     */
    private boolean itemRuleEditor() {
        return editorKind == StorageKeyFilter.Kind.EXACT
                || editorKind == StorageKeyFilter.Kind.ITEM
                || editorKind == StorageKeyFilter.Kind.MOD;
    }

/**
 * Item and durability editors place a 2-row list with 12 px rows below the grid at y 116; the tag
 * editor uses 4 rows of 16 px from y 68.
 */
private int selectorListStartY() {
    return itemRuleEditor() || editorKind == StorageKeyFilter.Kind.DURABILITY ? 116 : 68;
}

private int selectorListRowHeight() {
    return itemRuleEditor() || editorKind == StorageKeyFilter.Kind.DURABILITY ? 12 : 16;
}

private int selectorVisibleRows() {
    return itemRuleEditor() || editorKind == StorageKeyFilter.Kind.DURABILITY ? 2 : 4;
}

    /**
     * Wraps both ways; at index 0 of 5 options a step of -1 lands on 4.
     */
    private void cycleTag(int delta) {
        if (!tagOptions.isEmpty()) {
            tagOptionIndex = Math.floorMod(tagOptionIndex + delta, tagOptions.size());
            restartTagMarquee();
        }
    }

    private void restartTagMarquee() {
        tagMarqueeStartedAt = System.currentTimeMillis();
    }

    /**
     * For a tag 110 px wide, overflow is 110 - 86 + 4 = 28 px and travel is round(28000 / 24) =
     * 1167 ms, so a cycle lasts 2000 + 2334 ms; 1500 ms in, the tag is 500 ms into its scroll and
     * shifted round(28 * 500 / 1167) = 12 px.
     */
    private int tagMarqueeOffset(String tag) {
        int overflow = Math.max(0, font.width(tag) - TAG_OPTION_WIDTH + 4);
        if (overflow == 0) {
            return 0;
        }
        long travelMillis = Math.max(1L,
                Math.round(overflow * 1000.0 / TAG_MARQUEE_PIXELS_PER_SECOND));
        long elapsed = Math.max(0L, System.currentTimeMillis() - tagMarqueeStartedAt);
        long cycleMillis = 2L * TAG_MARQUEE_PAUSE_MILLIS + 2L * travelMillis;
        long phase = elapsed % cycleMillis;
        if (phase < TAG_MARQUEE_PAUSE_MILLIS) {
            return 0;
        }
        phase -= TAG_MARQUEE_PAUSE_MILLIS;
        if (phase < travelMillis) {
            return (int) Math.round(overflow * ((double) phase / travelMillis));
        }
        phase -= travelMillis;
        if (phase < TAG_MARQUEE_PAUSE_MILLIS) {
            return overflow;
        }
        phase -= TAG_MARQUEE_PAUSE_MILLIS;
        return overflow - (int) Math.round(overflow * ((double) phase / travelMillis));
    }

    /**
     * Keeps the selected tag near the fourth visible row; with 10 options and index 8 the window
     * starts at clamp(5, 0, 4) = 4 and shows options 4 to 9.
     */
    private int tagOptionWindowStart() {
        return Math.clamp(tagOptionIndex - 3, 0, Math.max(0, tagOptions.size() - TAG_OPTION_VISIBLE_ROWS));
    }

/**
 * With nothing selected, moving down picks the first listed rule and moving up picks the last; the
 * scroll offset then follows the new selection.
 */
private void moveSelectorSelection(int delta) {
    filterDeletePromptUntil = 0L;
    List<Integer> selectorIndices = menu.selectorRuleIndices();
    if (selectorIndices.isEmpty()) {
        selectedFilterIndex = -1;
        return;
    }
    int position = selectorIndices.indexOf(selectedFilterIndex);
    if (position < 0) {
        position = delta < 0 ? selectorIndices.size() : -1;
    }
    int next = Math.clamp(position + delta, 0, selectorIndices.size() - 1);
    selectedFilterIndex = selectorIndices.get(next);
    if (next < filterOffset) {
        filterOffset = next;
    } else if (next >= filterOffset + selectorVisibleRows()) {
        filterOffset = next - selectorVisibleRows() + 1;
    }
    // In the durability editor the draft switches to the newly selected rule's bounds.
    if (editorKind == StorageKeyFilter.Kind.DURABILITY) {
        readDurabilityDraftFromState();
    }
}

/**
 * Tab hands key focus between the tag list and the tag rules; going to the rules selects the first
 * rule because the selection was cleared while the tag list had focus.
 */
private void toggleTagRuleFocus() {
    tagSourceFocused = !tagSourceFocused;
    filterDeletePromptUntil = 0L;
    if (tagSourceFocused) {
        selectedFilterIndex = -1;
    } else {
        moveSelectorSelection(1);
    }
}

/**
 * Starts from the full 0 to 100 range, then reads the selected rule if the index is valid,
 * otherwise the first durability rule in the list; a selected rule of another kind leaves the
 * defaults.
 */
private void readDurabilityDraftFromState() {
    durabilityMinimum = 0;
    durabilityMaximum = 100;
    List<StorageKeyFilter.Rule> rules = menu.state().filter().rules();
    List<StorageKeyFilter.Rule> candidates = selectedFilterIndex >= 0 && selectedFilterIndex < rules.size()
            ? List.of(rules.get(selectedFilterIndex)) : rules;
    for (StorageKeyFilter.Rule rule : candidates) {
        if (rule.kind() != StorageKeyFilter.Kind.DURABILITY) {
            continue;
        }
        // Selectors have the form "min-max"; the limit -1 keeps empty parts, so "10-" still splits
        // in two, but "-5-20" splits in three and is skipped.
        String[] bounds = rule.selector().split("-", -1);
        if (bounds.length == 2) {
            try {
                // If only the second bound fails to parse, the first stays applied, so "10-" gives
                // 10 to 100; reversed bounds such as "80-20" become 20 to 80.
                durabilityMinimum = Math.clamp(Integer.parseInt(bounds[0]), 0, 100);
                durabilityMaximum = Math.clamp(Integer.parseInt(bounds[1]), 0, 100);
                if (durabilityMinimum > durabilityMaximum) {
                    int swap = durabilityMinimum;
                    durabilityMinimum = durabilityMaximum;
                    durabilityMaximum = swap;
                }
            } catch (NumberFormatException ignored) {
                // Unparsable bounds are ignored.
            }
        }
        // Only the first durability rule found is used.
        break;
    }
    updateDurabilityBoxValues(true);
}

/**
 * Does nothing before the boxes exist; with force set, focused boxes are overwritten too.
 */
private void updateDurabilityBoxValues(boolean force) {
    if (durabilityMinimumBox == null || durabilityMaximumBox == null) {
        return;
    }
    if (force || !durabilityMinimumBox.isFocused()) {
        durabilityMinimumBox.setValue(Integer.toString(durabilityMinimum));
    }
    if (force || !durabilityMaximumBox.isFocused()) {
        durabilityMaximumBox.setValue(Integer.toString(durabilityMaximum));
    }
}

/**
 * Reads the bounds from the boxes, not the draft fields, so slider changes reach the server only
 * because updateDurabilityFromSlider force-writes them into the boxes first.
 */
private boolean commitDurabilityRule() {
    Optional<Integer> minimum = parseDurabilityBound(durabilityMinimumBox);
    Optional<Integer> maximum = parseDurabilityBound(durabilityMaximumBox);
    // Blank or non-numeric input sends nothing and returns false, which lets Enter fall through to
    // the next action.
    if (minimum.isEmpty() || maximum.isEmpty()) {
        return false;
    }
    durabilityMinimum = minimum.orElseThrow();
    durabilityMaximum = maximum.orElseThrow();
    if (durabilityMinimum > durabilityMaximum) {
        int swap = durabilityMinimum;
        durabilityMinimum = durabilityMaximum;
        durabilityMaximum = swap;
    }
    updateDurabilityBoxValues(true);
    // Sends "min-max" with the selected rule index, which is -1 when no rule is selected.
    ClientPacketDistributor.sendToServer(StorageInterfaceFilterActionPayload.selector(
            menu.containerId, StorageInterfaceFilterActionPayload.Action.SET_DURABILITY,
            durabilityMinimum + "-" + durabilityMaximum, selectedFilterIndex));
    return true;
}

/**
 * Clamps parsed values, so "150" gives 100, while "abc" or a blank box gives an empty result.
 */
private Optional<Integer> parseDurabilityBound(EditBox box) {
    if (box == null || box.getValue().isBlank()) {
        return Optional.empty();
    }
    try {
        return Optional.of(Math.clamp(Integer.parseInt(box.getValue().strip()), 0, 100));
    } catch (NumberFormatException ignored) {
        return Optional.empty();
    }
}

/**
 * The hit area is 170 by 24 px around the slider track drawn at y 80.
 */
private boolean durabilitySliderAt(double mouseX, double mouseY) {
    return mouseX >= leftPos + 172 && mouseX < leftPos + 342
            && mouseY >= topPos + 70 && mouseY < topPos + 94;
}

/**
 * Grabs the nearer knob, with ties going to the minimum, then moves it to the click at once; the
 * 169 px track maps 0 to 100, so a minimum of 20 sits round(33.8) = 34 px in.
 */
private void beginDurabilityDrag(double mouseX, double mouseY) {
    int minimumX = leftPos + 172 + (int) Math.round(durabilityMinimum * 169.0 / 100.0);
    int maximumX = leftPos + 172 + (int) Math.round(durabilityMaximum * 169.0 / 100.0);
    draggingDurabilityMinimum = Math.abs(mouseX - minimumX) <= Math.abs(mouseX - maximumX);
    draggingDurabilityMaximum = !draggingDurabilityMinimum;
    updateDurabilityFromSlider(mouseX);
}

/**
 * A cursor 84.5 px along the track gives round(50.0) = 50; the moved knob cannot pass the other
 * one.
 */
private void updateDurabilityFromSlider(double mouseX) {
    int value = Math.clamp((int) Math.round((mouseX - (leftPos + 172)) / 169.0 * 100.0), 0, 100);
    if (draggingDurabilityMinimum) {
        durabilityMinimum = Math.min(value, durabilityMaximum);
    } else if (draggingDurabilityMaximum) {
        durabilityMaximum = Math.max(value, durabilityMinimum);
    }
    updateDurabilityBoxValues(true);
}

    /**
     * The 18 px tag source slot, drawn at (24, 111).
     */
    private boolean tagSourceSlotAt(double mouseX, double mouseY) {
        return mouseX >= leftPos + 24 && mouseX < leftPos + 42
                && mouseY >= topPos + 111 && mouseY < topPos + 129;
    }

    private boolean tagOptionListAt(double mouseX, double mouseY) {
        return mouseX >= leftPos + TAG_OPTION_X && mouseX < leftPos + TAG_OPTION_X + TAG_OPTION_WIDTH
                && mouseY >= topPos + TAG_OPTION_Y
                && mouseY < topPos + TAG_OPTION_Y + TAG_OPTION_VISIBLE_ROWS * TAG_OPTION_ROW_HEIGHT;
    }

    /**
     * Adds the clicked row to the window start; with the window at 4, a click 20 px into the list
     * gives row 2 and option 6.
     */
    private int tagOptionAt(double mouseX, double mouseY) {
        if (!tagOptionListAt(mouseX, mouseY)) {
            return -1;
        }
        int option = tagOptionWindowStart()
                + (int) ((mouseY - topPos - TAG_OPTION_Y) / TAG_OPTION_ROW_HEIGHT);
        return option < tagOptions.size() ? option : -1;
    }

    /**
     * The server cycles the mode; the button label follows once the menu state changes.
     */
    private void cycleFilterMode() {
        ClientPacketDistributor.sendToServer(
                StorageInterfaceFilterActionPayload.passive(menu.containerId,
                        StorageInterfaceFilterActionPayload.Action.CYCLE_MODE));
    }

    /**
     * Used to add the selected tag as a rule.
     */
    private void sendSelector(
            StorageInterfaceFilterActionPayload.Action action, String selector) {
        ClientPacketDistributor.sendToServer(StorageInterfaceFilterActionPayload.selector(
                menu.containerId, action, selector));
    }

    /**
     * The first press arms a 1.8 s window and shows the prompt; a second press inside it sends the
     * delete and disarms.
     */
    private void requestDeleteNetwork() {
        long now = System.currentTimeMillis();
        if (now <= deletePromptUntil) {
            deletePromptUntil = 0L;
            admin(StorageNetworkAdminActionPayload.Action.DELETE_NETWORK, "", 0);
        } else {
            deletePromptUntil = now + 1_800L;
        }
    }

@Override
public boolean keyPressed(KeyEvent event) {
    // While a text box can take input it keeps every key but Escape and Enter, so the inventory
    // key and the hotbar digits do not close the screen or move items while the user types.
    if (getFocused() instanceof EditBox box && box.canConsumeInput() && event.key() != GLFW.GLFW_KEY_ESCAPE
            && event.key() != GLFW.GLFW_KEY_ENTER && event.key() != GLFW.GLFW_KEY_KP_ENTER) {
        box.keyPressed(event);
        return true;
    }
    // Custom keys apply only to the interface filter page; all other pages use the base screen's
    // handling.
    if (managerSession || page != Page.SECONDARY) {
        return super.keyPressed(event);
    }
    int key = event.key();
    boolean enter = key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER;
    boolean vertical = key == GLFW.GLFW_KEY_UP || key == GLFW.GLFW_KEY_DOWN;

    if (editorKind == StorageKeyFilter.Kind.TAG && key == GLFW.GLFW_KEY_TAB) {
        toggleTagRuleFocus();
        return true;
    }
    // Up and Down cycle tags when the tag list has focus, and otherwise move the rule selection in
    // the tag editor or in the durability editor while neither box has focus.
    if (vertical) {
        if (editorKind == StorageKeyFilter.Kind.TAG && tagSourceFocused) {
            cycleTag(key == GLFW.GLFW_KEY_UP ? -1 : 1);
            return true;
        }
        if (editorKind == StorageKeyFilter.Kind.TAG
        || (editorKind == StorageKeyFilter.Kind.DURABILITY
                && !durabilityMinimumBox.isFocused() && !durabilityMaximumBox.isFocused())) {
            moveSelectorSelection(key == GLFW.GLFW_KEY_UP ? -1 : 1);
            return true;
        }
        return super.keyPressed(event);
    }
    if (!enter) {
        return super.keyPressed(event);
    }
    // With a durability box focused, Enter commits the boxes and is consumed even when their text
    // fails to parse.
    if (editorKind == StorageKeyFilter.Kind.DURABILITY
    && (durabilityMinimumBox.isFocused() || durabilityMaximumBox.isFocused())) {
commitDurabilityRule();
return true;
    }
// With no rule selected, Enter in the durability editor adds a rule from the boxes; if they do not
// parse, it falls through.
if (editorKind == StorageKeyFilter.Kind.DURABILITY && selectedFilterIndex < 0
        && commitDurabilityRule()) {
    return true;
}
    // With a rule selected, the first Enter arms a 1.5 s prompt and a second Enter inside it
    // removes the rule.
    if (selectedFilterIndex >= 0) {
        long now = System.currentTimeMillis();
        if (now <= filterDeletePromptUntil) {
            removeSelectedRule();
            filterDeletePromptUntil = 0L;
        } else {
            filterDeletePromptUntil = now + 1_500L;
        }
        return true;
    }
    // With the tag list focused, Enter asks the server to add the highlighted tag as a rule.
    if (editorKind == StorageKeyFilter.Kind.TAG && tagSourceFocused && !tagOptions.isEmpty()) {
        sendSelector(StorageInterfaceFilterActionPayload.Action.ADD_TAG, tagOptions.get(tagOptionIndex));
        return true;
    }
    return super.keyPressed(event);
}

    /**
     * Clears the selection after sending so a later request cannot reuse an index that the removal
     * has shifted.
     */
    private void removeSelectedRule() {
        if (selectedFilterIndex >= 0) {
            ClientPacketDistributor.sendToServer(StorageInterfaceFilterActionPayload.remove(
                    menu.containerId, selectedFilterIndex));
            selectedFilterIndex = -1;
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        int x = leftPos;
        int y = topPos;

        EtgGuiRenderer.panel(graphics, EtgPanelStyle.FRAME_DARK, x, y, imageWidth, imageHeight);
        EtgGuiRenderer.panel(graphics, EtgPanelStyle.HEADER_CRYSTAL, x + 8, y + 5, imageWidth - 16, 17);
        EtgGuiRenderer.panel(graphics, EtgPanelStyle.CONTENT_DARK, x + 8, y + 23, imageWidth - 16, 130);

        if (page == Page.NETWORK || managerSession) {
            EtgGuiRenderer.panel(graphics, EtgPanelStyle.CONTENT_MUTED,
                    x + DIRECTORY_X, y + DIRECTORY_ROW_Y - 24, DIRECTORY_WIDTH, 101);
            EtgEditBoxRenderer.field(graphics, searchBox);
        }
        // On the interface filter page the detail panel widens to 336 px so it spans both columns.
        EtgGuiRenderer.panel(graphics, EtgPanelStyle.CONTENT_MUTED,
                x + ((page == Page.SECONDARY && !managerSession) ? 12 : DETAIL_X), y + 48,
                (page == Page.SECONDARY && !managerSession) ? 336 : DETAIL_WIDTH, 101);
        if (networkNameBox.visible) {
            EtgEditBoxRenderer.field(graphics, networkNameBox);
        }
        if (groupNameBox.visible) {
            EtgEditBoxRenderer.field(graphics, groupNameBox);
        }
        if (priorityBox.visible) {
            EtgEditBoxRenderer.field(graphics, priorityBox);
        }
if (durabilityMinimumBox.visible) {
    EtgEditBoxRenderer.field(graphics, durabilityMinimumBox);
    EtgEditBoxRenderer.field(graphics, durabilityMaximumBox);
    drawDurabilitySliders(graphics);
}
        if (!managerSession && page == Page.SECONDARY) {
            if (itemRuleEditor()) {
                // Uses the same row formula as filterSlotAt, so the drawn slots match the
                // clickable ones.
                int remaining = menu.filterSlotCapacity() - menu.filterGridPage() * 27;
                int rows = Math.min(3,
                Math.max(0, (remaining + 8) / 9));
                EtgSlotRenderer.grid(graphics, x + 172, y + 58,
        9, rows, EtgGuiTheme.ControlState.NORMAL);
            }
            if (editorKind == StorageKeyFilter.Kind.TAG) {
                EtgGuiRenderer.panel(graphics, EtgPanelStyle.CONTENT_MUTED, x + 18, y + 90, 140, 59);
                EtgSlotRenderer.slot(graphics, x + 24, y + 111, tagSourceFocused
                        ? EtgGuiTheme.ControlState.SELECTED
                        : EtgGuiTheme.ControlState.NORMAL);
                if (!tagSource.isEmpty()) {
                    graphics.item(tagSource, x + 25, y + 112);
                }
            }
        }
        if (!managerSession && page == Page.UPGRADES) {
            // The upgrades page shows a 6 by 2 slot grid.
            EtgSlotRenderer.grid(graphics, x + 172, y + 58,
        6,
        2,
                    EtgGuiTheme.ControlState.NORMAL);
        }
// Only interface sessions show the player inventory, matching the label drawn in extractLabels.
if (!managerSession) {
            EtgGuiRenderer.panel(graphics, EtgPanelStyle.CONTENT_MUTED,
                    x + PLAYER_INV_X - 4, y + PLAYER_INV_Y - 4, 170, 82);
            drawPlayerSlots(graphics, x, y);
        }
    }

/**
 * Main rows come first, then the hotbar 58 px down, leaving the same 4 px gap that playerSlotAt
 * expects.
 */
private void drawPlayerSlots(GuiGraphicsExtractor graphics, int x, int y) {
    for (int row = 0; row < 3; row++) {
        for (int column = 0; column < 9; column++) {
            EtgSlotRenderer.slot(graphics, x + PLAYER_INV_X + column * 18,
                    y + PLAYER_INV_Y + row * 18, EtgGuiTheme.ControlState.NORMAL);
        }
    }
    for (int column = 0; column < 9; column++) {
        EtgSlotRenderer.slot(graphics, x + PLAYER_INV_X + column * 18,
                y + PLAYER_INV_Y + 58, EtgGuiTheme.ControlState.NORMAL);
    }
}

/**
 * Uses the same 169 px mapping as the slider hit test; the segment between the knobs is filled,
 * and a "min%-max%" label is right-aligned under the track.
 */
private void drawDurabilitySliders(GuiGraphicsExtractor graphics) {
    int left = leftPos + 172;
    int right = leftPos + 342;
    int y = topPos + 80;
    int minimumX = left + (int) Math.round(durabilityMinimum * 169.0 / 100.0);
    int maximumX = left + (int) Math.round(durabilityMaximum * 169.0 / 100.0);
    graphics.fill(left, y, right, y + 3, 0xFFA8CCD8);
    graphics.fill(minimumX, y, maximumX, y + 3, 0xFF00A98F);
    drawDurabilityKnob(graphics, minimumX, y, 0xFF00A98F);
    drawDurabilityKnob(graphics, maximumX, y, 0xFFD27735);
    String range = durabilityMinimum + "%-" + durabilityMaximum + "%";
    graphics.text(font, Component.literal(range), right - font.width(range),
            y + 7, 0xFF5E7B88, false);
}

/**
 * Each knob is a 7 by 11 px block in its accent colour with a 3 by 7 px inner mark.
 */
private void drawDurabilityKnob(GuiGraphicsExtractor graphics, int x, int y, int accentColor) {
    graphics.fill(x - 3, y - 4, x + 4, y + 7, accentColor);
    graphics.fill(x - 1, y - 2, x + 2, y + 5, 0xFFF7FCFC);
}

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        graphics.text(font, title, titleLabelX, titleLabelY, 0xFF213A45, false);
        if (!managerSession) {
            graphics.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFF5E7B88, false);
        }
        if (page == Page.NETWORK || managerSession) {
            drawNetworkDirectory(graphics);
        }
        if (managerSession) {
            if (page == Page.NETWORK) {
                drawManagerNetworkPage(graphics);
            } else {
                drawGroupPage(graphics);
            }
        } else if (page == Page.NETWORK) {
            drawInterfaceNetworkPage(graphics);
        } else if (page == Page.UPGRADES) {
            drawUpgradePage(graphics);
        } else {
            drawFilterPage(graphics);
        }
    }

    /**
     * Each row shows the network name trimmed to 84 px and its member count right-aligned, with
     * selected rows highlighted; the page label below is 1-based.
     */
    private void drawNetworkDirectory(GuiGraphicsExtractor graphics) {
        List<LogisticsNetworkDirectoryView.NetworkRow> rows = menu.networkDirectory().rows();
        for (int index = 0; index < rows.size(); index++) {
            LogisticsNetworkDirectoryView.NetworkRow row = rows.get(index);
            int rowY = DIRECTORY_ROW_Y + index * DIRECTORY_ROW_HEIGHT;
            graphics.fill(DIRECTORY_X + 3, rowY, DIRECTORY_X + DIRECTORY_WIDTH - 3,
                    rowY + DIRECTORY_ROW_HEIGHT, row.selected() ? 0xFFCAE3ED : 0xFFE8F2F5);
            String label = font.plainSubstrByWidth(row.displayName(), DIRECTORY_WIDTH - 28);
            graphics.text(font, Component.literal(label), DIRECTORY_X + 6, rowY + 1,
                    row.selected() ? 0xFF00A98F : 0xFF213A45, false);
            String members = Integer.toString(row.memberCount());
            graphics.text(font, Component.literal(members), DIRECTORY_X + DIRECTORY_WIDTH - 7 - font.width(members),
                    rowY + 1, 0xFF5E7B88, false);
        }
        graphics.text(font, Component.literal(
                (menu.networkDirectory().pageIndex() + 1) + "/" + menu.networkDirectory().totalPages()),
                DIRECTORY_X + 47, 135, 0xFF5E7B88, false);
    }

    /**
     * Shows a placeholder when no network is selected, otherwise its name and member count, plus
     * the delete prompt while it is armed.
     */
    private void drawManagerNetworkPage(GuiGraphicsExtractor graphics) {
        graphics.text(font, Component.translatable(PREFIX + "network_name"), DETAIL_X + 8, 51, 0xFF5E7B88, false);
        if (menu.adminView().networkName().isBlank()) {
            graphics.text(font, Component.translatable(PREFIX + "empty_network"), DETAIL_X + 8, 105, 0xFFD8A231, false);
        } else {
            graphics.text(font, Component.translatable(PREFIX + "selected_network",
                    menu.adminView().networkName()), DETAIL_X + 8, 105, 0xFF213A45, false);
            graphics.text(font, Component.translatable(PREFIX + "member_count", menu.adminView().memberCount()),
                    DETAIL_X + 8, 118, 0xFF5E7B88, false);
        }
        drawNetworkDeletePrompt(graphics, DETAIL_X + 8, 136);
    }

    private void drawGroupPage(GuiGraphicsExtractor graphics) {
        graphics.text(font, Component.translatable(PREFIX + "group_name"), DETAIL_X + 8, 51, 0xFF5E7B88, false);
        drawGroups(graphics, groupListStartY(), groupListVisibleRows(), true);
    }

    /**
     * Shows the interface mode, its current network or "-" when it has none, and the groups it can
     * join.
     */
    private void drawInterfaceNetworkPage(GuiGraphicsExtractor graphics) {
        StorageNetworkConfigurationState state = menu.state();
        graphics.text(font, Component.translatable(PREFIX + "interface_type"), DETAIL_X + 8, 53, 0xFF5E7B88, false);
        graphics.text(font,
                Component.translatable(PREFIX + "mode." + state.mode().name().toLowerCase(Locale.ROOT)),
                DETAIL_X + 92, 53, 0xFF213A45, false);
        graphics.text(font, Component.translatable(PREFIX + "current_network"),
                DETAIL_X + 8, 66, 0xFF5E7B88, false);
        graphics.text(font, Component.literal(state.networkName().isBlank() ? "-" : state.networkName()),
                DETAIL_X + 92, 66, 0xFF213A45, false);
        graphics.text(font, Component.translatable(PREFIX + "choose_group"), DETAIL_X + 8, 79, 0xFF5E7B88, false);
        drawGroups(graphics, groupListStartY(), groupListVisibleRows(), false);
        drawNetworkDeletePrompt(graphics, DETAIL_X + 8, 136);
    }

    /**
     * Draws only the rows inside the scroll window; manager rows show a summary of members and
     * priority, interface rows only the member count.
     */
    private void drawGroups(
            GuiGraphicsExtractor graphics, int startY, int visible, boolean showPriority) {
        List<LogisticsNetworkAdminView.GroupRow> groups = menu.adminView().groups();
        int end = Math.min(groups.size(), groupOffset + visible);
        for (int index = groupOffset; index < end; index++) {
            LogisticsNetworkAdminView.GroupRow group = groups.get(index);
            int rowY = startY + (index - groupOffset) * 10;
            graphics.fill(DETAIL_X + 8, rowY, DETAIL_X + DETAIL_WIDTH - 8,
                    rowY + 9, index == selectedGroupIndex ? 0xFFCAE3ED : 0xFFE8F2F5);
            graphics.text(font, Component.literal(group.name()), DETAIL_X + 12, rowY + 1,
                    0xFF213A45, false);
            String suffix = showPriority
                    ? Component.translatable(PREFIX + "group_summary",
                            group.memberCount(), group.priority()).getString()
                    : Integer.toString(group.memberCount());
            graphics.text(font, Component.literal(suffix),
                    DETAIL_X + DETAIL_WIDTH - 12 - font.width(suffix), rowY + 1, 0xFF5E7B88, false);
        }
    }

    /**
     * The header is replaced by the delete prompt while that prompt is armed.
     */
    private void drawFilterPage(GuiGraphicsExtractor graphics) {
if (!filterDeletePromptActive()) {
    graphics.text(font, Component.translatable(PREFIX + "filter.rules"), 172, 51, 0xFF5E7B88, false);
}
List<StorageKeyFilter.Rule> rules = menu.state().filter().rules();
        long nonTagRules = rules.stream().filter(rule -> rule.kind() != StorageKeyFilter.Kind.TAG).count();
        // The tag editor counts tag rules against an unlimited label; the other editors count all
        // non-tag rules against the slot capacity.
        String count = editorKind == StorageKeyFilter.Kind.TAG
    ? rules.stream().filter(rule -> rule.kind() == StorageKeyFilter.Kind.TAG).count() + "/"
            + Component.translatable(PREFIX + "filter.unlimited").getString()
    : nonTagRules + "/" + menu.filterSlotCapacity();
        if (!filterDeletePromptActive()) {
            if (itemRuleEditor()) {
                String page = (menu.filterGridPage() + 1) + "/" + menu.filterGridPageCount();
                graphics.text(font, Component.literal(page), 254, 51, 0xFF5E7B88, false);
            }
            graphics.text(font, Component.literal(count), 342 - font.width(count), 51, 0xFF5E7B88, false);
        }
        List<Integer> selectorIndices = menu.selectorRuleIndices();
        int startY = selectorListStartY();
        int rowHeight = selectorListRowHeight();
        int end = Math.min(
                selectorIndices.size(),
                filterOffset + selectorVisibleRows());
        // Rows are drawn from the selector list, which holds rule indices, so highlighting
        // compares against the full-list index.
        for (int listIndex = filterOffset; listIndex < end; listIndex++) {
            int index = selectorIndices.get(listIndex);
            StorageKeyFilter.Rule rule = rules.get(index);
            int rowY = startY + (listIndex - filterOffset) * rowHeight;
            graphics.fill(172, rowY, 342, rowY + 11,
                    index == selectedFilterIndex ? 0xFFCAE3ED : 0xFFE8F2F5);
            String kind = Component.translatable(
                    PREFIX + "filter.kind." + rule.kind().name().toLowerCase(Locale.ROOT)).getString();
            String display = kind + "  " + rule.selector();
            graphics.text(font, Component.literal(font.plainSubstrByWidth(display, 163)),
                    176, rowY + 1, 0xFF213A45, false);
        }
        // For grid editors the page counts as empty when its first slot maps to no rule.
        boolean hasCurrentRules = itemRuleEditor()
        ? menu.filterRuleIndexForSlot(menu.filterGridPage() * 27) >= 0
                : !selectorIndices.isEmpty();
        if (!hasCurrentRules) {
            graphics.text(font, Component.translatable(PREFIX + "filter.empty"),
                    176, startY, 0xFF5E7B88, false);
        }
        if (editorKind == StorageKeyFilter.Kind.TAG && !tagOptions.isEmpty()) {
            int tagStart = tagOptionWindowStart();
            int tagEnd = Math.min(tagOptions.size(), tagStart + TAG_OPTION_VISIBLE_ROWS);
            for (int option = tagStart; option < tagEnd; option++) {
                int rowY = TAG_OPTION_Y + (option - tagStart) * TAG_OPTION_ROW_HEIGHT;
                if (option == tagOptionIndex) {
                    graphics.fill(TAG_OPTION_X, rowY, TAG_OPTION_X + TAG_OPTION_WIDTH,
                            rowY + TAG_OPTION_ROW_HEIGHT - 1, 0xFFCAE3ED);
                }
                String tag = tagOptions.get(option);
                // Only the selected tag scrolls when it is too wide, clipped to its row; other
                // long tags are cut to fit.
                if (option == tagOptionIndex && font.width(tag) > TAG_OPTION_WIDTH - 4) {
                    graphics.enableScissor(TAG_OPTION_X + 2, rowY,
                            TAG_OPTION_X + TAG_OPTION_WIDTH - 2, rowY + TAG_OPTION_ROW_HEIGHT);
                    graphics.text(font, Component.literal(tag),
                            TAG_OPTION_X + 2 - tagMarqueeOffset(tag), rowY, 0xFF00A98F, false);
                    graphics.disableScissor();
                } else {
                    String visibleTag = font.plainSubstrByWidth(tag, TAG_OPTION_WIDTH - 4);
                    graphics.text(font, Component.literal(visibleTag), TAG_OPTION_X + 2, rowY,
                            option == tagOptionIndex ? 0xFF00A98F : 0xFF213A45, false);
                }
            }
            // Position of the selected tag, 1-based, out of all options.
            String pageLabel = (tagOptionIndex + 1) + "/" + tagOptions.size();
            graphics.text(font, Component.literal(pageLabel), 20,
                    TAG_OPTION_Y + 1, 0xFF5E7B88, false);
        }
        if (editorKind == StorageKeyFilter.Kind.TAG && tagOptions.isEmpty()) {
            graphics.text(font, Component.translatable(PREFIX + "filter.no_tags"),
                    TAG_OPTION_X, 112, 0xFF5E7B88, false);
        }
if (editorKind == StorageKeyFilter.Kind.DURABILITY) {
    graphics.text(font, Component.translatable(PREFIX + "filter.durability.minimum"),
            18, 91, 0xFF5E7B88, false);
    graphics.text(font, Component.translatable(PREFIX + "filter.durability.maximum"),
            72, 91, 0xFF5E7B88, false);
}
        if (filterDeletePromptActive()) {
            String prompt = font.plainSubstrByWidth(
                    Component.translatable(PREFIX + "filter_delete_confirm").getString(), 166);
            graphics.text(font, Component.literal(prompt), 174, 51, 0xFFD27735, false);
        }
    }

    private void drawUpgradePage(GuiGraphicsExtractor graphics) {
        graphics.text(font, Component.translatable(PREFIX + "upgrades.title"), DETAIL_X + 8, 51, 0xFF5E7B88, false);
        graphics.text(font, Component.translatable(PREFIX + "upgrades.capacity"), DETAIL_X + 8, 82, 0xFF213A45, false);
        graphics.text(font, Component.translatable(PREFIX + "upgrades.capacity_effect"),
                DETAIL_X + 8, 95, 0xFF5E7B88, false);
        // Counts upgrade stacks that are capacity upgrades, not the items inside those stacks.
        graphics.text(font, Component.translatable(PREFIX + "upgrades.capacity_count",
                menu.state().upgrades().stream().filter(stack -> stack.is(ModItems.CAPACITY_UPGRADE.get())).count()),
                DETAIL_X + 8, 108, 0xFF5E7B88, false);
    }

    private void drawNetworkDeletePrompt(GuiGraphicsExtractor graphics, int x, int y) {
        if (deletePromptActive()) {
            String prompt = font.plainSubstrByWidth(
                    Component.translatable(PREFIX + "delete_network_confirm").getString(), 202);
            graphics.text(font, Component.literal(prompt), x, y, 0xFFD27735, false);
        }
    }

    /**
     * A deadline of 0 is always in the past, so a disarmed prompt reads as inactive.
     */
    private boolean deletePromptActive() {
        return deletePromptUntil >= System.currentTimeMillis();
    }

    private boolean filterDeletePromptActive() {
        return filterDeletePromptUntil >= System.currentTimeMillis();
    }

    /**
     * SECONDARY is the groups page in a manager session and the filter page in an interface
     * session; UPGRADES exists only for interfaces.
     */
    private enum Page {
        NETWORK,
        SECONDARY,
        UPGRADES
    }
}
