// Replacement of the outside Jira client, written for this project from the calls its code makes.
package org.swift.jira.cli.helpers;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.simple.JSONObject;
import org.swift.common.cli.CliClient.ClientException;
import org.swift.common.cli.CliClient.RemoteRestException;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.requesthelpers.DefaultRequestHelper;
import org.swift.common.cli.requesthelpers.DefaultRequestHelper.RequestType;
import org.swift.common.entities.IdNameEntity;
import org.swift.jira.cli.JiraClient;
import org.swift.jira.cli.objects.RemoteFilter;

public class FilterHelper {
    protected final JiraClient client;

    public FilterHelper(JiraClient client) {
        this.client = client;
    }

    /**
     * The id of the favourite filter named (by name or id) by --filter; null when --filter is not
     * given and not required.
     */
    public Long getFilterId(boolean required) throws ClientException, RemoteRestException {
        String filter = required ? client.getRequiredString("filter") : client.getStringOrNull("filter");
        if (filter == null) {
            return null;
        }
        IdNameEntity found = IdNameEntity.findByNameOrId(filter, getFilterListInternal(false, Integer.MAX_VALUE, null));
        if (found == null) {
            throw new ClientException("Filter " + CliUtils.quoteString(filter) + " not found among the favourite filters.");
        }
        return found.getId();
    }

    /**
     * Favourite filters whose name matches the pattern, at most limit of them.
     */
    public List<RemoteFilter> getFilterListInternal(boolean throwException, int limit, Pattern pattern)
            throws ClientException, RemoteRestException {
        DefaultRequestHelper requestHelper = client.getRequestHelper();
        requestHelper.makeStandardRequest("/filter/favourite");
        List<RemoteFilter> filters = new ArrayList<>();
        for (Object obj : JsonUtils.getJsonArray(requestHelper.getResponseData())) {
            RemoteFilter filter = new RemoteFilter((JSONObject) obj);
            if (filters.size() < limit && (pattern == null || pattern.matcher(filter.getName()).matches())) {
                filters.add(filter);
            }
        }
        if (throwException && filters.isEmpty()) {
            throw new ClientException("No favourite filters found.");
        }
        return filters;
    }

    @SuppressWarnings("unchecked")
    public RemoteFilter createFilterInternal(String name, String jql, String description, boolean favourite)
            throws RemoteRestException {
        JSONObject jsonPayload = new JSONObject();
        jsonPayload.put("name", name);
        jsonPayload.put("jql", jql);
        jsonPayload.put("description", description);
        jsonPayload.put("favourite", favourite);
        DefaultRequestHelper requestHelper = client.getRequestHelper();
        requestHelper.setRequestType(RequestType.POST);
        requestHelper.setPostData(jsonPayload);
        requestHelper.makeStandardRequest("/filter");
        return new RemoteFilter(requestHelper.getResponseJson());
    }

    public String getCreateFilterMessage(RemoteFilter filter) {
        return "Filter " + CliUtils.quoteString(filter.getName()) + " created with id " + filter.getId() + ".";
    }

    public void deleteFilterInternal(Long id) throws RemoteRestException {
        DefaultRequestHelper requestHelper = client.getRequestHelper();
        requestHelper.setRequestType(RequestType.DELETE);
        requestHelper.makeStandardRequest("/filter/" + id);
    }
}
