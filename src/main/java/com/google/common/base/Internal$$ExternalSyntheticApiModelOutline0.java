/*
 * Static helpers, all named m and chosen by argument type, that wrap a primitive in the matching
 * java.util optional or close a stream.
 */
package com.google.common.base;

import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.OptionalLong;
import java.util.stream.BaseStream;

public final /* synthetic */ class Internal$$ExternalSyntheticApiModelOutline0 {
    /**
     * The result is always present, even for NaN or zero.
     */
    public static /* synthetic */ OptionalDouble m(double d) {
        return OptionalDouble.of(d);
    }

    public static /* synthetic */ OptionalInt m(int i) {
        return OptionalInt.of(i);
    }

    public static /* synthetic */ OptionalLong m(long j) {
        return OptionalLong.of(j);
    }

    /**
     * Takes nothing and does nothing.
     */
    public static /* synthetic */ void m() {
    }

    public static /* synthetic */ void m(BaseStream baseStream) {
        // Closing runs any handlers registered on the stream with onClose.
        baseStream.close();
    }
}
