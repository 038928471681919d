// Stand-in for Parse: the callback of a background push send, called on the main thread with null on success.
package com.parse;

public abstract class SendCallback {

    public abstract void done(ParseException e);
}
