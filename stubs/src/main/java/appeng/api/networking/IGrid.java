// Stand-in for AE2's grid (AE2 is not loaded here); written from the mod's calls.
package appeng.api.networking;

import appeng.api.networking.storage.IStorageService;

public interface IGrid {
    IStorageService getStorageService();
}
