// Stand-in for AE2's part item (AE2 is not loaded here); written from the mod's calls.
package appeng.api.parts;

public interface IPartItem<T extends IPart> {}
