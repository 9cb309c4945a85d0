/*
 * Client screen for a blueprint library menu: it lists external blueprint files, lets the player
 * search and page through them, and pick one to inspect. It also uploads, renames or downloads
 * into the blueprint item in the menu's slot 0 by sending request payloads to the server. No page
 * data is cached here: every read goes back to the latest page held by
 * ProjectionBlueprintLibraryClientState, and each list request goes through requestFilesPage,
 * which resets scrolling. Each container tick first resyncs the file-name box to the slot or
 * preview context, then recomputes which buttons are visible and active.
 */
package com.weldatra.engineering.client.screen;

import com.weldatra.engineering.client.ProjectionBlueprintLibraryClientState;
import com.weldatra.engineering.client.render.ProjectionBlueprintLibraryModel;
import com.weldatra.engineering.client.ui.EtgThemedButton;
import com.weldatra.engineering.item.ProjectionBlueprintItem;
import com.weldatra.engineering.menu.ProjectionBlueprintLibraryMenu;
import com.weldatra.engineering.network.ProjectionBlueprintFileDownloadRequestPayload;
import com.weldatra.engineering.network.ProjectionBlueprintFileUploadRequestPayload;
import com.weldatra.engineering.network.ProjectionBlueprintLibraryRequestPayload;
import com.weldatra.engineering.network.ProjectionBlueprintLibrarySlotRenameRequestPayload;
import com.weldatra.engineering.projection.ProjectionBlueprintLibraryActionService;
import com.weldatra.engineering.projection.ProjectionBlueprintLibraryFilter;
import com.weldatra.engineering.projection.ProjectionBlueprintLibraryPage;
import com.weldatra.engineering.projection.ProjectionBlueprintLibraryView;
import com.weldatra.engineering.projection.ProjectionBlueprintReference;

import java.util.List;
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
 * Layout numbers are pixels from the panel's top-left corner; background drawing and mouse hit
 * tests add leftPos/topPos, while label drawing does not.
 */
public final class ProjectionBlueprintLibraryScreen extends AbstractContainerScreen<ProjectionBlueprintLibraryMenu> {
    /**
     * Passed to the superclass as the panel size, which it uses to centre the panel and set
     * leftPos/topPos.
     */
    private static final int IMAGE_WIDTH = 320;
    private static final int IMAGE_HEIGHT = 244;
    private static final int SLOT_SIZE = 18;
    private static final int BUTTON_HEIGHT = 16;

    /**
     * File list origin; rows start at y 50 and each is 14 px high, so the 6 visible rows cover 84
     * px, the height isInFileList tests.
     */
    private static final int FILE_LIST_X = 10;
    private static final int FILE_LIST_Y = 50;
    private static final int FILE_LIST_WIDTH = 154;
    private static final int FILE_ROW_HEIGHT = 14;
    private static final int FILE_VISIBLE_ROWS = 6;

    /**
     * Transfer panel holding the blueprint slot, the file-name box and the upload/download
     * buttons.
     */
    private static final int TRANSFER_X = 174;
    private static final int TRANSFER_Y = 24;
    private static final int TRANSFER_WIDTH = 136;
    private static final int TRANSFER_HEIGHT = 132;

    private static final int BACKGROUND_COLOR = 0xFFDDE6EA;
    private static final int PANEL_COLOR = 0xFFF7FCFC;
    private static final int PANEL_MUTED_COLOR = 0xFFE8F2F5;
    private static final int PANEL_EDGE_COLOR = 0xFF8DE8F7;
    private static final int DIVIDER_COLOR = 0xFFA8CCD8;
    private static final int SLOT_BORDER_COLOR = 0xFFA8CCD8;
    private static final int SLOT_INNER_COLOR = 0xFFCAE3ED;
    private static final int ROW_HOVER_COLOR = 0xFFE1F4F7;
    private static final int ROW_SELECTED_COLOR = 0xFFCAE3ED;
    private static final int TEXT_COLOR = 0xFF213A45;
    private static final int MUTED_TEXT_COLOR = 0xFF5E7B88;
    private static final int READY_COLOR = 0xFF00A98F;
    private static final int BLOCKED_COLOR = 0xFFD95545;

    /**
     * Both limits are applied to the EditBoxes in init.
     */
    private static final int SEARCH_MAX_LENGTH = 128;
    private static final int FILE_NAME_MAX_LENGTH = 128;

    /**
     * Kept outside the widgets because init rebuilds them when the window resizes; the responders
     * write typed text back here so it survives the rebuild.
     */
    private String queryText = "";
    private String fileNameText = "";
    /**
     * Last context key seen by syncFileNameContext; it starts empty, and a built key is never
     * empty, so the first tick always fills the file-name box.
     */
    private String fileNameContextKey = "";
    private EditBox searchBox;
    private EditBox fileNameBox;
    private Button previousPageButton;
    private Button nextPageButton;
    private Button refreshButton;
    private Button renameButton;
    private Button uploadButton;
    private Button downloadButton;
    /**
     * Index of the first file shown; it is clamped on each draw because a newly received page may
     * hold fewer files.
     */
    private int fileScrollRow;
    /**
     * Init runs again on every resize, so this flag keeps the initial list request to one per
     * screen instance.
     */
    private boolean requestedInitialPage;

