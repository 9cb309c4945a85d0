// Stand-in for AE2's action host (AE2 is not loaded here); written from the mod's calls.
package appeng.api.networking.security;

public interface IActionHost {}
