/*
 * Shows the current projection preview in a centered panel, with tab buttons, a scrollable list of
 * model rows, a footer line and buttons that talk to the server. Every read goes through
 * snapshotForCurrentDimension, which yields the client-state snapshot only when its dimension
 * matches the player's level. currentModel rebuilds the details model from that snapshot's view,
 * the client filters, the locally staged placement mode and area pattern, and the material page.
 * Staged choices stay on the client until an OK button sends them. refreshActionButtons runs after
 * each state change and on every tick; it drops staged values that are no longer valid and
 * recomputes which buttons are shown. tick closes the screen once no matching snapshot remains.
 */
package com.weldatra.engineering.client.screen;

import com.weldatra.engineering.client.ProjectionPreviewClientState;
import com.weldatra.engineering.client.render.ProjectionPreviewDetailsModel;
import com.weldatra.engineering.client.ui.EtgThemedButton;
import com.weldatra.engineering.network.ProjectionAnchorSelectionPayload;
import com.weldatra.engineering.network.ProjectionPreviewActionPayload;
import com.weldatra.engineering.network.ProjectionPreviewAreaPatternPayload;
import com.weldatra.engineering.network.ProjectionPreviewConfirmPayload;
import com.weldatra.engineering.network.ProjectionPreviewSettingsPayload;
import com.weldatra.engineering.projection.ProjectionAreaPattern;
import com.weldatra.engineering.projection.ProjectionPlacementMode;
import com.weldatra.engineering.projection.ProjectionPreviewSnapshot;

import java.util.List;
import java.util.Optional;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.jspecify.annotations.Nullable;

public final class ProjectionPreviewDetailsScreen extends Screen {
    /**
     * Panel size is the screen size minus PANEL_MARGIN on each side, clamped between the MIN and
     * MAX bounds below, so the panel can be larger than a very small screen.
     */
    private static final int PANEL_MAX_WIDTH = 560;
    private static final int PANEL_MAX_HEIGHT = 314;
    private static final int PANEL_MIN_WIDTH = 340;
    private static final int PANEL_MIN_HEIGHT = 220;
    private static final int PANEL_MARGIN = 16;
    private static final int TAB_WIDTH = 28;
    private static final int TAB_HEIGHT = 18;
    private static final int TAB_GAP = 3;
    private static final int ACTION_BUTTON_WIDTH = 54;
    private static final int ACTION_BUTTON_GAP = 5;
    private static final int ROW_HEIGHT = 13;
    private static final int SWATCH_SIZE = 7;
    /**
     * Passed to the details model as the number of material rows per page.
     */
    private static final int MATERIAL_PAGE_SIZE = 8;
    /**
     * Colors are ARGB ints with a fully opaque alpha byte, as taken by fill and text.
     */
    private static final int BACKGROUND_COLOR = 0xFFDDE6EA;
    private static final int PANEL_COLOR = 0xFFF7FCFC;
    private static final int PANEL_EDGE_COLOR = 0xFF8DE8F7;
    private static final int PANEL_SOFT_EDGE_COLOR = 0xFFA8CCD8;
    private static final int ROW_HOVER_COLOR = 0xFFE1F4F7;
    private static final int TEXT_COLOR = 0xFF213A45;
    private static final int MUTED_TEXT_COLOR = 0xFF5E7B88;

    /**
     * Selects which rows are drawn and which footer buttons may be shown; changing it resets
     * scrollRow.
     */
    private ProjectionPreviewDetailsModel.Tab activeTab = ProjectionPreviewDetailsModel.Tab.OVERVIEW;
    private Button previousMaterialPageButton;
    private Button nextMaterialPageButton;
    private Button previousPlacementModeButton;
    private Button nextPlacementModeButton;
    private Button applyPlacementModeButton;
    private Button revertPlacementModeButton;
    private Button previousAreaPatternButton;
    private Button nextAreaPatternButton;
    private Button applyAreaPatternButton;
    private Button revertAreaPatternButton;
    private Button confirmPreviewButton;
    private Button cancelPreviewButton;
    /**
     * Index of the first drawn row. drawRows clamps it again each frame because the row list can
     * shrink between frames.
     */
    private int scrollRow;
    /**
     * Page requested from the model. refreshActionButtons overwrites it with the page the model
     * reports, so it follows the model's value rather than drifting past it.
     */
    private int materialPage;
    /**
     * A pending choice that has not been sent. Null means nothing is staged. The staging methods
     * and the clearInvalid checks keep it unequal to the snapshot's current value.
     */
    private @Nullable ProjectionPlacementMode stagedPlacementMode;
    private @Nullable ProjectionAreaPattern stagedAreaPattern;

