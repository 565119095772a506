/*
 * Exercises PkgVerifier and the lower-level PkgSigApi against signed test packages and a CA
 * certificate, checking boolean outcomes, the scheme flags on Result and fragments of the printed
 * report. Failures come from a second CA, packages altered on the fly by tampered, a firmware key
 * usage the signer lacks, and bad arguments. Several tests reuse one verifier to show each call
 * overwrites the previous result.
 */
package com.solralio.pkgsig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.solralio.pkgsig.constant.VerifierUsage;
import com.solralio.pkgsig.constant.X509CrtKeyUsage;
import com.solralio.pkgsig.internal.PkgSigApi;
import com.solralio.pkgsig.internal.verifier.Result;
import com.solralio.pkgsig.internal.verifier.VerifierContext;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.zip.ZipFile;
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

    private static String report(PkgVerifier verifier) {
        return verifier.getResult().getResultPrintString();
    }

    /** A copy of a test package with one byte of its stored hello.txt changed. */
    private String tampered(String pkg) throws IOException {
        byte[] apk = read(DATA + pkg);
        // Decoding as ISO-8859-1 maps each byte to one char, so the string index is the byte
        // offset; XOR 1 flips the low bit of the text's first byte, and if the text is absent
        // indexOf gives -1 and the write throws.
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
        assertTrue(result.isVerified() && result.isVerifiedUsingV2Scheme());
        assertTrue(result.getResultPrintString().contains("PASS: v2 signer 1"));

        // The same DER bytes wrapped as PEM, with the MIME encoder splitting the base64 into
        // 76-character lines, so verify must accept multi-line PEM as well as raw DER and a path.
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
        assertFalse(verifier.getResult().isVerified());
        assertTrue(report(verifier).contains("FAIL: v2 signer 1: certificate chain"));
        // The same verifier passes after a failure and its report holds no FAIL, so results from
        // the previous call do not carry over.
        assertTrue(verifier.verify(read(CA)));
        assertFalse(report(verifier).contains("FAIL"));
    }

    @Test
    public void changedPackageIsRefusedByEitherScheme() throws IOException {
        PkgVerifier v2 = verifier(tampered("v1v2.apk"), PKG);
        assertFalse(v2.verify(read(CA)));
        // Tampering shows up as a content digest failure under V2 and as a per-entry SHA-256
        // mismatch under V1.
        assertTrue(report(v2).contains("content digest"));
        PkgVerifier v1 = verifier(tampered("v1.apk"), PKG);
        assertFalse(v1.verify(read(CA)));
        assertTrue(report(v1).contains("FAIL: v1 hello.txt: SHA-256-Digest does not match"));
    }

    @Test
    public void keyUsageBitsMustBeAssertedBySigner() throws IOException {
        // nonrep.apk passes with package-verify usage but fails firmware usage with a key usage
        // bit 0 message, while v1v2.apk satisfies both.
        assertTrue(verifier(DATA + "nonrep.apk", PKG).verify(read(CA)));
        PkgVerifier fw = verifier(DATA + "nonrep.apk", FW);
        assertFalse(fw.verify(read(CA)));
        assertTrue(report(fw).contains("key usage bit 0"));
        assertTrue(verifier(DATA + "v1v2.apk", FW).verify(read(CA)));
    }

    @Test
    public void verifierUsageIsReportedAndAnUndefinedOneHasNoContext() throws IOException {
        PkgVerifier selfTest = new PkgVerifier.Builder(DATA + "v1v2.apk", PKG,
                VerifierUsage.VERIFIER_USAGE_POWER_ON_SELF_TEST).build();
        assertTrue(selfTest.verify(read(CA)));
        // The report opens with the verifier usage line when a usage is passed to the Builder.
        assertTrue(report(selfTest).startsWith("Verifier usage: power-on self test\n"));
        byte[] capk = read(CA);
        // A usage of 2 builds without error, but verify then throws NullPointerException.
        assertThrows(NullPointerException.class,
                () -> new PkgVerifier.Builder(DATA + "v1v2.apk", PKG, 2).build().verify(capk));
    }

    @Test
    public void versionJoinsApiAndNativeVersions() {
        // The exact text, trailing CRLF included, is asserted, so any version change must update
        // this test.
        assertEquals("Api:V1.1.0 JniLib:V1.0.0\r\n", verifier(DATA + "v1v2.apk", PKG).getVersion());
    }

    @Test
    public void argumentErrors() throws IOException {
        byte[] capk = read(CA);
        // An empty package path or null CAPK throws IllegalStateException, whereas an empty CAPK
        // array or a missing package file returns false; the empty CAPK is reported as a CAPK
        // failure.
        assertThrows(IllegalStateException.class, () -> verifier("", PKG).verify(capk));
        PkgVerifier verifier = verifier(DATA + "v1v2.apk", PKG);
        assertThrows(IllegalStateException.class, () -> verifier.verify((byte[]) null));
        assertFalse(verifier.verify(new byte[0]));
        assertTrue(report(verifier).contains("FAIL: CAPK"));
        assertFalse(verifier(DATA + "missing.apk", PKG).verify(capk));
    }

    @Test
    public void v1OnlyPackageVerifiesWithV1Scheme() throws IOException {
        PkgVerifier verifier = verifier(DATA + "v1.apk", PKG);
        assertTrue(verifier.verify(read(CA)));
        Result result = verifier.getResult();
        assertTrue(result.isVerifiedUsingV1Scheme() && !result.isVerifiedUsingV2Scheme());
        assertTrue(result.getResultPrintString().contains("PASS: v1 META-INF/A.SF"));
        assertFalse(verifier.verify(DATA + "other-ca.der"));
    }

    @Test
    public void minLevelBelowV2ChecksBothSchemes() throws IOException {
        PkgSigApi api = PkgSigApi.getInstance();
        VerifierContext context = api.verifyInit(VerifierUsage.VERIFIER_USAGE_NORMAL_PKG_INSTALL);
        // Through the low-level API the caller owns the context: verifyInit creates it, verify and
        // getResult use it, and verifyFree comes last; with bounds 21 and Integer.MAX_VALUE both
        // scheme flags end up set.
        assertTrue(api.verify(context, DATA + "v1v2.apk", read(CA), PKG, 21, Integer.MAX_VALUE));
        Result result = api.getResult(context);
        assertTrue(result.isVerifiedUsingV1Scheme() && result.isVerifiedUsingV2Scheme());
        api.verify_result_print(context, true);
        api.verifyFree(context);
    }

    @Test
    public void jarEntryIsCheckedAgainstManifest() throws IOException {
        File entry = tmp.newFile();
        // try-with-resources closes the zip; REPLACE_EXISTING is needed because newFile already
        // created the target.
        try (ZipFile zip = new ZipFile(DATA + "v1v2.apk")) {
            Files.copy(zip.getInputStream(zip.getEntry("hello.txt")), entry.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        PkgVerifier verifier = verifier(DATA + "v1v2.apk", PKG);
        // No verify call comes first, so the entry check works alone and sets the V1 flag; a name
        // absent from the manifest returns false.
        assertTrue(verifier.verifyJarEntryAgainsManifest("hello.txt", entry.getPath()));
        assertTrue(verifier.getResult().isVerifiedUsingV1Scheme());
        assertFalse(verifier.verifyJarEntryAgainsManifest("missing.txt", entry.getPath()));

        byte[] changed = read(entry.getPath());
        // Flipping one bit of the extracted copy makes the same entry fail the manifest digest.
        changed[0] ^= 1;
        Files.write(entry.toPath(), changed);
        assertFalse(verifier.verifyJarEntryAgainsManifest("hello.txt", entry.getPath()));
    }
}
