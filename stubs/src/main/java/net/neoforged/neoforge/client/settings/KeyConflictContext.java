// Stand-in for the loader's key conflict contexts; written from the mod's calls.
package net.neoforged.neoforge.client.settings;

public enum KeyConflictContext { IN_GAME }
