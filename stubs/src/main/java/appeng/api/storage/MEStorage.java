// Stand-in for AE2's ME storage (AE2 is not loaded here); written from the mod's calls.
package appeng.api.storage;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;

public interface MEStorage {
    long insert(AEKey what, long amount, Actionable mode, IActionSource source);

    long extract(AEKey what, long amount, Actionable mode, IActionSource source);

    KeyCounter getAvailableStacks();
}
