// Stand-in for the loader's data generation events; written from the mod's calls.
package net.neoforged.neoforge.data.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import net.minecraft.data.DataProvider;
import net.minecraft.data.PackOutput;
import net.neoforged.bus.api.Event;

public abstract class GatherDataEvent extends Event {
    private final PackOutput output;
    private final List<DataProvider> providers = new ArrayList<>();

    protected GatherDataEvent(PackOutput output) { this.output = output; }

    public <T extends DataProvider> T createProvider(Function<PackOutput, T> factory) {
        // Providers are only collected in this stub; the loader's event hands each one to its data
        // generator to run.
        T provider = factory.apply(output);
        providers.add(provider);
        return provider;
    }

    public List<DataProvider> getProviders() { return providers; }

    public static class Client extends GatherDataEvent {
        public Client(PackOutput output) { super(output); }
    }

    public static class Server extends GatherDataEvent {
        public Server(PackOutput output) { super(output); }
    }
}
