// Stand-in for Minecraft's FunctionGameTestInstance (no registry serves it); written from the mod's calls.
package net.minecraft.gametest.framework;

import java.util.function.Consumer;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;

public class FunctionGameTestInstance extends GameTestInstance {
    private final ResourceKey<Consumer<GameTestHelper>> function;

    public FunctionGameTestInstance(ResourceKey<Consumer<GameTestHelper>> function, TestData<Holder<TestEnvironmentDefinition<?>>> info) {
        super(info);
        this.function = function;
    }

    /**
     * Empty here; Minecraft's version looks up the keyed function and runs it.
     */
    @Override public void run(GameTestHelper helper) {}
    @Override protected MutableComponent typeDescription() { return Component.literal("Function test"); }
}
