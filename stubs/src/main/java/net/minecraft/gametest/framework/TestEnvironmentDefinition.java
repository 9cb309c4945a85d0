// Stand-in for Minecraft's TestEnvironmentDefinition (no registry serves it); written from the mod's calls.
package net.minecraft.gametest.framework;

import java.util.List;
import net.minecraft.core.Holder;

public interface TestEnvironmentDefinition<SavedDataType> {

    record AllOf(List<Holder<TestEnvironmentDefinition<?>>> definitions) implements TestEnvironmentDefinition<Object> {
        @SafeVarargs
        public AllOf(TestEnvironmentDefinition<?>... definitions) { this(java.util.Arrays.stream(definitions).<Holder<TestEnvironmentDefinition<?>>>map(Holder::direct).toList()); }

    }
}
