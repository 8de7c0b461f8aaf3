// Replacement of the outside Jira client, written for this project from the calls its code makes.
package org.swift.jira.cli.helpers;

import java.util.Map;

import org.swift.common.cli.CliClient.RemoteRestException;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.requesthelpers.DefaultRequestHelper;
import org.swift.jira.cli.JiraClient;
import org.swift.jira.cli.objects.ApplicationInfo;

public class SystemHelper {
    protected final JiraClient client;

    public SystemHelper(JiraClient client) {
        this.client = client;
    }

    public ApplicationInfo getApplicationInfo() throws RemoteRestException {
        DefaultRequestHelper requestHelper = client.getRequestHelper();
        requestHelper.setParameters(Map.of("key", "jira.date.picker.java.format"));
        requestHelper.makeStandardRequest("/application-properties");
        return new ApplicationInfo(JsonUtils.getString(requestHelper.getResponseJson(), "value"));
    }
}
