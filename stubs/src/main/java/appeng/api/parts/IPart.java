// Stand-in for AE2's cable part (AE2 is not loaded here); written from the mod's calls.
package appeng.api.parts;

import appeng.api.networking.IGridNode;

public interface IPart {
    IGridNode getGridNode();
}
