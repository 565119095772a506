package com.solralio.pkgsig.internal.verifier;

/**
 * This class exported to native. <br/>
 * Do not obfuscate.
 */
public class VerifierContext {

    /**
     * Opaque handle to native memory that native code reads back; its size and layout are set
     * entirely by the native side.
     */
    private byte[] mContextAddr;

    /**
     * Construct VerifierContext instance.
     *
     * @param contextAddr Address of PkgVerifierContext in native code space.
     */
    public VerifierContext(byte[] contextAddr) {
        setContextAddr(contextAddr);
    }

    /**
     * Get private member contextAddr.
     *
     * @return Address of PkgVerifierContext in native code space.
     */
    public byte[] getContextAddr() {
        return mContextAddr;
    }

    /**
     * Set private member contextAddr.
     *
     * @param contextAddr Address of PkgVerifierContext in native code space.
     */
    public void setContextAddr(byte[] contextAddr) {
        // Native code is the only side that gives this handle meaning; a changed value must still
        // point at a live native context.
        this.mContextAddr = contextAddr;
    }
}
