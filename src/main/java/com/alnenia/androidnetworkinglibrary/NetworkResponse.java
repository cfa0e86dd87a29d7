package com.alnenia.androidnetworkinglibrary;

/**
 * Defines parameters for network response information.
 */
class NetworkResponse {
    /** Original request's identifier. */
    int Id;
    /** Status result code of the completed request. */
    int StatusCode;
    /** String representation of returned data. */
    String Data;
}
