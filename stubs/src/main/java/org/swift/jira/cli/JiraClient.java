// Replacement of the outside Jira client, written for this project from the calls its code makes.
package org.swift.jira.cli;

import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

import org.json.simple.JSONObject;
import org.swift.common.cli.Base;
import org.swift.common.cli.CliClient;
import org.swift.common.cli.DefaultRemoteClient;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.PrettyUtils;
import org.swift.common.cli.objects.ActionHelp;
import org.swift.common.cli.requesthelpers.DefaultRequestHelper;
import org.swift.jira.cli.helpers.FilterHelper;
import org.swift.jira.cli.helpers.ProjectHelper;
import org.swift.jira.cli.helpers.SystemHelper;
import org.swift.jira.cli.helpers.VersionHelper;
import org.swift.jira.cli.objects.RemoteServerInfo;

/**
 * The Jira REST API (/rest/api/2), used as a delegate of another client: it has no actions of its
 * own here.
 */
public class JiraClient extends DefaultRemoteClient {
    protected CliClient licenseClient = this;

    public JiraClient(Base base) {
        super(base);
    }

    public String getDefaultServiceExtension() {
        return "/rest/api";
    }

    protected String getRestVersion() {
        return "/2";
    }

    public String getClientName() {
        return "jira";
    }

    public String handleRequest(String action) throws ClientException {
        throw new InvalidActionClientException(getActionNotFoundMessage(action));
    }

    public boolean isValidAction(String action) {
        return false;
    }

    protected void addActionHelp(List<ActionHelp> actionHelpList) {
    }

    public CliClient getNewClient() {
        JiraClient client = new JiraClient(getBase());
        client.cloneClient(this);
        return client;
    }

    public void setLicenseClient(CliClient client) {
        licenseClient = client;
    }

    /**
     * Stand-in for the license server: it refuses every request. Nothing passes it.
     */
    public String validateLicense(boolean refresh) throws ClientException {
        throw new ClientException("License for add-on " + licenseClient.getLicenseAddonKey() + " is not valid: request "
                + licenseClient.getLicenseRestRequest() + " was refused.");
    }

    /**
     * Output format 1 shows the base URL, version and deployment type; higher ones every field.
     */
    public String getServerInfo() throws ClientException, RemoteRestException {
        JSONObject info = getRemoteServerInfo().getJson();
        @SuppressWarnings("unchecked")
        Collection<String> keys = getInteger("outputFormat") > 1 ? new TreeSet<String>(info.keySet())
                : List.of("baseUrl", "version", "deploymentType");
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            PrettyUtils.appendLine(sb, key, JsonUtils.getString(info, key));
        }
        return standardFinishNew("Server information", sb);
    }

    public RemoteServerInfo getRemoteServerInfo() throws RemoteRestException {
        DefaultRequestHelper requestHelper = getRequestHelper();
        requestHelper.makeStandardRequest("/serverInfo");
        return new RemoteServerInfo(requestHelper.getResponseJson());
    }

    public FilterHelper getFilterHelper() {
        return new FilterHelper(this);
    }

    public ProjectHelper getProjectHelper() {
        return new ProjectHelper(this);
    }

    public SystemHelper getSystemHelper() {
        return new SystemHelper(this);
    }

    public VersionHelper getVersionHelper() {
        return new VersionHelper(this);
    }
}
