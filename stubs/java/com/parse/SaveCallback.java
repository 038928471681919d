// Stand-in for Parse: the callback of ParseObject.saveInBackground, called on the main thread with null on success.
package com.parse;

public abstract class SaveCallback {

    public abstract void done(ParseException e);
}
