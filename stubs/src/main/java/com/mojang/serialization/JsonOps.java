// Stand-in for Mojang's JsonOps (no registry serves it): DynamicOps over gson trees.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    private JsonOps() {}

    @Override public JsonElement empty() { return JsonNull.INSTANCE; }
    @Override public JsonElement createNumeric(Number n) { return new JsonPrimitive(n); }
    @Override public JsonElement createString(String s) { return new JsonPrimitive(s); }
    @Override public JsonElement createBoolean(boolean b) { return new JsonPrimitive(b); }
    @Override public JsonElement createList(List<JsonElement> values) {
        JsonArray a = new JsonArray();
        values.forEach(a::add);
        return a;
    }
    @Override public JsonElement createMap(Map<String, JsonElement> values) {
        JsonObject o = new JsonObject();
        values.forEach(o::add);
        return o;
    }
    @Override public DataResult<Number> getNumberValue(JsonElement in) {
        // Booleans fail here, while Mojang's JsonOps reads true as 1 and false as 0.
        return in instanceof JsonPrimitive p && p.isNumber() ? DataResult.success(p.getAsNumber()) : DataResult.error(() -> "Not a number: " + in);
    }
    @Override public DataResult<Boolean> getBooleanValue(JsonElement in) {
        if (in instanceof JsonPrimitive p && p.isBoolean()) return DataResult.success(p.getAsBoolean());
        // Tests intValue, not byteValue as Mojang's JsonOps does: 256 is true here, false there.
        return getNumberValue(in).map(n -> n.intValue() != 0);
    }
    @Override public DataResult<String> getStringValue(JsonElement in) {
        return in instanceof JsonPrimitive p && p.isString() ? DataResult.success(p.getAsString()) : DataResult.error(() -> "Not a string: " + in);
    }
    @Override public DataResult<List<JsonElement>> getList(JsonElement in) {
        if (!(in instanceof JsonArray a)) return DataResult.error(() -> "Not a list: " + in);
        List<JsonElement> out = new ArrayList<>();
        a.forEach(out::add);
        return DataResult.success(out);
    }
    @Override public DataResult<Map<String, JsonElement>> getMap(JsonElement in) {
        if (!(in instanceof JsonObject o)) return DataResult.error(() -> "Not a map: " + in);
        Map<String, JsonElement> out = new LinkedHashMap<>();
        // JSON null fields stay present here; Mojang's JsonOps reads them as absent.
        o.entrySet().forEach(e -> out.put(e.getKey(), e.getValue()));
        return DataResult.success(out);
    }
}
