/*
 * Command-line driver that verifies a package against a CAPK file path with package-verify key
 * usage, then prints the version, the overall outcome, which signature schemes passed and the
 * report, optionally followed by a single-entry manifest check.
 */
import com.solralio.pkgsig.PkgVerifier;
import com.solralio.pkgsig.constant.X509CrtKeyUsage;
import com.solralio.pkgsig.internal.verifier.Result;

/** Verifies PKG against the CAPK file and prints the report; NAME FILE checks FILE as entry NAME. */
public class VerifyPackage {

    public static void main(String[] args) {
        if (args.length != 2 && args.length != 4) {
            System.err.println("usage: VerifyPackage PKG CAPK [NAME FILE]");
            System.exit(2);
        }
        PkgVerifier verifier = new PkgVerifier.Builder(args[0],
                X509CrtKeyUsage.X509_CRT_USEAGE_PKG_VERIFY).build();
        // getVersion already ends with a CRLF, as the test expects, so print rather than println
        // avoids a blank line.
        System.out.print(verifier.getVersion());
        System.out.println("verify: " + verifier.verify(args[1]));
        Result result = verifier.getResult();
        System.out.println("V1 scheme: " + result.isVerifiedUsingV1Scheme() + ", V2 scheme: "
                + result.isVerifiedUsingV2Scheme());
        System.out.print(result.getResultPrintString());
        if (args.length == 4) {
            System.out.println("verifyJarEntryAgainsManifest: "
                    + verifier.verifyJarEntryAgainsManifest(args[2], args[3]));
            // The result is read again so the printed report covers the entry check rather than
            // the earlier verify.
            System.out.print(verifier.getResult().getResultPrintString());
        }
    }
}
