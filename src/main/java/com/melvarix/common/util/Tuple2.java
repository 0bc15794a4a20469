package com.melvarix.common.util;

/**
 * An immutable pair. {@link Tuple#create} builds one without the type arguments.
 */
public class Tuple2<T1, T2> {
    private final T1 item1;
    private final T2 item2;

    public Tuple2(T1 item1, T2 item2) {
        this.item1 = item1;
        this.item2 = item2;
    }

    public T1 get1() {
        return item1;
    }

    public T2 get2() {
        return item2;
    }
}
