/*
 * Reverses the Cipher class's output: it Base64-decodes the single argument, parses it as JSON and
 * rebuilds the two-element array that decrypt expects. The first key becomes element 0 and its
 * value becomes element 1. Decryption uses the fixed public-parameter and private-key paths, and
 * the plaintext is printed without a trailing newline.
 */
package quanelia;

import cpabe.Cpabe;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;

public class CPABE_AESWrapper_Decipher {
	final static boolean DEBUG = true;
	
	static String mskfile = "conf_files/credentials/Feed2IoT/setup/master_key";
	static String prvfile = "conf_files/credentials/Feed2IoT/setup/valid_key";
	static String pubfile = "conf_files/credentials/Feed2IoT/setup/pub_params";
	
	
	public static void main(String args[]) throws Exception {
		
		if(args.length != 1) {
			System.out.println("There is a need for 2 parameters: " +
							   "\nParameter 1 (String with information to decipher in base64)");
			return;
		}
		
        byte[][] test_enc = new byte[2][];
        
        Cpabe cpabe1 = new Cpabe();
        
		byte[] input = Base64.decodeBase64(args[0].getBytes());

		JSONObject cpabeCiphertext2Decipher = new JSONObject(new String(input));
		// Only the first name is read, so the input must carry the pair as the object's first key.
		test_enc[0] = cpabeCiphertext2Decipher.names().get(0).toString().getBytes();
		test_enc[1] = cpabeCiphertext2Decipher.getString((String) cpabeCiphertext2Decipher.names().get(0)).getBytes();
		
        byte[] decoded = cpabe1.decrypt(pubfile, prvfile, test_enc);
        System.out.print(new String(decoded));
	}

	private static void println(Object obj) {
		if(DEBUG) {
			System.out.println(obj);
		}
	}

}
