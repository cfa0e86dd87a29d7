package com.alnenia.androidnetworkinglibrary;

/**
 * Defines parameters for network request information.
 */
class NetworkRequestParams {
    /** Identifier of the request. */
    int Id;
    /** Endpoint string for request execution. */
    String Uri;
    /**  JSON object string of header content. */
    String HeaderJson;
    /**  Applicable HTTP method. */
    String Method;
    /** Optional byte array for created streams. */
    byte[] Data;
    /** Numerical amount of specified data length. */
    int Size;
    /** Reference to network response completion. */
    HTTPWrapper ResponseHandler;
}
