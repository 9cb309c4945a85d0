// Stand-in for the loader's listener priorities; written from the mod's calls.
package net.neoforged.bus.api;

/**
 * Only two of the loader's five priorities exist here.
 */
public enum EventPriority { NORMAL, LOWEST }
