/*
 * Encrypts the second command-line argument under the policy given as the first, using the fixed
 * public-parameter path, and prints one Base64 token. The two byte arrays from encrypt become a
 * JSON object whose only key is element 0 and whose value is element 1. That JSON text is
 * Base64-encoded so that the Decipher class can rebuild the pair.
 */
package quanelia;

import cpabe.Cpabe;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;

public class CPABE_AESWrapper_Cipher {
	final static boolean DEBUG = true;
	
	static String pubfile = "conf_files/credentials/Feed2IoT/setup/pub_params";
	static String mskfile = "conf_files/credentials/Feed2IoT/setup/master_key";
	static String prvfile = "conf_files/credentials/Feed2IoT/setup/valid_key";
	
	static String encfile = "conf_files/test_files/enc_file";
	static String decfile = "conf_files/test_files/dec_file";
	static String inputfile = "conf_files/test_files/input_file";

	public static void main(String args[]) throws Exception {
		
		// With any argument count other than two, only the usage text is printed and nothing is
		// encrypted.
		if(args.length != 2) {
			System.out.println("There is a need for 2 parameters: Parameter 1 (Cipher Policy). Example: \"att1 att2 2of2\"" +
							   "Parameter 2 (String with information to cipher)");
			return;
		}
		String policy = args[0];
		String String2Cipher = args[1];
		
		Cpabe cpabe1 = new Cpabe();
		byte[][] test_enc = cpabe1.encrypt(pubfile, policy, String2Cipher);
		
		JSONObject cpabeCiphertext = new JSONObject();
		cpabeCiphertext.accumulate(new String(test_enc[0]), new String(test_enc[1]));

		// The token is printed with print rather than println, so no newline follows it.
		byte[] output = Base64.encodeBase64(cpabeCiphertext.toString().getBytes());
		System.out.print(new String(output));
	}

	private static void println(Object obj) {
		if(DEBUG) {
			System.out.println(obj);
		}
	}

}
