// Replacement of the outside Jira client, written for this project from the calls its code makes.
package org.swift.jira.cli.objects;

import org.json.simple.JSONObject;
import org.swift.common.entities.IdNameEntity;

public class RemoteFilter extends IdNameEntity {

    public RemoteFilter(JSONObject obj) {
        super(obj);
    }
}
