// Replacement of the outside Jira client, written for this project from the calls its code makes.
package org.swift.jira.cli.objects;

import org.json.simple.JSONObject;
import org.swift.common.cli.JsonUtils;

public class RemoteServerInfo {
    protected final JSONObject json;

    public RemoteServerInfo(JSONObject json) {
        this.json = json;
    }

    public JSONObject getJson() {
        return json;
    }

    public boolean isCloud() {
        return "Cloud".equalsIgnoreCase(JsonUtils.getString(json, "deploymentType"));
    }
}
