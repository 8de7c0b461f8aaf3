// Replacement of the outside Jira client, written for this project from the calls its code makes.
package org.swift.jira.cli.helpers;

import org.json.simple.JSONObject;
import org.swift.common.cli.CliClient.ClientException;
import org.swift.common.cli.CliClient.RemoteRestException;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.DateFormatHelper;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.requesthelpers.DefaultRequestHelper;
import org.swift.common.cli.requesthelpers.DefaultRequestHelper.RequestType;
import org.swift.jira.cli.JiraClient;

public class VersionHelper {
    protected final JiraClient client;

    public VersionHelper(JiraClient client) {
        this.client = client;
    }

    /**
     * Releases (or unreleases) a version of the project. A version already in that state is an
     * error, or with continue a message ending in "Ignore.".
     */
    @SuppressWarnings("unchecked")
    public String releaseVersion(String project, String versionName, boolean release, String date, String description,
            DateFormatHelper dateFormatHelper, boolean continueOnFailure) throws ClientException, RemoteRestException {
        DefaultRequestHelper requestHelper = client.getRequestHelper();
        requestHelper.makeStandardRequest("/project/" + project + "/versions");
        JSONObject version = null;
        for (Object obj : JsonUtils.getJsonArray(requestHelper.getResponseData())) {
            if (versionName.equals(((JSONObject) obj).get("name"))) {
                version = (JSONObject) obj;
            }
        }
        String state = release ? "released" : "unreleased";
        if (version == null) {
            throw new ClientException("Version " + CliUtils.quoteString(versionName) + " not found in project "
                    + CliUtils.quoteString(project) + ".");
        } else if (Boolean.valueOf(release).equals(version.get("released"))) {
            String message = "Version " + CliUtils.quoteString(versionName) + " is already " + state + ".";
            if (!continueOnFailure) {
                throw new ClientException(message);
            }
            return message + " Ignore.";
        }
        JSONObject jsonPayload = new JSONObject();
        jsonPayload.put("released", release);
        if (date != null) {
            jsonPayload.put("releaseDate", dateFormatHelper.convertDateString(date, "yyyy-MM-dd"));
        }
        if (description != null) {
            jsonPayload.put("description", description);
        }
        requestHelper = client.getRequestHelper();
        requestHelper.setRequestType(RequestType.PUT);
        requestHelper.setPostData(jsonPayload);
        requestHelper.makeStandardRequest("/version/" + version.get("id"));
        return "Version " + CliUtils.quoteString(versionName) + " " + state + ".";
    }
}
