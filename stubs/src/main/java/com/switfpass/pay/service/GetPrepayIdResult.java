// Stand-in for the pay-gateway SDK that the merchant's app brings; only the members the SDK calls.
package com.switfpass.pay.service;

import com.switfpass.pay.utils.XmlUtils;

import java.util.Collections;
import java.util.Map;

public class GetPrepayIdResult {
    private Map<String, String> values = Collections.emptyMap();

    /** Keeps what XmlUtils parses of the gateway's answer; nothing when it is not well-formed. */
    public void parseFrom(String xml) {
        try {
            values = XmlUtils.parse(xml);
        } catch (Exception e) {
            values = Collections.emptyMap();
        }
    }
}
