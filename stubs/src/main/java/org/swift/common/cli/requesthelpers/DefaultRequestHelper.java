// Replacement of the outside CLI library, written for this project from the calls its code makes.
package org.swift.common.cli.requesthelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.swift.common.cli.CliClient.RemoteResourceNotFoundException;
import org.swift.common.cli.CliClient.RemoteRestException;

/**
 * One REST service of a server (base URL up to the REST version) with basic authentication.
 * Request type, parameters and post data stay set for the following requests of this helper.
 */
public class DefaultRequestHelper {
    public enum RequestType { GET, POST, PUT, DELETE }

    public enum RequestContentType { JSON }

    protected final String baseUrl;
    protected final String authorization;
    protected RequestType requestType = RequestType.GET;
    protected Map<String, String> parameters = Map.of();
    protected JSONObject postData;
    protected int responseCode;
    protected String responseData;

    public DefaultRequestHelper(String baseUrl, String user, String password) {
        this.baseUrl = baseUrl;
        this.authorization = "Basic " + Base64.getEncoder()
                .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    public void setRequestType(RequestType requestType) {
        this.requestType = requestType;
    }

    /**
     * JSON is the only content type; post data is always sent as JSON.
     */
    public void setContentType(RequestContentType contentType) {
    }

    public void setPostData(JSONObject postData) {
        this.postData = postData;
    }

    public void setParameters(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    /**
     * A 404 answer throws RemoteResourceNotFoundException, any other error RemoteRestException, both
     * with the server's error messages.
     */
    public void makeStandardRequest(String path) throws RemoteRestException {
        StringBuilder url = new StringBuilder(baseUrl).append(path);
        char separator = '?';
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            url.append(separator).append(parameter.getKey()).append('=')
                    .append(URLEncoder.encode(parameter.getValue(), StandardCharsets.UTF_8));
            separator = '&';
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) URI.create(url.toString()).toURL().openConnection();
            connection.setRequestMethod(requestType.name());
            connection.setRequestProperty("Authorization", authorization);
            connection.setRequestProperty("Accept", "application/json");
            if (postData != null && requestType != RequestType.GET) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(postData.toJSONString().getBytes(StandardCharsets.UTF_8));
                }
            }
            responseCode = connection.getResponseCode();
            try (InputStream in = responseCode < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                responseData = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new RemoteRestException("Request " + url + " failed: " + e.getMessage());
        }
        if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
            throw new RemoteResourceNotFoundException(getErrorMessage());
        } else if (responseCode >= 400) {
            throw new RemoteRestException(getErrorMessage());
        }
    }

    protected String getErrorMessage() {
        List<Object> messages = new ArrayList<>();
        Object json = JSONValue.parse(responseData);
        if (json instanceof JSONObject) {
            Object errorMessages = ((JSONObject) json).get("errorMessages");
            Object errors = ((JSONObject) json).get("errors");
            if (errorMessages instanceof List) {
                messages.addAll((List<?>) errorMessages);
            }
            if (errors instanceof Map) {
                messages.addAll(((Map<?, ?>) errors).values());
            }
        }
        return messages.isEmpty() ? "Request failed with status " + responseCode + ". " + responseData
                : messages.stream().map(String::valueOf).collect(Collectors.joining(" "));
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseData() {
        return responseData;
    }

    public JSONObject getResponseJson() {
        return (JSONObject) JSONValue.parse(responseData);
    }

    public JSONObject getResponseJsonLegacy() {
        return getResponseJson();
    }
}
