/*
 * Drives the client-side window of the area projector menu, split into four tab pages: status,
 * materials, upgrades and link. init builds every widget once. refreshButtons then runs on each
 * container tick and after local clicks, and recomputes each widget's visibility, enabled state
 * and label from the synced menu values and the client's current preview snapshot. Most buttons
 * report a click as a numeric container button id through sendButton; renaming sends its own
 * payload instead. Both the background pass and the label pass branch on menu.selectedPage(), and
 * the materials page reads its list from the current blueprint preview snapshot, scrolled by
 * materialScroll.
 */
package com.weldatra.engineering.client.screen;

import com.weldatra.engineering.block.entity.AreaProjectorBuildMode;
import com.weldatra.engineering.block.entity.AreaProjectorInteractionState;
import com.weldatra.engineering.block.entity.AreaProjectorWorkflowDetails;
import com.weldatra.engineering.client.ProjectionPreviewClientState;
import com.weldatra.engineering.client.ui.EtgThemedButton;
import com.weldatra.engineering.item.ProjectionBlueprintItem;
import com.weldatra.engineering.menu.AreaProjectorMenu;
import com.weldatra.engineering.network.ProjectorLinkRenamePayload;
import com.weldatra.engineering.projection.ProjectionBuildSessionStatus;
import com.weldatra.engineering.projection.ProjectionMaterialReport;
import com.weldatra.engineering.projection.ProjectionPreviewSnapshot;
import com.weldatra.engineering.projection.ProjectorLinkBindings;
import com.weldatra.engineering.registry.ModItems;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * Container screen over AreaProjectorMenu. Widget layout constants are pixel offsets from the
 * image's top-left corner, and colors are ARGB ints whose 0xFF alpha makes them opaque.
 */
public class AreaProjectorScreen extends AbstractContainerScreen<AreaProjectorMenu> {
    /**
     * Every translation key in this screen is this prefix plus a suffix, so a renamed suffix needs
     * a matching language entry.
     */
    private static final String PREFIX = "screen.etg_engineering.area_projector.";
    /**
     * Passed to the superclass as the image size; the background fill covers exactly 276 by 246
     * pixels from leftPos/topPos.
     */
    private static final int IMAGE_WIDTH = 276;
    private static final int IMAGE_HEIGHT = 246;
    private static final int SLOT_SIZE = 18;
    private static final int NAV_X = 8;
    private static final int NAV_Y = 28;
    private static final int NAV_WIDTH = 30;
    private static final int NAV_BUTTON_HEIGHT = 24;
    private static final int NAV_GAP = 4;
    /**
     * Used only to size the navigation rail, so it has to match the number of addTabButton calls
     * in init (four); the rail then runs from NAV_Y - 4 to NAV_Y + 4*24 + 3*4 + 4, i.e. 24 to 140.
     */
    private static final int NAV_TAB_COUNT = 4;
    private static final int STATUS_MACHINE_X = 44;
    private static final int STATUS_MACHINE_Y = 24;
    private static final int STATUS_MACHINE_WIDTH = 134;
    private static final int STATUS_MACHINE_HEIGHT = 130;
    private static final int STATUS_PANEL_X = 184;
    private static final int STATUS_PANEL_Y = 24;
    private static final int STATUS_PANEL_WIDTH = 84;
    private static final int STATUS_PANEL_HEIGHT = 130;
    /**
     * The status buttons form a two-row grid: row one at 104 and row two at 122, each 14 high,
     * with left and right columns at 186 and 227.
     */
    private static final int STATUS_BUTTON_Y = 104;
    private static final int STATUS_BUTTON_SECOND_Y = 122;
    private static final int STATUS_BUTTON_LEFT_X = 186;
    private static final int STATUS_BUTTON_RIGHT_X = 227;
    private static final int STATUS_BUTTON_WIDTH = 40;
    /**
     * Placed below the second status row (122 + 14 = 136), and its bottom edge 140 + 14 = 154
     * meets the bottom of the status panel (24 + 130).
     */
    private static final int PREVIEW_VISIBILITY_BUTTON_X = 190;
    private static final int PREVIEW_VISIBILITY_BUTTON_Y = 140;
    private static final int PREVIEW_VISIBILITY_BUTTON_WIDTH = 72;
    private static final int BUTTON_HEIGHT = 14;
    private static final int MODE_BUTTON_X = 52;
    private static final int MODE_BUTTON_Y = 80;
    private static final int MODE_BUTTON_WIDTH = 58;
    private static final int INTERACTION_BUTTON_X = 112;
    private static final int INTERACTION_BUTTON_WIDTH = 58;
    private static final int DRAFT_HISTORY_BUTTON_Y = 98;
    private static final int DRAFT_ACTION_BUTTON_Y = 116;
    private static final int DRAFT_ACTION_BUTTON_WIDTH = 58;
    private static final int CANCEL_PROJECTION_BUTTON_X = 112;
    private static final int SAVE_ACTION_BUTTON_Y = 134;
    private static final int LINK_NAME_X = 56;
    private static final int LINK_NAME_Y = 43;
    private static final int LINK_NAME_WIDTH = 126;
    private static final int LINK_RENAME_X = 186;
    private static final int LINK_RENAME_WIDTH = 72;
    private static final int LINK_BUTTON_Y = 102;
    private static final int LINK_BUTTON_WIDTH = 64;
    private static final int LINK_BUTTON_GAP = 4;
    private static final int CONTENT_X = 44;
    private static final int CONTENT_Y = 24;
    private static final int CONTENT_WIDTH = 224;
    private static final int CONTENT_HEIGHT = 194;
    /**
     * Together, row height 17 and seven visible rows starting at 91 span 119 pixels (91 to 210),
     * which stays inside the content panel whose bottom is 24 + 194 = 218.
     */
    private static final int MATERIAL_ROW_HEIGHT = 17;
    private static final int MATERIAL_ROW_TOP = 91;
    private static final int MATERIAL_VISIBLE_ROWS = 7;
    /**
     * Shorter than CONTENT_HEIGHT, so the upgrade panel ends at 154 and leaves room for the player
     * inventory panel that starts at 160.
     */
    private static final int UPGRADE_PANEL_HEIGHT = 130;
    private static final int UPGRADE_SUMMARY_X = 150;
    private static final int UPGRADE_SUMMARY_Y = 58;
    private static final int BACKGROUND_COLOR = 0xFFDDE6EA;
    private static final int PANEL_COLOR = 0xFFF7FCFC;
    private static final int PANEL_MUTED_COLOR = 0xFFE8F2F5;
    private static final int PANEL_EDGE_COLOR = 0xFF8DE8F7;
    private static final int DIVIDER_COLOR = 0xFFA8CCD8;
    private static final int SLOT_BORDER_COLOR = 0xFFA8CCD8;
    private static final int SLOT_INNER_COLOR = 0xFFCAE3ED;
    private static final int TEXT_COLOR = 0xFF213A45;
    private static final int MUTED_TEXT_COLOR = 0xFF5E7B88;
    private static final int READY_COLOR = 0xFF00A98F;
    private static final int BLOCKED_COLOR = 0xFFD95545;
    private static final int BUTTON_SELECTED_BORDER_COLOR = 0xFF00AEEF;

