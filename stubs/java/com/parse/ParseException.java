// Stand-in for Parse: the checked exception its blocking calls throw, here built around its cause.
package com.parse;

public class ParseException extends Exception {

    public ParseException(Throwable cause) {
        super(cause);
    }
}
