/*
 * Folds values into a running hash, recursing into arrays, with null counted as 0.
 */
package com.mivorio.dev540689.app529331;

import java.lang.reflect.Array;

public final class HashUtils {
    // arrays are hashed element by element, recursively
    public static int hashObject(int hash, Object value) {
        if (value == null) {
            return combineHash(hash, 0);
        }
        if (!value.getClass().isArray()) {
            return combineHash(hash, value.hashCode());
        }
        int length = Array.getLength(value);
        for (int index = 0; index < length; index++) {
            hash = hashObject(hash, Array.get(value, index));
        }
        return hash;
    }

    /**
     * Multiplies by 37 and adds, wrapping on overflow; combineHash(1, 5) gives 42.
     */
    public static int combineHash(int hash, int value) {
        return (hash * 37) + value;
    }
}
