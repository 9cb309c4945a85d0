// Stand-in for the loader's event base class; written from the mod's calls.
package net.neoforged.bus.api;

public abstract class Event {
    boolean canceled;
}