    public ProjectionPreviewDetailsScreen() {
        super(Component.translatable("screen.etg_engineering.projection_preview.details.title_plain"));
    }

    @Override
    protected void init() {
        // Tab buttons run left to right from left + 12, each 28 wide with a 3-pixel gap; for
        // example, the second tab starts at left + 43. The selected supplier highlights the active
        // tab.
        super.init();
        int left = panelLeft();
        int top = panelTop();
        int tabY = top + 31;
        int tabX = left + 12;
        for (ProjectionPreviewDetailsModel.Tab tab : ProjectionPreviewDetailsModel.Tab.values()) {
            ProjectionPreviewDetailsModel.Tab targetTab = tab;
            Button button = new EtgButton(
                    tabX, tabY, TAB_WIDTH, TAB_HEIGHT, tab.shortLabel(), pressed -> selectTab(targetTab),
                    () -> activeTab == targetTab
            );
            button.setTooltip(Tooltip.create(tab.label()));
            addRenderableWidget(button);
            tabX += TAB_WIDTH + TAB_GAP;
        }
        // The material page buttons sit in the same footer slots (left + 12 and left + 39) as the
        // placement-mode buttons. refreshActionButtons shows each set only on its own tab, so they
        // never appear together.
        previousMaterialPageButton = new EtgButton(
                left + 12, panelBottom() - 24, 24, 18, Component.literal("<"),
                pressed -> {
                    moveMaterialPage(-1);
                    // Refreshing right away copies the model's page back into materialPage and
                    // updates button visibility.
                    refreshActionButtons();
                }, () -> false
        );
        previousMaterialPageButton.setTooltip(
                Tooltip.create(Component.translatable("key.etg_engineering.projection_preview.previous_material_page"))
        );
        addRenderableWidget(previousMaterialPageButton);
        nextMaterialPageButton = new EtgButton(
                left + 39, panelBottom() - 24, 24, 18, Component.literal(">"),
                pressed -> {
                    moveMaterialPage(1);
                    refreshActionButtons();
                }, () -> false
        );
        nextMaterialPageButton.setTooltip(
                Tooltip.create(Component.translatable("key.etg_engineering.projection_preview.next_material_page"))
        );
        addRenderableWidget(nextMaterialPageButton);
        previousPlacementModeButton = new EtgButton(
                left + 12, panelBottom() - 24, 24, 18, Component.literal("<"),
                pressed -> stagePlacementModeStep(-1), () -> false
        );
        previousPlacementModeButton.setTooltip(
                Tooltip.create(Component.translatable("screen.etg_engineering.projection_preview.details.previous_placement_mode"))
        );
        addRenderableWidget(previousPlacementModeButton);
        nextPlacementModeButton = new EtgButton(
                left + 39, panelBottom() - 24, 24, 18, Component.literal(">"),
                pressed -> stagePlacementModeStep(1), () -> false
        );
        nextPlacementModeButton.setTooltip(
                Tooltip.create(Component.translatable("screen.etg_engineering.projection_preview.details.next_placement_mode"))
        );
        addRenderableWidget(nextPlacementModeButton);
        // OK and X reuse the step buttons' slots. Only one pair is visible at a time, depending on
        // whether a mode is staged. OK passes true for the selected supplier.
        applyPlacementModeButton = new EtgButton(
                left + 12, panelBottom() - 24, 24, 18, Component.literal("OK"),
                pressed -> applyStagedPlacementMode(), () -> true
        );
        applyPlacementModeButton.setTooltip(
                Tooltip.create(Component.translatable("screen.etg_engineering.projection_preview.details.apply_placement_mode_tooltip"))
        );
        addRenderableWidget(applyPlacementModeButton);
        revertPlacementModeButton = new EtgButton(
                left + 39, panelBottom() - 24, 24, 18, Component.literal("X"),
                pressed -> clearStagedPlacementMode(), () -> false
        );
        revertPlacementModeButton.setTooltip(
                Tooltip.create(Component.translatable("screen.etg_engineering.projection_preview.details.revert_placement_mode_tooltip"))
        );
        addRenderableWidget(revertPlacementModeButton);
        // The area-pattern controls use the next two slots, left + 68 and left + 95, and follow
        // the same step-or-apply swap as the placement-mode controls.
        previousAreaPatternButton = new EtgButton(
                left + 68, panelBottom() - 24, 24, 18, Component.literal("<"),
                pressed -> stageAreaPatternStep(-1), () -> false
        );
        previousAreaPatternButton.setTooltip(
                Tooltip.create(Component.translatable("screen.etg_engineering.projection_preview.details.previous_area_pattern"))
        );
        addRenderableWidget(previousAreaPatternButton);
        nextAreaPatternButton = new EtgButton(
                left + 95, panelBottom() - 24, 24, 18, Component.literal(">"),
                pressed -> stageAreaPatternStep(1), () -> false
        );
        nextAreaPatternButton.setTooltip(
                Tooltip.create(Component.translatable("screen.etg_engineering.projection_preview.details.next_area_pattern"))
        );
        addRenderableWidget(nextAreaPatternButton);
        applyAreaPatternButton = new EtgButton(
                left + 68, panelBottom() - 24, 24, 18, Component.literal("OK"),
                pressed -> applyStagedAreaPattern(), () -> true
        );
        applyAreaPatternButton.setTooltip(Tooltip.create(Component.translatable("screen.etg_engineering.projection_preview.details.apply_area_pattern_tooltip")));
        addRenderableWidget(applyAreaPatternButton);
        revertAreaPatternButton = new EtgButton(
                left + 95, panelBottom() - 24, 24, 18, Component.literal("X"),
                pressed -> clearStagedAreaPattern(), () -> false
        );
        revertAreaPatternButton.setTooltip(Tooltip.create(Component.translatable("screen.etg_engineering.projection_preview.details.revert_area_pattern_tooltip")));
        addRenderableWidget(revertAreaPatternButton);
        // Right-aligned action buttons: confirm starts at right - 54*2 - 5 - 12 = right - 125 and
        // cancel at right - 66, so the two are separated by a 5-pixel gap.
        confirmPreviewButton = new EtgButton(
                panelRight() - ACTION_BUTTON_WIDTH * 2 - ACTION_BUTTON_GAP - 12, panelBottom() - 24,
                ACTION_BUTTON_WIDTH, 18, Component.translatable("screen.etg_engineering.projection_preview.details.confirm"),
                pressed -> requestConfirmPreview(), () -> false
        );
        confirmPreviewButton.setTooltip(
                Tooltip.create(Component.translatable("screen.etg_engineering.projection_preview.details.confirm_tooltip"))
        );
        addRenderableWidget(confirmPreviewButton);
        cancelPreviewButton = new EtgButton(
                panelRight() - ACTION_BUTTON_WIDTH - 12, panelBottom() - 24,
                ACTION_BUTTON_WIDTH, 18, Component.translatable("screen.etg_engineering.projection_preview.details.cancel"),
                pressed -> requestPreviewAction(ProjectionPreviewActionPayload.Action.CANCEL), () -> false
        );
        cancelPreviewButton.setTooltip(
                Tooltip.create(Component.translatable("screen.etg_engineering.projection_preview.details.cancel_tooltip"))
        );
        addRenderableWidget(cancelPreviewButton);
        Button closeButton = new EtgButton(
                panelRight() - 32, top + 10, 20, 18, Component.literal("X"),
                pressed -> onClose(), () -> false
        );
        closeButton.setTooltip(Tooltip.create(Component.translatable("screen.etg_engineering.projection_preview.details.close")));
        addRenderableWidget(closeButton);
        // Sets initial visibility from the current state before the first frame. Positions above
        // are computed from width and height at the time init runs.
        refreshActionButtons();
    }

