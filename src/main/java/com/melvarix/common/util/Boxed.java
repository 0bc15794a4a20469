package com.melvarix.common.util;

/**
 * A mutable holder, so that anonymous classes can change a value of the method that creates them.
 * Callers synchronize on the holder itself where threads share it.
 */
public final class Boxed<T> {
    private T value;

    private Boxed(T value) {
        this.value = value;
    }

    /**
     * The initial value may be null.
     */
    public static <T> Boxed<T> of(T value) {
        return new Boxed<T>(value);
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
