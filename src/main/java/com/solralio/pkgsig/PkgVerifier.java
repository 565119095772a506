package com.solralio.pkgsig;

import com.solralio.pkgsig.constant.VerifierUsage;
import com.solralio.pkgsig.constant.Version;
import com.solralio.pkgsig.internal.PkgSigApi;
import com.solralio.pkgsig.internal.verifier.Result;
import com.solralio.pkgsig.internal.verifier.VerifierContext;

/**
 * Thin wrapper that owns one native verifier context and forwards each check to the shared
 * PkgSigApi singleton. Instances are only made through Builder, since both constructors are
 * private.
 */
public class PkgVerifier {

    /**
     * Null when verifyInit fails; every method that needs the context checks it first and throws
     * NullPointerException instead of passing null to native code.
     */
    private VerifierContext context =  null;
    private Result result = null;
    private PkgSigApi mPkgSigApi =  PkgSigApi.getInstance();

    /**
     * Empty string means no path was given, and every verify method rejects it; a null path is not
     * caught by these checks and reaches native code.
     */
    private String mPkgFilePath = "";
    private int mMinSdkVersion = 0;
    /**
     * Default range of zero up to Integer.MAX_VALUE places no limit on api level.
     */
    private int mMaxSdkVersion = Integer.MAX_VALUE;
    private int mUseage = 0;

    /**
     * Constructor used to instantiate PkgVerifier.
     *
     * @param pkgFilePath   Full path of package file.
     * @param useage        Indicates what kind of usage of the package file(see <code>class
     *                      X509CrtKeyUsage </code>).
     * @param minSdkVersion Minimum api level supported by device.
     * @param maxSdkVersion Maximum api level supported by device.
     */
    private PkgVerifier(String pkgFilePath, int useage, int minSdkVersion, int maxSdkVersion) {
        mPkgFilePath = pkgFilePath;
        mMinSdkVersion = minSdkVersion;
        mMaxSdkVersion = maxSdkVersion;
        mUseage = useage;
        // Passes a fixed verifier usage, normal package install.
        context = mPkgSigApi.verifyInit(VerifierUsage.VERIFIER_USAGE_NORMAL_PKG_INSTALL);
    }

    /**
     * Constructor used to instantiate PkgVerifier with Verifier usage.
     *
     * @param pkgFilePath   Full path of package file.
     * @param useage        Indicates what kind of usage of the package file(see <code>class
     *                      X509CrtKeyUsage </code>).
     * @param minSdkVersion Minimum api level supported by device.
     * @param maxSdkVersion Maximum api level supported by device.
     * @param verifierUsage Verifier usage.
     */
    private PkgVerifier(String pkgFilePath, int useage, int minSdkVersion, int maxSdkVersion,
            int verifierUsage) {
        mPkgFilePath = pkgFilePath;
        mMinSdkVersion = minSdkVersion;
        mMaxSdkVersion = maxSdkVersion;
        mUseage = useage;
        // The context is allocated in native code here, so every instance holds native memory
        // until finalize releases it.
        context = mPkgSigApi.verifyInit(verifierUsage);
    }

    /**
     * Only release point for the native context; there is no explicit close, so the memory is held
     * until the garbage collector finalizes this object.
     */
    @Override
    public void finalize() {
        if (context != null) {
            mPkgSigApi.verifyFree(context);
        }
    }

    /**
     * Verify package file.
     *
     * @param capkBytes CAPK raw bytes array.
     * @return <code>true</code> when signature is verified,<code>false</code> when signature is not
     * verified.
     * @throws IllegalStateException Raised when PkgFilePath or CapkBytes not provided, this
     *                               exception extends RuntimeException.
     * @throws NullPointerException  It's raised when context is null, this
     *                               exception extends RuntimeException.
     */
    public boolean verify(byte[] capkBytes) throws NullPointerException, IllegalStateException {
        // Path and argument checks come before the context check, so a bad argument is reported
        // even when init also failed.
        if ("".equals(mPkgFilePath)) {
            throw new IllegalStateException("Package file path not provided");
        }
        // An empty array is not rejected here; only null is.
        if (null == capkBytes) {
            throw new IllegalStateException("CapkBytes not provided");
        }
        if (context == null) {
            throw new NullPointerException("context == null");
        }

        return mPkgSigApi.verify(context, mPkgFilePath, capkBytes, mUseage, mMinSdkVersion,
                mMaxSdkVersion);
    }

