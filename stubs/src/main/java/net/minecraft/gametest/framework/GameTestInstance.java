// Stand-in for Minecraft's GameTestInstance (no registry serves it); written from the mod's calls.
package net.minecraft.gametest.framework;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.MutableComponent;

public abstract class GameTestInstance {
    private final TestData<Holder<TestEnvironmentDefinition<?>>> info;

    protected GameTestInstance(TestData<Holder<TestEnvironmentDefinition<?>>> info) { this.info = info; }

    public abstract void run(GameTestHelper helper);
    protected abstract MutableComponent typeDescription();

    public int maxTicks() { return info.maxTicks(); }
}
