/*
 * Command-line tool that picks one of four LicenseBean operations by its first argument: writing
 * an RSA key pair file, printing a new symmetric key, building a license file, or decrypting one.
 * One LicenseBean built at start serves every branch, and result or error text is read back
 * through getMessage after each call. Bad arguments lead to usage, which ends the process.
 */
package evmenix;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class Skeleton {
    public static void main(String[] args) throws Exception {
        LicenseBean  licBean = new LicenseBean(true);

	// Because usage exits, args[0] below is read only when at least one argument exists.
	if (args.length < 1) {
		usage();
	}
	if (args[0].equals("-gkp")) {
		// generate RSA key pair
		if (args.length < 2) {
			usage();
		}
		String sInput;
		System.out.println("Warning: RSA Public Key has been coded into runtime library thus you should stick to the key pair already generated.");
		System.out.print("Are you sure you want to generate a new key pair (y/n) ? ");
		System.out.flush();
		BufferedReader inReader = new BufferedReader(new InputStreamReader(System.in));
		sInput = inReader.readLine();
 		// A null line means standard input is closed, so nothing is generated.
 		if (sInput == null) {
 			return;
 		}
		sInput = sInput.trim();
		sInput = sInput.toLowerCase();
		if (sInput.length() > 0) {
			// Only answers starting with y after trimming and lowercasing, such as " Yes", go
			// ahead.
			if (sInput.charAt(0) == 'y') {
		 		if (licBean.GenerateKeyPair(args[1])) {
					System.out.println("RSA key pair has been generated into file " + args[1]);
				} else {
					System.out.println("Error ... " + licBean.getMessage());
				}
			}
		}
	} else if (args[0].equals("-gsk")) {
 		// generate symmetric key
 		String sSymKey = licBean.GenerateSymKey();
 		System.out.println("The symmetric key is [" + sSymKey + "]");
 		System.out.println("The key length is " + sSymKey.length());
	} else if (args[0].equals("-glf")) {
 		// generate license file
 		if (args.length < 5) {
 			usage();
 		}
 		if (licBean.GenerateLicFile(args[1], args[2], args[3], args[4])) {
 			System.out.println("License file has been generated " + args[1]);
 		} else {
 			System.out.println("Error ... " + licBean.getMessage());
 		}
	} else if (args[0].equals("-d")) {
 		// decrypt license file
 		if (args.length < 3) {
 			usage();
 		}
 		if (licBean.DecryptLicFile(args[1], args[2])) {
	 		// On success getMessage returns the decrypted plain text rather than an error.
	 		System.out.println("The plaint text is [" + licBean.getMessage() + "]");
	 	} else {
                    System.out.println("Error ... " + licBean.getMessage());
 		}
 	} else {
            usage();
	}

	}
    
	private static void usage() {
		System.out.println("Usage: java evmenix.Skeleton");
		System.out.println("\t\t-gkp\t\tGenerate RSA Key Pair (KeyPairFileName)");
		System.out.println("\t\t-gsk\t\tGenerate Symmetric Key");
		System.out.println("\t\t-glf\t\tGenerate License File (LicenseFileName, SymKey, RSAFileName, PlainText)");
		System.out.println("\t\t-d\t\tDecrypt License File (LicenseFileName, SymKey)");
		// Exiting here keeps each caller from reading arguments that are not there.
		System.exit(0);
	}

}
