// Stand-in for Mojang's Codec (no registry serves it): encodes and decodes through DynamicOps, in the forms the mod uses.
package com.mojang.serialization;

import com.mojang.datafixers.util.Either;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);
    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    default <T> DataResult<A> parse(Dynamic<T> input) { return parse(input.getOps(), input.getValue()); }

    static <A> Codec<A> of(Encoder<A> encoder, Decoder<A> decoder) {
        return new Codec<>() {
            @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) { return encoder.encode(ops, input); }
            @Override public <T> DataResult<A> parse(DynamicOps<T> ops, T input) { return decoder.decode(ops, input); }
        };
    }

    interface Encoder<A> { <T> DataResult<T> encode(DynamicOps<T> ops, A input); }
    interface Decoder<A> { <T> DataResult<A> decode(DynamicOps<T> ops, T input); }

    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> self = this;
        return of(new Encoder<>() {
            @Override public <T> DataResult<T> encode(DynamicOps<T> ops, S input) { return from.apply(input).flatMap(a -> self.encodeStart(ops, a)); }
        }, new Decoder<>() {
            @Override public <T> DataResult<S> decode(DynamicOps<T> ops, T input) { return self.parse(ops, input).flatMap(to); }
        });
    }
    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends A> from) {
        return flatXmap(to, s -> DataResult.success(from.apply(s)));
    }
    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }

    default Codec<List<A>> listOf() { return list(this, 0, Integer.MAX_VALUE); }
    default Codec<List<A>> listOf(int min, int max) { return list(this, min, max); }

    default MapCodec<A> fieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
                T value = input.get(name);
                return value == null ? DataResult.error(() -> "No key " + name) : self.parse(ops, value).mapError(e -> name + ": " + e);
            }
            @Override public <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> out) {
                return self.encodeStart(ops, input).map(v -> { out.put(name, v); return out; });
            }
        };
    }
    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, Map<String, T> input) {
                T value = input.get(name);
                return value == null ? DataResult.success(Optional.empty()) : self.parse(ops, value).mapError(e -> name + ": " + e).map(Optional::of);
            }
            @Override public <T> DataResult<Map<String, T>> encode(Optional<A> input, DynamicOps<T> ops, Map<String, T> out) {
                if (input.isEmpty()) return DataResult.success(out);
                return self.encodeStart(ops, input.get()).map(v -> { out.put(name, v); return out; });
            }
        };
    }
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return optionalFieldOf(name).xmap(o -> o.orElse(defaultValue), a -> Objects.equals(a, defaultValue) ? Optional.empty() : Optional.of(a));
    }

    static <A> Codec<List<A>> list(Codec<A> element, int min, int max) {
        return of(new Encoder<>() {
            @Override public <T> DataResult<T> encode(DynamicOps<T> ops, List<A> input) {
                List<T> out = new ArrayList<>();
                for (A a : input) {
                    DataResult<T> r = element.encodeStart(ops, a);
                    if (r.isError()) return r;
                    out.add(r.getOrThrow());
                }
                return DataResult.success(ops.createList(out));
            }
        }, new Decoder<>() {
            @Override public <T> DataResult<List<A>> decode(DynamicOps<T> ops, T input) {
                return ops.getList(input).flatMap(values -> {
                    if (values.size() < min || values.size() > max)
                        return DataResult.<List<A>>error(() -> "List size " + values.size() + " outside [" + min + ", " + max + "]");
                    List<A> out = new ArrayList<>();
                    for (T v : values) {
                        DataResult<A> r = element.parse(ops, v);
                        // Stops at the first bad element and keeps only its message; DFU gathers
                        // every element's error and a partial list of the rest.
                        if (r.isError()) return DataResult.<List<A>>error(() -> r.error().orElseThrow().message());
                        out.add(r.getOrThrow());
                    }
                    return DataResult.success(List.copyOf(out));
                });
            }
        });
    }

    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keys, Codec<V> values) {
        return of(new Encoder<>() {
            @Override public <T> DataResult<T> encode(DynamicOps<T> ops, Map<K, V> input) {
                Map<String, T> out = new LinkedHashMap<>();
                for (Map.Entry<K, V> e : input.entrySet()) {
                    DataResult<String> k = keys.encodeStart(ops, e.getKey()).flatMap(ops::getStringValue);
                    DataResult<T> v = values.encodeStart(ops, e.getValue());
                    if (k.isError() || v.isError()) return DataResult.error(() -> "Cannot encode map entry " + e.getKey());
                    out.put(k.getOrThrow(), v.getOrThrow());
                }
                return DataResult.success(ops.createMap(out));
            }
        }, new Decoder<>() {
            @Override public <T> DataResult<Map<K, V>> decode(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(entries -> {
                    Map<K, V> out = new LinkedHashMap<>();
                    for (Map.Entry<String, T> e : entries.entrySet()) {
                        DataResult<K> k = keys.parse(ops, ops.createString(e.getKey()));
                        DataResult<V> v = values.parse(ops, e.getValue());
                        // One bad entry fails the whole map with a generic message and no partial
                        // result, and a decoded map stays mutable, unlike DFU's immutable one.
                        if (k.isError() || v.isError()) return DataResult.<Map<K, V>>error(() -> "Cannot decode map entry " + e.getKey());
                        out.put(k.getOrThrow(), v.getOrThrow());
                    }
                    return DataResult.success(out);
                });
            }
        });
    }

    static <L, R> Codec<Either<L, R>> either(Codec<L> left, Codec<R> right) {
        return of(new Encoder<>() {
            @Override public <T> DataResult<T> encode(DynamicOps<T> ops, Either<L, R> input) {
                return input.map(l -> left.encodeStart(ops, l), r -> right.encodeStart(ops, r));
            }
        }, new Decoder<>() {
            @Override public <T> DataResult<Either<L, R>> decode(DynamicOps<T> ops, T input) {
                DataResult<Either<L, R>> l = left.parse(ops, input).map(Either::left);
                // If both fail, only the right codec's error is returned; DFU reports both
                // messages.
                return l.isSuccess() ? l : right.parse(ops, input).map(Either::right);
            }
        });
    }

    static <A> Codec<A> lazyInitialized(Supplier<Codec<A>> supplier) {
        return new Codec<>() {
            private Codec<A> codec;
            private synchronized Codec<A> get() { return codec != null ? codec : (codec = supplier.get()); }
            @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) { return get().encodeStart(ops, input); }
            @Override public <T> DataResult<A> parse(DynamicOps<T> ops, T input) { return get().parse(ops, input); }
        };
    }

    static Codec<Integer> intRange(int min, int max) {
        Function<Integer, DataResult<Integer>> check = v -> v >= min && v <= max ? DataResult.success(v) : DataResult.error(() -> "Value " + v + " outside [" + min + ", " + max + "]");
        return INT.flatXmap(check, check);
    }
    static Codec<String> sizeLimitedString(int max) {
        Function<String, DataResult<String>> check = s -> s.length() <= max ? DataResult.success(s) : DataResult.error(() -> "String longer than " + max);
        return STRING.flatXmap(check, check);
    }

    private static <A> Codec<A> primitive(Function<Number, A> fromNumber) {
        return of(new Encoder<>() {
            @Override public <T> DataResult<T> encode(DynamicOps<T> ops, A input) { return DataResult.success(ops.createNumeric((Number) input)); }
        }, new Decoder<>() {
            @Override public <T> DataResult<A> decode(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(fromNumber); }
        });
    }

    Codec<Integer> INT = primitive(Number::intValue);
    Codec<Long> LONG = primitive(Number::longValue);
    Codec<Float> FLOAT = primitive(Number::floatValue);
    Codec<Double> DOUBLE = primitive(Number::doubleValue);
    Codec<Boolean> BOOL = of(new Encoder<>() {
        @Override public <T> DataResult<T> encode(DynamicOps<T> ops, Boolean input) { return DataResult.success(ops.createBoolean(input)); }
    }, new Decoder<>() {
        @Override public <T> DataResult<Boolean> decode(DynamicOps<T> ops, T input) { return ops.getBooleanValue(input); }
    });
    Codec<String> STRING = of(new Encoder<>() {
        @Override public <T> DataResult<T> encode(DynamicOps<T> ops, String input) { return DataResult.success(ops.createString(input)); }
    }, new Decoder<>() {
        @Override public <T> DataResult<String> decode(DynamicOps<T> ops, T input) { return ops.getStringValue(input); }
    });
    Codec<Dynamic<?>> PASSTHROUGH = of(new Encoder<>() {
        @Override public <T> DataResult<T> encode(DynamicOps<T> ops, Dynamic<?> input) { return DataResult.success(input.convert(ops).getValue()); }
    }, new Decoder<>() {
        @Override public <T> DataResult<Dynamic<?>> decode(DynamicOps<T> ops, T input) { return DataResult.success(new Dynamic<>(ops, input)); }
    });
}
