// Stand-in for AE2's action source (AE2 is not loaded here); written from the mod's calls.
package appeng.api.networking.security;

import java.util.Optional;

public interface IActionSource {
    Optional<IActionHost> machine();

    static IActionSource ofMachine(IActionHost host) { return () -> Optional.of(host); }

    static IActionSource empty() { return Optional::empty; }
}
