package com.nimbusds.ldapsync;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldif.LDIFReader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import static org.junit.Assert.assertEquals;

/**
 * Test fixtures: a full valid configuration and in-memory directories.
 */
final class Fixtures {


	/**
	 * A full valid configuration, with the source at 127.0.0.1:389.
	 */
	static final String CONFIG = """
		json2ldap.url=http://127.0.0.1:1/
		sourceDirectory.host=127.0.0.1
		sourceDirectory.security=NONE
		sourceDirectory.user.dn=cn=Directory Manager
		sourceDirectory.user.password=secret
		sourceDirectory.search.baseDN=ou=people,dc=source,dc=com
		sourceDirectory.search.scope=ONE
		sourceDirectory.search.filter=(objectClass=person)
		sourceDirectory.search.pageSize=2
		targetDirectory.baseDN=ou=people,dc=target,dc=com
		targetDirectory.entryObjectClasses=top, person, organizationalPerson, inetOrgPerson
		targetDirectory.rdnAttribute=uid
		targetDirectory.user.dn=cn=Directory Manager
		targetDirectory.user.password=secret
		sync.period=0
		sync.attributeMap.uid=uid
		sync.attributeMap.cn=cn
		sync.attributeMap.sn=sn
		sync.attributeMap.mail=mail[1]
		sync.attributeMap.telephoneNumber=telephoneNumber:match=\\\\s;replace=-
		sync.attributeMap.displayName=givenName
		""";


	/**
	 * Returns the full valid configuration with the specified
	 * properties lines set over it.
	 *
	 * @param overrides Properties lines, e.g. "sync.period=1".
	 *
	 * @return The properties.
	 */
	static Properties props(final String... overrides)
		throws Exception {

		Properties props = new Properties();
		props.load(new StringReader(CONFIG + String.join("\n", overrides)));
		return props;
	}


	/**
	 * The open client connections of each directory started by
	 * {@link #startDirectory}, counted from its access log.
	 */
	static final Map<InMemoryDirectoryServer,AtomicInteger> CONNECTIONS = new ConcurrentHashMap<>();


	/**
	 * Asserts that all client connections to the specified directory
	 * get closed.
	 */
	static void assertConnectionsClosed(final InMemoryDirectoryServer server)
		throws Exception {

		for (int i = 0; i < 50 && CONNECTIONS.get(server).get() > 0; i++)
			Thread.sleep(100);

		assertEquals(0, CONNECTIONS.get(server).get());
	}


	/**
	 * Starts an in-memory directory with the bind user
	 * cn=Directory Manager / secret, on a free port.
	 *
	 * @param baseDN   The base DN.
	 * @param listener The listener configuration, {@code null} for plain
	 *                 LDAP.
	 * @param ldif     The entries to add, as LDIF lines.
	 *
	 * @return The started directory.
	 */
	static InMemoryDirectoryServer startDirectory(final String baseDN,
						      final InMemoryListenerConfig listener,
						      final String... ldif)
		throws Exception {

		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(baseDN);
		config.addAdditionalBindCredentials("cn=Directory Manager", "secret");

		if (listener != null)
			config.setListenerConfigs(listener);

		AtomicInteger connections = new AtomicInteger();
		config.setAccessLogHandler(new Handler() {
			@Override
			public void publish(final LogRecord record) {
				if (record.getMessage().contains(" CONNECT "))
					connections.incrementAndGet();
				else if (record.getMessage().contains(" DISCONNECT "))
					connections.decrementAndGet();
			}
			@Override
			public void flush() {}
			@Override
			public void close() {}
		});

		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		server.add("dn: " + baseDN, "objectClass: domain", "dc: " + baseDN.substring(3, baseDN.indexOf(',')));
		server.add("dn: ou=people," + baseDN, "objectClass: organizationalUnit", "ou: people");

		if (ldif.length > 0)
			server.importFromLDIF(false, new LDIFReader(
				new ByteArrayInputStream(String.join("\n", ldif).getBytes(StandardCharsets.UTF_8))));

		server.startListening();
		CONNECTIONS.put(server, connections);
		return server;
	}


	/**
	 * The password of the key stores made by {@link #keyStore}.
	 */
	static final String PASSWORD = "changeit";


	/**
	 * Runs the JDK's keytool with the specified arguments and the
	 * key store password.
	 */
	static void keytool(final String... args)
		throws Exception {

		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/keytool"));
		command.addAll(List.of(args));
		command.addAll(List.of("-storepass", PASSWORD, "-storetype", "JKS"));

		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());

		if (process.waitFor() != 0)
			throw new IllegalStateException(output);
	}


	/**
	 * Makes a JKS key store with a self-signed certificate for
	 * 127.0.0.1, under the alias "key".
	 *
	 * @return The key store file.
	 */
	static File keyStore()
		throws Exception {

		File file = File.createTempFile("keys", ".jks");
		file.delete();
		file.deleteOnExit();
		keytool("-genkeypair", "-keystore", file.getPath(), "-alias", "key", "-keypass", PASSWORD,
			"-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1");
		return file;
	}


	/**
	 * Prevents instantiation.
	 */
	private Fixtures() {}
}
