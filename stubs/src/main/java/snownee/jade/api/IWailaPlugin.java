// Stand-in for the block-tooltip plug-in API's IWailaPlugin (no registry serves it); written from the mod's calls.
package snownee.jade.api;

public interface IWailaPlugin {
    default void registerClient(IWailaClientRegistration registration) {
    }
}
