/*
 * Declares an empty final class with no fields, methods or behaviour.
 */
package com.dradafen.abundancia;

public final class CustomApplication$$ExternalSyntheticApiModelOutline0 {
}
