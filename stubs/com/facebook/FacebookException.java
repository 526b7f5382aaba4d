// Stand-in for the Facebook SDK's exception (com.facebook): a RuntimeException with a message.
package com.facebook;

public class FacebookException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FacebookException(String message) {
        super(message);
    }
}
