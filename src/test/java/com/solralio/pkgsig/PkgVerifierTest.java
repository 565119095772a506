package com.solralio.pkgsig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solralio.pkgsig.constant.VerifierUsage;
import com.solralio.pkgsig.constant.X509CrtKeyUsage;
import com.solralio.pkgsig.internal.PkgSigApi;
import com.solralio.pkgsig.internal.verifier.Result;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PkgVerifierTest {

    private static final String DATA = "src/test/resources/";
    private static final String CA = DATA + "ca.der";
    private static final int PKG = X509CrtKeyUsage.X509_CRT_USEAGE_PKG_VERIFY;
    private static final int FW = X509CrtKeyUsage.X509_CRT_USEAGE_FW_PKG_VERIFY;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static byte[] read(String path) throws IOException {
        return Files.readAllBytes(Paths.get(path));
    }

    private static PkgVerifier verifier(String pkg, int useage) {
        return new PkgVerifier.Builder(pkg, useage).build();
    }

    /** A copy of a test package with one byte of its stored hello.txt changed. */
    private String tampered(String pkg) throws IOException {
        byte[] apk = read(DATA + pkg);
        apk[new String(apk, StandardCharsets.ISO_8859_1).indexOf("Hello, package")] ^= 1;
        File copy = tmp.newFile();
        Files.write(copy.toPath(), apk);
        return copy.getPath();
    }

    @Test
    public void v2PackageVerifiesAgainstCapkAsBytesPemAndPath() throws IOException {
        PkgVerifier verifier = verifier(DATA + "v1v2.apk", PKG);
        assertTrue(verifier.verify(read(CA)));
        Result result = verifier.getResult();
        assertTrue(result.isVerified());
        assertTrue(result.isVerifiedUsingV2Scheme());
        assertTrue(result.getResultPrintString().contains("PASS: v2 signer 1"));

        String pem = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(read(CA))
                + "\n-----END CERTIFICATE-----\n";
        assertTrue(verifier.verify(pem.getBytes(StandardCharsets.US_ASCII)));
        assertTrue(verifier.verify(CA));
        assertTrue(verifier.getResult().isVerifiedUsingV2Scheme());
    }

    @Test
    public void otherCaIsRefusedAndTheNextVerifyStartsAfresh() throws IOException {
        PkgVerifier verifier = verifier(DATA + "v1v2.apk", PKG);
        assertFalse(verifier.verify(DATA + "other-ca.der"));
        Result result = verifier.getResult();
        assertFalse(result.isVerified());
        assertTrue(result.getResultPrintString().contains("FAIL: v2 signer 1: certificate chain"));

        assertTrue(verifier.verify(read(CA)));
        assertFalse(verifier.getResult().getResultPrintString().contains("FAIL"));
    }

    @Test
    public void changedV2PackageIsRefused() throws IOException {
        PkgVerifier verifier = verifier(tampered("v1v2.apk"), PKG);
        assertFalse(verifier.verify(read(CA)));
        assertTrue(verifier.getResult().getResultPrintString().contains("content digest"));
    }

    @Test
    public void keyUsageBitsMustBeAssertedBySigner() throws IOException {
        assertTrue(verifier(DATA + "nonrep.apk", PKG).verify(read(CA)));
        PkgVerifier fw = verifier(DATA + "nonrep.apk", FW);
        assertFalse(fw.verify(read(CA)));
        assertTrue(fw.getResult().getResultPrintString().contains("key usage bit 0"));
        assertTrue(verifier(DATA + "v1v2.apk", FW).verify(read(CA)));
    }

    @Test
    public void verifierUsageIsReportedAndAnUndefinedOneHasNoContext() throws IOException {
        PkgVerifier selfTest = new PkgVerifier.Builder(DATA + "v1v2.apk", PKG,
                VerifierUsage.VERIFIER_USAGE_POWER_ON_SELF_TEST).build();
        assertTrue(selfTest.verify(read(CA)));
        assertTrue(selfTest.getResult().getResultPrintString().startsWith(
                "Verifier usage: power-on self test\n"));

        try {
            new PkgVerifier.Builder(DATA + "v1v2.apk", PKG, 2).build().verify(read(CA));
            throw new AssertionError("verify with an undefined verifier usage did not throw");
        } catch (NullPointerException expected) {
            assertEquals("context == null", expected.getMessage());
        }
    }

    @Test
    public void versionJoinsApiAndNativeVersions() {
        String nativeVersion = PkgSigApi.getInstance().getVersion();
        assertFalse(nativeVersion.isEmpty());
        assertEquals("Api:V1.1.0 JniLib:" + nativeVersion + "\r\n",
                verifier(DATA + "v1v2.apk", PKG).getVersion());
    }

    @Test
    public void argumentErrors() throws IOException {
        try {
            verifier("", PKG).verify(read(CA));
            throw new AssertionError("an empty package path was accepted");
        } catch (IllegalStateException expected) {
        }
        try {
            verifier(DATA + "v1v2.apk", PKG).verify((byte[]) null);
            throw new AssertionError("a null CAPK was accepted");
        } catch (IllegalStateException expected) {
        }
        PkgVerifier verifier = verifier(DATA + "v1v2.apk", PKG);
        assertFalse(verifier.verify(new byte[0]));
        assertTrue(verifier.getResult().getResultPrintString().contains("FAIL: CAPK"));
        assertFalse(verifier(DATA + "missing.apk", PKG).verify(read(CA)));
    }
}