    /**
     * Seeds the search text from any page already in the client state, so reopening the screen
     * shows the previous query.
     */
    public ProjectionBlueprintLibraryScreen(ProjectionBlueprintLibraryMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title, IMAGE_WIDTH, IMAGE_HEIGHT);
        // Places the player inventory label over the slot grid drawn at x 80, y 160.
        this.inventoryLabelX = 80;
        this.inventoryLabelY = 148;
        ProjectionBlueprintLibraryClientState.current().ifPresent(page -> this.queryText = page.filter().text());
    }

    @Override
    protected void init() {
        super.init();
        this.titleLabelX = 10;
        this.titleLabelY = 7;

        // Search row: a 104 px box with the Search button 4 px to its right.
        int searchY = this.topPos + 24;
        this.searchBox = new EditBox(this.font, this.leftPos + 10, searchY, 104, BUTTON_HEIGHT,
                Component.translatable("screen.etg_engineering.projection_blueprint.library.filter.search_narration"));
        this.searchBox.setMaxLength(SEARCH_MAX_LENGTH);
        this.searchBox.setValue(this.queryText);
        this.searchBox.setHint(Component.translatable("screen.etg_engineering.projection_blueprint.library.filter.search_hint"));
        // Updates queryText on every edit so a rebuild in init restores what was typed.
        this.searchBox.setResponder(value -> this.queryText = value);
        this.addRenderableWidget(this.searchBox);

        // Searching always goes back to page 1, but keeps the current preview's format and path so
        // the inspected file stays selected.
        Button searchButton = new EtgButton(this.leftPos + 10 + 104 + 4, searchY, 46, BUTTON_HEIGHT,
                Component.translatable("screen.etg_engineering.projection_blueprint.library.filter.search"),
                button -> this.requestFilesPage(1, currentExternalFormatId(), currentExternalPath()),
                () -> false);
        this.addRenderableWidget(searchButton);

        // Prefilled from fileNameText so a resize keeps the pending name; syncFileNameContext
        // later replaces it when the slot or preview changes.
        this.fileNameBox = new EditBox(this.font, this.leftPos + TRANSFER_X + 10, this.topPos + 78, 76, BUTTON_HEIGHT,
                Component.translatable("screen.etg_engineering.projection_blueprint.library.file_name_narration"));
        this.fileNameBox.setMaxLength(FILE_NAME_MAX_LENGTH);
        this.fileNameBox.setValue(this.fileNameText);
        this.fileNameBox.setHint(Component.translatable("screen.etg_engineering.projection_blueprint.library.file_name_hint"));
        this.fileNameBox.setResponder(value -> this.fileNameText = value);
        this.addRenderableWidget(this.fileNameBox);
        this.renameButton = new EtgButton(this.leftPos + TRANSFER_X + 90, this.topPos + 78, 36, BUTTON_HEIGHT,
                Component.translatable("screen.etg_engineering.projection_blueprint.library.rename_slot"),
                button -> this.renameSlotBlueprint(),
                () -> false);
        this.renameButton.setTooltip(Tooltip.create(Component.translatable("screen.etg_engineering.projection_blueprint.library.rename_slot_tooltip")));
        this.addRenderableWidget(this.renameButton);

        // Page buttons are shown only while the page has more than one page in total; see
        // refreshControls.
        this.previousPageButton = new EtgButton(this.leftPos + 10, this.topPos + 136, 22, BUTTON_HEIGHT,
                Component.literal("<"),
                button -> this.movePage(-1),
                () -> false);
        this.previousPageButton.setTooltip(Tooltip.create(Component.translatable("screen.etg_engineering.projection_blueprint.library.previous_page")));
        this.addRenderableWidget(this.previousPageButton);

        this.nextPageButton = new EtgButton(this.leftPos + 10 + 26, this.topPos + 136, 22, BUTTON_HEIGHT,
                Component.literal(">"),
                button -> this.movePage(1),
                () -> false);
        this.nextPageButton.setTooltip(Tooltip.create(Component.translatable("screen.etg_engineering.projection_blueprint.library.next_page")));
        this.addRenderableWidget(this.nextPageButton);

        // Refresh asks again for the same page and preview, picking up server-side changes without
        // losing the selection.
        this.refreshButton = new EtgButton(this.leftPos + 10 + 52, this.topPos + 136, 54, BUTTON_HEIGHT,
                Component.translatable("screen.etg_engineering.projection_blueprint.library.refresh"),
                button -> this.requestFilesPage(currentPage(), currentExternalFormatId(), currentExternalPath()),
                () -> false);
        this.addRenderableWidget(this.refreshButton);

        this.uploadButton = new EtgButton(this.leftPos + TRANSFER_X + 10, this.topPos + 101, 54, BUTTON_HEIGHT,
                Component.translatable("screen.etg_engineering.projection_blueprint.library.upload_file"),
                button -> this.uploadSlotBlueprint(),
                () -> false);
        this.uploadButton.setTooltip(Tooltip.create(Component.translatable("screen.etg_engineering.projection_blueprint.library.upload_file_tooltip")));
        this.addRenderableWidget(this.uploadButton);
        this.downloadButton = new EtgButton(this.leftPos + TRANSFER_X + 72, this.topPos + 101, 54, BUTTON_HEIGHT,
                Component.translatable("screen.etg_engineering.projection_blueprint.library.download_file"),
                button -> this.downloadSelectedExternalFile(),
                () -> false);
        this.downloadButton.setTooltip(Tooltip.create(Component.translatable("screen.etg_engineering.projection_blueprint.library.download_file_tooltip")));
        this.addRenderableWidget(this.downloadButton);

        // Sent after all widgets exist so requestFilesPage reads the restored search box value.
        if (!this.requestedInitialPage) {
            this.requestedInitialPage = true;
            requestFilesPage(currentPage(), currentExternalFormatId(), currentExternalPath());
        }

        // Sets button visibility and active state right away instead of waiting for the first
        // tick.
        refreshControls();
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        syncFileNameContext();
        refreshControls();
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Typing is true when either EditBox has focus; the search box wins if both report focus.
        boolean typing = (this.searchBox != null && this.searchBox.isFocused())
                || (this.fileNameBox != null && this.fileNameBox.isFocused());
        // Escape is sent to the container handling so it can close the screen even while typing.
        // Other keys go only to the box, so the inventory key does not close the screen mid-edit.
        if (typing && event.key() != GLFW.GLFW_KEY_ESCAPE) {
            EditBox box = this.searchBox != null && this.searchBox.isFocused() ? this.searchBox : this.fileNameBox;
            if (box.keyPressed(event)) {
                return true;
            }
        } else if (super.keyPressed(event)) {
            return true;
        }
        // A focused EditBox gets the key first and the container key handling is skipped, so it
        // keeps its own editing keys. Enter only reaches this point when no widget handled it.
        if (event.key() == GLFW.GLFW_KEY_ENTER || event.key() == GLFW.GLFW_KEY_KP_ENTER) {
            if (this.searchBox != null && this.searchBox.isFocused()) {
                requestFilesPage(1, currentExternalFormatId(), currentExternalPath());
                return true;
            }
            // Enter in the file-name box runs at most one action, checked in order: rename, then
            // upload, then download.
            if (this.fileNameBox != null && this.fileNameBox.isFocused()) {
                if (canRenameSlotBlueprint()) {
                    renameSlotBlueprint();
                    return true;
                }
                if (canUploadSlotBlueprint()) {
                    uploadSlotBlueprint();
                    return true;
                }
                if (canDownloadSelectedExternalFile()) {
                    downloadSelectedExternalFile();
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean consumedByWidget) {
        if (event.button() == 0) {
            ProjectionBlueprintLibraryView.ExternalFileRow hoveredFile = hoveredFile(event.x(), event.y());
            if (hoveredFile != null && hoveredFile.canInspect()) {
                requestFilesPage(currentPage(), hoveredFile.formatId(), hoveredFile.relativePath());
                return true;
            }
        }
        return super.mouseClicked(event, consumedByWidget);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (isInFileList(mouseX, mouseY)) {
            int maxScroll = maxFileScroll();
            if (maxScroll > 0) {
                int direction = scrollY > 0.0D ? -1 : 1;
                this.fileScrollRow = Math.clamp(this.fileScrollRow + direction, 0, maxScroll);
                return true;
            }
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);

        int x = this.leftPos;
        int y = this.topPos;
        graphics.fill(x, y, x + this.imageWidth, y + this.imageHeight, BACKGROUND_COLOR);
        graphics.fill(x + FILE_LIST_X - 4, y + FILE_LIST_Y - 30, x + FILE_LIST_X + FILE_LIST_WIDTH + 4, y + 156, PANEL_COLOR);
        graphics.fill(x + TRANSFER_X, y + TRANSFER_Y, x + TRANSFER_X + TRANSFER_WIDTH, y + TRANSFER_Y + TRANSFER_HEIGHT, PANEL_COLOR);
        graphics.fill(x + 76, y + 156, x + 246, y + 238, PANEL_MUTED_COLOR);
        drawPanelFrame(graphics, x + FILE_LIST_X - 4, y + FILE_LIST_Y - 30, x + FILE_LIST_X + FILE_LIST_WIDTH + 4, y + 156);
        drawPanelFrame(graphics, x + TRANSFER_X, y + TRANSFER_Y, x + TRANSFER_X + TRANSFER_WIDTH, y + TRANSFER_Y + TRANSFER_HEIGHT);
        drawPanelFrame(graphics, x + 76, y + 156, x + 246, y + 238);

        drawSlot(graphics, x + 184, y + 48);
        drawPlayerInventorySlots(graphics, x, y);
        graphics.fill(x + FILE_LIST_X, y + 44, x + FILE_LIST_X + FILE_LIST_WIDTH, y + 45, DIVIDER_COLOR);
        graphics.fill(x + TRANSFER_X + 8, y + TRANSFER_Y + 98, x + TRANSFER_X + TRANSFER_WIDTH - 8, y + TRANSFER_Y + 99, DIVIDER_COLOR);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        graphics.text(this.font, this.title, this.titleLabelX, this.titleLabelY, TEXT_COLOR, false);
        graphics.text(this.font, Component.translatable("screen.etg_engineering.projection_blueprint.library.files_title"),
                FILE_LIST_X, FILE_LIST_Y - 10, MUTED_TEXT_COLOR, false);
        graphics.text(this.font, Component.translatable("screen.etg_engineering.projection_blueprint.library.blueprint_slot"),
                TRANSFER_X + 10, TRANSFER_Y + 11, MUTED_TEXT_COLOR, false);
        drawFileRows(graphics);
        drawTransferRows(graphics);
    }

    /**
     * Recomputed each tick because both the slot item and the received page can change at any
     * time. Null checks cover widgets that init has not built yet.
     */
    private void refreshControls() {
        ProjectionBlueprintLibraryPage page = ProjectionBlueprintLibraryClientState.current().orElse(null);
        boolean paged = page != null && page.totalPages() > 1;
        setVisible(this.previousPageButton, paged);
        setVisible(this.nextPageButton, paged);
        if (this.uploadButton != null) {
            this.uploadButton.active = canUploadSlotBlueprint();
        }
        if (this.renameButton != null) {
            this.renameButton.active = canRenameSlotBlueprint();
        }
        if (this.downloadButton != null) {
            this.downloadButton.active = canDownloadSelectedExternalFile();
        }
    }

    /**
     * Upload needs a blueprint item that already carries recorded blueprint data.
     */
    private boolean canUploadSlotBlueprint() {
        return isRecordedBlueprint(blueprintSlotStack());
    }

    /**
     * Download needs a blank blueprint in the slot and a current preview that reports it can be
     * imported.
     */
    private boolean canDownloadSelectedExternalFile() {
        return isBlankBlueprint(blueprintSlotStack())
                && currentExternalPreview()
                .map(ProjectionBlueprintLibraryView.ExternalPreviewRow::canImport)
                .orElse(false);
    }

    /**
     * Rename needs a slot item with a readable reference and trimmed text that is non-blank and
     * differs from its name; a name of Bridge with text " Bridge " trims to equal, so rename stays
     * off.
     */
    private boolean canRenameSlotBlueprint() {
        return currentSlotReference()
                .map(reference -> !currentFileNameText().isBlank() && !currentFileNameText().equals(reference.name()))
                .orElse(false);
    }

    private Optional<ProjectionBlueprintReference> currentSlotReference() {
        return ProjectionBlueprintReference.read(blueprintSlotStack());
    }

    /**
     * Slot 0 of the menu is the blueprint slot drawn at x 184, y 48.
     */
    private ItemStack blueprintSlotStack() {
        return this.menu.getSlot(0).getItem();
    }

    private static boolean isRecordedBlueprint(ItemStack stack) {
        return stack.getItem() instanceof ProjectionBlueprintItem
                && ProjectionBlueprintItem.hasBlueprintPayload(stack);
    }

    private static boolean isBlankBlueprint(ItemStack stack) {
        return ProjectionBlueprintItem.isBlankBlueprint(stack);
    }

    /**
     * Checks again at send time because Enter can call this without the button being active; the
     * trimmed box text is sent as the file name.
     */
    private void uploadSlotBlueprint() {
        if (!canUploadSlotBlueprint()) {
            return;
        }
        ClientPacketDistributor.sendToServer(new ProjectionBlueprintFileUploadRequestPayload(currentFileNameText()));
    }

    private void renameSlotBlueprint() {
        if (!canRenameSlotBlueprint()) {
            return;
        }
        ClientPacketDistributor.sendToServer(new ProjectionBlueprintLibrarySlotRenameRequestPayload(currentFileNameText()));
    }

    /**
     * Sends the preview's format, path, checksum, block count and warning count along with the
     * chosen name. The name is the box text, or the preview's display name when the box is blank.
     */
    private void downloadSelectedExternalFile() {
        if (!canDownloadSelectedExternalFile()) {
            return;
        }
        currentExternalPreview()
                .filter(ProjectionBlueprintLibraryView.ExternalPreviewRow::canImport)
                .ifPresent(preview -> ClientPacketDistributor.sendToServer(new ProjectionBlueprintFileDownloadRequestPayload(
                        preview.formatId(),
                        preview.relativePath(),
                        fileNameOrDefault(preview.displayName()),
                        preview.checksum(),
                        preview.blockCount(),
                        preview.reviewWarningCount())));
    }

    /**
     * Takes the live search box value, or the saved queryText when the box is not built yet, and
     * returns the list to its top. It always asks for the FILES view; a null format or path is
     * sent as an empty string.
     */
    private void requestFilesPage(int page, String externalFormatId, String externalPath) {
        this.queryText = this.searchBox == null ? this.queryText : this.searchBox.getValue();
        this.fileScrollRow = 0;
        ClientPacketDistributor.sendToServer(new ProjectionBlueprintLibraryRequestPayload(
                ProjectionBlueprintLibraryPage.View.FILES,
                ProjectionBlueprintLibraryFilter.text(this.queryText),
                page,
                "",
                externalFormatId == null ? "" : externalFormatId,
                externalPath == null ? "" : externalPath));
    }

    /**
     * Without a received page this falls back to page 1; otherwise the target is clamped to
     * 1..totalPages, so pressing next on page 3 of 3 requests page 3 again.
     */
    private void movePage(int delta) {
        ProjectionBlueprintLibraryPage page = ProjectionBlueprintLibraryClientState.current().orElse(null);
        if (page == null) {
            requestFilesPage(1, currentExternalFormatId(), currentExternalPath());
            return;
        }
        int target = Math.clamp(page.page() + delta, 1, page.totalPages());
        requestFilesPage(target, currentExternalFormatId(), currentExternalPath());
    }

    /**
     * An all-space entry counts as blank, so the preferred name is used.
     */
    private String fileNameOrDefault(String preferredName) {
        String normalized = currentFileNameText();
        return normalized.isBlank() ? preferredName : normalized;
    }

    /**
     * Copies the box value back into fileNameText, then trims it; a null value becomes an empty
     * string.
     */
    private String currentFileNameText() {
        this.fileNameText = this.fileNameBox == null ? this.fileNameText : this.fileNameBox.getValue();
        return this.fileNameText == null ? "" : this.fileNameText.trim();
    }

    /**
     * The key names what the box is for. A slot reference (id, revision, checksum, name) takes
     * precedence, then the previewed file (format, path, checksum), else "files". Only a key
     * change resets the text, so edits survive ticks until the slot item or preview changes.
     */
    private void syncFileNameContext() {
        ProjectionBlueprintLibraryPage page = ProjectionBlueprintLibraryClientState.current().orElse(null);
        Optional<ProjectionBlueprintReference> slotReference = currentSlotReference();
        String contextKey = slotReference
                .map(reference -> "slot:" + reference.id()
                        + "|" + reference.revision()
                        + "|" + reference.checksum()
                        + "|" + reference.name())
                .orElseGet(() -> page == null ? "files" : page.externalPreview()
                .map(row -> "download:" + row.formatId() + "|" + row.relativePath() + "|" + row.checksum())
                .orElse("files"));
        if (contextKey.equals(this.fileNameContextKey)) {
            return;
        }
        this.fileNameContextKey = contextKey;
        this.fileNameText = slotReference.map(ProjectionBlueprintReference::name)
                .orElseGet(() -> defaultActionValueForPage(page));
        // A focused box is left alone so typing is not overwritten; currentFileNameText later
        // reads the box value, so the typed text still wins.
        if (this.fileNameBox != null && !this.fileNameBox.isFocused()) {
            this.fileNameBox.setValue(this.fileNameText);
        }
    }

    /**
     * Returns the previewed file's display name, or an empty string when there is no page or no
     * preview.
     */
    static String defaultActionValueForPage(ProjectionBlueprintLibraryPage page) {
        if (page == null) {
            return "";
        }
        return page.externalPreview()
                .map(ProjectionBlueprintLibraryView.ExternalPreviewRow::displayName)
                .orElse("");
    }

    /**
     * Chooses the value sent with a library action. Policy changes and DELETE always use the row's
     * value. EXPORT_FILE uses the row value unless it is blank, and the other actions prefer the
     * trimmed preferred value over the row's. For example RENAME with preferred " new " and row
     * "old" gives "new"; a null action or row gives an empty string.
     */
    static String libraryActionValue(ProjectionBlueprintLibraryActionService.Action action,
                                     ProjectionBlueprintLibraryModel.Row row,
                                     String preferredActionValue) {
        if (action == null || row == null) {
            return "";
        }
        return switch (action) {
            case SET_EXPORT_POLICY,
                    SET_FILE_POLICY,
                    DELETE -> row.libraryActionValue();
            case EXPORT_FILE -> row.libraryActionValue().isBlank()
                    ? actionValueOrDefault(preferredActionValue, row.libraryActionValue())
                    : row.libraryActionValue();
            case RENAME,
                    PREVIEW_EXPORT_FILE -> actionValueOrDefault(preferredActionValue, row.libraryActionValue());
            case SET_FILE_LIMITS,
                    SET_FILE_BLUEPRINT_LIMIT,
                    SET_RETENTION_LIMITS,
                    PREVIEW_RETENTION_LIMITS -> actionValueOrDefault(preferredActionValue, row.libraryActionValue());
        };
    }

    /**
     * A null model yields one muted loading row; otherwise only rows without a library action are
     * kept, in their original order.
     */
    static List<ProjectionBlueprintLibraryModel.Row> displayRows(ProjectionBlueprintLibraryModel model) {
        if (model == null) {
            return List.of(ProjectionBlueprintLibraryModel.Row.muted(
                    Component.translatable("screen.etg_engineering.projection_blueprint.library.loading")));
        }
        return model.rows().stream()
                .filter(row -> !row.hasLibraryAction())
                .toList();
    }

    static List<ProjectionBlueprintLibraryModel.Row> actionRowsForButtons(ProjectionBlueprintLibraryModel model) {
        return List.of();
    }

    /**
     * The trimmed preferred value wins when non-blank; otherwise the trimmed fallback is returned,
     * with null turned into an empty string.
     */
    private static String actionValueOrDefault(String preferredActionValue, String fallback) {
        String normalized = preferredActionValue == null ? "" : preferredActionValue.trim();
        if (!normalized.isBlank()) {
            return normalized;
        }
        return fallback == null ? "" : fallback.trim();
    }

    /**
     * Page numbers start at 1, which is also used before any page arrives.
     */
    private int currentPage() {
        return ProjectionBlueprintLibraryClientState.current()
                .map(ProjectionBlueprintLibraryPage::page)
                .orElse(1);
    }

    /**
     * Uses the preview's format, or the failed preview's format when only an error came back, so
     * refresh and paging keep asking about the same file even after a failed preview.
     */
    private String currentExternalFormatId() {
        return ProjectionBlueprintLibraryClientState.current()
                .flatMap(page -> page.externalPreview()
                        .map(ProjectionBlueprintLibraryView.ExternalPreviewRow::formatId)
                        .or(() -> page.externalPreviewError().map(ProjectionBlueprintLibraryView.ExternalPreviewErrorRow::formatId)))
                .orElse("");
    }

    /**
     * Same fallback as currentExternalFormatId, for the file's relative path.
     */
    private String currentExternalPath() {
        return ProjectionBlueprintLibraryClientState.current()
                .flatMap(page -> page.externalPreview()
                        .map(ProjectionBlueprintLibraryView.ExternalPreviewRow::relativePath)
                        .or(() -> page.externalPreviewError().map(ProjectionBlueprintLibraryView.ExternalPreviewErrorRow::relativePath)))
                .orElse("");
    }

    private Optional<ProjectionBlueprintLibraryView.ExternalPreviewRow> currentExternalPreview() {
        return ProjectionBlueprintLibraryClientState.current().flatMap(ProjectionBlueprintLibraryPage::externalPreview);
    }

    private Optional<ProjectionBlueprintLibraryView.ExternalPreviewErrorRow> currentExternalPreviewError() {
        return ProjectionBlueprintLibraryClientState.current().flatMap(ProjectionBlueprintLibraryPage::externalPreviewError);
    }

    private List<ProjectionBlueprintLibraryView.ExternalFileRow> externalFiles() {
        return ProjectionBlueprintLibraryClientState.current()
                .map(ProjectionBlueprintLibraryPage::externalFiles)
                .orElse(List.of());
    }

    /**
     * Shows loading text before any page arrives. An empty list shows either an empty message or
     * an unavailable message, depending on whether file access allows listing.
     */
    private void drawFileRows(GuiGraphicsExtractor graphics) {
        ProjectionBlueprintLibraryPage page = ProjectionBlueprintLibraryClientState.current().orElse(null);
        if (page == null) {
            drawClipped(graphics, Component.translatable("screen.etg_engineering.projection_blueprint.library.loading"),
                    FILE_LIST_X, FILE_LIST_Y, FILE_LIST_WIDTH, MUTED_TEXT_COLOR);
            return;
        }

        List<ProjectionBlueprintLibraryView.ExternalFileRow> files = externalFiles();
        if (files.isEmpty()) {
            drawClipped(graphics, Component.translatable(page.fileAccess().canList()
                            ? "screen.etg_engineering.projection_blueprint.library.files_empty"
                            : "screen.etg_engineering.projection_blueprint.library.files_unavailable"),
                    FILE_LIST_X, FILE_LIST_Y, FILE_LIST_WIDTH, MUTED_TEXT_COLOR);
            return;
        }

        // A scroll position left over from a longer list is pulled back into range before drawing.
        this.fileScrollRow = Math.clamp(this.fileScrollRow, 0, maxFileScroll(files));
        int end = Math.min(files.size(), this.fileScrollRow + FILE_VISIBLE_ROWS);
        String selectedPath = currentExternalPath();
        for (int index = this.fileScrollRow; index < end; index++) {
            ProjectionBlueprintLibraryView.ExternalFileRow file = files.get(index);
            // Rows are placed relative to the scroll position: with scroll 2, file 4 is drawn at y
            // 50 + 2 * 14 = 78.
            int rowY = FILE_LIST_Y + (index - this.fileScrollRow) * FILE_ROW_HEIGHT;
            // Selection is matched by relative path only, so the highlighted row is the one being
            // previewed or whose preview failed.
            if (file.relativePath().equals(selectedPath)) {
                graphics.fill(FILE_LIST_X - 1, rowY - 1, FILE_LIST_X + FILE_LIST_WIDTH, rowY + FILE_ROW_HEIGHT - 1, ROW_SELECTED_COLOR);
            }
            String rowText = file.displayName() + "  " + file.formatId();
            int color = file.canInspect() ? TEXT_COLOR : MUTED_TEXT_COLOR;
            drawClipped(graphics, Component.literal(rowText), FILE_LIST_X + 2, rowY + 2, FILE_LIST_WIDTH - 6, color);
        }
    }

    /**
     * Slot status sits beside the blueprint slot. Below the divider comes one block: a preview
     * summary first, otherwise a preview error, otherwise a hint to select a file.
     */
    private void drawTransferRows(GuiGraphicsExtractor graphics) {
        int textX = TRANSFER_X + 10;
        int width = TRANSFER_WIDTH - 20;
        drawClipped(graphics, slotStatusLabel(), textX + 24, TRANSFER_Y + 28, 92, slotStatusColor());

        int y = TRANSFER_Y + 104;
        Optional<ProjectionBlueprintLibraryView.ExternalPreviewRow> preview = currentExternalPreview();
        if (preview.isPresent()) {
            ProjectionBlueprintLibraryView.ExternalPreviewRow summary = preview.get();
            drawClipped(graphics, Component.translatable("screen.etg_engineering.projection_blueprint.library.file_preview_size_compact",
                            summary.xSize(), summary.ySize(), summary.zSize(),
                            summary.anchorX(), summary.anchorY(), summary.anchorZ(),
                            summary.blockCount()),
                    textX, y, width, MUTED_TEXT_COLOR);
            drawClipped(graphics, Component.translatable("screen.etg_engineering.projection_blueprint.library.file_preview_materials_compact",
                            summary.totalItemCount(), summary.distinctMaterialCount(), summary.reviewWarningCount()),
                    textX, y + 11, width, summary.reviewWarningCount() > 0 ? BLOCKED_COLOR : MUTED_TEXT_COLOR);
            return;
        }

        Optional<ProjectionBlueprintLibraryView.ExternalPreviewErrorRow> error = currentExternalPreviewError();
        if (error.isPresent()) {
            drawClipped(graphics, Component.translatable("screen.etg_engineering.projection_blueprint.library.file_preview_error_compact",
                            error.get().reason()), textX, y, width, BLOCKED_COLOR);
            return;
        }

        drawClipped(graphics, Component.translatable("screen.etg_engineering.projection_blueprint.library.file_select_hint"),
                textX, y, width, MUTED_TEXT_COLOR);
    }

    /**
     * Order matters: an empty stack is checked first, then recorded and blank blueprints. A blank
     * one is labelled ready only while a preview is loaded, and any other item is invalid.
     */
    private Component slotStatusLabel() {
        ItemStack stack = blueprintSlotStack();
        if (stack.isEmpty()) {
            return Component.translatable("screen.etg_engineering.projection_blueprint.library.blueprint_slot_empty");
        }
        if (isRecordedBlueprint(stack)) {
            return Component.translatable("screen.etg_engineering.projection_blueprint.library.blueprint_slot_recorded");
        }
        if (isBlankBlueprint(stack)) {
            return currentExternalPreview().isPresent()
                    ? Component.translatable("screen.etg_engineering.projection_blueprint.library.blueprint_slot_blank_ready")
                    : Component.translatable("screen.etg_engineering.projection_blueprint.library.blueprint_slot_blank");
        }
        return Component.translatable("screen.etg_engineering.projection_blueprint.library.blueprint_slot_invalid");
    }

    private int slotStatusColor() {
        ItemStack stack = blueprintSlotStack();
        // && binds tighter than ||: a recorded blueprint, or a blank one with a preview, is ready;
        // an empty slot is muted; anything else is blocked, including a blank blueprint with no
        // preview.
        if (isRecordedBlueprint(stack) || isBlankBlueprint(stack) && currentExternalPreview().isPresent()) {
            return READY_COLOR;
        }
        return stack.isEmpty() ? MUTED_TEXT_COLOR : BLOCKED_COLOR;
    }

    /**
     * Returns null outside the list or past the last file.
     */
    private ProjectionBlueprintLibraryView.ExternalFileRow hoveredFile(double mouseX, double mouseY) {
        if (!isInFileList(mouseX, mouseY)) {
            return null;
        }
        List<ProjectionBlueprintLibraryView.ExternalFileRow> files = externalFiles();
        // Maps the mouse offset to a row: 30 px below the list top gives 30 / 14 = 2, and with
        // scroll 1 that is file 3. isInFileList keeps the offset below 84, so at most the 6
        // visible rows can be hit.
        int row = this.fileScrollRow + ((int) (mouseY - (this.topPos + FILE_LIST_Y))) / FILE_ROW_HEIGHT;
        if (row < 0 || row >= files.size()) {
            return null;
        }
        return files.get(row);
    }

    /**
     * Half-open rectangle 154 px wide and 84 px tall in screen coordinates.
     */
    private boolean isInFileList(double mouseX, double mouseY) {
        return mouseX >= this.leftPos + FILE_LIST_X
                && mouseX < this.leftPos + FILE_LIST_X + FILE_LIST_WIDTH
                && mouseY >= this.topPos + FILE_LIST_Y
                && mouseY < this.topPos + FILE_LIST_Y + FILE_VISIBLE_ROWS * FILE_ROW_HEIGHT;
    }

    private int maxFileScroll() {
        return maxFileScroll(externalFiles());
    }

    /**
     * Never negative: 4 files with 6 visible rows gives 0, 10 files gives 4.
     */
    private static int maxFileScroll(List<ProjectionBlueprintLibraryView.ExternalFileRow> files) {
        return Math.max(0, files.size() - FILE_VISIBLE_ROWS);
    }

    /**
     * Cuts text to the given width, never narrower than 12 px. It draws the plain string, so any
     * styling inside the component is dropped.
     */
    private void drawClipped(GuiGraphicsExtractor graphics, Component text, int x, int y, int width, int color) {
        String clipped = this.font.plainSubstrByWidth(text.getString(), Math.max(12, width));
        graphics.text(this.font, Component.literal(clipped), x, y, color, false);
    }

    /**
     * Draws four one-pixel lines just inside the rectangle edges.
     */
    private static void drawPanelFrame(GuiGraphicsExtractor graphics, int left, int top, int right, int bottom) {
        graphics.fill(left, top, right, top + 1, PANEL_EDGE_COLOR);
        graphics.fill(left, bottom - 1, right, bottom, PANEL_EDGE_COLOR);
        graphics.fill(left, top, left + 1, bottom, PANEL_EDGE_COLOR);
        graphics.fill(right - 1, top, right, bottom, PANEL_EDGE_COLOR);
    }

    /**
     * Three rows of nine for the main inventory, then the hotbar 58 px lower: 3 rows × 18 px plus
     * a 4 px gap.
     */
    private static void drawPlayerInventorySlots(GuiGraphicsExtractor graphics, int x, int y) {
        drawSlotGrid(graphics, x + 80, y + 160, 9, 3);
        drawSlotGrid(graphics, x + 80, y + 160 + 58, 9, 1);
    }

    private static void drawSlotGrid(GuiGraphicsExtractor graphics, int x, int y, int columns, int rows) {
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                drawSlot(graphics, x + column * SLOT_SIZE, y + row * SLOT_SIZE);
            }
        }
    }

    /**
     * An 18 px border square shifted up and left by one pixel, then a 16 px inner square, leaving
     * a one-pixel border.
     */
    private static void drawSlot(GuiGraphicsExtractor graphics, int x, int y) {
        graphics.fill(x - 1, y - 1, x + SLOT_SIZE - 1, y + SLOT_SIZE - 1, SLOT_BORDER_COLOR);
        graphics.fill(x, y, x + SLOT_SIZE - 2, y + SLOT_SIZE - 2, SLOT_INNER_COLOR);
    }

    /**
     * Hiding also deactivates, so a hidden page button cannot be pressed.
     */
    private static void setVisible(Button button, boolean visible) {
        if (button != null) {
            button.visible = visible;
            button.active = visible;
        }
    }

    /**
     * Passes every argument straight to EtgThemedButton; each button in this screen supplies a
     * selected state that is always false.
     */
    private final class EtgButton extends EtgThemedButton {
        private EtgButton(int x, int y, int width, int height, Component message, Button.OnPress onPress,
                          BooleanSupplier selected) {
            super(x, y, width, height, message, onPress, selected);
        }
    }
}
