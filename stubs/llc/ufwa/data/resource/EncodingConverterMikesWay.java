/*
 * Stand-in for the outside library llc.ufwa (not served by any registry): URL-encodes text as UTF-8 with spaces as
 * "%20".
 */
package llc.ufwa.data.resource;

import llc.ufwa.data.exception.ResourceException;

public class EncodingConverterMikesWay {

    public String convert(final String text) throws ResourceException {
        return new EncodingConverter().convert(text).replace("+", "%20");
    }
}
