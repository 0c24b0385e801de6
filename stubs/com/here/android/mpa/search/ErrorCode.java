/*
 * Stand-in for the map SDK's search ErrorCode: the outcome of a search request.
 */
package com.here.android.mpa.search;

public enum ErrorCode {
    NONE,
    GENERAL,
    INVALID_PARAMETERS,
    NOT_FOUND,
    CANCELLED,
    OPERATION_NOT_ALLOWED,
    NETWORK_REQUIRED,
    NETWORK_COMMUNICATION,
    NETWORK_BAD_URI,
    NETWORK_UNKNOWN,
    NETWORK_REQUEST_CONTENT,
    NETWORK_EMPTY_INPUT,
    NETWORK_SERVER,
    QUERY_TEXT_MISSING,
    NOT_ACCEPTABLE,
    NO_CONTENT
}
