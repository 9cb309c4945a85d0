// Stand-in for the loader's game test registration event; records environments and tests.
package net.neoforged.neoforge.event;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.gametest.framework.GameTestInstance;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;

public class RegisterGameTestsEvent extends Event {
    private final Map<Identifier, TestEnvironmentDefinition<?>> environments = new LinkedHashMap<>();
    private final Map<Identifier, GameTestInstance> tests = new LinkedHashMap<>();

    public Holder<TestEnvironmentDefinition<?>> registerEnvironment(Identifier id, TestEnvironmentDefinition<?> environment) {
        environments.put(id, environment);
        // A direct holder carries no registry key; the loader's event registers the environment
        // and returns its registry holder.
        return Holder.direct(environment);
    }

    public void registerTest(Identifier id, GameTestInstance test) {
        if (tests.putIfAbsent(id, test) != null) {
            throw new IllegalStateException("Game test registered twice: " + id);
        }
    }


    public Map<Identifier, GameTestInstance> tests() { return tests; }
}
