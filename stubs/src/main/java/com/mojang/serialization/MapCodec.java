// Stand-in for Mojang's MapCodec (no registry serves it): fields of a map-shaped value.
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

public abstract class MapCodec<A> {
    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input);
    public abstract <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> out);

    public Codec<A> codec() {
        MapCodec<A> self = this;
        return new Codec<>() {
            @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) { return self.encode(input, ops, new LinkedHashMap<>()).map(ops::createMap); }
            @Override public <T> DataResult<A> parse(DynamicOps<T> ops, T input) { return ops.getMap(input).flatMap(m -> self.decode(ops, m)); }
        };
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) { return RecordCodecBuilder.of(getter, this); }

    public <S> MapCodec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        MapCodec<A> self = this;
        return new MapCodec<>() {
            @Override public <T> DataResult<S> decode(DynamicOps<T> ops, Map<String, T> input) { return self.decode(ops, input).map(to); }
            @Override public <T> DataResult<Map<String, T>> encode(S input, DynamicOps<T> ops, Map<String, T> out) { return self.encode(from.apply(input), ops, out); }
        };
    }

    public static <A> MapCodec<A> unit(A value) { return unit(() -> value); }
    public static <A> MapCodec<A> unit(Supplier<A> value) {
        return new MapCodec<>() {
            @Override public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) { return DataResult.success(value.get()); }
            @Override public <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> out) { return DataResult.success(out); }
        };
    }
}
