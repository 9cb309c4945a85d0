// Stand-in for Minecraft's TestEnvironmentDefinition (no registry serves it); written from the mod's calls.
package net.minecraft.gametest.framework;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;

public interface TestEnvironmentDefinition<SavedDataType> {
    SavedDataType setup(ServerLevel level);
    void teardown(ServerLevel level, SavedDataType saved);

    record AllOf(List<Holder<TestEnvironmentDefinition<?>>> definitions) implements TestEnvironmentDefinition<Object> {
        @SafeVarargs
        public AllOf(TestEnvironmentDefinition<?>... definitions) { this(java.util.Arrays.stream(definitions).<Holder<TestEnvironmentDefinition<?>>>map(Holder::direct).toList()); }

        @Override public Object setup(ServerLevel level) { return this; }
        @Override public void teardown(ServerLevel level, Object saved) {}
    }
}
