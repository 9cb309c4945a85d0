// Stand-in for AE2's Actionable (AE2 is not loaded here); written from the mod's calls.
package appeng.api.config;

public enum Actionable { MODULATE, SIMULATE }
