/*
 * Non-instantiable holder of shared constants; INFINITY is the negative value -1.
 */
package com.melvarix.common.domain;

public final class AtsConstants {

    public static final int INFINITY = -1;

    private AtsConstants() {

    }
}
