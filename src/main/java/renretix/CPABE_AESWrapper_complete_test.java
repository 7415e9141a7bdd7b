/*
 * Exercises the full Cpabe cycle in memory on fixed test values. Setup and keygen use the
 * PlugNHarvest credential paths. A fixed sentence is then encrypted under the two-of-two policy
 * string, and the returned pair is decrypted. Each step reuses the same path fields, so the order
 * setup, keygen, encrypt, decrypt must be kept. Messages print only while DEBUG is true.
 */
package renretix;

import cpabe.Cpabe;

public class CPABE_AESWrapper_complete_test {
	final static boolean DEBUG = true;
	
	static String pubfile = "conf_files/credentials/PlugNHarvest/setup/pub_params";
	static String mskfile = "conf_files/credentials/PlugNHarvest/setup/master_key";
	static String prvfile = "conf_files/credentials/PlugNHarvest/setup/valid_key";
	
	static String encfile = "conf_files/test_files/enc_file";
	static String decfile = "conf_files/test_files/dec_file";
	static String inputfile = "conf_files/test_files/input_file";

	public static void main(String args[]) throws Exception {
		
		Cpabe cpabe1 = new Cpabe();
		String ent_attr = "att1 att2 att3", policy = "att1 att2 2of2";

		println("#### Generación de parámetros públicos y clave maestra (SETUP) ####");
		cpabe1.setup(pubfile, mskfile);
		println("---- Parámetros públicos y clave maestra generados ----");

		println("\n#### Generación de la clave privada de la Entidad ####");
		println("	Conjunto de atributos de la Entidad\n	" + ent_attr);
		cpabe1.keygen(pubfile, prvfile, mskfile, ent_attr);
		println("---- Clave privada generada ----");

		/* Cifrado */
		println("\n#### Prueba de cifrado ####");
		println("	Política de cifrado\n	" + policy);
		byte[][] test_enc = cpabe1.encrypt(pubfile, policy, "Esto es una prueba");
		// Element 0 is shown under the aes label and element 1 under the cpabe label, both turned
		// into text with the platform default charset.
		println("---- Cifrado ----\n	aes(base64): " + new String(test_enc[0]) + "\n	cpabe(base64): " + new String(test_enc[1]));
		
		/* Descifrado */
		println("\n#### Prueba de descifrado ####");
		// The whole two-element array from encrypt is passed unchanged, together with the prvfile
		// path that keygen was given.
		byte[] test_dec = cpabe1.decrypt(pubfile, prvfile, test_enc);
		println(
					"---- Descifrado ----\n"+
					new String(test_dec)
				);

	}

	private static void println(Object obj) {
		if(DEBUG) {
			System.out.println(obj);
		}
	}

}
