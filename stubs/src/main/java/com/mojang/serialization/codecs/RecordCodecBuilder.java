// Stand-in for Mojang's RecordCodecBuilder (no registry serves it): a record's fields, each with its getter.
package com.mojang.serialization.codecs;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.Map;
import java.util.function.Function;

public final class RecordCodecBuilder<O, F> {
    final Function<O, F> getter;
    final MapCodec<F> codec;

    private RecordCodecBuilder(Function<O, F> getter, MapCodec<F> codec) { this.getter = getter; this.codec = codec; }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) { return new RecordCodecBuilder<>(getter, codec); }

    public static <O> Codec<O> create(Function<Instance<O>, RecordCodecBuilder<O, O>> builder) { return mapCodec(builder).codec(); }
    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, RecordCodecBuilder<O, O>> builder) { return builder.apply(new Instance<>()).codec; }

    @SuppressWarnings("unchecked")
    static <O> RecordCodecBuilder<O, O> build(RecordCodecBuilder<O, ?>[] fields, Function<Object[], O> constructor) {
        return new RecordCodecBuilder<>(Function.identity(), new MapCodec<>() {
            @Override public <T> DataResult<O> decode(DynamicOps<T> ops, Map<String, T> input) {
                Object[] values = new Object[fields.length];
                for (int i = 0; i < fields.length; i++) {
                    DataResult<?> r = fields[i].codec.decode(ops, input);
                    if (r.isError()) return DataResult.error(r.error().orElseThrow().messageSupplier());
                    values[i] = r.getOrThrow();
                }
                return DataResult.success(constructor.apply(values));
            }
            @Override public <T> DataResult<Map<String, T>> encode(O input, DynamicOps<T> ops, Map<String, T> out) {
                for (RecordCodecBuilder<O, ?> field : fields) {
                    DataResult<Map<String, T>> r = ((RecordCodecBuilder<O, Object>) field).codec.encode(field.getter.apply(input), ops, out);
                    if (r.isError()) return r;
                }
                return DataResult.success(out);
            }
        });
    }

    /**
     * Not an Applicative here, unlike DataFixerUpper, and group covers only the arities Products
     * defines rather than up to sixteen.
     */
    public static final class Instance<O> {
        public <T1> Products.P1<O, T1> group(RecordCodecBuilder<O, T1> t1) { return new Products.P1<>(t1); }
        public <T1, T2> Products.P2<O, T1, T2> group(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2) { return new Products.P2<>(t1, t2); }
        public <T1, T2, T3> Products.P3<O, T1, T2, T3> group(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3) { return new Products.P3<>(t1, t2, t3); }
        public <T1, T2, T3, T4> Products.P4<O, T1, T2, T3, T4> group(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4) { return new Products.P4<>(t1, t2, t3, t4); }
        public <T1, T2, T3, T4, T5> Products.P5<O, T1, T2, T3, T4, T5> group(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4, RecordCodecBuilder<O, T5> t5) { return new Products.P5<>(t1, t2, t3, t4, t5); }
        public <T1, T2, T3, T4, T5, T6> Products.P6<O, T1, T2, T3, T4, T5, T6> group(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4, RecordCodecBuilder<O, T5> t5, RecordCodecBuilder<O, T6> t6) { return new Products.P6<>(t1, t2, t3, t4, t5, t6); }
        public <T1, T2, T3, T4, T5, T6, T7> Products.P7<O, T1, T2, T3, T4, T5, T6, T7> group(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4, RecordCodecBuilder<O, T5> t5, RecordCodecBuilder<O, T6> t6, RecordCodecBuilder<O, T7> t7) { return new Products.P7<>(t1, t2, t3, t4, t5, t6, t7); }
        public <T1, T2, T3, T4, T5, T6, T7, T8> Products.P8<O, T1, T2, T3, T4, T5, T6, T7, T8> group(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4, RecordCodecBuilder<O, T5> t5, RecordCodecBuilder<O, T6> t6, RecordCodecBuilder<O, T7> t7, RecordCodecBuilder<O, T8> t8) { return new Products.P8<>(t1, t2, t3, t4, t5, t6, t7, t8); }
        public <T1, T2, T3, T4, T5, T6, T7, T8, T9> Products.P9<O, T1, T2, T3, T4, T5, T6, T7, T8, T9> group(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4, RecordCodecBuilder<O, T5> t5, RecordCodecBuilder<O, T6> t6, RecordCodecBuilder<O, T7> t7, RecordCodecBuilder<O, T8> t8, RecordCodecBuilder<O, T9> t9) { return new Products.P9<>(t1, t2, t3, t4, t5, t6, t7, t8, t9); }
        public <T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14> Products.P14<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14> group(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4, RecordCodecBuilder<O, T5> t5, RecordCodecBuilder<O, T6> t6, RecordCodecBuilder<O, T7> t7, RecordCodecBuilder<O, T8> t8, RecordCodecBuilder<O, T9> t9, RecordCodecBuilder<O, T10> t10, RecordCodecBuilder<O, T11> t11, RecordCodecBuilder<O, T12> t12, RecordCodecBuilder<O, T13> t13, RecordCodecBuilder<O, T14> t14) { return new Products.P14<>(t1, t2, t3, t4, t5, t6, t7, t8, t9, t10, t11, t12, t13, t14); }
    }
}
