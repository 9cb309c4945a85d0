// Stand-in for AE2's key counter (AE2 is not loaded here); written from the mod's calls.
package appeng.api.stacks;

import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;
import java.util.Iterator;

public final class KeyCounter implements Iterable<Object2LongMap.Entry<AEKey>> {
    private final Object2LongOpenHashMap<AEKey> amounts = new Object2LongOpenHashMap<>();

    public long get(AEKey key) { return amounts.getLong(key); }

    @Override
    public Iterator<Object2LongMap.Entry<AEKey>> iterator() { return amounts.object2LongEntrySet().iterator(); }
}
