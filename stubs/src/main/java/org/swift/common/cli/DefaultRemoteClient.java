// Replacement of the outside CLI library, written for this project from the calls its code makes.
package org.swift.common.cli;

import org.apache.commons.lang3.StringUtils;
import org.swift.common.cli.helpers.DefaultCrossClientHelper;
import org.swift.common.cli.requesthelpers.DefaultRequestHelper;

/**
 * A client of a REST server given by --server, --user and --password (or --token).
 */
public abstract class DefaultRemoteClient extends CliClient {
    protected DefaultCrossClientHelper crossClientHelper;

    public DefaultRemoteClient(Base base) {
        super(base);
    }

    public abstract String getDefaultServiceExtension();

    protected String getRestVersion() {
        return "/1.0";
    }

    public void verifyRequiredServer() throws ParameterClientException {
        verifyRequired("server");
    }

    public void verifyRequiredTokenOrPassword() throws ParameterClientException {
        verifyRequired("password", "token");
    }

    public DefaultRequestHelper getRequestHelper() {
        return getRequestHelper(getDefaultServiceExtension());
    }

    /**
     * A new helper for each call, at server + service + REST version.
     */
    public DefaultRequestHelper getRequestHelper(String service) {
        return new DefaultRequestHelper(StringUtils.stripEnd(getString("server"), "/") + service + getRestVersion(),
                getString("user"), getString("password", getString("token")));
    }

    /**
     * The delegated client works with this client's parameters; output is shared through the base.
     */
    public void setInfoForDelegatedClient(CliClient client) {
        client.jsapResult = jsapResult;
        client.inherited = inherited;
    }

    public DefaultCrossClientHelper getCrossClientHelper() {
        if (crossClientHelper == null) {
            crossClientHelper = new DefaultCrossClientHelper(this);
        }
        return crossClientHelper;
    }
}
