/*
 * One step of a running hash: for example, a string hash of 1, a sum of 2 and a multiplier of 31
 * give 93, and overflow wraps.
 */
package com.obletor.chat.VoiceEngine.models;

public abstract class HashCombiner {

    // Adds the hash code of the string to the sum and multiplies the result
    public static int combineStringHash(String str, int sum, int multiplier) {
        return (str.hashCode() + sum) * multiplier;
    }

}
