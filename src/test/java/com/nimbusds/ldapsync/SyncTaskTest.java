/*
 * Runs whole SyncTask passes from one in-memory directory to another, where the target is reached
 * over HTTP through GatewayStandIn. Each pass builds a Configuration from the fixture plus lines
 * pointing at the test servers, records the task's events, and checks the added, updated and
 * deleted counts along with target entries. Most tests repeat a pass to show that a synced target
 * needs no changes. The console app is also run in a child JVM, with its output and exit code
 * checked.
 */
package com.nimbusds.ldapsync;

import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.TrustStoreTrustManager;
import gateway.GatewayStandIn;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import static org.junit.Assert.*;

/**
 * Tests synchronisation passes, as the console app runs them, against
 * in-memory source and target directories and the web service stand-in.
 */
public class SyncTaskTest {


	/**
	 * alice has two mails and a spaced phone number to exercise mail[1] and the phone transform;
	 * bob and carol are plain.
	 */
	static final String SOURCE = """
		dn: uid=alice,ou=people,dc=source,dc=com
		objectClass: inetOrgPerson
		uid: alice
		cn: Alice Adams
		sn: Adams
		givenName: Alice
		mail: alice@home.example.com
		mail: alice@example.com
		telephoneNumber: +1 555 0101

		dn: uid=bob,ou=people,dc=source,dc=com
		objectClass: inetOrgPerson
		uid: bob
		cn: Bob Brown
		sn: Brown

		dn: uid=carol,ou=people,dc=source,dc=com
		objectClass: inetOrgPerson
		uid: carol
		cn: Carol Clark
		sn: Clark
		""";


	/**
	 * bob differs in sn and has a phone the source lacks, and zed is absent from the source. A
	 * first pass therefore adds alice and carol, updates bob and deletes zed: counts 2, 1, 1.
	 */
	static final String TARGET = """
		dn: uid=bob,ou=people,dc=target,dc=com
		objectClass: inetOrgPerson
		uid: bob
		cn: Bob Brown
		sn: Braun
		telephoneNumber: +1-555-0102

		dn: uid=zed,ou=people,dc=target,dc=com
		objectClass: inetOrgPerson
		uid: zed
		cn: Zed Zimmer
		sn: Zimmer
		""";


	InMemoryDirectoryServer source;


	InMemoryDirectoryServer target;


	HttpServer gateway;


	final List<SyncTaskEvent> events = new ArrayList<>();


	@Before
	public void setUp()
		throws Exception {

		source = Fixtures.startDirectory("dc=source,dc=com", null, SOURCE);
		target = Fixtures.startDirectory("dc=target,dc=com", null, TARGET);
		// The gateway's default directory is the target, used when a connect call gives no host or
		// port.
		gateway = GatewayStandIn.start(0, "127.0.0.1", target.getListenPort(), null, null);
	}


	@After
	public void tearDown() {

		gateway.stop(0);
		source.shutDown(true);
		target.shutDown(true);
	}


	/**
	 * Returns the configuration properties lines for the test
	 * directories and stand-in, with the specified ones set over them.
	 */
	String[] config(final String... overrides) {

		// The test lines come first, so override lines appended after them win when loaded.
		List<String> lines = new ArrayList<>(List.of(
			"sourceDirectory.port=" + source.getListenPort(),
			"json2ldap.url=http://127.0.0.1:" + gateway.getAddress().getPort() + "/"));
		lines.addAll(List.of(overrides));
		return lines.toArray(new String[0]);
	}


	/**
	 * Runs a synchronisation pass.
	 *
	 * @return The complete event, {@code null} if none.
	 */
	SyncTaskCompleteEvent sync(final String... overrides)
		throws Exception {

		events.clear();
		// A new task for each pass, reading the source port again, so a restarted source is picked
		// up.
		SyncTask task = new SyncTask(new Configuration(Fixtures.props(config(overrides))));
		task.addListener(events::add);
		task.run();

		// A pass counts as complete only if its last event is a complete event; otherwise null is
		// returned.
		SyncTaskEvent last = events.get(events.size() - 1);
		return last instanceof SyncTaskCompleteEvent ? (SyncTaskCompleteEvent)last : null;
	}


	/**
	 * Asserts the counts of a pass.
	 */
	static void assertCounts(final int added, final int updated, final int deleted, final SyncTaskCompleteEvent event) {

		// Comparing lists shows all three counts when one is wrong.
		assertEquals(List.of(added, updated, deleted),
			List.of(event.getAddedEntryCount(), event.getUpdatedEntryCount(), event.getDeletedEntryCount()));
	}


