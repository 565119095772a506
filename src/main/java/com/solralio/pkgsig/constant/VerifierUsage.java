package com.solralio.pkgsig.constant;

/**
 * This class defines the usage of PkgVerifier.
 */
public final class VerifierUsage {

    /**
     * Verifier used for normal package installation.
     */
    public static final int VERIFIER_USAGE_NORMAL_PKG_INSTALL = 0;

    /**
     * Verifier used for power-on self test.
     */
    public static final int VERIFIER_USAGE_POWER_ON_SELF_TEST = 1;
}
