/*
 * Wraps a URL for Glide with an empty set of headers, and also provides an empty mutable header
 * map; each call builds a new object.
 */
package com.quadatec.futurehistory.support;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;

import java.util.HashMap;
import java.util.Map;

public class RequestHeaders {
    public static GlideUrl createGlideUrl(String url) {
        LazyHeaders.Builder builder = new LazyHeaders.Builder();
        LazyHeaders headers = builder.build();
        return new GlideUrl(url, headers);
    }

    public static Map<String, String> emptyHeaders() {
        Map<String, String> headers = new HashMap<>();
        return headers;
    }
}
