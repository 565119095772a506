package com.solralio.pkgsig.internal;

import com.solralio.pkgsig.internal.verifier.Result;
import com.solralio.pkgsig.internal.verifier.VerifierContext;

/**
 * This class will load pkgsig library and export it's native methods. Singleton
 * class to implement com.solralio.pkgsig.PkgVerifier JNI interface
 */
public class PkgSigApi {

    static {
        // Runs once when the class loads; if the library is missing, the load throws an error and
        // none of the native methods can be used.
        System.loadLibrary("PkgSig");
    }

    /**
     * Single instance of pkg signer api.
     */
    private static volatile PkgSigApi instance = null;

    /**
     * Native function, used to get version information of library.
     *
     * @return The version information string.
     */
    public native String getVersion();

    /**
     * Prepare for verification.
     *
     * @param verifierUsage Verifier usage.
     * @return Nonnull if success or NULL if error.
     */
    public native VerifierContext verifyInit(int verifierUsage);

    /**
     * Free pkg verifier context.
     *
     * @param context Address of context.
     */
    public native void verifyFree(VerifierContext context);

    /**
     * Verify package file.
     *
     * @param context     Address of context.
     * @param pkgFilePath Full path of package file.
     * @param capkBytes   CAPK raw bytes array.
     * @param useage      Key usage (see X509CrtKeyUsage).
     * @param minLevel    Minimum api level supported by device.
     * @param maxLevel    Maximum api level supported by device.
     * @return True when signature is verified, False when signature is not
     * verified.
     */
    public native boolean verify(VerifierContext context, String pkgFilePath, byte[] capkBytes,
            int useage, int minLevel, int maxLevel);

    /**
     * Verify package file.
     *
     * @param context           Address of context.
     * @param pkgFilePath       Full path of package file.
     * @param capkFileStr       Full path of capk file in filesystem.
     * @param useageAsBitsArray Key usage (see X509CrtKeyUsage).
     * @param minLevel          Minimum api level supported by device.
     * @param maxLevel          Maximum api level supported by device.
     * @return True when signature is verified, False when signature is not
     * verified.
     */
    public native boolean verifyEx(VerifierContext context, String pkgFilePath, String capkFileStr,
            int useageAsBitsArray, int minLevel, int maxLevel);

    /**
     * This function is used to verify single file against the content of manifest file in V1
     * scheme.
     *
     * @param context           Address of context.
     * @param pkgFilePath       Full path of package file.
     * @param filePathInPkg     Full name with package directory.
     * @param actualFilePathStr Actual filename within jar used for verification.
     * @return True when signature is verified, False otherwise.
     */
    public native boolean verifyJarEntryAgainsManifest(VerifierContext context, String pkgFilePath,
            String filePathInPkg, String actualFilePathStr);

    /**
     * print verify result. print all result or only failed or passed result.
     *
     * @param context Address of context.
     * @param failed  If only print failed result signature.
     */
    public native void verify_result_print(VerifierContext context, boolean failed);

    /**
     * get verify result.
     *
     * @param context Address of context.
     */
    public native Result getResult(VerifierContext context);

    /**
     * return a PkgVerifier JNI wrapper class.
     *
     * @return PkgSigApi instance.
     */
    public static PkgSigApi getInstance() {
        // Locks on every call, not just on first creation, so only one instance is ever created,
        // even under concurrent first use.
        synchronized (PkgSigApi.class) {
            if (instance == null) {
                instance = new PkgSigApi();
            }
        }
        // Read outside the lock; safe because the field is volatile and, once set, is never reset.
        return instance;
    }
}
