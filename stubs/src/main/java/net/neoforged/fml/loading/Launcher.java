// Stand-in for the loader and a dedicated server's start: loads the @Mod class, fires registration, runs console commands
// (or, with --data, the loader's data run: the mods' data providers write into a folder).
package net.neoforged.fml.loading;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Stream;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.CachedOutput;
import net.minecraft.data.DataProvider;
import net.minecraft.data.PackOutput;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.EventBus;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterItemDecorationsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.event.RegisterSpecialModelRendererEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.data.event.GatherDataEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.server.permission.PermissionAPI;

public final class Launcher {
    private static final byte[] MOD_ANNOTATION = "Lnet/neoforged/fml/common/Mod;".getBytes(StandardCharsets.UTF_8);
    private static final List<ResourceKey<? extends Registry<?>>> REGISTRY_ORDER = List.of(Registries.BLOCK, Registries.ENTITY_TYPE,
            Registries.ITEM, Registries.PARTICLE_TYPE, Registries.BLOCK_ENTITY_TYPE, Registries.MENU, Registries.RECIPE_SERIALIZER,
            Registries.CREATIVE_MODE_TAB);

    private static IEventBus modBus;

    private Launcher() {}

    /** The mod bus the mods were constructed with, once started. */
    public static IEventBus modBus() {
        return modBus;
    }

