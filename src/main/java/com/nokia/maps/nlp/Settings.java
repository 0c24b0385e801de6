/*
 * Holds the voice commands' defaults and limits as static fields that are neither final nor
 * private, so any class in the package reads them directly and may change them at run time;
 * nothing here checks or clamps a value.
 */
package com.nokia.maps.nlp;

import com.here.android.mpa.guidance.NavigationManager;
import com.here.android.mpa.routing.Route;
import com.here.android.mpa.routing.RouteOptions;

/**
 * Configuration of the voice commands. Distances are in meters and times in milliseconds unless
 * the name says otherwise.
 */
class Settings {
    static int s_adjustVolumePercent = 10;
    static String s_allCollectionsToken = "all";
    /**
     * At 14 m/s a drive runs about 50 km/h; the walk default of 2 m/s is about 7 km/h.
     */
    static int s_defaultDriveSpeedMpS = 14;
    static int s_defaultWalkSpeedMpS = 2;
    static int s_defaultGeoBoxSizeM = 500;
    static double s_defaultMapTilt = 45;
    static int s_defaultSearchLimit = 5;
    static int s_defaultSearchRadius = 2000;
    static long s_defaultToastLifeTimeMs = 3500;
    static RouteOptions.Type s_defaultTransportType = RouteOptions.Type.FASTEST;
    static double s_defaultZoomLevelRatio = 0.25;
    static String s_distanceMeasure = Strings.s_metric;
    static int s_mapCenterFlyTimeMs = 1000;
    static int s_maxFavItemsToTell = 5;
    static int s_maxIntents = 10;
    static int s_maxRoutesToCalculate = 6;
    /**
     * (1.0 - 0.5) / 0.25 = 2 and (2.0 - 1.0) / 0.25 = 4, so the normal rate sits two deltas above
     * the minimum and four below the maximum.
     */
    static double s_maxSpeechRate = 2.0;
    static double s_minSpeechRate = 0.5;
    static double s_normalSpeechRate = 1.0;
    static double s_speechRateDelta = 0.25;
    static double s_minRouteLength = 100;
    static int s_minVolumePercent = 10;
    static int s_navigatorToFollowPositionAfterMs = 5000;
    /** The TCP port NlpTcpServer listens on when the engine's server is enabled. */
    static int s_nlpServerPort = 5353;
    static long s_postDelayMs = 500;
    static boolean s_readSms = true;
    /**
     * (?i) makes the match ignore case, and the group lists the ten words as alternatives.
     */
    static String s_relativesPattern = "(?i)(mom|mother|dad|father|wife|husband|son|daughter|brother|sister)";
    static String s_revGeoCodingSearchSubject = "Here";
    static int s_searchPageSize = 10;
    static int s_searchPagesMax = 3;
    static double s_searchResetDistanceThreasholdM = 1000;
    /** Follows s_smsPrefix in a location message: "latitude, longitude". */
    static String s_sendLocationRegex = "\\s*(-?\\d+(?:\\.\\d+)?),\\s*(-?\\d+(?:\\.\\d+)?)\\s*";
    /**
     * A location message is this prefix followed by text s_sendLocationRegex accepts, e.g. "My
     * location: 52.5, 13.4".
     */
    static String s_smsPrefix = "My location: ";
    static long s_stickyKeyTimeoutMs = 1000;
    static NavigationManager.TrafficAvoidanceMode s_trafficAvoidanceMode = NavigationManager.TrafficAvoidanceMode.DYNAMIC;
    static boolean s_trafficEnabled = false;
    static Route.TrafficPenaltyMode s_trafficPenaltyMode = Route.TrafficPenaltyMode.OPTIMAL;
    static boolean s_useBackEndServer = false;
    static boolean s_useTtsCorrection = true;
    static long s_userResponseTimeoutMs = 8000;
    static double s_zoomDelta = 1.0;
}
