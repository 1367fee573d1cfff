package org.springframework.tsf.core.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.springframework.tsf.core.consts.RequestAttributeName;

public class GetRequestIdAndWrap {

    /**
     * The x-request-id header, else the RequestId or requestId parameter; null when there is none.
     */
    public static String getRequestId(HttpServletRequest request) {
        String requestId = request.getHeader(RequestAttributeName.REQUEST_ID_IN_HEADER);
        if (requestId == null) {
            requestId = request.getParameter(RequestAttributeName.REQUEST_ID_KEY);
        }
        if (requestId == null) {
            requestId = request.getParameter(RequestAttributeName.REQUEST_ID_KEY_LOWWER);
        }
        return requestId;
    }

    /**
     * Where the request carries the id only as a parameter, a wrapper whose x-request-id header
     * answers it; else the request itself.
     */
    public static HttpServletRequest wrapRequest(HttpServletRequest request) {
        final String requestId = getRequestId(request);
        if (requestId == null || request.getHeader(RequestAttributeName.REQUEST_ID_IN_HEADER) != null) {
            return request;
        }
        return new HttpServletRequestWrapper(request) {
            @Override
            public String getHeader(String name) {
                return RequestAttributeName.REQUEST_ID_IN_HEADER.equalsIgnoreCase(name) ? requestId : super.getHeader(name);
            }
        };
    }
}