    public static void main(String[] args) throws Exception {
        boolean client = List.of(args).contains("--client");
        List<String> paths = Stream.of(args).filter(arg -> !arg.isBlank() && !arg.startsWith("--")).toList();
        if (paths.size() != 1) {
            System.err.println("Usage: Launcher [--client] <world folder> | Launcher --data <output folder>");
            System.exit(2);
        }
        if (List.of(args).contains("--data")) {
            runData(Path.of(paths.get(0)));
            return;
        }
        MinecraftServer server = start(Path.of(paths.get(0)), client);
        CommandSourceStack console = server.createCommandSourceStack();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            if (line.isBlank()) {
                continue;
            }
            System.out.println("> " + line.strip());
            server.getCommands().performPrefixedCommand(console, line.strip());
            tick(server);
        }
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        server.stopServer();
    }

    // Constructs the mods on a new mod bus and fires their registration.
    private static Loaded load(boolean client) throws Exception {
        FMLEnvironment.setDist(client ? Dist.CLIENT : Dist.DEDICATED_SERVER);
        ModList.get().add("minecraft");
        ModList.get().add("neoforge");

        // Vanilla content is in its registries before any mod loads.
        Bootstrap.bootStrap();
        // One bus is shared by every mod found; the loader gives each mod container its own mod
        // bus.
        modBus = new EventBus();
        List<String> modIds = new ArrayList<>();
        for (Class<?> modClass : findModClasses()) {
            String modId = modClass.getAnnotation(Mod.class).value();
            ModList.get().add(modId);
            modIds.add(modId);
            construct(modClass, modBus);
        }
        // Fires RegisterEvent for these eight registries only, in this fixed order; the loader
        // fires it for every registry.
        for (ResourceKey<? extends Registry<?>> key : REGISTRY_ORDER) {
            modBus.post(new RegisterEvent(key, BuiltInRegistries.registry(key)));
        }
        modBus.post(new RegisterPayloadHandlersEvent());
        RegisterCapabilitiesEvent capabilities = modBus.post(new RegisterCapabilitiesEvent());
        RegisterGameTestsEvent gameTests = modBus.post(new RegisterGameTestsEvent());
        return new Loaded(modIds, capabilities, gameTests);
    }

    /** Loads the mods, fires their registration and starts a server on the world folder. */
    public static MinecraftServer start(Path world, boolean client) throws Exception {
        Loaded loaded = load(client);
        List<String> modIds = loaded.modIds();

        MinecraftServer server = new MinecraftServer(world);
        RegisterCommandsEvent commands = NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        PermissionAPI.initializePermissionAPI();
        for (ServerLevel level : server.getAllLevels()) {
            NeoForge.EVENT_BUS.post(new LevelEvent.Load(level));
        }
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));

        for (ResourceKey<? extends Registry<?>> key : List.of(Registries.BLOCK, Registries.ITEM, Registries.BLOCK_ENTITY_TYPE,
                Registries.MENU, Registries.ENTITY_TYPE, Registries.PARTICLE_TYPE, Registries.RECIPE_SERIALIZER, Registries.CREATIVE_MODE_TAB)) {
            print(key.identifier().getPath(), BuiltInRegistries.registry(key).keySet().stream()
                    .filter(id -> modIds.contains(id.getNamespace())).map(Identifier::toString).sorted().toList());
        }
        print("payloads", NetworkRegistry.payloads().stream()
                .map(payload -> payload.type().id() + (payload.toClient() ? " (to client)" : " (to server)")).toList());
        print("capabilities", loaded.capabilities().registered());
        print("commands", commands.getDispatcher().getRoot().getChildren().stream().map(node -> "/" + node.getName()).toList());
        print("levels", server.forgeGetWorldMap().keySet().stream().map(key -> key.identifier().toString()).toList());
        print("game tests", loaded.gameTests().tests().keySet().stream().map(Identifier::toString).toList());
        // Client registration events are posted here after the server has started; a real client
        // fires them during mod loading, before any world exists.
        if (client) {
            registerClient(modBus);
        }
        return server;
    }

    /** The loader's data run: loads the mods, gathers their data providers for the output folder, runs them and waits. */
    private static void runData(Path output) throws Exception {
        load(true);
        PackOutput pack = new PackOutput(output);
        List<DataProvider> providers = new ArrayList<>(modBus.post(new GatherDataEvent.Client(pack)).getProviders());
        providers.addAll(modBus.post(new GatherDataEvent.Server(pack)).getProviders());
        AtomicInteger files = new AtomicInteger();
        CachedOutput cache = (path, data) -> {
            files.incrementAndGet();
            CachedOutput.NO_CACHE.writeIfNeeded(path, data);
        };
        for (DataProvider provider : providers) {
            provider.run(cache).join();
        }
        System.out.println("data (" + providers.size() + " providers: " + String.join(", ", providers.stream().map(DataProvider::getName).toList())
                + "): " + files.get() + " files in " + output);
    }

    private record Loaded(List<String> modIds, RegisterCapabilitiesEvent capabilities, RegisterGameTestsEvent gameTests) {}

    public static void tick(MinecraftServer server) {
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(server));
        server.tickServer();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
    }

    private static void registerClient(IEventBus modBus) {
        EntityRenderersEvent.RegisterRenderers renderers = modBus.post(new EntityRenderersEvent.RegisterRenderers());
        RegisterMenuScreensEvent screens = modBus.post(new RegisterMenuScreensEvent());
        RegisterParticleProvidersEvent particles = modBus.post(new RegisterParticleProvidersEvent());
        RegisterItemDecorationsEvent decorations = modBus.post(new RegisterItemDecorationsEvent());
        RegisterKeyMappingsEvent keys = modBus.post(new RegisterKeyMappingsEvent());
        RegisterRenderPipelinesEvent pipelines = modBus.post(new RegisterRenderPipelinesEvent());
        RegisterSpecialModelRendererEvent specials = modBus.post(new RegisterSpecialModelRendererEvent());
        print("screens", names(screens.screens().keySet(), BuiltInRegistries.MENU::getKey));
        print("entity renderers", names(renderers.entityRenderers().keySet(), BuiltInRegistries.ENTITY_TYPE::getKey));
        print("block entity renderers", names(renderers.blockEntityRenderers().keySet(), BuiltInRegistries.BLOCK_ENTITY_TYPE::getKey));
        print("special model renderers", names(specials.renderers().keySet(), Function.identity()));
        print("particle providers", names(particles.providers().keySet(), BuiltInRegistries.PARTICLE_TYPE::getKey));
        print("item decorations", names(decorations.decorators().keySet(), BuiltInRegistries.ITEM::getKey));
        print("key mappings", keys.mappings().stream().map(mapping -> mapping.getName()).toList());
        System.out.println("render pipelines: " + pipelines.pipelines().size());
    }

    private static <T> List<String> names(Collection<? extends T> values, Function<T, ?> name) {
        return values.stream().map(value -> String.valueOf(name.apply(value))).toList();
    }

    private static void print(String kind, List<String> entries) {
        System.out.println(kind + " (" + entries.size() + "): " + String.join(", ", entries));
    }

    private static void construct(Class<?> modClass, IEventBus modBus) throws Exception {
        // Uses the first public constructor; FML requires exactly one public constructor and fails
        // otherwise.
        Constructor<?> constructor = modClass.getConstructors()[0];
        Object[] arguments = new Object[constructor.getParameterCount()];
        for (int index = 0; index < arguments.length; index++) {
            Class<?> type = constructor.getParameterTypes()[index];
            // Only IEventBus and Dist parameters are filled and any other gets null, whereas FML
            // also injects the mod's container and rejects parameter types it does not support.
            arguments[index] = type == IEventBus.class ? modBus : type == Dist.class ? FMLEnvironment.getDist() : null;
        }
        constructor.newInstance(arguments);
    }

    // Mods are the classes annotated @Mod in the class path's folders and in its jars that hold a mods.toml.
    private static List<Class<?>> findModClasses() throws Exception {
        List<Class<?>> found = new ArrayList<>();
        for (URL url : Collections.list(Launcher.class.getClassLoader().getResources("META-INF/neoforge.mods.toml"))) {
            String entry = url.getPath().substring(url.getPath().startsWith("file:") ? 5 : 0, url.getPath().lastIndexOf("META-INF/") - (url.getProtocol().equals("jar") ? 2 : 0));
            Path path = Path.of(entry);
            if (Files.isDirectory(path)) {
                scan(path, found);
            } else if (entry.endsWith(".jar") && Files.isRegularFile(path)) {
                try (FileSystem jar = FileSystems.newFileSystem(path)) {
                    if (Files.exists(jar.getPath("META-INF/neoforge.mods.toml"))) {
                        scan(jar.getPath("/"), found);
                    }
                }
            }
        }
        return found;
    }

    private static void scan(Path base, List<Class<?>> found) throws Exception {
        try (Stream<Path> files = Files.walk(base)) {
            for (Path file : files.filter(path -> path.toString().endsWith(".class")).toList()) {
                if (contains(Files.readAllBytes(file), MOD_ANNOTATION)) {
                    String name = base.relativize(file).toString().replace(file.getFileSystem().getSeparator(), ".");
                    Class<?> type = Class.forName(name.substring(0, name.length() - ".class".length()), false, Launcher.class.getClassLoader());
                    // Every @Mod class found is taken, whether or not its id is declared in a
                    // mods.toml; the loader only loads mod ids that are declared.
                    if (type.isAnnotationPresent(Mod.class)) {
                        found.add(type);
                    }
                }
            }
        }
    }

    private static boolean contains(byte[] bytes, byte[] part) {
        outer:
        for (int start = 0; start <= bytes.length - part.length; start++) {
            for (int index = 0; index < part.length; index++) {
                if (bytes[start + index] != part[index]) {
                    continue outer;
                }
            }
            return true;
        }
        return false;
    }
}