	/**
	 * Asserts that the last pass ended with the specified exception event.
	 */
	void assertEndedWith(final String message) {

		SyncTaskEvent last = events.get(events.size() - 1);
		assertTrue(last instanceof SyncTaskExceptionEvent);
		assertEquals(message, last.getMessage());
	}


	@Test
	public void testFullPass()
		throws Exception {

		assertCounts(2, 1, 1, sync());

		Entry alice = target.getEntry("uid=alice,ou=people,dc=target,dc=com");
		// Index 1 picks alice's second mail.
		assertArrayEquals(new String[]{"alice@example.com"}, alice.getAttributeValues("mail"));
		// The transform turned each space into a dash.
		assertEquals("+1-555-0101", alice.getAttributeValue("telephoneNumber"));
		assertEquals("Alice", alice.getAttributeValue("displayName"));
		// Only the mapped target name is written.
		assertFalse(alice.hasAttribute("givenName"));
		// The configured entry object classes are added to uploaded entries.
		assertTrue(alice.hasObjectClass("organizationalPerson"));

		Entry bob = target.getEntry("uid=bob,ou=people,dc=target,dc=com");
		assertEquals("Brown", bob.getAttributeValue("sn"));
		// A mapped attribute the source lacks is removed from the target.
		assertFalse(bob.hasAttribute("telephoneNumber"));

		assertNotNull(target.getEntry("uid=carol,ou=people,dc=target,dc=com"));
		assertNull(target.getEntry("uid=zed,ou=people,dc=target,dc=com"));

		// The second pass finds the target already in step.
		assertCounts(0, 0, 0, sync());
	}


	@Test
	public void testTargetRDNCase()
		throws Exception {

		// Matches the source key carol but for the letter case, so it's updated and kept
		target.add("dn: uid=Carol,ou=people,dc=target,dc=com", "objectClass: inetOrgPerson",
			"uid: Carol", "cn: Carol Clark", "sn: C");

		// uid=Carol matches key carol, so the counts are alice added; bob and Carol updated; zed
		// deleted.
		assertCounts(1, 2, 1, sync());
		// Looking up the lower-case DN still finds the entry, and its sn now comes from the
		// source.
		assertEquals("Clark", target.getEntry("uid=carol,ou=people,dc=target,dc=com").getAttributeValue("sn"));
		assertCounts(0, 0, 0, sync());
	}


	@Test
	public void testTargetPaging()
		throws Exception {

		// 260 extra target entries absent from the source, so the target listing must cover them
		// all.
		for (int i = 0; i < 260; i++)
			target.add("dn: uid=p" + i + ",ou=people,dc=target,dc=com", "objectClass: inetOrgPerson",
				"uid: p" + i, "cn: P", "sn: P");

		// 261 deletions are the 260 extra entries plus zed.
		assertCounts(2, 1, 261, sync());
		// ou=people plus alice, bob and carol.
		assertEquals(4, target.countEntriesBelow("ou=people,dc=target,dc=com"));
	}


	@Test
	public void testHaltOnException()
		throws Exception {

		// Not an inetOrgPerson, so the target search misses it and the upload fails
		target.add("dn: uid=carol,ou=people,dc=target,dc=com", "objectClass: account", "uid: carol");

		// With halting on, the failed upload ends the pass with an exception event before any
		// deletion, so zed is kept.
		assertNull(sync("sync.haltOnException=true"));
		assertEndedWith("Couldn't upload source directory entry uid=carol,ou=people,dc=source,dc=com");
		assertNotNull(target.getEntry("uid=zed,ou=people,dc=target,dc=com"));

		// With halting off, the failed carol upload is skipped and not counted, and the rest of
		// the pass runs.
		assertCounts(1, 1, 1, sync("sync.haltOnException=false"));
		assertNull(target.getEntry("uid=zed,ou=people,dc=target,dc=com"));
	}


	/**
	 * Starts a source directory with the specified listener, holding the
	 * test entries.
	 */
	void restartSource(final InMemoryListenerConfig listener)
		throws Exception {

		// The new server listens on a new free port, which config picks up on the next pass.
		source.shutDown(true);
		source = Fixtures.startDirectory("dc=source,dc=com", listener, SOURCE);
	}