    @Override
    public void tick() {
        // If the snapshot has gone away or belongs to another dimension, staged choices are
        // discarded and the screen closes.
        if (snapshotForCurrentDimension() == null) {
            stagedPlacementMode = null;
            stagedAreaPattern = null;
            onClose();
            return;
        }
        // Refreshing every tick lets button visibility follow snapshot updates that arrive without
        // any user input.
        refreshActionButtons();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public boolean isInGameUi() {
        return true;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // An edge-colored fill with a panel-colored fill inset by 1 pixel forms a 1-pixel border.
        // The two 1-pixel dividers sit below the tab row (tabs span top + 31 to top + 49) and
        // above the footer buttons (which start at bottom - 24).
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        int left = panelLeft();
        int top = panelTop();
        int right = panelRight();
        int bottom = panelBottom();
        graphics.fill(left, top, right, bottom, PANEL_EDGE_COLOR);
        graphics.fill(left + 1, top + 1, right - 1, bottom - 1, PANEL_COLOR);
        graphics.fill(left + 12, top + 55, right - 12, top + 56, PANEL_SOFT_EDGE_COLOR);
        graphics.fill(left + 12, bottom - 30, right - 12, bottom - 29, PANEL_SOFT_EDGE_COLOR);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Widgets are drawn by super first. With no model, only they and the background appear,
        // and the next tick closes the screen.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        ProjectionPreviewDetailsModel model = currentModel();
        if (model == null) {
            return;
        }
        int left = panelLeft();
        int top = panelTop();
        int right = panelRight();
        // The title sits at top + 12 and the tab label just below the divider at top + 58. Rows
        // start at rowsTop, which is top + 74.
        graphics.text(font, model.title(), left + 14, top + 12, TEXT_COLOR, false);
        graphics.text(font, activeTab.label(), left + 14, top + 58, MUTED_TEXT_COLOR, false);
        drawRows(graphics, model.rows(activeTab), mouseX, mouseY);
        drawFooter(graphics, model);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        ProjectionPreviewDetailsModel model = currentModel();
        if (model == null) {
            return super.mouseScrolled(x, y, scrollX, scrollY);
        }
        int maxScroll = maxScrollRows(model.rows(activeTab));
        if (maxScroll <= 0 || !isInRows(x, y)) {
            return super.mouseScrolled(x, y, scrollX, scrollY);
        }
        // Any positive scrollY moves up exactly one row whatever its magnitude. For example, with
        // 30 rows and 15 visible, scrollRow stays within 0..15.
        int step = scrollY > 0.0 ? -1 : 1;
        scrollRow = Math.clamp(scrollRow + step, 0, maxScroll);
        return true;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only the left button activates rows. A row with no action falls through to super, so
        // widgets still get the click. The rows area ends at bottom - 34, above the footer
        // buttons.
        if (event.button() == 0) {
            ProjectionPreviewDetailsModel.Row row = hoveredRow(event.x(), event.y());
            if (row != null && activateRow(row)) {
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    /**
     * Resetting the scroll keeps a long tab's offset from carrying over to a shorter one.
     */
    private void selectTab(ProjectionPreviewDetailsModel.Tab tab) {
        activeTab = tab;
        scrollRow = 0;
        refreshActionButtons();
    }

    /**
     * A row may carry several actions, and each non-null one is applied in this order. Returns
     * true if at least one applied. The placement mode is only staged, while an anchor candidate
     * is sent at once. Material actions go through requestPreviewAction, which checks capabilities
     * and may send nothing even though this still returns true.
     */
    private boolean activateRow(ProjectionPreviewDetailsModel.Row row) {
        boolean activated = false;
        if (row.requestedPlacementMode() != null) {
            stagePlacementMode(row.requestedPlacementMode());
            activated = true;
        }
        if (row.status() != null) {
            ProjectionPreviewClientState.toggleStatusFilter(row.status());
            activated = true;
        }
        if (row.layerY() != null) {
            ProjectionPreviewClientState.toggleLayerY(row.layerY());
            activated = true;
        }
        if (row.focusPos() != null) {
            ProjectionPreviewClientState.toggleFocusPos(row.focusPos());
            activated = true;
        }
        if (row.anchorCandidatePos() != null) {
            ClientPacketDistributor.sendToServer(new ProjectionAnchorSelectionPayload(row.anchorCandidatePos()));
            activated = true;
        }
        if (row.serverAction() == ProjectionPreviewDetailsModel.ServerAction.REFRESH_MATERIALS) {
            requestPreviewAction(ProjectionPreviewActionPayload.Action.REFRESH_MATERIALS);
            activated = true;
        }
        if (row.serverAction() == ProjectionPreviewDetailsModel.ServerAction.PULL_MATERIALS) {
            requestPreviewAction(ProjectionPreviewActionPayload.Action.PULL_MATERIALS);
            activated = true;
        }
        return activated;
    }

    /**
     * Wraps around using floorMod, starting from the model's page. For example, with page 0,
     * direction -1 and 3 pages, the result is page 2. With one page or none, it stays at 0.
     */
    private void moveMaterialPage(int direction) {
        ProjectionPreviewDetailsModel model = currentModel();
        if (model == null) {
            materialPage = 0;
            return;
        }
        int pageCount = model.materialPageCount();
        if (pageCount <= 1) {
            materialPage = 0;
            return;
        }
        materialPage = Math.floorMod(model.materialPage() + direction, pageCount);
    }

    /**
     * Steps from the staged mode if one exists, otherwise from the snapshot's mode.
     * stagePlacementMode then applies the same capability check and the equal-to-current rule.
     */
    private void stagePlacementModeStep(int direction) {
        ProjectionPreviewSnapshot snapshot = snapshotForCurrentDimension();
        if (snapshot == null) {
            return;
        }
        if (!canChangePlacementMode(snapshot)) {
            return;
        }
        ProjectionPlacementMode mode = stagedPlacementMode == null ? snapshot.placementMode() : stagedPlacementMode;
        ProjectionPlacementMode requestedMode = direction < 0 ? mode.previous() : mode.next();
        stagePlacementMode(requestedMode);
    }

    private void stagePlacementMode(ProjectionPlacementMode mode) {
        ProjectionPreviewSnapshot snapshot = snapshotForCurrentDimension();
        if (snapshot == null || !canChangePlacementMode(snapshot)) {
            stagedPlacementMode = null;
            return;
        }
        // Staging the mode the snapshot already has clears the staging, so OK/X appear only for a
        // real change.
        stagedPlacementMode = mode == snapshot.placementMode() ? null : mode;
        refreshActionButtons();
    }

    /**
     * Clears the staged mode before sending, so the footer switches back to the step buttons at
     * once. Any failed precondition simply drops the staged value.
     */
    private void applyStagedPlacementMode() {
        ProjectionPreviewSnapshot snapshot = snapshotForCurrentDimension();
        if (snapshot == null || stagedPlacementMode == null || !canChangePlacementMode(snapshot)) {
            stagedPlacementMode = null;
            refreshActionButtons();
            return;
        }
        ProjectionPlacementMode mode = stagedPlacementMode;
        stagedPlacementMode = null;
        // Only the chosen mode is sent; the area pattern is handled separately.
        ClientPacketDistributor.sendToServer(new ProjectionPreviewSettingsPayload(mode));
        refreshActionButtons();
    }

    private void clearStagedPlacementMode() {
        stagedPlacementMode = null;
        refreshActionButtons();
    }

    /**
     * Same rules as the placement-mode stepping, inlined: start from the staged or current
     * pattern, and unstage if the step lands back on the snapshot's pattern.
     */
    private void stageAreaPatternStep(int direction) {
        ProjectionPreviewSnapshot snapshot = snapshotForCurrentDimension();
        if (snapshot == null || !canChangeAreaPattern(snapshot)) {
            return;
        }
        ProjectionAreaPattern pattern = stagedAreaPattern == null ? snapshot.areaPattern() : stagedAreaPattern;
        ProjectionAreaPattern requestedPattern = direction < 0 ? pattern.previous() : pattern.next();
        stagedAreaPattern = requestedPattern == snapshot.areaPattern() ? null : requestedPattern;
        refreshActionButtons();
    }

    /**
     * Mirrors applyStagedPlacementMode for the area pattern: clear first, then send, then refresh.
     */
    private void applyStagedAreaPattern() {
        ProjectionPreviewSnapshot snapshot = snapshotForCurrentDimension();
        if (snapshot == null || stagedAreaPattern == null || !canChangeAreaPattern(snapshot)) {
            stagedAreaPattern = null;
            refreshActionButtons();
            return;
        }
        ProjectionAreaPattern pattern = stagedAreaPattern;
        stagedAreaPattern = null;
        ClientPacketDistributor.sendToServer(new ProjectionPreviewAreaPatternPayload(pattern));
        refreshActionButtons();
    }

    private void clearStagedAreaPattern() {
        stagedAreaPattern = null;
        refreshActionButtons();
    }

    /**
     * Refresh and pull send the snapshot's current mode and pattern, so any unapplied staged
     * choices are discarded rather than sent. canRequestPreviewAction rejects every action but
     * three, and two of them return early, so the final send is reached only for CANCEL.
     */
    private void requestPreviewAction(ProjectionPreviewActionPayload.Action action) {
        ProjectionPreviewSnapshot snapshot = snapshotForCurrentDimension();
        if (snapshot == null || !canRequestPreviewAction(snapshot, action)) {
            return;
        }
        if (action == ProjectionPreviewActionPayload.Action.REFRESH_MATERIALS
                || action == ProjectionPreviewActionPayload.Action.PULL_MATERIALS) {
            stagedPlacementMode = null;
            stagedAreaPattern = null;
            ClientPacketDistributor.sendToServer(new ProjectionPreviewActionPayload(action, snapshot.placementMode(), snapshot.areaPattern()));
            refreshActionButtons();
            return;
        }
        if (action == ProjectionPreviewActionPayload.Action.CANCEL) {
            stagedPlacementMode = null;
            stagedAreaPattern = null;
        }
        ClientPacketDistributor.sendToServer(new ProjectionPreviewActionPayload(action));
    }

    /**
     * Confirm is refused while anything is staged, so the sent snapshot never goes out alongside
     * unapplied choices. The whole snapshot is sent.
     */
    private void requestConfirmPreview() {
        ProjectionPreviewSnapshot snapshot = snapshotForCurrentDimension();
        if (snapshot == null || stagedPlacementMode != null || stagedAreaPattern != null || !canConfirmPreview(snapshot)) {
            return;
        }
        ClientPacketDistributor.sendToServer(new ProjectionPreviewConfirmPayload(snapshot));
    }

    /**
     * Invalid staged values are cleared before the model is built and before the hasStaged flags
     * are read. This way the model, the flags and the visible buttons all agree.
     */
    private void refreshActionButtons() {
        ProjectionPreviewSnapshot snapshot = snapshotForCurrentDimension();
        clearInvalidStagedPlacementMode(snapshot);
        clearInvalidStagedAreaPattern(snapshot);
        ProjectionPreviewDetailsModel model = currentModel();
        if (model != null) {
            materialPage = model.materialPage();
        }
        // The action bar needs a snapshot with at least one capability.
        boolean canRequestServerAction = snapshot != null && serverActionsAvailable(snapshot);
        boolean hasStagedMode = stagedPlacementMode != null;
        boolean hasStagedPattern = stagedAreaPattern != null;
        // Page buttons are shown only on the Materials tab when there is more than one page.
        boolean visible = activeTab == ProjectionPreviewDetailsModel.Tab.MATERIALS && model != null && model.materialPageCount() > 1;
        setVisible(previousMaterialPageButton, visible);
        setVisible(nextMaterialPageButton, visible);
        boolean settingsVisible = activeTab == ProjectionPreviewDetailsModel.Tab.SETTINGS
                && model != null
                && snapshot != null
                && canChangePlacementMode(snapshot);
        // Each slot pair shows either the step buttons or OK/X, never both, depending on whether a
        // value is staged.
        setVisible(previousPlacementModeButton, settingsVisible && !hasStagedMode);
        setVisible(nextPlacementModeButton, settingsVisible && !hasStagedMode);
        setVisible(applyPlacementModeButton, settingsVisible && hasStagedMode);
        setVisible(revertPlacementModeButton, settingsVisible && hasStagedMode);
        boolean patternSettingsVisible = activeTab == ProjectionPreviewDetailsModel.Tab.SETTINGS
                && model != null
                && snapshot != null
                && canChangeAreaPattern(snapshot);
        setVisible(previousAreaPatternButton, patternSettingsVisible && !hasStagedPattern);
        setVisible(nextAreaPatternButton, patternSettingsVisible && !hasStagedPattern);
        setVisible(applyAreaPatternButton, patternSettingsVisible && hasStagedPattern);
        setVisible(revertAreaPatternButton, patternSettingsVisible && hasStagedPattern);
        boolean actionVisible = model != null && canRequestServerAction;
        // snapshot is non-null here because actionVisible includes canRequestServerAction, and &&
        // stops evaluation before canConfirmPreview when it is false.
        setVisible(confirmPreviewButton, actionVisible && !hasStagedMode && !hasStagedPattern && canConfirmPreview(snapshot));
        setVisible(cancelPreviewButton, actionVisible && snapshot != null && snapshot.supports(ProjectionPreviewSnapshot.Capability.CANCEL));
    }

    /**
     * Also clears a staged mode the snapshot has since adopted, for example after the server
     * applies it, or once the capability disappears.
     */
    private void clearInvalidStagedPlacementMode(@Nullable ProjectionPreviewSnapshot snapshot) {
        if (stagedPlacementMode == null) {
            return;
        }
        if (snapshot == null || !canChangePlacementMode(snapshot) || stagedPlacementMode == snapshot.placementMode()) {
            stagedPlacementMode = null;
        }
    }

    private void clearInvalidStagedAreaPattern(@Nullable ProjectionPreviewSnapshot snapshot) {
        if (stagedAreaPattern == null) {
            return;
        }
        if (snapshot == null || !canChangeAreaPattern(snapshot) || stagedAreaPattern == snapshot.areaPattern()) {
            stagedAreaPattern = null;
        }
    }

    private static boolean serverActionsAvailable(ProjectionPreviewSnapshot snapshot) {
        return !snapshot.capabilities().isEmpty();
    }

    private static boolean canChangePlacementMode(ProjectionPreviewSnapshot snapshot) {
        return snapshot.supports(ProjectionPreviewSnapshot.Capability.CHANGE_PLACEMENT_MODE);
    }

    private static boolean canChangeAreaPattern(ProjectionPreviewSnapshot snapshot) {
        return snapshot.supports(ProjectionPreviewSnapshot.Capability.CHANGE_AREA_PATTERN);
    }

    private static boolean canConfirmPreview(ProjectionPreviewSnapshot snapshot) {
        return snapshot.supports(ProjectionPreviewSnapshot.Capability.CONFIRM);
    }

    /**
     * Only CANCEL, REFRESH_MATERIALS and PULL_MATERIALS map to capabilities; any other action is
     * always refused.
     */
    private static boolean canRequestPreviewAction(
            ProjectionPreviewSnapshot snapshot,
            ProjectionPreviewActionPayload.Action action
    ) {
        return switch (action) {
            case CANCEL -> snapshot.supports(ProjectionPreviewSnapshot.Capability.CANCEL);
            case REFRESH_MATERIALS -> snapshot.supports(ProjectionPreviewSnapshot.Capability.REFRESH_MATERIALS);
            case PULL_MATERIALS -> snapshot.supports(ProjectionPreviewSnapshot.Capability.PULL_MATERIALS);
            default -> false;
        };
    }

    /**
     * active follows visible so that hidden buttons cannot be clicked. A null button is ignored.
     */
    private static void setVisible(Button button, boolean visible) {
        if (button != null) {
            button.visible = visible;
            button.active = visible;
        }
    }

    /**
     * Draws at most visibleRowCount rows starting at scrollRow, each ROW_HEIGHT apart. For
     * example, index 5 with scrollRow 3 is drawn at rowsTop + 26.
     */
    private void drawRows(GuiGraphicsExtractor graphics, List<ProjectionPreviewDetailsModel.Row> rows, int mouseX, int mouseY) {
        int left = panelLeft() + 14;
        int right = panelRight() - 14;
        int top = rowsTop();
        int rowWidth = right - left;
        int maxRows = visibleRowCount();
        scrollRow = Math.clamp(scrollRow, 0, maxScrollRows(rows));
        int end = Math.min(rows.size(), scrollRow + maxRows);
        for (int index = scrollRow; index < end; index++) {
            ProjectionPreviewDetailsModel.Row row = rows.get(index);
            int y = top + (index - scrollRow) * ROW_HEIGHT;
            // The hover band runs from y - 1 to y + 12, matching the highlight rectangle filled
            // below.
            if (mouseX >= left && mouseX < right && mouseY >= y - 1 && mouseY < y + ROW_HEIGHT - 1) {
                graphics.fill(left - 2, y - 1, right, y + ROW_HEIGHT - 1, ROW_HOVER_COLOR);
            }
            int textLeft = left;
            int textWidth = rowWidth;
            // A swatch takes 7 pixels plus a 6-pixel gap, so its text starts 13 pixels further
            // right and has 13 fewer pixels of width.
            if (row.swatchColor() != null) {
                int swatchTop = y + 1;
                graphics.fill(left, swatchTop, left + SWATCH_SIZE, swatchTop + SWATCH_SIZE, row.swatchColor());
                textLeft += SWATCH_SIZE + 6;
                textWidth -= SWATCH_SIZE + 6;
            }
            // Text is cut to fit the row width, but never to less than 24 pixels.
            String text = font.plainSubstrByWidth(row.text().getString(), Math.max(24, textWidth));
            graphics.text(font, Component.literal(text), textLeft, y, row.textColor(), false);
        }
    }

    private void drawFooter(GuiGraphicsExtractor graphics, ProjectionPreviewDetailsModel model) {
        int left = panelLeft() + 70;
        int y = panelBottom() - 21;
        Component footer;
        // The page number is shown 1-based. For example, internal page 0 of 3 is displayed as page
        // 1 of 3.
        if (activeTab == ProjectionPreviewDetailsModel.Tab.MATERIALS && model.materialPageCount() > 1) {
            footer = Component.translatable(
                    "screen.etg_engineering.projection_preview.details.page",
                    model.materialPage() + 1,
                    model.materialPageCount()
            );
        } else {
            int rows = model.rows(activeTab).size();
            // Shows a 1-based visible range and a total; for example, 30 rows with scrollRow 15
            // and 15 visible gives 16, 30, 30. An empty tab gives 0, 0, 0.
            int first = rows == 0 ? 0 : scrollRow + 1;
            int last = Math.min(rows, scrollRow + visibleRowCount());
            footer = Component.translatable("screen.etg_engineering.projection_preview.details.rows", first, last, rows);
        }
        graphics.text(font, footer, left, y, MUTED_TEXT_COLOR, false);
    }

    /**
     * Returns null when there is no snapshot for this dimension. Otherwise it calls orElseThrow on
     * the current view, so it throws if the client state holds a snapshot but no view.
     */
    private @Nullable ProjectionPreviewDetailsModel currentModel() {
        ProjectionPreviewSnapshot snapshot = snapshotForCurrentDimension();
        if (snapshot == null) {
            return null;
        }
        return ProjectionPreviewDetailsModel.from(
                ProjectionPreviewClientState.currentView().orElseThrow(),
                ProjectionPreviewClientState.selectedLayerY(),
                ProjectionPreviewClientState.selectedStatusFilter(),
                Optional.ofNullable(stagedPlacementMode),
                Optional.ofNullable(stagedAreaPattern),
                materialPage,
                MATERIAL_PAGE_SIZE
        );
    }

    // Only a preview of the dimension the player is currently in is shown.
    private @Nullable ProjectionPreviewSnapshot snapshotForCurrentDimension() {
        // A null level, such as when the player is not in a world, counts as no match. The
        // comparison is made on the string form of the level's dimension identifier.
        ProjectionPreviewSnapshot snapshot = ProjectionPreviewClientState.current().orElse(null);
        ClientLevel level = Minecraft.getInstance().level;
        if (snapshot == null || level == null || !snapshot.dimension().equals(level.dimension().identifier().toString())) {
            return null;
        }
        return snapshot;
    }

    /**
     * The rows area is inset 14 pixels horizontally and spans from rowsTop down to bottom - 34.
     */
    private boolean isInRows(double mouseX, double mouseY) {
        return mouseX >= panelLeft() + 14
                && mouseX < panelRight() - 14
                && mouseY >= rowsTop()
                && mouseY < panelBottom() - 34;
    }

    private ProjectionPreviewDetailsModel.@Nullable Row hoveredRow(double mouseX, double mouseY) {
        ProjectionPreviewDetailsModel model = currentModel();
        if (model == null || !isInRows(mouseX, mouseY)) {
            return null;
        }
        List<ProjectionPreviewDetailsModel.Row> rows = model.rows(activeTab);
        // The row under the pointer is scrollRow plus the whole number of row heights below
        // rowsTop. For example, mouseY = rowsTop + 30 with scrollRow 4 gives index 6.
        int rowIndex = scrollRow + (int) ((mouseY - rowsTop()) / ROW_HEIGHT);
        // Rejects the partly shown band below the last visible row and any index past the end of
        // the list.
        return rowIndex >= 0 && rowIndex - scrollRow < visibleRowCount() && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    private int maxScrollRows(List<ProjectionPreviewDetailsModel.Row> rows) {
        // With fewer rows than fit, the result is 0 and scrolling is disabled.
        return Math.max(0, rows.size() - visibleRowCount());
    }

    private int visibleRowCount() {
        // With the maximum height of 314, (314 - 34 - 74) / 13 = 15 rows fit; with the minimum of
        // 220, 8 rows fit. The result is never below 1.
        return Math.max(1, (panelBottom() - 34 - rowsTop()) / ROW_HEIGHT);
    }

    private int rowsTop() {
        return panelTop() + 74;
    }

    private int panelWidth() {
        // For example, a 854-wide screen gives 822, clamped to 560. A 300-wide screen gives 268,
        // raised to 340, which makes panelLeft -20.
        return Math.clamp(width - PANEL_MARGIN * 2, PANEL_MIN_WIDTH, PANEL_MAX_WIDTH);
    }

    private int panelHeight() {
        return Math.clamp(height - PANEL_MARGIN * 2, PANEL_MIN_HEIGHT, PANEL_MAX_HEIGHT);
    }

    private int panelLeft() {
        // Centers the panel with integer division, so an odd leftover pixel goes to the right
        // side.
        return (width - panelWidth()) / 2;
    }

    private int panelTop() {
        return (height - panelHeight()) / 2;
    }

    private int panelRight() {
        return panelLeft() + panelWidth();
    }

    private int panelBottom() {
        return panelTop() + panelHeight();
    }

    /**
     * Passes every argument unchanged to EtgThemedButton, including the selected supplier that the
     * buttons above use for highlighting.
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
