/*
 * Exposes a single public array holding three fixed integer values.
 */
package com.syririo.logger;

public final class ThemeAttrs {
    public static final int[] attrs = {
            2130968759, 2130969351,
            2130969381
    };
}
