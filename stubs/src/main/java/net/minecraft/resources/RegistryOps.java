// Stand-in for Minecraft's RegistryOps (no registry serves it): DynamicOps that also carry the registries.
package net.minecraft.resources;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.List;
import java.util.Map;
import net.minecraft.core.HolderLookup;

public final class RegistryOps<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;
    /**
     * The registries are kept but no method reads them, so unlike Minecraft's RegistryOps these
     * ops give codecs no way to look up registry entries.
     */
    private final HolderLookup.Provider registries;

    private RegistryOps(DynamicOps<T> delegate, HolderLookup.Provider registries) { this.delegate = delegate; this.registries = registries; }

    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, HolderLookup.Provider registries) { return new RegistryOps<>(delegate, registries); }


    @Override public T empty() { return delegate.empty(); }
    @Override public T createNumeric(Number n) { return delegate.createNumeric(n); }
    @Override public T createString(String s) { return delegate.createString(s); }
    @Override public T createBoolean(boolean b) { return delegate.createBoolean(b); }
    @Override public T createList(List<T> values) { return delegate.createList(values); }
    @Override public T createMap(Map<String, T> values) { return delegate.createMap(values); }
    @Override public DataResult<Number> getNumberValue(T input) { return delegate.getNumberValue(input); }
    @Override public DataResult<Boolean> getBooleanValue(T input) { return delegate.getBooleanValue(input); }
    @Override public DataResult<String> getStringValue(T input) { return delegate.getStringValue(input); }
    @Override public DataResult<List<T>> getList(T input) { return delegate.getList(input); }
    @Override public DataResult<Map<String, T>> getMap(T input) { return delegate.getMap(input); }
    @Override public <U> U convertTo(DynamicOps<U> out, T input) { return delegate.convertTo(out instanceof RegistryOps<U> r ? r.delegate : out, input); }
}
