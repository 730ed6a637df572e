/*
 * An unchecked exception declaring nothing beyond its serialVersionUID.
 */
package ata.common;

public class NotImplementedException extends RuntimeException {

	private static final long serialVersionUID = 1L;


}
