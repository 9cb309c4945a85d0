// Stand-in for Mojang's Products and FunctionN (no registry serves them): RecordCodecBuilder groups by arity.
package com.mojang.serialization.codecs;

import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Only arities one to nine and fourteen are present, unlike DataFixerUpper, whose Products runs
 * from P1 to P16; the FunctionN interfaces also live in com.mojang.datafixers.util there, not
 * nested in Products.
 */
public final class Products {
    private Products() {}

    public interface Function3<T1, T2, T3, R> { R apply(T1 t1, T2 t2, T3 t3); }
    public interface Function4<T1, T2, T3, T4, R> { R apply(T1 t1, T2 t2, T3 t3, T4 t4); }
    public interface Function5<T1, T2, T3, T4, T5, R> { R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5); }
    public interface Function6<T1, T2, T3, T4, T5, T6, R> { R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6); }
    public interface Function7<T1, T2, T3, T4, T5, T6, T7, R> { R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6, T7 t7); }
    public interface Function8<T1, T2, T3, T4, T5, T6, T7, T8, R> { R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6, T7 t7, T8 t8); }
    public interface Function9<T1, T2, T3, T4, T5, T6, T7, T8, T9, R> { R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6, T7 t7, T8 t8, T9 t9); }
    public interface Function14<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, R> { R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6, T7 t7, T8 t8, T9 t9, T10 t10, T11 t11, T12 t12, T13 t13, T14 t14); }

    @SuppressWarnings("unchecked")
    public record P1<O, T1>(RecordCodecBuilder<O, T1> t1) {
        /**
         * The instance argument is ignored and the result is always the record's own builder,
         * whereas DataFixerUpper's apply maps the function over the fields through that
         * applicative and returns an App of any result type; every Pn below does the same.
         */
        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function<T1, O> f) {
            return RecordCodecBuilder.build(new RecordCodecBuilder[]{t1}, a -> f.apply((T1) a[0]));
        }
    }
    @SuppressWarnings("unchecked")
    public record P2<O, T1, T2>(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2) {
        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, BiFunction<T1, T2, O> f) {
            return RecordCodecBuilder.build(new RecordCodecBuilder[]{t1, t2}, a -> f.apply((T1) a[0], (T2) a[1]));
        }
    }
    @SuppressWarnings("unchecked")
    public record P3<O, T1, T2, T3>(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3) {
        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function3<T1, T2, T3, O> f) {
            return RecordCodecBuilder.build(new RecordCodecBuilder[]{t1, t2, t3}, a -> f.apply((T1) a[0], (T2) a[1], (T3) a[2]));
        }
    }
    @SuppressWarnings("unchecked")
    public record P4<O, T1, T2, T3, T4>(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4) {
        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function4<T1, T2, T3, T4, O> f) {
            return RecordCodecBuilder.build(new RecordCodecBuilder[]{t1, t2, t3, t4}, a -> f.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3]));
        }
    }
    @SuppressWarnings("unchecked")
    public record P5<O, T1, T2, T3, T4, T5>(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4, RecordCodecBuilder<O, T5> t5) {
        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function5<T1, T2, T3, T4, T5, O> f) {
            return RecordCodecBuilder.build(new RecordCodecBuilder[]{t1, t2, t3, t4, t5}, a -> f.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4]));
        }
    }
    @SuppressWarnings("unchecked")
    public record P6<O, T1, T2, T3, T4, T5, T6>(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4, RecordCodecBuilder<O, T5> t5, RecordCodecBuilder<O, T6> t6) {
        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function6<T1, T2, T3, T4, T5, T6, O> f) {
            return RecordCodecBuilder.build(new RecordCodecBuilder[]{t1, t2, t3, t4, t5, t6}, a -> f.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5]));
        }
    }
    @SuppressWarnings("unchecked")
    public record P7<O, T1, T2, T3, T4, T5, T6, T7>(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4, RecordCodecBuilder<O, T5> t5, RecordCodecBuilder<O, T6> t6, RecordCodecBuilder<O, T7> t7) {
        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function7<T1, T2, T3, T4, T5, T6, T7, O> f) {
            return RecordCodecBuilder.build(new RecordCodecBuilder[]{t1, t2, t3, t4, t5, t6, t7}, a -> f.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6]));
        }
    }
    @SuppressWarnings("unchecked")
    public record P8<O, T1, T2, T3, T4, T5, T6, T7, T8>(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4, RecordCodecBuilder<O, T5> t5, RecordCodecBuilder<O, T6> t6, RecordCodecBuilder<O, T7> t7, RecordCodecBuilder<O, T8> t8) {
        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function8<T1, T2, T3, T4, T5, T6, T7, T8, O> f) {
            return RecordCodecBuilder.build(new RecordCodecBuilder[]{t1, t2, t3, t4, t5, t6, t7, t8}, a -> f.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6], (T8) a[7]));
        }
    }
    @SuppressWarnings("unchecked")
    public record P9<O, T1, T2, T3, T4, T5, T6, T7, T8, T9>(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4, RecordCodecBuilder<O, T5> t5, RecordCodecBuilder<O, T6> t6, RecordCodecBuilder<O, T7> t7, RecordCodecBuilder<O, T8> t8, RecordCodecBuilder<O, T9> t9) {
        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function9<T1, T2, T3, T4, T5, T6, T7, T8, T9, O> f) {
            return RecordCodecBuilder.build(new RecordCodecBuilder[]{t1, t2, t3, t4, t5, t6, t7, t8, t9}, a -> f.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6], (T8) a[7], (T9) a[8]));
        }
    }
    @SuppressWarnings("unchecked")
    public record P14<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14>(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4, RecordCodecBuilder<O, T5> t5, RecordCodecBuilder<O, T6> t6, RecordCodecBuilder<O, T7> t7, RecordCodecBuilder<O, T8> t8, RecordCodecBuilder<O, T9> t9, RecordCodecBuilder<O, T10> t10, RecordCodecBuilder<O, T11> t11, RecordCodecBuilder<O, T12> t12, RecordCodecBuilder<O, T13> t13, RecordCodecBuilder<O, T14> t14) {
        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function14<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, O> f) {
            return RecordCodecBuilder.build(new RecordCodecBuilder[]{t1, t2, t3, t4, t5, t6, t7, t8, t9, t10, t11, t12, t13, t14}, a -> f.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6], (T8) a[7], (T9) a[8], (T10) a[9], (T11) a[10], (T12) a[11], (T13) a[12], (T14) a[13]));
        }
    }
}
