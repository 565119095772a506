package com.solralio.pkgsig.constant;

/**
 * Version information of API provided by this library.
 */
public final class Version {

    /**PKG SIG API VERSION*/
    public static final String API_VERSION_STRING = "V1.1.0";

}