    /**
     * Verify package file.
     *
     * @param capkFilePath CAPK file path in device file system.
     * @return <code>true</code> when signature is verified,<code>false</code> when signature is not
     * verified.
     * @throws IllegalStateException Raised when PkgFilePath or CapkFilePath not provided, this
     *                               exception extends RuntimeException.
     * @throws NullPointerException  It's raised when context is null, this
     *                               exception extends RuntimeException.
     */
    public boolean verify(String capkFilePath) throws NullPointerException, IllegalStateException {
        if ("".equals(mPkgFilePath)) {
            throw new IllegalStateException("Package file path not provided");
        }
        // Only the empty string is rejected; a null capkFilePath passes this check.
        if ("".equals(capkFilePath)) {
            throw new IllegalStateException("Capk file path not provided");
        }
        if (context == null) {
            throw new NullPointerException("context == null");
        }

        // Same checks as verify(byte[]) but hands the CAPK over by file path, through verifyEx
        // instead of verify.
        return mPkgSigApi.verifyEx(context, mPkgFilePath, capkFilePath, mUseage,
                mMinSdkVersion, mMaxSdkVersion);
    }

    /**
     * This function is used to verify single file against the content of manifest file in V1
     * scheme.
     *
     * @param filePathInPkg  file path in apk package.
     * @param actualFilePath full file path in package file.
     * @return <code>true</code> when signature is verified,<code>false</code> otherwise.
     * @throws IllegalStateException Raised when PkgFilePath, FilePathInPkg or ActualFilePath not
     *                               provided, this exception extends RuntimeException.
     * @throws NullPointerException  It's raised when context is null, this
     *                               exception extends RuntimeException.
     */
    public boolean verifyJarEntryAgainsManifest(String filePathInPkg, String actualFilePath)
            throws NullPointerException, IllegalStateException {
        if ("".equals(mPkgFilePath)) {
            throw new IllegalStateException("Package directory not provided");
        }
        if ("".equals(filePathInPkg)) {
            throw new IllegalStateException("FilePathInPkg not provided");
        }
        if ("".equals(actualFilePath)) {
            throw new IllegalStateException("ActualFilePath not provided");
        }
        if (context == null) {
            throw new NullPointerException("context == null");
        }

        return mPkgSigApi.verifyJarEntryAgainsManifest(context, mPkgFilePath, filePathInPkg,
                actualFilePath);
    }


    /**
     * Get verification result.
     *
     * @return Detail verification result if library support.
     */
    public Result getResult() throws NullPointerException {
        if (context == null) {
            throw new NullPointerException("context == null");
        }
        // Reflects whatever the last verify call on this context left behind.
        return mPkgSigApi.getResult(context);
    }

    /**
     * Get library version string.
     *
     * @return Detail version information of library.
     */
    public String getVersion() {
        // Joins the Java API version with the native library version and ends with CRLF, for
        // example "Api:V1.1.0 JniLib:<native>\r\n".
        return "Api:" + Version.API_VERSION_STRING + " JniLib:" + mPkgSigApi.getVersion() + "\r\n";
    }


    /**
     * Builds a PkgVerifier with a fixed api level range; there are no setters, so the path, key
     * usage and verifier usage come only from the constructors.
     */
    public static class Builder {

        private String mPkgFilePath = "";
        private int mX509CertUseage = 0;
        /**
         * Normal package install is selected when the two-argument constructor is used.
         */
        private int mVerifierUsage = VerifierUsage.VERIFIER_USAGE_NORMAL_PKG_INSTALL;
        /**
         * Both bounds are fixed at Integer.MAX_VALUE, so every verifier built here passes min and
         * max api level equal to Integer.MAX_VALUE, not the unbounded defaults of PkgVerifier.
         */
        private final int mMinSdkVersion = Integer.MAX_VALUE;
        private final int mMaxSdkVersion = Integer.MAX_VALUE;

        public Builder(String pkgFilePath, int x509CertUseage) {
            mPkgFilePath = pkgFilePath;
            mX509CertUseage = x509CertUseage;
        }

        public Builder(String pkgFilePath, int x509CertUseage, int verifierUsage) {
            mPkgFilePath = pkgFilePath;
            mX509CertUseage = x509CertUseage;
            mVerifierUsage = verifierUsage;
        }

        public PkgVerifier build() {
            // Always uses the five-argument constructor, so verifierUsage from the Builder is what
            // verifyInit receives.
            return new PkgVerifier(mPkgFilePath, mX509CertUseage, mMinSdkVersion, mMaxSdkVersion,
                    mVerifierUsage);
        }
    }

}
