// Stand-in for AE2's terminal link status (AE2 is not loaded here); written from the mod's calls.
package appeng.api.storage;

public interface ILinkStatus {
    boolean connected();
}
