/*
 * Stand-in for the outside library llc.ufwa (not served by any registry): URL-encodes text as UTF-8 (spaces as "+").
 */
package llc.ufwa.data.resource;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import llc.ufwa.data.exception.ResourceException;

public class EncodingConverter {

    public String convert(final String text) throws ResourceException {
        if (text == null) {
            throw new ResourceException("nothing to encode");
        }
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }
}
