// Stand-in for AE2's action source (AE2 is not loaded here); written from the mod's calls.
package appeng.api.networking.security;

public interface IActionSource {
    /**
     * Host is dropped; AE2 keeps it as the source's machine.
     */
    static IActionSource ofMachine(IActionHost host) { return new IActionSource() {}; }

    static IActionSource empty() { return new IActionSource() {}; }
}
