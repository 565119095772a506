package com.solralio.pkgsig.constant;

/**
 * This class defines the key usage of X509 Certificate.
 * The key usage extension defines the purpose (e.g., encipherment,.
 * signature, certificate signing) of the key contained in the certificate.
 */
public final class X509CrtKeyUsage {

    /**
     * Key usage for verifying common pkg file.
     */
    public static final int X509_CRT_USEAGE_PKG_VERIFY = 0;

    /**
     * Key usage for verifying firmware pkg file.
     */
    public static final int X509_CRT_USEAGE_FW_PKG_VERIFY = 1;
}
