/*
 * An empty final class in the common package that declares no fields or methods.
 */
package com.melvarix.common;

public final class AtsVersion$$ExternalSyntheticBackport0 {}
