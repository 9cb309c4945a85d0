// Stand-in for AE2's grid node (AE2 is not loaded here); written from the mod's calls.
package appeng.api.networking;

public interface IGridNode {
    boolean isOnline();

    IGrid getGrid();

    Object getOwner();
}
