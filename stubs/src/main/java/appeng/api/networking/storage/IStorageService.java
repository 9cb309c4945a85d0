// Stand-in for AE2's grid storage service (AE2 is not loaded here); written from the mod's calls.
package appeng.api.networking.storage;

import appeng.api.storage.MEStorage;

public interface IStorageService {
    MEStorage getInventory();
}
