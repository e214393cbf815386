package com.netease.mpay;

/**
 * Service addresses and build switches. They are settings, not constants: a game, or a test, points
 * the base URLs at its own service before the first call.
 */
public class AppConfig {
    // Base of every REST call made by NeteaseApiClient, e.g. mpayServiceBaseUrl + "/games/{id}/config".
    public static String mpayServiceBaseUrl = "https://service.example/mpay/api";
    // Base of the service's web pages (register, reverify, order pages and payments).
    public static String serviceBaseUrl = "https://service.example/mpay";
    // A page on this host and path means the login token is no longer valid.
    public static String errorIdTokenUrl = "https://service.example/mpay/error_id_token";
    // Debug mode uses the sandbox preference files and UnionPay's test mode.
    public static boolean debugMode = false;
    // The statistics key handed to PayTracker.
    public static String appSecret = "";
}
