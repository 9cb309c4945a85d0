// Stand-in for AE2's terminal host (AE2 is not loaded here); written from the mod's calls.
package appeng.api.storage;

public interface ITerminalHost {
    MEStorage getInventory();

    ILinkStatus getLinkStatus();
}
