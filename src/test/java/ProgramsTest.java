/*
 * Runs each command-line program of the project in the same JVM and checks what it prints or
 * writes to disk. Before any test, gen.Generator is started as a separate JVM inside the Feed2IoT
 * credentials folder, and its combined output is kept in generated. run swaps System.out for a
 * buffer around a reflective call to main. roundTrip feeds the Cipher's printed output to the
 * Decipher's main, so a pair of programs is tested end to end.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.BeforeClass;
import org.junit.Test;

import gen.Decypher;
import quanelia.CPABE_AESWrapper_Cipher;
import quanelia.CPABE_AESWrapper_Decipher;
import renretix.CPABE_AESWrapper_complete_test;
import renretix.CPABE_complete_test;

public class ProgramsTest {
	static String generated;

	/* The Feed2IoT credentials, made as the README makes them: gen.Generator run inside that folder. */
	@BeforeClass
	public static void generateFeed2IoT() throws Exception {
		File dir = new File("conf_files/credentials/Feed2IoT");
		dir.mkdirs();
		Process generator = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), "gen.Generator").directory(dir).redirectErrorStream(true).start();
		generated = new String(generator.getInputStream().readAllBytes());
		// The output is read to end of stream before waitFor, so the child cannot block on a full
		// pipe; with stderr merged in, a failed exit shows the generator's errors as the assertion
		// message.
		assertEquals(generated, 0, generator.waitFor());
	}

	static String run(Class<?> program, String... args) throws Throwable {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			// The cast makes the array the single argument to main instead of being spread as
			// invoke's varargs.
			program.getMethod("main", String[].class).invoke(null, (Object) args);
		} catch (InvocationTargetException e) {
			// Unwrapping lets assertThrows see the program's own exception rather than the
			// reflection wrapper.
			throw e.getCause();
		} finally {
			// System.out is restored even when main throws, so later tests and JUnit still print
			// normally.
			System.setOut(out);
		}
		return printed.toString();
	}

	static String roundTrip(String policy, String text) throws Throwable {
		return run(CPABE_AESWrapper_Decipher.class, run(CPABE_AESWrapper_Cipher.class, policy, text));
	}

	@Test
	public void generatorAndDecypherPrintTheDecryptedText() throws Throwable {
		assertTrue(generated, generated.trim().endsWith("Descifrado ----\nEsto es una prueba"));
		assertTrue(run(Decypher.class).trim().endsWith("Descifrado ----\nEsto es una prueba"));
	}

	@Test
	public void aesWrapperCompleteTestPrintsTheDecryptedText() throws Throwable {
		assertTrue(run(CPABE_AESWrapper_complete_test.class).trim().endsWith("Descifrado ----\nEsto es una prueba"));
	}

	@Test
	public void completeTestDecryptsTheInputFileIntoDecFile() throws Throwable {
		run(CPABE_complete_test.class);
		byte[] input = Files.readAllBytes(Path.of("conf_files/test_files/input_file"));
		assertArrayEquals(input, Files.readAllBytes(Path.of("conf_files/test_files/dec_file")));
		// Beyond the round trip, the encrypted file must not contain the trimmed plain text.
		assertFalse(new String(Files.readAllBytes(Path.of("conf_files/test_files/enc_file"))).contains(new String(input).trim()));
	}

	@Test
	public void decipherGivesBackWhatCipherSealed() throws Throwable {
		// The non-ASCII letter and trailing newline check that the bytes come back unchanged.
		assertEquals("Hola, año 2026\n", roundTrip("att1 att2 2of2", "Hola, año 2026\n"));
	}

	@Test
	public void policiesAreParsedAndEnforced() throws Throwable {
		// 2of2 needs both att1 and att4, which the key does not hold, while the 1of2 case below
		// passes on att1 alone.
		Throwable refused = assertThrows(Exception.class, () -> roundTrip("att1 att4 2of2", "secreto"));
		assertTrue(refused.getMessage(), refused.getMessage().contains("do not satisfy the policy"));
		assertEquals("secreto", roundTrip("att4 att1 1of2", "secreto"));
		// A 2of2 gate with only one operand before it cannot be parsed, so enciphering fails
		// before anything is printed.
		assertThrows(IllegalArgumentException.class, () -> run(CPABE_AESWrapper_Cipher.class, "att1 2of2", "secreto"));
	}

	@Test
	public void wrongArgumentCountPrintsTheUsage() throws Throwable {
		assertTrue(run(CPABE_AESWrapper_Cipher.class, "att1").startsWith("There is a need for 2 parameters"));
		assertTrue(run(CPABE_AESWrapper_Decipher.class).startsWith("There is a need for 2 parameters"));
	}
}