	@Test
	public void testSecureSource()
		throws Exception {

		SSLUtil serverSSL = new SSLUtil(new KeyStoreKeyManager(Fixtures.keyStore(), Fixtures.PASSWORD.toCharArray()), null);

		restartSource(InMemoryListenerConfig.createLDAPSConfig("ldaps", null, 0, serverSSL.createSSLServerSocketFactory(), null));
		// The pass over LDAPS succeeds only because the client is told to trust self-signed
		// certificates.
		assertCounts(2, 1, 1, sync("sourceDirectory.security=SSL", "sourceDirectory.trustSelfSignedCerts=true"));
		// Without that trust the handshake fails and no complete event is sent.
		assertNull(sync("sourceDirectory.security=SSL"));
		assertEndedWith("Couldn't connect to source directory");

		// A plain listener that can switch to TLS with StartTLS.
		restartSource(InMemoryListenerConfig.createLDAPConfig("ldap", null, 0, serverSSL.createSSLSocketFactory()));
		// Zero counts, because the SSL pass earlier in this test already synced the target.
		assertCounts(0, 0, 0, sync("sourceDirectory.security=STARTTLS", "sourceDirectory.trustSelfSignedCerts=true"));
		assertNull(sync("sourceDirectory.security=STARTTLS"));
		assertEndedWith("Couldn't connect to source directory");
	}


	@Test
	public void testCustomTrustAndKeyStores()
		throws Exception {

		// The client trust store gets the server's exported certificate, while the client keeps a
		// separate key store of its own.
		File serverKeys = Fixtures.keyStore();
		File certificate = new File(serverKeys.getPath() + ".cer");
		certificate.deleteOnExit();
		File trustStore = new File(serverKeys.getPath() + ".trust");
		trustStore.deleteOnExit();
		Fixtures.keytool("-exportcert", "-keystore", serverKeys.getPath(), "-alias", "key", "-file", certificate.getPath());
		Fixtures.keytool("-importcert", "-keystore", trustStore.getPath(), "-alias", "server", "-file", certificate.getPath(), "-noprompt");
		File clientKeys = Fixtures.keyStore();

		// The server asks for a client certificate and trusts only the client's
		SSLUtil serverSSL = new SSLUtil(new KeyStoreKeyManager(serverKeys, Fixtures.PASSWORD.toCharArray()),
			new TrustStoreTrustManager(clientKeys));
		restartSource(InMemoryListenerConfig.createLDAPSConfig("ldaps", null, 0, serverSSL.createSSLServerSocketFactory(), null, true, true));

		// The pass completes only if the custom trust store accepts the server and the custom key
		// store supplies the client certificate.
		assertCounts(2, 1, 1, sync("sourceDirectory.security=SSL", "sourceDirectory.customTrustStore.enable=true",
			"sourceDirectory.customTrustStore.file=" + trustStore.getPath(), "sourceDirectory.customTrustStore.type=JKS",
			"sourceDirectory.customKeyStore.enable=true", "sourceDirectory.customKeyStore.file=" + clientKeys.getPath(),
			"sourceDirectory.customKeyStore.type=JKS", "sourceDirectory.customKeyStore.password=" + Fixtures.PASSWORD));
	}


	@Test
	public void testCustomTargetDirectory()
		throws Exception {

		// A second target holding only the suffix and ou=people, reached directly instead of
		// through the gateway default.
		InMemoryDirectoryServer other = Fixtures.startDirectory("dc=target,dc=com", null);

		try {
			// All three source entries are new there, and nothing is updated or deleted.
			assertCounts(3, 0, 0, sync("targetDirectory.useDefault=false", "targetDirectory.host=127.0.0.1",
				"targetDirectory.port=" + other.getListenPort(), "targetDirectory.security=NONE"));
			// ou=people and the three added entries
			assertEquals(4, other.countEntriesBelow("ou=people,dc=target,dc=com"));
		} finally {
			other.shutDown(true);
		}
	}


	@Test
	public void testHttpsWebService()
		throws Exception {

		// The plain HTTP gateway is replaced by one serving HTTPS with a self-signed key.
		gateway.stop(0);
		gateway = GatewayStandIn.start(0, "127.0.0.1", target.getListenPort(),
			Fixtures.keyStore().getPath(), Fixtures.PASSWORD);
		String url = "json2ldap.url=https://127.0.0.1:" + gateway.getAddress().getPort() + "/";

		assertCounts(2, 1, 1, sync(url, "json2ldap.trustSelfSignedCerts=true"));
		// Without trusting self-signed certificates, the HTTPS call fails and the pass reports a
		// target connection error.
		assertNull(sync(url));
		assertEndedWith("Couldn't connect to target directory via Json2Ldap");
	}


