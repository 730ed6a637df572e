package ata.squid.pimd.common;

/**
 * A simple provider for a given object T.
 *
 * @param <T> the object to provide.
 */
public interface Provider<T> {
    /**
     * Returns the object T in question.
     *
     * @return the provided object.
     */
    T get();
}
