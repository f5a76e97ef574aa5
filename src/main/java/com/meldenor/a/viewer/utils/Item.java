/*
 * Declares an empty class with no fields, methods or behavior of its own.
 */
package com.meldenor.a.viewer.utils;

public class Item {
}
