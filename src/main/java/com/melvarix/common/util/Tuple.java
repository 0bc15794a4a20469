/*
 * Static helper that builds a Tuple2 from two items and infers both type parameters.
 */
package com.melvarix.common.util;

public final class Tuple {
    private Tuple() {
    }

    public static <T1, T2> Tuple2<T1, T2> create(T1 item1, T2 item2) {
        return new Tuple2<>(item1, item2);
    }

}
