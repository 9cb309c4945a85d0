package com.weldatra.engineering.client.ui;

import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** Button drawn in the ETG palette: a 1 px border, a fill and a centred label. */
public class EtgThemedButton extends Button {
    private final BooleanSupplier selected;

    public EtgThemedButton(int x, int y, int width, int height, Component message, Button.OnPress onPress) {
        this(x, y, width, height, message, onPress, () -> false);
    }

    public EtgThemedButton(
            int x,
            int y,
            int width,
            int height,
            Component message,
            Button.OnPress onPress,
            BooleanSupplier selected) {
        super(x, y, width, height, message, onPress);
        this.selected = selected;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        EtgGuiTheme.ControlState state = controlState(mouseX, mouseY);
        int x = getX();
        int y = getY();
        // Same order as EtgSlotRenderer: the border color covers the whole rectangle, then the
        // fill covers all but its outer pixel.
        graphics.fill(x, y, x + getWidth(), y + getHeight(), EtgGuiTheme.buttonBorder(state));
        graphics.fill(x + 1, y + 1, x + getWidth() - 1, y + getHeight() - 1, EtgGuiTheme.buttonFill(state));

        Font font = Minecraft.getInstance().font;
        Component message = getMessage();
        graphics.text(
                font,
                message,
                x + (getWidth() - font.width(message)) / 2,
                y + (getHeight() - 8) / 2,
                this.active ? EtgGuiTheme.TEXT_COLOR : EtgGuiTheme.DISABLED_TEXT_COLOR,
                false);
    }

    /**
     * A disabled button never shows as selected or hovered; selection wins over hover.
     */
    private EtgGuiTheme.ControlState controlState(int mouseX, int mouseY) {
        if (!this.active) {
            return EtgGuiTheme.ControlState.DISABLED;
        }
        if (this.selected.getAsBoolean()) {
            return EtgGuiTheme.ControlState.SELECTED;
        }
        return isMouseOver(mouseX, mouseY) || isFocused() ? EtgGuiTheme.ControlState.HOVERED : EtgGuiTheme.ControlState.NORMAL;
    }
}
