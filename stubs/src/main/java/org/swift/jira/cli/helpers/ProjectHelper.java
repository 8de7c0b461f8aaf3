// Replacement of the outside Jira client, written for this project from the calls its code makes.
package org.swift.jira.cli.helpers;

import org.swift.common.cli.CliClient.RemoteRestException;
import org.swift.common.cli.requesthelpers.DefaultRequestHelper;
import org.swift.jira.cli.JiraClient;
import org.swift.jira.cli.objects.RemoteProject;

public class ProjectHelper {
    protected final JiraClient client;

    public ProjectHelper(JiraClient client) {
        this.client = client;
    }

    public RemoteProject getRemoteProject(String keyOrId) throws RemoteRestException {
        DefaultRequestHelper requestHelper = client.getRequestHelper();
        requestHelper.makeStandardRequest("/project/" + keyOrId);
        return new RemoteProject(requestHelper.getResponseJson());
    }
}
