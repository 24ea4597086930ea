/*
 * Declares a single check, isValid, over an int id and version.
 */
package com.htc.mirrorlinkserver.tmserver;

public interface RangeValidator
{
    boolean isValid(int id, int version);
}
