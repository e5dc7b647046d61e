/*
 * Declares an empty class with no fields, methods or behaviour.
 */
package com.dorromex.traceusmon.Utils;

public class ThemeColors {
}
