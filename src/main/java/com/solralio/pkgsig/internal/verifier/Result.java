package com.solralio.pkgsig.internal.verifier;

/**
 * Verification result, filled in by native code.
 */
public class Result {

    /**
     * Fields are written by native code through the setters below; the defaults of false and empty
     * stand for an unverified package with no output.
     */
    private boolean mVerified = false;
    private boolean mVerifiedUsingV1Scheme = false;
    private boolean mVerifiedUsingV2Scheme = false;
    private String mResultPrintString = "";

    /**
     * Return the result of verification.
     *
     * @return True if the package verified, false if not.
     */
    public boolean isVerified() {
        return mVerified;
    }

    /**
     * Set the result of verification.
     *
     * @param isVerified True if the package verified, false if not.
     */
    public void setVerified(boolean isVerified) {
        mVerified = isVerified;
    }

    /**
     * Set the result of verification.
     *
     * @param isUsingV1Scheme true if package verified using V1 scheme, otherwise false.
     */
    public void setVerifiedUsingV1Scheme(boolean isUsingV1Scheme) {
        mVerifiedUsingV1Scheme = isUsingV1Scheme;
    }

    /**
     * Set the result of verification.
     *
     * @param isUsingV2Scheme true if package verified using V2 scheme, otherwise false.
     */
    public void setVerifiedUsingV2Scheme(boolean isUsingV2Scheme) {
        mVerifiedUsingV2Scheme = isUsingV2Scheme;
    }

    /**
     * Return verifying scheme used to verify APK package.
     *
     * @return true if verified using V1 scheme, otherwise false.
     */
    public boolean isVerifiedUsingV1Scheme() {
        return mVerifiedUsingV1Scheme;
    }

    /**
     * Return verifying scheme used to verify APK package.
     *
     * @return true if verified using V2 scheme, otherwise false.
     */
    public boolean isVerifiedUsingV2Scheme() {
        return mVerifiedUsingV2Scheme;
    }

    /**
     * Return result print string.
     *
     * @return Result print string.
     */
    public String getResultPrintString() {
        return mResultPrintString;
    }

    /**
     * Add the result printing string.
     *
     * @param resultPrint result printing string to add.
     */
    public void addResultPrintString(String resultPrint) {
        // Appends rather than replaces, so output builds up over repeated calls on the same
        // Result.
        this.mResultPrintString += resultPrint;
    }

    /**
     * Add the result printing string from byte array.
     *
     * @param resultPrint byte array that contain result printing string.
     */
    public void addResultPrintString(byte[] resultPrint) {
        // Decodes with the platform default charset, so non-ASCII bytes can come out differently
        // on different devices.
        this.mResultPrintString += new String(resultPrint);
    }

}
