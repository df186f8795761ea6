/*
 * Pulls the boundary parameter out of a response's Content-Type header with a regular expression.
 */
package com.zentalia.lpvr.avslib.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Response;

/**
 * Reads the multipart boundary that an AVS response names in its Content-Type header.
 */
public class AvsResponseUtils {
    /**
     * Takes the value after boundary=, quoted or not, up to a quote or semicolon: for
     * multipart/related; boundary=abc; type=x it captures abc.
     */
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");

    /**
     * Returns the boundary, or null when the response is not multipart (a 204, for example).
     */
    public static String parseResponse(Response response) {
        String contentType = response.header("Content-Type");
        if (contentType == null) {
            return null;
        }
        Matcher matcher = BOUNDARY.matcher(contentType);
        // Only the first boundary= in the header is used.
        return matcher.find() ? matcher.group(1).trim() : null;
    }
}
