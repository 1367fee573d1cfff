package org.springframework.tsf.core.util;

import org.apache.http.conn.util.InetAddressUtils;

public class TsfStringUtil {

    /**
     * True unless the text is an IPv4 or IPv6 address literal, e.g. false for "10.0.0.1" and true
     * for "user-service".
     */
    public static boolean isNotIp(String text) {
        return text == null || !(InetAddressUtils.isIPv4Address(text) || InetAddressUtils.isIPv6Address(text));
    }
}
