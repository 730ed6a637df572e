package ata.core.util;

/**
 * An exception thrown when a method is not implemented.
 */
public class NotImplementedException extends RuntimeException {

    /**
     * Fixed serial version for serialization compatibility.
     */
    private static final long serialVersionUID = 1L;

}