	@Test
	public void testWrongTargetPassword()
		throws Exception {

		// The target bind fails after the source connection may already be open.
		assertNull(sync("targetDirectory.user.password=wrong"));
		assertEndedWith("Couldn't connect to target directory via Json2Ldap");
		// Polls the source access log up to 50 times at 100 ms until every client connection has
		// disconnected.
		Fixtures.assertConnectionsClosed(source);
	}


	@Test
	public void testSourceSearchFails()
		throws Exception {

		// A missing base DN makes the source search fail.
		assertNull(sync("sourceDirectory.search.baseDN=ou=missing,dc=source,dc=com"));
		assertEndedWith("Source directory search failed");
		// The gateway's LDAP connection to the target must still be closed after the failure.
		Fixtures.assertConnectionsClosed(target);
	}


	/**
	 * Writes the specified configuration to a file.
	 */
	static File configFile(final Properties props)
		throws Exception {

		File file = File.createTempFile("sync", ".properties");
		file.deleteOnExit();

		try (FileWriter writer = new FileWriter(file)) {
			// store escapes values, so loading the file gives back the same properties.
			props.store(writer, null);
		}

		return file;
	}


	/**
	 * Starts the console app in a child JVM.
	 */
	static Process console(final File stdin, final String... args)
		throws Exception {

		// The child uses the same java binary and class path, so it sees the compiled main and
		// test classes.
		List<String> command = new ArrayList<>(List.of(
			System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
			"com.nimbusds.ldapsync.console.SyncAgentConsoleApp"));
		command.addAll(List.of(args));

		// Merging stderr into stdout lets one read collect everything, and the child cannot stall
		// on an unread stderr pipe.
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);

		if (stdin != null)
			builder.redirectInput(stdin);

		return builder.start();
	}


	/**
	 * Runs the console app to its end.
	 *
	 * @return The output.
	 */
	static String runConsole(final int exitCode, final File stdin, final String... args)
		throws Exception {

		Process process = console(stdin, args);
		// Reads all output before waitFor, so the child is not blocked on a full pipe; the output
		// doubles as the failure message.
		String output = new String(process.getInputStream().readAllBytes());
		assertEquals(output, exitCode, process.waitFor());
		return output;
	}


	@Test
	public void testConsole()
		throws Exception {

		File file = configFile(Fixtures.props(config()));

		String output = runConsole(0, null, file.getPath());
		assertTrue(output, output.contains("] LDAP SyncAgent"));
		assertTrue(output, output.contains("\tgivenName -> displayName"));
		assertTrue(output, output.contains("Synchronisation complete: Uploaded entries: 2 Updated entries: 1 Deleted entries: 1"));

		// No argument, with the configuration file piped to standard input; the earlier run
		// already synced, so nothing changes.
		output = runConsole(0, file);
		assertTrue(output, output.contains("\tgivenName -> displayName"));
		assertTrue(output, output.contains("Synchronisation complete: Uploaded entries: 0 Updated entries: 0 Deleted entries: 0"));
	}


	@Test
	public void testConsoleRefuses()
		throws Exception {

		// With no argument and nothing redirected to standard input, the app prints usage and
		// exits with 1.
		assertTrue(runConsole(1, null).contains("Usage: java -jar ldapsync.jar <configuration-properties-file>"));
		assertTrue(runConsole(1, null, "no-such.properties").contains("Couldn't read configuration file"));

		Properties props = Fixtures.props(config());
		props.remove("sourceDirectory.host");
		// A missing property is reported by its key.
		assertTrue(runConsole(1, null, configFile(props).getPath()).contains("Bad configuration: Missing property: sourceDirectory.host"));
	}


	@Test
	public void testConsolePeriod()
		throws Exception {

		// A period of 1 makes the app repeat passes and never exit on its own, so the test reads
		// until the first pass and then destroys the process.
		Process process = console(null, configFile(Fixtures.props(config("sync.period=1"))).getPath());

		try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			String output = "";
			String line;

			// Stops at the first completion line, or at end of stream if the app dies first.
			while ((line = reader.readLine()) != null && ! line.contains("Synchronisation complete"))
				output += line + "\n";

			assertTrue(output, output.contains("Synchronisation will be performed every 1 minutes"));
			// A non-null line proves a pass completed before the stream ended.
			assertNotNull(output, line);
		} finally {
			process.destroy();
		}
	}
}
