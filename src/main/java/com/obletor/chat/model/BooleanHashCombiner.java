/*
 * One step of a running hash using Boolean.hashCode, which is 1231 for true and 1237 for false.
 */
package com.obletor.chat.model;

public abstract class BooleanHashCombiner {

    // Adds the hash code of the boolean flag to the sum and multiplies the result
    public static int combineBooleanHash(boolean flag, int sum, int multiplier) {
        // Overflow wraps silently.
        return (Boolean.hashCode(flag) + sum) * multiplier;
    }

}