    /**
     * Widget references stay null until init runs; refreshButtons checks each for null so that an
     * early call is harmless.
     */
    private Button startButton;
    private Button pauseButton;
    private Button cancelButton;
    private Button detailsButton;
    private Button previewVisibilityButton;
    private Button modeButton;
    private Button interactionButton;
    private Button undoDraftButton;
    private Button redoDraftButton;
    private Button resetDraftButton;
    private Button cancelProjectionButton;
    private Button saveAsButton;
    private Button overwriteButton;
    private EditBox linkNameBox;
    private Button renamePrimaryButton;
    private Button bindLinkButton;
    private Button clearPrimaryButton;
    private Button clearSecondaryButton;
    /**
     * Index of the first material entry drawn on the materials page. It is reset when the page
     * changes and clamped both when scrolling and when drawing.
     */
    private int materialScroll;

    /**
     * The player inventory title is drawn by hand in the label pass at this same x, and at y 155
     * on the status page.
     */
    public AreaProjectorScreen(AreaProjectorMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, IMAGE_WIDTH, IMAGE_HEIGHT);
        this.inventoryLabelX = STATUS_MACHINE_X;
        this.inventoryLabelY = 155;
    }

    /**
     * Calls super.init first because it computes leftPos and topPos, which every widget position
     * below adds to. Then it creates all widgets for all pages at once; hiding and disabling
     * happen only in refreshButtons.
     */
    @Override
    protected void init() {
        super.init();
        this.titleLabelX = NAV_X;
        this.titleLabelY = 6;

        // For these tabs the page number and the vertical slot index are equal, so tab n sits at
        // NAV_Y + n*28.
        addTabButton(0, 0, "tab.status");
        addTabButton(1, 1, "tab.materials");
        addTabButton(2, 2, "tab.upgrades");
        addTabButton(3, 3, "tab.link");
        // A selected supplier of false means the button never draws a selected state; only the
        // tabs and the interaction button pass a real condition.
        startButton = new EtgButton(
            leftPos + STATUS_BUTTON_LEFT_X,
            topPos + STATUS_BUTTON_Y,
            STATUS_BUTTON_WIDTH,
            BUTTON_HEIGHT,
            Component.translatable(PREFIX + "start"),
            button -> sendButton(100),
            () -> false
        );
        startButton.setTooltip(Tooltip.create(Component.translatable(PREFIX + "start_tooltip")));
        addRenderableWidget(startButton);

        // One id (101) serves both pause and resume; only the label changes with the session
        // status.
        pauseButton = new EtgButton(
            leftPos + STATUS_BUTTON_RIGHT_X,
            topPos + STATUS_BUTTON_Y,
            STATUS_BUTTON_WIDTH,
            BUTTON_HEIGHT,
            pauseLabel(),
            button -> sendButton(101),
            () -> false
        );
        pauseButton.setTooltip(Tooltip.create(Component.translatable(PREFIX + "pause_tooltip")));
        addRenderableWidget(pauseButton);

        // Id 102 is shared by cancel and clear, and cancelLabel picks between the two words.
        cancelButton = new EtgButton(
            leftPos + STATUS_BUTTON_LEFT_X,
            topPos + STATUS_BUTTON_SECOND_Y,
            STATUS_BUTTON_WIDTH,
            BUTTON_HEIGHT,
            cancelLabel(),
            button -> sendButton(102),
            () -> false
        );
        cancelButton.setTooltip(Tooltip.create(Component.translatable(PREFIX + "cancel_tooltip")));
        addRenderableWidget(cancelButton);

        detailsButton = new EtgButton(
            leftPos + STATUS_BUTTON_RIGHT_X,
            topPos + STATUS_BUTTON_SECOND_Y,
            STATUS_BUTTON_WIDTH,
            BUTTON_HEIGHT,
            Component.translatable(PREFIX + "details"),
            button -> openDetailsScreen(),
            () -> false
        );
        detailsButton.setTooltip(Tooltip.create(Component.translatable(PREFIX + "details_tooltip")));
        addRenderableWidget(detailsButton);

        previewVisibilityButton = new EtgButton(
            leftPos + PREVIEW_VISIBILITY_BUTTON_X,
            topPos + PREVIEW_VISIBILITY_BUTTON_Y,
            PREVIEW_VISIBILITY_BUTTON_WIDTH,
            BUTTON_HEIGHT,
            previewVisibilityLabel(),
            button -> {
                // Preview visibility is client-only state, so no button id is sent. Refreshing at
                // once flips the label without waiting for the next tick.
                ProjectionPreviewClientState.toggleVisible();
                refreshButtons();
            },
            () -> false
        );
        previewVisibilityButton.setTooltip(Tooltip.create(Component.translatable(PREFIX + "preview_visibility_tooltip")));
        addRenderableWidget(previewVisibilityButton);

        modeButton = new EtgButton(
            leftPos + MODE_BUTTON_X,
            topPos + MODE_BUTTON_Y,
            MODE_BUTTON_WIDTH,
            BUTTON_HEIGHT,
            buildModeLabel(),
            button -> sendButton(106),
            () -> false
        );
        modeButton.setTooltip(Tooltip.create(Component.translatable(PREFIX + "build_mode_tooltip")));
        addRenderableWidget(modeButton);

        // Shows as selected while the menu reports EDIT; the tooltip set just below is rebuilt on
        // every refresh because it embeds live edit counts.
        interactionButton = new EtgButton(
            leftPos + INTERACTION_BUTTON_X,
            topPos + MODE_BUTTON_Y,
            INTERACTION_BUTTON_WIDTH,
            BUTTON_HEIGHT,
            interactionStateLabel(),
            button -> sendButton(107),
            () -> menu.interactionState() == AreaProjectorInteractionState.EDIT
        );
        interactionButton.setTooltip(Tooltip.create(interactionStateTooltip()));
        addRenderableWidget(interactionButton);

        undoDraftButton = new EtgButton(
            leftPos + MODE_BUTTON_X,
            topPos + DRAFT_HISTORY_BUTTON_Y,
            DRAFT_ACTION_BUTTON_WIDTH,
            BUTTON_HEIGHT,
            Component.translatable(PREFIX + "undo_draft"),
            button -> sendButton(116),
            () -> false
        );
        undoDraftButton.setTooltip(Tooltip.create(Component.translatable(PREFIX + "undo_draft_tooltip")));
        addRenderableWidget(undoDraftButton);

        redoDraftButton = new EtgButton(
            leftPos + INTERACTION_BUTTON_X,
            topPos + DRAFT_HISTORY_BUTTON_Y,
            DRAFT_ACTION_BUTTON_WIDTH,
            BUTTON_HEIGHT,
            Component.translatable(PREFIX + "redo_draft"),
            button -> sendButton(117),
            () -> false
        );
        redoDraftButton.setTooltip(Tooltip.create(Component.translatable(PREFIX + "redo_draft_tooltip")));
        addRenderableWidget(redoDraftButton);

        resetDraftButton = new EtgButton(
            leftPos + MODE_BUTTON_X,
            topPos + DRAFT_ACTION_BUTTON_Y,
            DRAFT_ACTION_BUTTON_WIDTH,
            BUTTON_HEIGHT,
            Component.translatable(PREFIX + "reset_draft"),
            button -> sendButton(108),
            () -> false
        );
        resetDraftButton.setTooltip(Tooltip.create(Component.translatable(PREFIX + "reset_draft_tooltip")));
        addRenderableWidget(resetDraftButton);

        cancelProjectionButton = new EtgButton(
            leftPos + CANCEL_PROJECTION_BUTTON_X,
            topPos + DRAFT_ACTION_BUTTON_Y,
            DRAFT_ACTION_BUTTON_WIDTH,
            BUTTON_HEIGHT,
            Component.translatable(PREFIX + "cancel_projection"),
            button -> sendButton(109),
            () -> false
        );
        cancelProjectionButton.setTooltip(Tooltip.create(Component.translatable(PREFIX + "cancel_projection_tooltip")));
        addRenderableWidget(cancelProjectionButton);

        saveAsButton = new EtgButton(
            leftPos + MODE_BUTTON_X,
            topPos + SAVE_ACTION_BUTTON_Y,
            DRAFT_ACTION_BUTTON_WIDTH,
            BUTTON_HEIGHT,
            Component.translatable(PREFIX + "save_as"),
            button -> sendButton(114),
            () -> false
        );
        saveAsButton.setTooltip(Tooltip.create(Component.translatable(PREFIX + "save_as_tooltip")));
        addRenderableWidget(saveAsButton);

        overwriteButton = new EtgButton(
            leftPos + INTERACTION_BUTTON_X,
            topPos + SAVE_ACTION_BUTTON_Y,
            DRAFT_ACTION_BUTTON_WIDTH,
            BUTTON_HEIGHT,
            Component.translatable(PREFIX + "overwrite"),
            button -> sendButton(115),
            () -> false
        );
        overwriteButton.setTooltip(Tooltip.create(Component.translatable(PREFIX + "overwrite_tooltip")));
        addRenderableWidget(overwriteButton);

        // The name box is the only text source for renamePrimaryUpgrade and is capped at 32
        // characters. It must be created before renamePrimaryButton, because refreshButtons reads
        // it without a null check inside that button's branch.
        linkNameBox = new EditBox(font, leftPos + LINK_NAME_X, topPos + LINK_NAME_Y, LINK_NAME_WIDTH, BUTTON_HEIGHT,
            Component.translatable(PREFIX + "link_name_narration"));
        linkNameBox.setMaxLength(32);
        linkNameBox.setHint(Component.translatable(PREFIX + "link_name_hint"));
        addRenderableWidget(linkNameBox);

        renamePrimaryButton = new EtgButton(
            leftPos + LINK_RENAME_X,
            topPos + LINK_NAME_Y,
            LINK_RENAME_WIDTH,
            BUTTON_HEIGHT,
            Component.translatable(PREFIX + "link_rename_primary"),
            button -> renamePrimaryUpgrade(),
            () -> false
        );
        renamePrimaryButton.setTooltip(Tooltip.create(Component.translatable(PREFIX + "link_rename_primary_tooltip")));
        addRenderableWidget(renamePrimaryButton);

        // The three link buttons sit in one row at x 52, 52+64+4 = 120 and 52+2*(64+4) = 188, so
        // the last one ends at 252, inside the content panel edge at 268.
        bindLinkButton = new EtgButton(
            leftPos + CONTENT_X + 8,
            topPos + LINK_BUTTON_Y,
            LINK_BUTTON_WIDTH,
            BUTTON_HEIGHT,
            Component.translatable(PREFIX + "link_bind"),
            button -> sendButton(103),
            () -> false
        );
        bindLinkButton.setTooltip(Tooltip.create(Component.translatable(PREFIX + "link_bind_tooltip")));
        addRenderableWidget(bindLinkButton);

        clearPrimaryButton = new EtgButton(
            leftPos + CONTENT_X + 8 + LINK_BUTTON_WIDTH + LINK_BUTTON_GAP,
            topPos + LINK_BUTTON_Y,
            LINK_BUTTON_WIDTH,
            BUTTON_HEIGHT,
            Component.translatable(PREFIX + "link_clear_primary"),
            button -> sendButton(104),
            () -> false
        );
        clearPrimaryButton.setTooltip(Tooltip.create(Component.translatable(PREFIX + "link_clear_primary_tooltip")));
        addRenderableWidget(clearPrimaryButton);

        clearSecondaryButton = new EtgButton(
            leftPos + CONTENT_X + 8 + (LINK_BUTTON_WIDTH * 2) + (LINK_BUTTON_GAP * 2),
            topPos + LINK_BUTTON_Y,
            LINK_BUTTON_WIDTH,
            BUTTON_HEIGHT,
            Component.translatable(PREFIX + "link_clear_secondary"),
            button -> sendButton(105),
            () -> false
        );
        clearSecondaryButton.setTooltip(Tooltip.create(Component.translatable(PREFIX + "link_clear_secondary_tooltip")));
        addRenderableWidget(clearSecondaryButton);

        // Sets visibility once before the first frame, so widgets of other pages are not drawn
        // until the first tick.
        refreshButtons();
    }

    /**
     * Tab y positions are NAV_Y + index*(24+4): 28, 56, 84 and 112. Clicking goes through
     * selectPage, and a tab shows as selected while the menu's page equals its page.
     */
    private void addTabButton(int page, int index, String key) {
        Button tabButton = new EtgButton(
            leftPos + NAV_X,
            topPos + NAV_Y + (index * (NAV_BUTTON_HEIGHT + NAV_GAP)),
            NAV_WIDTH,
            NAV_BUTTON_HEIGHT,
            Component.translatable(PREFIX + key),
            button -> selectPage(page),
            () -> menu.selectedPage() == page
        );
        tabButton.setTooltip(Tooltip.create(Component.translatable(PREFIX + key + "_tooltip")));
        addRenderableWidget(tabButton);
    }

    /**
     * Synced menu values such as session status, queue size and slot contents can change between
     * frames, so every tick recomputes all widget states.
     */
    @Override
    protected void containerTick() {
        super.containerTick();
        refreshButtons();
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // While the link name box can take input it keeps every key but Escape, so the inventory
        // key and the hotbar digits do not close the screen or move items while the user types.
        if (event.key() != GLFW.GLFW_KEY_ESCAPE && linkNameBox != null && linkNameBox.canConsumeInput()) {
            // The return value of the box is ignored, and true is returned either way, so an
            // unhandled key still never reaches the superclass.
            linkNameBox.keyPressed(event);
            return true;
        }
        return super.keyPressed(event);
    }

    /**
     * Each widget is visible only on its own page (status is page 0, link is page 3). Its enabled
     * state is the page check combined with menu conditions. Mode, interaction, reset,
     * cancel-projection and both save buttons are disabled while a session is active or while the
     * installed link role is SECONDARY.
     */
    private void refreshButtons() {
        boolean statusPage = menu.selectedPage() == 0;
        boolean linkPage = menu.selectedPage() == 3;
        if (startButton != null) {
            // Start is shown only in AUTOMATIC mode with no active session. canStartBlueprint
            // repeats both checks, so start is never enabled while hidden on the status page.
            startButton.visible = statusPage
                && menu.buildMode() == AreaProjectorBuildMode.AUTOMATIC
                && !menu.hasActiveSession();
            startButton.active = statusPage && canStartBlueprint();
        }
        if (pauseButton != null) {
            pauseButton.visible = statusPage && menu.hasActiveSession();
            pauseButton.setMessage(pauseLabel());
            pauseButton.active = statusPage && menu.hasActiveSession();
        }
        if (cancelButton != null) {
            // Cancel stays visible for any non-null status, including COMPLETED and CANCELED,
            // where its label turns into clear.
            cancelButton.visible = statusPage && menu.sessionStatus() != null;
            cancelButton.setMessage(cancelLabel());
            cancelButton.active = statusPage && menu.sessionStatus() != null;
        }
        if (detailsButton != null) {
            detailsButton.visible = statusPage;
            // Details and preview visibility need a blueprint-sourced preview snapshot; previews
            // from another source leave them disabled.
            detailsButton.active = statusPage && hasBlueprintPreview();
        }
        if (previewVisibilityButton != null) {
            previewVisibilityButton.visible = statusPage;
            previewVisibilityButton.active = statusPage && hasBlueprintPreview();
            previewVisibilityButton.setMessage(previewVisibilityLabel());
        }
        if (modeButton != null) {
            modeButton.visible = statusPage;
            modeButton.setMessage(buildModeLabel());
            modeButton.active = statusPage
                && !menu.hasActiveSession()
                && menu.projectorLinkRole() != ProjectorLinkBindings.Role.SECONDARY;
        }
        if (interactionButton != null) {
            interactionButton.visible = statusPage;
            interactionButton.setMessage(interactionStateLabel());
            interactionButton.setTooltip(Tooltip.create(interactionStateTooltip()));
            interactionButton.active = statusPage
                && !menu.hasActiveSession()
                && menu.projectorLinkRole() != ProjectorLinkBindings.Role.SECONDARY;
        }
        // Undo and redo appear only in the EDIT interaction state. Their enabled state starts from
        // their own visibility, so a hidden history button is never enabled.
        boolean editing = menu.interactionState() == AreaProjectorInteractionState.EDIT;
        if (undoDraftButton != null) {
            undoDraftButton.visible = statusPage && editing;
            undoDraftButton.active = undoDraftButton.visible
                && menu.workflowDetails().canUndo()
                && !menu.workflowDetails().reviewInFlight()
                && !menu.hasActiveSession();
        }
        if (redoDraftButton != null) {
            redoDraftButton.visible = statusPage && editing;
            redoDraftButton.active = redoDraftButton.visible
                && menu.workflowDetails().canRedo()
                && !menu.workflowDetails().reviewInFlight()
                && !menu.hasActiveSession();
        }
        if (resetDraftButton != null) {
            resetDraftButton.visible = statusPage;
            // Reset and the save buttons share the rule of a blueprint preview with at least one
            // edit; with totalEdits of 0 there is nothing to reset or save.
            resetDraftButton.active = statusPage
                && hasBlueprintPreview()
                && menu.workflowDetails().totalEdits() > 0
                && !menu.hasActiveSession()
                && menu.projectorLinkRole() != ProjectorLinkBindings.Role.SECONDARY;
        }
        if (cancelProjectionButton != null) {
            cancelProjectionButton.visible = statusPage;
            cancelProjectionButton.active = statusPage
                && hasBlueprintStack()
                && !menu.hasActiveSession()
                && menu.projectorLinkRole() != ProjectorLinkBindings.Role.SECONDARY;
        }
        if (saveAsButton != null) {
            saveAsButton.visible = statusPage;
            saveAsButton.active = canSaveDraft(statusPage);
        }
        if (overwriteButton != null) {
            overwriteButton.visible = statusPage;
            overwriteButton.active = canSaveDraft(statusPage);
        }
        if (linkNameBox != null) {
            linkNameBox.visible = linkPage;
            linkNameBox.active = linkPage;
        }
        if (renamePrimaryButton != null) {
            renamePrimaryButton.visible = linkPage;
            // Rename needs a non-empty primary stack whose role is UNBOUND and a name that is not
            // blank after trimming; "   " keeps the button disabled.
            renamePrimaryButton.active = linkPage
                && !menu.primaryBindingStack().isEmpty()
                && ProjectorLinkBindings.itemRole(menu.primaryBindingStack()) == ProjectorLinkBindings.Role.UNBOUND
                && !linkNameBox.getValue().trim().isEmpty();
        }
        if (bindLinkButton != null) {
            bindLinkButton.visible = linkPage;
            // Binding needs both stacks present, a primary stack whose role is UNBOUND or PRIMARY,
            // and an UNBOUND secondary stack.
            bindLinkButton.active = linkPage
                && !menu.primaryBindingStack().isEmpty()
                && !menu.secondaryBindingStack().isEmpty()
                && ProjectorLinkBindings.itemRole(menu.primaryBindingStack()) != ProjectorLinkBindings.Role.SECONDARY
                && ProjectorLinkBindings.itemRole(menu.secondaryBindingStack()) == ProjectorLinkBindings.Role.UNBOUND;
        }
        if (clearPrimaryButton != null) {
            clearPrimaryButton.visible = linkPage;
            // Each clear button is enabled only when its slot's stack already carries the matching
            // role.
            clearPrimaryButton.active = linkPage
                && ProjectorLinkBindings.itemRole(menu.primaryBindingStack()) == ProjectorLinkBindings.Role.PRIMARY;
        }
        if (clearSecondaryButton != null) {
            clearSecondaryButton.visible = linkPage;
            clearSecondaryButton.active = linkPage
                && ProjectorLinkBindings.itemRole(menu.secondaryBindingStack()) == ProjectorLinkBindings.Role.SECONDARY;
        }
    }

    /**
     * Slot 0 is read as the blueprint slot. Start is allowed only in AUTOMATIC mode, with a
     * blueprint that still has a pending placement, no active session and an empty queue; a queue
     * of 3 tasks, for example, keeps start disabled.
     */
    private boolean canStartBlueprint() {
        ItemStack stack = menu.getSlot(0).getItem();
        return menu.buildMode() == AreaProjectorBuildMode.AUTOMATIC
            && stack.getItem() instanceof ProjectionBlueprintItem
            && ProjectionBlueprintItem.hasPendingPlacement(stack)
            && !menu.hasActiveSession()
            && menu.queuedTasks() == 0;
    }

    /**
     * A type check only; the blueprint's placement state is not examined.
     */
    private boolean hasBlueprintStack() {
        return menu.getSlot(0).getItem().getItem() instanceof ProjectionBlueprintItem;
    }

    /**
     * Shared by save-as and overwrite, so the two buttons are always enabled or disabled together.
     */
    private boolean canSaveDraft(boolean statusPage) {
        return statusPage
            && hasBlueprintPreview()
            && menu.workflowDetails().totalEdits() > 0
            && !menu.hasActiveSession()
            && menu.projectorLinkRole() != ProjectorLinkBindings.Role.SECONDARY;
    }

    /**
     * The key suffix comes from the mode's id(), so each build mode needs a build_policy_ entry.
     */
    private Component buildModeLabel() {
        return Component.translatable(PREFIX + "build_policy_" + menu.buildMode().id());
    }

    /**
     * The EDIT label receives the total edit count as its format argument; any other state uses
     * the fixed position label.
     */
    private Component interactionStateLabel() {
        AreaProjectorWorkflowDetails details = menu.workflowDetails();
        if (details.interactionState() == AreaProjectorInteractionState.EDIT) {
            return Component.translatable(PREFIX + "interaction_state_edit", details.totalEdits());
        }
        return Component.translatable(PREFIX + "interaction_state_position");
    }

    private Component interactionStateTooltip() {
        AreaProjectorWorkflowDetails details = menu.workflowDetails();
        // The instruction line and the counts are joined by a newline. The counts are passed as
        // added, replaced, removed, pending, invalid, and the draft_counts string's placeholders
        // must follow that order.
        return Component.translatable(details.instructionTranslationKey())
            .append("\n")
            .append(Component.translatable(
                PREFIX + "draft_counts",
                details.addedEdits(),
                details.replacedEdits(),
                details.removedEdits(),
                details.pendingEdits(),
                details.invalidEdits()
            ));
    }

    private Component previewVisibilityLabel() {
        return Component.translatable(PREFIX + (ProjectionPreviewClientState.visible() ? "hide_preview" : "show_preview"));
    }

    private Component pauseLabel() {
        // Shows resume only for PAUSED; every other status, including null, shows pause.
        return Component.translatable(PREFIX + (menu.sessionStatus() == ProjectionBuildSessionStatus.PAUSED ? "resume" : "pause"));
    }

    private Component cancelLabel() {
        ProjectionBuildSessionStatus status = menu.sessionStatus();
        // Finished sessions (COMPLETED or CANCELED) read clear, and anything else reads cancel,
        // though both send the same id.
        return Component.translatable(PREFIX
            + (status == ProjectionBuildSessionStatus.COMPLETED || status == ProjectionBuildSessionStatus.CANCELED
            ? "clear"
            : "cancel"));
    }

    /**
     * Scroll is reset only on a real page change, so clicking the current tab keeps the list
     * position. The local page switch lets the screen redraw at once, and the server is then told
     * with id 110 + page, so the link page sends 113.
     */
    private void selectPage(int page) {
        if (menu.selectedPage() != page) {
            materialScroll = 0;
        }
        menu.selectClientPage(page);
        // Page selection button ids start at 110
        sendButton(110 + page);
        refreshButtons();
    }

    /**
     * handleInventoryButtonClick sends the id together with this menu's container id. If the
     * client or its game mode is missing, the click is dropped silently.
     */
    private void sendButton(int buttonId) {
        if (minecraft != null && minecraft.gameMode != null) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, buttonId);
        }
    }

    /**
     * The blank check matches the button's enabled rule, but the value is sent untrimmed, so
     * leading and trailing spaces reach the payload.
     */
    private void renamePrimaryUpgrade() {
        if (linkNameBox != null && !linkNameBox.getValue().trim().isEmpty()) {
            ClientPacketDistributor.sendToServer(new ProjectorLinkRenamePayload(linkNameBox.getValue()));
        }
    }

    /**
     * A preview counts only when currentBlueprintSnapshot returns one, so a preview from a
     * non-blueprint source counts as none.
     */
    private boolean hasBlueprintPreview() {
        return currentBlueprintSnapshot() != null;
    }

    /**
     * Takes the client-wide current preview and keeps it only when its source is BLUEPRINT.
     * Otherwise null makes the details, preview, reset and save buttons unavailable and shows the
     * empty-plan text on the materials page.
     */
    private ProjectionPreviewSnapshot currentBlueprintSnapshot() {
        ProjectionPreviewSnapshot snapshot = ProjectionPreviewClientState.current().orElse(null);
        return snapshot != null && snapshot.source() == ProjectionPreviewSnapshot.Source.BLUEPRINT ? snapshot : null;
    }

    /**
     * The guard repeats the preview check because the snapshot can vanish between refresh and
     * click. closeContainer runs before setScreen so that the menu is closed before the details
     * screen replaces this one.
     */
    private void openDetailsScreen() {
        if (minecraft == null || minecraft.player == null || !hasBlueprintPreview()) {
            return;
        }
        minecraft.player.closeContainer();
        minecraft.setScreen(new ProjectionPreviewDetailsScreen());
    }

    /**
     * Background drawing uses absolute coordinates, so every helper receives leftPos/topPos as x
     * and y. Page indexes other than 1, 2 and 3 fall through to the status layout.
     */
    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        int x = leftPos;
        int y = topPos;
        graphics.fill(x, y, x + imageWidth, y + imageHeight, BACKGROUND_COLOR);
        drawNavigationRail(graphics, x, y);
        if (menu.selectedPage() == 1) {
            drawMaterialsBackground(graphics, x, y);
        } else if (menu.selectedPage() == 2) {
            drawUpgradesBackground(graphics, x, y);
        } else if (menu.selectedPage() == 3) {
            drawLinkBackground(graphics, x, y);
        } else {
            drawStatusBackground(graphics, x, y);
        }
    }

    /**
     * The fill and the frame use the same bounds, so the outline exactly surrounds the four tabs
     * plus a 2 to 4 pixel margin.
     */
    private void drawNavigationRail(GuiGraphicsExtractor graphics, int x, int y) {
        graphics.fill(x + NAV_X - 2, y + NAV_Y - 4,
            x + NAV_X + NAV_WIDTH + 2,
            y + NAV_Y + (NAV_TAB_COUNT * NAV_BUTTON_HEIGHT) + ((NAV_TAB_COUNT - 1) * NAV_GAP) + 4,
            PANEL_MUTED_COLOR);
        drawPanelFrame(graphics, x + NAV_X - 2, y + NAV_Y - 4,
            x + NAV_X + NAV_WIDTH + 2,
            y + NAV_Y + (NAV_TAB_COUNT * NAV_BUTTON_HEIGHT) + ((NAV_TAB_COUNT - 1) * NAV_GAP) + 4);
    }

    private void drawStatusBackground(GuiGraphicsExtractor graphics, int x, int y) {
        graphics.fill(x + STATUS_MACHINE_X, y + STATUS_MACHINE_Y,
            x + STATUS_MACHINE_X + STATUS_MACHINE_WIDTH,
            y + STATUS_MACHINE_Y + STATUS_MACHINE_HEIGHT,
            PANEL_COLOR);
        graphics.fill(x + STATUS_PANEL_X, y + STATUS_PANEL_Y,
            x + STATUS_PANEL_X + STATUS_PANEL_WIDTH,
            y + STATUS_PANEL_Y + STATUS_PANEL_HEIGHT,
            PANEL_COLOR);
        // The lower panel spans x 44 to 214 (9 slots of 18 plus 8 of margin) and y 160 to 242,
        // around the player inventory grid that starts at 164.
        graphics.fill(x + STATUS_MACHINE_X, y + 164 - 4,
            x + STATUS_MACHINE_X + 170,
            y + 164 + 78,
            PANEL_COLOR);
        drawPanelFrame(graphics, x + STATUS_MACHINE_X, y + STATUS_MACHINE_Y,
            x + STATUS_MACHINE_X + STATUS_MACHINE_WIDTH,
            y + STATUS_MACHINE_Y + STATUS_MACHINE_HEIGHT);
        drawPanelFrame(graphics, x + STATUS_PANEL_X, y + STATUS_PANEL_Y,
            x + STATUS_PANEL_X + STATUS_PANEL_WIDTH,
            y + STATUS_PANEL_Y + STATUS_PANEL_HEIGHT);
        drawPanelFrame(graphics, x + STATUS_MACHINE_X, y + 164 - 4,
            x + STATUS_MACHINE_X + 170,
            y + 164 + 78);
        // drawSlot frames start one pixel above and left of the given point, so (52, 54) is where
        // a 16-pixel item would sit. Five input frames follow from x 84 at 18-pixel steps.
        drawSlot(graphics, x + 52, y + 54);
        drawSlotGrid(graphics, x + 84, y + 54, 5, 1);
        drawPlayerInventorySlots(graphics, x, y);
    }

    private void drawMaterialsBackground(GuiGraphicsExtractor graphics, int x, int y) {
        graphics.fill(x + CONTENT_X, y + CONTENT_Y, x + CONTENT_X + CONTENT_WIDTH, y + CONTENT_Y + CONTENT_HEIGHT, PANEL_COLOR);
        drawPanelFrame(graphics, x + CONTENT_X, y + CONTENT_Y,
            x + CONTENT_X + CONTENT_WIDTH, y + CONTENT_Y + CONTENT_HEIGHT);
        // Two dividers separate the title, the totals row and the material list: one at y 50, and
        // one at MATERIAL_ROW_TOP - 9 = 82.
        graphics.fill(x + CONTENT_X + 8, y + 50, x + CONTENT_X + CONTENT_WIDTH - 8, y + 51, DIVIDER_COLOR);
        graphics.fill(x + CONTENT_X + 8, y + MATERIAL_ROW_TOP - 9,
            x + CONTENT_X + CONTENT_WIDTH - 8,
            y + MATERIAL_ROW_TOP - 8,
            DIVIDER_COLOR);
    }

    private void drawUpgradesBackground(GuiGraphicsExtractor graphics, int x, int y) {
        graphics.fill(x + CONTENT_X, y + CONTENT_Y, x + CONTENT_X + CONTENT_WIDTH, y + CONTENT_Y + UPGRADE_PANEL_HEIGHT, PANEL_COLOR);
        graphics.fill(x + CONTENT_X, y + 164 - 4, x + CONTENT_X + 170, y + 164 + 78, PANEL_COLOR);
        drawPanelFrame(graphics, x + CONTENT_X, y + CONTENT_Y,
            x + CONTENT_X + CONTENT_WIDTH, y + CONTENT_Y + UPGRADE_PANEL_HEIGHT);
        drawPanelFrame(graphics, x + CONTENT_X, y + 164 - 4,
            x + CONTENT_X + 170, y + 164 + 78);
        // Four columns by upgradeRows() rows gives the twelve upgrade slot frames, starting at
        // (58, 58).
        drawSlotGrid(graphics, x + 58, y + 58, 4, upgradeRows());
        drawPlayerInventorySlots(graphics, x, y);
    }

    private void drawLinkBackground(GuiGraphicsExtractor graphics, int x, int y) {
        graphics.fill(x + CONTENT_X, y + CONTENT_Y, x + CONTENT_X + CONTENT_WIDTH, y + CONTENT_Y + CONTENT_HEIGHT, PANEL_COLOR);
        drawPanelFrame(graphics, x + CONTENT_X, y + CONTENT_Y,
            x + CONTENT_X + CONTENT_WIDTH, y + CONTENT_Y + CONTENT_HEIGHT);
        // The primary and secondary binding slot frames sit at x 88 and 142 on the same row.
        drawSlot(graphics, x + CONTENT_X + 44, y + 64);
        drawSlot(graphics, x + CONTENT_X + 98, y + 64);
        drawPlayerInventorySlots(graphics, x, y);
    }

    /**
     * Three rows of nine inventory frames start at y 164 and end at 164 + 54 = 218; the hotbar row
     * starts 58 below, at 222, leaving a 4-pixel gap.
     */
    private void drawPlayerInventorySlots(GuiGraphicsExtractor graphics, int x, int y) {
        drawSlotGrid(graphics, x + STATUS_MACHINE_X, y + 164, 9, 3);
        drawSlotGrid(graphics, x + STATUS_MACHINE_X, y + 164 + 58, 9, 1);
    }

    /**
     * Label coordinates are relative to the image origin, unlike the background helpers, so none
     * of the label helpers add leftPos or topPos.
     */
    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        graphics.text(font, title, NAV_X, 6, TEXT_COLOR, false);
        if (menu.selectedPage() == 1) {
            drawMaterialRows(graphics);
        } else if (menu.selectedPage() == 2) {
            drawUpgradeRows(graphics);
        } else if (menu.selectedPage() == 3) {
            drawLinkRows(graphics);
        } else {
            drawStatusLabels(graphics);
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (menu.selectedPage() == 1 && isInContentPanel(mouseX, mouseY)) {
            int maxScroll = maxMaterialScroll();
            if (maxScroll > 0) {
                int step = scrollY > 0.0D ? -1 : 1;
                materialScroll = Math.clamp(materialScroll + step, 0, maxScroll);
                return true;
            }
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * Half-open bounds: x from leftPos+44 inclusive up to leftPos+268 exclusive, and likewise y
     * from 24 to 218.
     */
    private boolean isInContentPanel(double mouseX, double mouseY) {
        return mouseX >= leftPos + CONTENT_X && mouseX < leftPos + CONTENT_X + CONTENT_WIDTH
            && mouseY >= topPos + CONTENT_Y && mouseY < topPos + CONTENT_Y + CONTENT_HEIGHT;
    }

    /**
     * The captions sit over their slots: blueprint at 18*2+16 = 52 over the slot frame at 52, and
     * inputs at 44+18+22 = 84 over the first input frame at 84.
     */
    private void drawStatusLabels(GuiGraphicsExtractor graphics) {
        graphics.text(font, Component.translatable(PREFIX + "blueprint"),
            SLOT_SIZE * 2 + 16, 42, MUTED_TEXT_COLOR, false);
        graphics.text(font, Component.translatable(PREFIX + "inputs"),
            STATUS_MACHINE_X + SLOT_SIZE + 22, 42, MUTED_TEXT_COLOR, false);
        graphics.text(font, playerInventoryTitle, STATUS_MACHINE_X, 155, MUTED_TEXT_COLOR, false);
        drawStatusRows(graphics);
    }

    /**
     * Six rows stack at 10-pixel steps from y 32 to 82 inside the status side panel. The last row
     * shows blocked and waiting-support attempts as one "a/b" pair.
     */
    private void drawStatusRows(GuiGraphicsExtractor graphics) {
        int y = 32;
        drawStatusRow(graphics, Component.translatable(PREFIX + "etg"),
            Component.literal(String.valueOf(menu.adjacentEtg())), y, READY_COLOR);
        y += 10;
        drawStatusRow(graphics, Component.translatable(PREFIX + "queue"),
            Component.literal(String.valueOf(menu.queuedTasks())), y, READY_COLOR);
        y += 10;
        drawStatusRow(graphics, Component.translatable(PREFIX + "session"), sessionLabel(), y, sessionColor());
        y += 10;
        drawStatusRow(graphics, Component.translatable(PREFIX + "progress"),
            Component.literal(menu.completedWork() + "/" + menu.totalWork()), y, READY_COLOR);
        y += 10;
        drawStatusRow(graphics, Component.translatable(PREFIX + "missing"),
            Component.literal(String.valueOf(menu.missingMaterialAttempts())), y, BLOCKED_COLOR);
        y += 10;
        drawStatusRow(graphics, Component.translatable(PREFIX + "blocked"),
            Component.literal(menu.blockedAttempts() + "/" + menu.waitingSupportAttempts()), y, BLOCKED_COLOR);
    }

    /**
     * The header and no-cost totals are drawn first. Required and available are summed over the
     * whole report, but missing is summed only over entries still short. With no blueprint
     * snapshot only the title and an empty-plan note appear.
     */
    private void drawMaterialRows(GuiGraphicsExtractor graphics) {
        ProjectionPreviewSnapshot snapshot = currentBlueprintSnapshot();
        drawClipped(graphics, Component.translatable(PREFIX + "materials_title"), 54, 32, 120, TEXT_COLOR);
        if (snapshot == null) {
            drawClipped(graphics, Component.translatable(PREFIX + "blueprint_plan_empty"), CONTENT_X + 10, 59, 190, MUTED_TEXT_COLOR);
            return;
        }
        List<ProjectionMaterialReport.Entry> entries = missingMaterialEntries(snapshot);
        long required = snapshot.materialReport().stream().mapToLong(ProjectionMaterialReport.Entry::required).sum();
        long available = snapshot.materialReport().stream().mapToLong(ProjectionMaterialReport.Entry::available).sum();
        long missing = entries.stream().mapToLong(ProjectionMaterialReport.Entry::missing).sum();
        drawMetric(graphics, "material_total", required, 54, 50, TEXT_COLOR);
        drawMetric(graphics, "material_available", available, 108, 50, READY_COLOR);
        drawMetric(graphics, "material_missing_total", missing, 164, 50, missing > 0L ? BLOCKED_COLOR : READY_COLOR);
        drawClipped(graphics, Component.translatable(PREFIX + "material_no_cost", yesNo(menu.hasNoCostUpgrade())),
            218, 50, 42, menu.hasNoCostUpgrade() ? READY_COLOR : MUTED_TEXT_COLOR);
        drawMaterialHeader(graphics);
        // An empty missing list has two readings: the report itself is empty, or every entry is
        // already covered.
        if (entries.isEmpty()) {
            drawClipped(graphics, Component.translatable(snapshot.materialReport().isEmpty()
                    ? PREFIX + "material_rows_empty"
                    : PREFIX + "material_rows_satisfied"),
                54, MATERIAL_ROW_TOP, 190, MUTED_TEXT_COLOR);
            return;
        }
        // Re-clamped on each draw because the list can shrink between frames; with scroll 3 and a
        // list that drops to 8 entries, the maximum becomes 1 and the scroll snaps to 1.
        materialScroll = Math.clamp(materialScroll, 0, maxMaterialScroll(entries));
        int end = Math.min(entries.size(), materialScroll + MATERIAL_VISIBLE_ROWS);
        for (int index = materialScroll; index < end; index++) {
            drawMaterialRow(graphics, entries.get(index), index - materialScroll);
        }
        // The scrollbar appears only when more than seven entries exist. The track spans 91 to 210
        // (119 px) and the thumb height is max(12, 119*7/size). With 14 entries the thumb is 59
        // px, the maximum scroll is 7, and at scroll 7 thumbY = 91 + 60*7/7 = 151, so the thumb
        // ends at the track bottom. Math.max(1, ...) guards the division.
        if (entries.size() > MATERIAL_VISIBLE_ROWS) {
            int barTop = MATERIAL_ROW_TOP;
            int barBottom = MATERIAL_ROW_TOP + (MATERIAL_VISIBLE_ROWS * MATERIAL_ROW_HEIGHT);
            graphics.fill(256, barTop, 258, barBottom, 0x668DE8F7);
            int thumbHeight = Math.max(12, (barBottom - barTop) * MATERIAL_VISIBLE_ROWS / entries.size());
            int maxScroll = maxMaterialScroll(entries);
            int thumbY = barTop + ((barBottom - barTop - thumbHeight) * materialScroll / Math.max(1, maxScroll));
            graphics.fill(255, thumbY, 259, thumbY + thumbHeight, BUTTON_SELECTED_BORDER_COLOR);
        }
    }

    private void drawMaterialHeader(GuiGraphicsExtractor graphics) {
        int y = 86;
        drawClipped(graphics, Component.translatable(PREFIX + "material_header_name"), 74, y, 68, MUTED_TEXT_COLOR);
        drawClipped(graphics, Component.translatable(PREFIX + "material_header_required"), 156, y, 30, MUTED_TEXT_COLOR);
        drawClipped(graphics, Component.translatable(PREFIX + "material_header_available"), 196, y, 30, MUTED_TEXT_COLOR);
        drawClipped(graphics, Component.translatable(PREFIX + "material_header_missing"), 234, y, 30, MUTED_TEXT_COLOR);
    }

    /**
     * Rows alternate two translucent tints by visible index. The row fill stops at 252, short of
     * the scrollbar at 255 to 259. The item name is cut to 74 pixels so that it stays clear of the
     * numbers column at 158.
     */
    private void drawMaterialRow(GuiGraphicsExtractor graphics, ProjectionMaterialReport.Entry entry, int visibleIndex) {
        int y = MATERIAL_ROW_TOP + (visibleIndex * MATERIAL_ROW_HEIGHT);
        graphics.fill(CONTENT_X + 8, y - 2, CONTENT_X + CONTENT_WIDTH - 16, y + MATERIAL_ROW_HEIGHT - 3,
            visibleIndex % 2 == 0 ? 0x33FFFFFF : 0x22A8CCD8);
        drawSlot(graphics, CONTENT_X + 10, y - 1);
        graphics.item(entry.stack(), CONTENT_X + 11, y);
        String name = font.plainSubstrByWidth(entry.stack().getHoverName().getString(), 74);
        graphics.text(font, Component.literal(name), 75, y + 4, TEXT_COLOR, false);
        graphics.text(font, Component.literal(String.valueOf(entry.required())), 158, y + 4, TEXT_COLOR, false);
        graphics.text(font, Component.literal(String.valueOf(entry.available())), 198, y + 4, READY_COLOR, false);
        graphics.text(font, Component.literal(String.valueOf(entry.missing())), 236, y + 4, BLOCKED_COLOR, false);
    }

    /**
     * Metrics are clipped to 52 pixels each, so the three totals at x 54, 108 and 164 do not run
     * into each other.
     */
    private void drawMetric(GuiGraphicsExtractor graphics, String key, long value, int x, int y, int color) {
        drawClipped(graphics, Component.translatable(PREFIX + key, value), x, y, 52, color);
    }

    /**
     * The slot count is shown against a fixed capacity of 12, the same range installedUpgradeCount
     * scans. Each effect line turns to the ready color only when the matching upgrade is present.
     */
    private void drawUpgradeRows(GuiGraphicsExtractor graphics) {
        drawClipped(graphics, Component.translatable(PREFIX + "upgrades_title"), CONTENT_X + 10, 32, 110, TEXT_COLOR);
        drawClipped(graphics, Component.translatable(
                PREFIX + "upgrade_slots",
                installedUpgradeCount(),
                12),
            CONTENT_X + 10, 46, 110, MUTED_TEXT_COLOR);
        drawClipped(graphics, Component.translatable(PREFIX + "upgrade_speed_effect", menu.effectivePlacementsPerTick()),
            UPGRADE_SUMMARY_X, UPGRADE_SUMMARY_Y, 92,
            menu.hasSpeedUpgrade() ? READY_COLOR : MUTED_TEXT_COLOR);
        drawClipped(graphics, Component.translatable(
                PREFIX + "upgrade_range_effect",
                menu.effectiveWorkRadius(),
                menu.effectiveVerticalRadius()),
            UPGRADE_SUMMARY_X, 70, 92,
            menu.hasRangeUpgrade() ? READY_COLOR : MUTED_TEXT_COLOR);
        drawClipped(graphics, Component.translatable(PREFIX + "upgrade_no_cost_effect",
                yesNo(menu.hasNoCostUpgrade())),
            UPGRADE_SUMMARY_X, 82, 92,
            menu.hasNoCostUpgrade() ? READY_COLOR : MUTED_TEXT_COLOR);
        drawClipped(graphics, Component.translatable(
                PREFIX + "upgrade_modules",
                speedUpgradeCount(),
                rangeUpgradeCount(),
                menu.hasNoCostUpgrade() ? 1 : 0),
            UPGRADE_SUMMARY_X, 98, 92, MUTED_TEXT_COLOR);
        // Role names are lowercased with Locale.ROOT, so PRIMARY always maps to link_role_primary
        // whatever the default locale is.
        drawClipped(graphics, Component.translatable(
                PREFIX + "upgrade_link_effect",
                Component.translatable(PREFIX + "link_role_" + menu.projectorLinkRole().name().toLowerCase(Locale.ROOT)),
                menu.linkedSecondaryCount()),
            UPGRADE_SUMMARY_X, 110, 110,
            menu.projectorLinkRole() == ProjectorLinkBindings.Role.UNBOUND ? MUTED_TEXT_COLOR : READY_COLOR);
        graphics.text(font, playerInventoryTitle, STATUS_MACHINE_X, 150, MUTED_TEXT_COLOR, false);
    }

    /**
     * Slot captions at x 75 and 127 sit under the binding slot frames. The installed role and the
     * secondary count share the row at y 122 in two clipped columns.
     */
    private void drawLinkRows(GuiGraphicsExtractor graphics) {
        drawClipped(graphics, Component.translatable(PREFIX + "link_title"), CONTENT_X + 10, 32, 190, TEXT_COLOR);
        drawClipped(graphics, Component.translatable(PREFIX + "link_primary_slot"), 75, 84, 48, MUTED_TEXT_COLOR);
        drawClipped(graphics, Component.translatable(PREFIX + "link_secondary_slot"), 127, 84, 52, MUTED_TEXT_COLOR);
        drawClipped(graphics, Component.translatable(
                PREFIX + "link_installed_role",
                Component.translatable(PREFIX + "link_role_" + menu.projectorLinkRole().name().toLowerCase(Locale.ROOT))),
            CONTENT_X + 10, 122, 118, TEXT_COLOR);
        drawClipped(graphics, Component.translatable(PREFIX + "link_secondaries", menu.linkedSecondaryCount()),
            CONTENT_X + 130, 122, 88, TEXT_COLOR);
        graphics.text(font, playerInventoryTitle, STATUS_MACHINE_X, 150, MUTED_TEXT_COLOR, false);
    }

    // Upgrade slots occupy menu indices 6 to 17
    private int installedUpgradeCount() {
        // Counts occupied slots, not item quantities, so a slot holding a stack of three still
        // adds one.
        int installed = 0;
        for (int slot = 6; slot < 18; slot++) {
            if (menu.getSlot(slot).hasItem()) {
                installed++;
            }
        }
        return installed;
    }

    private int speedUpgradeCount() {
        return upgradeCount(ModItems.PROJECTOR_SPEED_UPGRADE.get());
    }

    private int rangeUpgradeCount() {
        return upgradeCount(ModItems.PROJECTOR_RANGE_UPGRADE.get());
    }

    /**
     * Compares item identity per slot across the same 6 to 17 range; like the installed count, it
     * counts slots, not stack sizes.
     */
    private int upgradeCount(Item item) {
        int count = 0;
        for (int slot = 6; slot < 18; slot++) {
            if (menu.getSlot(slot).getItem().getItem() == item) {
                count++;
            }
        }
        return count;
    }

    /**
     * Keeps only entries with something missing and orders them by largest shortfall first, then
     * by display name. Entries missing 9, 5 and 5 (named B and A) come out as the 9, then A, then
     * B. The list is rebuilt on each call.
     */
    private List<ProjectionMaterialReport.Entry> missingMaterialEntries(ProjectionPreviewSnapshot snapshot) {
        return snapshot.materialReport().stream()
            .filter(entry -> entry.missing() > 0L)
            .sorted(Comparator.comparingLong(ProjectionMaterialReport.Entry::missing)
                .reversed()
                .thenComparing(entry -> entry.stack().getHoverName().getString()))
            .toList();
    }

    /**
     * Used by the scroll handler, which has no list at hand; it rebuilds the missing list from the
     * current snapshot and returns 0 without one.
     */
    private int maxMaterialScroll() {
        ProjectionPreviewSnapshot snapshot = currentBlueprintSnapshot();
        if (snapshot == null) {
            return 0;
        }
        return maxMaterialScroll(missingMaterialEntries(snapshot));
    }

    /**
     * The number of entries past the seven visible rows: 7 or fewer gives 0, and 12 gives 5.
     */
    private static int maxMaterialScroll(List<ProjectionMaterialReport.Entry> entries) {
        return Math.max(0, entries.size() - MATERIAL_VISIBLE_ROWS);
    }

    /**
     * A null status means no session and reads idle; otherwise the key comes from the status id.
     */
    private Component sessionLabel() {
        ProjectionBuildSessionStatus status = menu.sessionStatus();
        if (status == null) {
            return Component.translatable(PREFIX + "idle");
        }
        return Component.translatable(PREFIX + "session_" + status.id());
    }

    /**
     * Only a missing or CANCELED session is muted; every other status, COMPLETED included, uses
     * the ready color.
     */
    private int sessionColor() {
        ProjectionBuildSessionStatus status = menu.sessionStatus();
        return status == null || status == ProjectionBuildSessionStatus.CANCELED
            ? MUTED_TEXT_COLOR
            : READY_COLOR;
    }

    private Component yesNo(boolean value) {
        return Component.translatable(PREFIX + (value ? "yes" : "no"));
    }

    /**
     * Labels are cut to 30 pixels at x 190 and values to 44 pixels at x 222, so a value ends by
     * 266, inside the panel edge at 268.
     */
    private void drawStatusRow(GuiGraphicsExtractor graphics, Component label, Component value, int y, int color) {
        String labelText = font.plainSubstrByWidth(label.getString(), 30);
        String valueText = font.plainSubstrByWidth(value.getString(), 44);
        graphics.text(font, Component.literal(labelText), 190, y, MUTED_TEXT_COLOR, false);
        graphics.text(font, Component.literal(valueText), 222, y, color, false);
    }

    /**
     * plainSubstrByWidth works on the plain string, so any styling in the component is dropped
     * before the cut text is drawn in the given color.
     */
    private void drawClipped(GuiGraphicsExtractor graphics, Component text, int x, int y, int width, int color) {
        String clipped = font.plainSubstrByWidth(text.getString(), width);
        graphics.text(font, Component.literal(clipped), x, y, color, false);
    }

    /**
     * Draws four 1-pixel edges inside the given bounds; right and bottom are exclusive, so the
     * frame never goes past the filled area.
     */
    private static void drawPanelFrame(GuiGraphicsExtractor graphics, int left, int top, int right, int bottom) {
        graphics.fill(left, top, right, top + 1, PANEL_EDGE_COLOR);
        graphics.fill(left, bottom - 1, right, bottom, PANEL_EDGE_COLOR);
        graphics.fill(left, top, left + 1, bottom, PANEL_EDGE_COLOR);
        graphics.fill(right - 1, top, right, bottom, PANEL_EDGE_COLOR);
    }

    /**
     * Places frames on an 18-pixel pitch, row by row; zero rows or columns draw nothing.
     */
    private static void drawSlotGrid(GuiGraphicsExtractor graphics, int x, int y, int columns, int rows) {
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                drawSlot(graphics, x + (column * SLOT_SIZE), y + (row * SLOT_SIZE));
            }
        }
    }

    /**
     * An 18-pixel border square from (x-1, y-1), then a 16-pixel inner square from (x, y), which
     * leaves a one-pixel border on every side.
     */
    private static void drawSlot(GuiGraphicsExtractor graphics, int x, int y) {
        graphics.fill(x - 1, y - 1, x + SLOT_SIZE - 1, y + SLOT_SIZE - 1, SLOT_BORDER_COLOR);
        graphics.fill(x, y, x + SLOT_SIZE - 2, y + SLOT_SIZE - 2, SLOT_INNER_COLOR);
    }

    // 12 upgrade slots laid out four per row
    private static int upgradeRows() {
        // Always returns 3, and 3 rows times the 4 columns drawn gives the twelve upgrade slots.
        return Math.max(1, 3);
    }

    /**
     * Screen-local subclass that passes its arguments to EtgThemedButton unchanged, including the
     * selected condition supplied by each caller in init.
     */
    private final class EtgButton extends EtgThemedButton {
        private EtgButton(
            int x,
            int y,
            int width,
            int height,
            Component message,
            Button.OnPress onPress,
            BooleanSupplier selected
        ) {
            super(x, y, width, height, message, onPress, selected);
        }
    }

}
