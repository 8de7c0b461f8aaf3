// Replacement of the outside CLI library, written for this project from the calls its code makes.
package org.swift.common.cli.helpers;

import org.swift.common.cli.CliClient;
import org.swift.common.cli.CliClient.ClientException;
import org.swift.common.cli.CliUtils;

/**
 * Gives the client for a run line, which may start with a client name.
 */
public class DefaultCrossClientHelper {
    protected final CliClient client;

    public DefaultCrossClientHelper(CliClient client) {
        this.client = client;
    }

    /**
     * No name, or this client's own name, gives a new client like this one; other clients are not
     * available here.
     */
    public CliClient getClient(String name) throws ClientException {
        if (name == null || name.equalsIgnoreCase(client.getClientName())) {
            return client.getNewClient();
        }
        throw new ClientException("Client " + CliUtils.quoteString(name) + " is not available from client "
                + CliUtils.quoteString(client.getClientName()) + ".");
    }
}
