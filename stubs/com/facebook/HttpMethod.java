// Stand-in for the Facebook SDK's Graph request method (com.facebook).
package com.facebook;

public enum HttpMethod {
    GET,
    POST,
    DELETE
}
