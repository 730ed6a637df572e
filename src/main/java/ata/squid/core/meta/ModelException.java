/*
 * Checked error that carries a user-facing message, optionally with a cause, for model load and
 * conversion failures.
 */
package ata.squid.core.meta;

import ata.squid.core.clients.RemoteClient;

/**
 * Model specific exception
 */
public class ModelException extends RemoteClient.FriendlyException {
	private static final long serialVersionUID = 1L;

	public ModelException(CharSequence friendlyMessage) {
		super(friendlyMessage);
	}

	public ModelException(CharSequence friendlyMessage, Throwable cause) {
		super(friendlyMessage, cause);
	}
}
