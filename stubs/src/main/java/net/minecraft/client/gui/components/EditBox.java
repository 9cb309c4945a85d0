// Stand-in for Minecraft's EditBox (no registry serves it); written from the mod's calls.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private Consumer<String> responder = text -> {};

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value.length() > maxLength ? value.substring(0, maxLength) : value;
        responder.accept(this.value);
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            setValue(value);
        }
    }

    /**
     * Hint, border and colours are ignored here; Minecraft's EditBox keeps them for drawing the
     * box.
     */
    public void setHint(Component hint) {
    }

    public void setBordered(boolean bordered) {
    }

    public void setTextColor(int color) {
    }

    public void setTextColorUneditable(int color) {
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public boolean canConsumeInput() {
        return visible && isFocused();
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    }
}
