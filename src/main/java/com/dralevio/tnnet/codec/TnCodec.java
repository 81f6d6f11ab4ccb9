/*
 * A pair of write and read functions for one value type over TnWriter and TnReader. of builds one
 * from two lambdas; a read must consume exactly what the matching write produced.
 */
package com.dralevio.tnnet.codec;

import java.util.function.BiConsumer;
import java.util.function.Function;

/** Encoder + decoder of one value type. */
public interface TnCodec<T> {
    void write(TnWriter w, T value);

    T read(TnReader r);

    static <T> TnCodec<T> of(BiConsumer<TnWriter, T> writer, Function<TnReader, T> reader) {
        return new TnCodec<>() {
            @Override public void write(TnWriter w, T value) { writer.accept(w, value); }
            @Override public T read(TnReader r) { return reader.apply(r); }
        };
    }
}
