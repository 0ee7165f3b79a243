/*
 * Service endpoint URLs, kept in static fields that are not final, so callers may reassign them.
 */
package com.evtatra.paylib.config;

public interface ApiConfig {
    final class Urls{
        public static String baseUrl = "http://api.service.example";
        public static String updateUrl = "http://cdn.api.service.example/update.ashx";
    }
}
