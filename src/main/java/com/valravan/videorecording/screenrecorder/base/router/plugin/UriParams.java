/*
 * Holds a routed url's scheme, host and raw path, plus its query pairs in arrival order, all
 * filled through the nested builder. The builder only stores the query string and splits it in
 * build, so the setters may come in any order. The map belongs to the instance being built, so
 * build hands out that same object each time.
 */
package com.valravan.videorecording.screenrecorder.base.router.plugin;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The parts of a routed url, with its query split into keys and values in their order.
 */
class UriParams {
    String scheme;
    String host;
    String rawPath;
    /**
     * LinkedHashMap keeps the keys in query order; a repeated key keeps its first position but
     * takes its last value.
     */
    private final Map<String, String> params = new LinkedHashMap<>();

    Set<String> getKeys() {
        return params.keySet();
    }

    String getParam(String key) {
        return params.get(key);
    }

    static class UriParamsBuilder {
        private final UriParams uriParams = new UriParams();
        private String query;

        UriParamsBuilder setScheme(String scheme) {
            uriParams.scheme = scheme;
            return this;
        }

        UriParamsBuilder setHost(String host) {
            uriParams.host = host;
            return this;
        }

        UriParamsBuilder setRawPath(String rawPath) {
            uriParams.rawPath = rawPath;
            return this;
        }

        /**
         * Takes the decoded query. A pair splits at its first "=", so a value may hold "=";
         * a key without "=" gets an empty value.
         */
        UriParamsBuilder setQuery(String query) {
            this.query = query;
            return this;
        }

        UriParams build() {
            if (query != null) {
                // Example: a=1&&b&c=x=y gives a→1, b→empty and c→x=y, and the empty piece between
                // the two & signs is skipped.
                for (String pair : query.split("&")) {
                    if (pair.isEmpty()) {
                        continue;
                    }
                    int eq = pair.indexOf('=');
                    if (eq < 0) {
                        uriParams.params.put(pair, "");
                    } else {
                        uriParams.params.put(pair.substring(0, eq), pair.substring(eq + 1));
                    }
                }
            }
            return uriParams;
        }
    }
}
