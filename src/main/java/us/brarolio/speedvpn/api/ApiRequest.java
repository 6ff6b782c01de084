package us.brarolio.speedvpn.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One API call: the base URLs to try in order, the path and the form parameters. The base URLs
 * that failed while it was sent are kept, so the caller can store them.
 */
public class ApiRequest {
    private List<String> baseUrls = new ArrayList<>();
    private String path = "";
    private final Map<String, String> params = new LinkedHashMap<>();
    private final List<String> failedUrls = new ArrayList<>();

    public void setBaseUrl(List<String> baseUrls) {
        this.baseUrls = baseUrls;
    }

    public List<String> getBaseUrl() {
        return baseUrls;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public void addParam(String key, Object value) {
        params.put(key, String.valueOf(value));
    }

    public Map<String, String> getParams() {
        return params;
    }

    public List<String> getFailedUrls() {
        return failedUrls;
    }
}
