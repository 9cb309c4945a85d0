// Stand-in for AE2's storage key (AE2 is not loaded here); written from the mod's calls.
package appeng.api.stacks;

public abstract class AEKey {}
