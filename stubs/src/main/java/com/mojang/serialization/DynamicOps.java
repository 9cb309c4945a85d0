// Stand-in for Mojang's DynamicOps (no registry serves it): the small set of shapes the codecs here need.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public interface DynamicOps<T> {
    T empty();
    T createNumeric(Number n);
    T createString(String s);
    T createBoolean(boolean b);
    T createList(List<T> values);
    T createMap(Map<String, T> values);
    DataResult<Number> getNumberValue(T input);
    DataResult<String> getStringValue(T input);
    DataResult<List<T>> getList(T input);
    DataResult<Map<String, T>> getMap(T input);

    default T emptyMap() { return createMap(Map.of()); }
    default DataResult<Boolean> getBooleanValue(T input) { return getNumberValue(input).map(n -> n.byteValue() != 0); }

    /**
     * Mojang's DynamicOps leaves convertTo abstract; this stub's default tries map, list, string,
     * number and boolean in turn, else empty.
     */
    default <U> U convertTo(DynamicOps<U> out, T input) {
        if (out == this) { @SuppressWarnings("unchecked") U same = (U) input; return same; }
        DataResult<Map<String, T>> map = getMap(input);
        if (map.isSuccess()) {
            Map<String, U> converted = new LinkedHashMap<>();
            map.getOrThrow().forEach((k, v) -> converted.put(k, convertTo(out, v)));
            return out.createMap(converted);
        }
        DataResult<List<T>> list = getList(input);
        if (list.isSuccess()) {
            List<U> converted = new ArrayList<>();
            for (T v : list.getOrThrow()) converted.add(convertTo(out, v));
            return out.createList(converted);
        }
        DataResult<String> string = getStringValue(input);
        if (string.isSuccess()) return out.createString(string.getOrThrow());
        DataResult<Number> number = getNumberValue(input);
        if (number.isSuccess()) return out.createNumeric(number.getOrThrow());
        DataResult<Boolean> bool = getBooleanValue(input);
        return bool.isSuccess() ? out.createBoolean(bool.getOrThrow()) : out.empty();
    }
}
