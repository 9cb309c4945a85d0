// Stand-in for the loader's physical side marker; written from the mod's calls.
package net.neoforged.api.distmarker;

public enum Dist { CLIENT, DEDICATED_SERVER }
