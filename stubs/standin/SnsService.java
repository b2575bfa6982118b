// Stand-in for Amazon SNS (Query API over HTTPS): CreatePlatformEndpoint, GetEndpointAttributes and SetEndpointAttributes on its own table of endpoints, answered in the XML the AWS SDK reads; signatures are not checked.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SnsService implements HttpHandler {

    private static final String NS = "http://sns.amazonaws.com/doc/2010-03-31/";

    /** Endpoint ARN to its attributes (Token, Enabled, CustomUserData). */
    private final Map<String, Map<String, String>> endpoints = new LinkedHashMap<>();
    private final Map<String, String> platformOf = new LinkedHashMap<>();
    private final List<Map<String, String>> calls = new ArrayList<>();

    /** Each request's parameters (Action, EndpointArn, Token, Attributes.entry.N.key/value, ...), in order. */
    public synchronized List<Map<String, String>> calls() {
        return new ArrayList<>(calls);
    }

    /** The actions called, in order. */
    public synchronized List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Map<String, String> call : calls) {
            actions.add(call.get("Action"));
        }
        return actions;
    }

    /** The live endpoint table (endpoint ARN to attributes); a test may change or remove entries while holding this object's lock. */
    public synchronized Map<String, Map<String, String>> endpoints() {
        return endpoints;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> params = new LinkedHashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String form : new String[] { query, body }) {
            if (form == null || form.isEmpty()) {
                continue;
            }
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                params.put(key, value);
            }
        }
        String[] reply;
        synchronized (this) {
            calls.add(params);
            reply = answer(params);
        }
        byte[] bytes = reply[1].getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml");
        exchange.getResponseHeaders().set("x-amzn-RequestId", reply[2]);
        exchange.sendResponseHeaders(Integer.parseInt(reply[0]), bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Status, XML body and request id for one call. */
    private String[] answer(Map<String, String> params) {
        String requestId = UUID.randomUUID().toString();
        String action = params.getOrDefault("Action", "");
        Map<String, String> attributes = attributes(params);
        String arn = params.get("EndpointArn");
        switch (action) {
        case "CreatePlatformEndpoint": {
            String platform = params.get("PlatformApplicationArn");
            String token = params.get("Token");
            if (platform == null || platform.isEmpty() || token == null || token.isEmpty()) {
                return error(400, "Sender", "InvalidParameter",
                        "Invalid parameter: " + (token == null || token.isEmpty() ? "Token" : "PlatformApplicationArn"), requestId);
            }
            if (params.containsKey("CustomUserData")) {
                attributes.put("CustomUserData", params.get("CustomUserData"));
            }
            for (Map.Entry<String, Map<String, String>> e : endpoints.entrySet()) {
                if (platform.equals(platformOf.get(e.getKey())) && token.equals(e.getValue().get("Token"))) {
                    // Same token again: the same endpoint when the attributes asked for agree.
                    for (Map.Entry<String, String> a : attributes.entrySet()) {
                        if (!a.getValue().equals(e.getValue().get(a.getKey()))) {
                            return error(400, "Sender", "InvalidParameter", "Invalid parameter: Token Reason: Endpoint "
                                    + e.getKey() + " already exists with the same Token, but different attributes.", requestId);
                        }
                    }
                    return createResult(e.getKey(), requestId);
                }
            }
            String id = UUID.randomUUID().toString();
            String endpointArn = platform.contains(":app/") ? platform.replace(":app/", ":endpoint/") + "/" + id
                    : platform + "/endpoint/" + id;
            Map<String, String> stored = new LinkedHashMap<>();
            stored.put("Token", token);
            stored.put("Enabled", "true");
            stored.putAll(attributes);
            endpoints.put(endpointArn, stored);
            platformOf.put(endpointArn, platform);
            return createResult(endpointArn, requestId);
        }
        case "GetEndpointAttributes": {
            Map<String, String> stored = arn == null ? null : endpoints.get(arn);
            if (stored == null) {
                return error(404, "Sender", "NotFound", "Endpoint does not exist", requestId);
            }
            StringBuilder entries = new StringBuilder();
            for (Map.Entry<String, String> e : stored.entrySet()) {
                entries.append("<entry><key>").append(xml(e.getKey())).append("</key><value>")
                        .append(xml(e.getValue())).append("</value></entry>");
            }
            return ok("GetEndpointAttributes", "<GetEndpointAttributesResult><Attributes>" + entries
                    + "</Attributes></GetEndpointAttributesResult>", requestId);
        }
        case "SetEndpointAttributes": {
            Map<String, String> stored = arn == null ? null : endpoints.get(arn);
            if (stored == null) {
                return error(404, "Sender", "NotFound", "Endpoint does not exist", requestId);
            }
            stored.putAll(attributes);
            return ok("SetEndpointAttributes", "", requestId);
        }
        default:
            return error(400, "Sender", "InvalidAction", "Could not find operation " + action, requestId);
        }
    }

    /** Attributes.entry.N.key / Attributes.entry.N.value pairs. */
    private static Map<String, String> attributes(Map<String, String> params) {
        Map<String, String> attributes = new LinkedHashMap<>();
        for (int n = 1; params.containsKey("Attributes.entry." + n + ".key"); n++) {
            attributes.put(params.get("Attributes.entry." + n + ".key"),
                    params.getOrDefault("Attributes.entry." + n + ".value", ""));
        }
        return attributes;
    }

    private static String[] createResult(String endpointArn, String requestId) {
        return ok("CreatePlatformEndpoint", "<CreatePlatformEndpointResult><EndpointArn>" + xml(endpointArn)
                + "</EndpointArn></CreatePlatformEndpointResult>", requestId);
    }

    private static String[] ok(String action, String result, String requestId) {
        return new String[] { "200", "<" + action + "Response xmlns=\"" + NS + "\">" + result
                + "<ResponseMetadata><RequestId>" + requestId + "</RequestId></ResponseMetadata></" + action + "Response>",
                requestId };
    }

    private static String[] error(int status, String type, String code, String message, String requestId) {
        return new String[] { String.valueOf(status), "<ErrorResponse xmlns=\"" + NS + "\"><Error><Type>" + type
                + "</Type><Code>" + code + "</Code><Message>" + xml(message) + "</Message></Error><RequestId>"
                + requestId + "</RequestId></ErrorResponse>", requestId };
    }

    static String xml(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
