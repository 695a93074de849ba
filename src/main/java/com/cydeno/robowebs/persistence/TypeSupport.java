package com.cydeno.robowebs.persistence;

/**
 * The {@link TypeSupport} interface defines operations for dealing with classes that provide support
 * for one or more response types.
 */
public interface TypeSupport {

    /**
     * Returns whether the type is supported by this instance.
     */
    public boolean supports(Class<?> type);

}
