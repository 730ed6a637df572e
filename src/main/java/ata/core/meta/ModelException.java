package ata.core.meta;

import ata.core.clients.RemoteClient;

/**
 * Thrown when something goes wrong in retrieving data to store in a model.
 */
public class ModelException extends RemoteClient.FriendlyException {
  private static final long serialVersionUID = 1L;

  /**
   * The cause is passed on so the underlying parse or reflection error stays reachable from the
   * friendly message.
   */
  public ModelException(CharSequence message, Throwable cause) {
    super(message, cause);
  }

  public ModelException(CharSequence message) {
    super(message);
  }
}
