// Replacement of the outside Jira client, written for this project from the calls its code makes.
package org.swift.jira.cli.objects;

import org.json.simple.JSONObject;
import org.swift.common.cli.JsonUtils;
import org.swift.common.entities.IdNameEntity;

public class RemoteProject extends IdNameEntity {
    protected final String key;

    public RemoteProject(JSONObject obj) {
        super(obj);
        key = JsonUtils.getString(obj, "key");
    }

    public String getKey() {
        return key;
    }
}
