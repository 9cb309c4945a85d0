// Stand-in for Minecraft's InteractionResult (no registry serves it); written from the mod's calls.
package net.minecraft.world;

/**
 * SUCCESS, SUCCESS_SERVER and CONSUME are equal records here, as are PASS, FAIL and
 * TRY_WITH_EMPTY_HAND; in Minecraft they are not.
 */
public interface InteractionResult {
    InteractionResult SUCCESS = new Simple(true);
    InteractionResult SUCCESS_SERVER = new Simple(true);
    InteractionResult CONSUME = new Simple(true);
    InteractionResult PASS = new Simple(false);
    InteractionResult FAIL = new Simple(false);
    InteractionResult TRY_WITH_EMPTY_HAND = new Simple(false);

    boolean consumesAction();

    record Simple(boolean consumesAction) implements InteractionResult {}
}
