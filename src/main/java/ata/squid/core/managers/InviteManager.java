/*
 * Manager over a session client whose constructor throws NotImplementedException after passing the
 * client to the base class.
 */
package ata.squid.core.managers;

import ata.common.NotImplementedException;
import ata.squid.core.clients.RemoteSessionClient;

public class InviteManager extends BaseRemoteManager {
    public InviteManager(RemoteSessionClient client) {
        super(client);

        throw new NotImplementedException();
    }
}
