/*
 * Stand-in for the cpabe library (CP-ABE over bilinear pairings), which no
 * registry serves. Only the members the programs call. AES seals the data; an
 * RSA key pair from setup takes the place of the pairing parameters and seals
 * the AES key. The policy travels in the clear and is evaluated on decrypt.
 */
package cpabe;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Cpabe {
	static final String RSA = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding", AES = "AES/GCM/NoPadding";
	static final Pattern GATE = Pattern.compile("(\\d+)of(\\d+)");

	public void setup(String pubfile, String mskfile) throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		KeyPair pair = gen.generateKeyPair();
		write(pubfile, pair.getPublic().getEncoded());
		write(mskfile, pair.getPrivate().getEncoded());
	}

	/**
	 * In this stub keygen never reads pubfile and copies the master secret key into the private
	 * key file beside the attribute list, while the cpabe library reads the public key and derives
	 * a private key bound to those attributes.
	 */
	public void keygen(String pubfile, String prvfile, String mskfile, String attr_str) throws Exception {
		String msk = Base64.getEncoder().encodeToString(Files.readAllBytes(Path.of(mskfile)));
		write(prvfile, (attr_str.trim() + "\n" + msk).getBytes());
	}

	public byte[][] encrypt(String pubfile, String policy, String text) throws Exception {
		return encrypt(pubfile, policy, text.getBytes());
	}

	/**
	 * Here pubfile is ignored and the policy is a plain check of the listed attributes, whereas
	 * the library needs the public key to decrypt.
	 */
	public byte[] decrypt(String pubfile, String prvfile, byte[][] ciphertext) throws Exception {
		String[] prv = Files.readString(Path.of(prvfile)).split("\n");
		String[] cph = new String(Base64.getDecoder().decode(ciphertext[1])).split("\n", 2);
		if (!satisfies(cph[1], Arrays.asList(prv[0].split("\\s+"))))
			throw new Exception("The attributes in the key do not satisfy the policy: " + cph[1]);
		byte[] msk = Base64.getDecoder().decode(prv[1]);
		Cipher rsa = Cipher.getInstance(RSA);
		rsa.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(msk)));
		SecretKeySpec key = new SecretKeySpec(rsa.doFinal(Base64.getDecoder().decode(cph[0])), "AES");
		byte[] data = Base64.getDecoder().decode(ciphertext[0]);
		Cipher aes = Cipher.getInstance(AES);
		aes.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, data, 0, 12));
		return aes.doFinal(data, 12, data.length - 12);
	}

	public void enc(String pubfile, String policy, String inputfile, String encfile) throws Exception {
		byte[][] ciphertext = encrypt(pubfile, policy, Files.readAllBytes(Path.of(inputfile)));
		write(encfile, (new String(ciphertext[0]) + "\n" + new String(ciphertext[1])).getBytes());
	}

	public void dec(String pubfile, String prvfile, String encfile, String decfile) throws Exception {
		String[] ciphertext = Files.readString(Path.of(encfile)).split("\n");
		write(decfile, decrypt(pubfile, prvfile, new byte[][] { ciphertext[0].getBytes(), ciphertext[1].getBytes() }));
	}

	private byte[][] encrypt(String pubfile, String policy, byte[] plain) throws Exception {
		satisfies(policy, List.of());
		KeyGenerator gen = KeyGenerator.getInstance("AES");
		gen.init(128);
		SecretKey key = gen.generateKey();
		byte[] iv = new byte[12];
		new SecureRandom().nextBytes(iv);
		Cipher aes = Cipher.getInstance(AES);
		aes.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
		byte[] sealed = aes.doFinal(plain), data = Arrays.copyOf(iv, 12 + sealed.length);
		System.arraycopy(sealed, 0, data, 12, sealed.length);
		Cipher rsa = Cipher.getInstance(RSA);
		rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Files.readAllBytes(Path.of(pubfile)))));
		String cph = Base64.getEncoder().encodeToString(rsa.doFinal(key.getEncoded())) + "\n" + policy;
		return new byte[][] { Base64.getEncoder().encode(data), Base64.getEncoder().encode(cph.getBytes()) };
	}

	/* Postfix policy: leaves are attributes, "KofN" holds when K of the N sub-policies before it hold. */
	static boolean satisfies(String policy, Collection<String> attrs) {
		Deque<Boolean> stack = new ArrayDeque<>();
		for (String token : policy.trim().split("\\s+")) {
			Matcher gate = GATE.matcher(token);
			if (!gate.matches()) {
				stack.push(attrs.contains(token));
				continue;
			}
			int k = Integer.parseInt(gate.group(1)), n = Integer.parseInt(gate.group(2)), held = 0;
			if (k < 1 || k > n || n > stack.size())
				throw new IllegalArgumentException("Cannot parse policy: " + policy);
			for (int i = 0; i < n; i++)
				held += stack.pop() ? 1 : 0;
			stack.push(held >= k);
		}
		if (stack.size() != 1 || policy.isBlank())
			throw new IllegalArgumentException("Cannot parse policy: " + policy);
		return stack.pop();
	}

	private static void write(String file, byte[] data) throws Exception {
		Path path = Path.of(file).toAbsolutePath();
		Files.createDirectories(path.getParent());
		Files.write(path, data);
	}
}
