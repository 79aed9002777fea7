/*
 * Runs SourceDirectory against an in-memory directory seeded with persons that have zero, one, two
 * or a shared uid. A fresh server and a connected source are made before each test and torn down
 * after it.
 */
package com.nimbusds.ldapsync;

import com.nimbusds.ldap.dnresolver.DNSearchRequest;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.SearchScope;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.Map;
import java.util.Set;

import static org.junit.Assert.*;

/**
 * Tests the source directory against an in-memory directory.
 */
public class SourceDirectoryTest {


	private InMemoryDirectoryServer server;


	private SourceDirectory source;


	/**
	 * Returns the LDIF of a person under ou=people,dc=source,dc=com.
	 */
	static String person(final String cn, final String... uids) {

		// Each password is pw- plus the cn, so the tests can derive a person's password.
		StringBuilder sb = new StringBuilder("dn: cn=" + cn + ",ou=people,dc=source,dc=com\n" +
			"objectClass: inetOrgPerson\ncn: " + cn + "\nsn: Smith\nuserPassword: pw-" + cn + "\n");

		for (String uid: uids)
			sb.append("uid: ").append(uid).append('\n');

		return sb.toString();
	}


	@Before
	public void setUp()
		throws Exception {

		// NoKey has no uid, TwoKeys has two, and Dup1 and Dup2 share dup; these cover each key
		// warning.
		server = Fixtures.startDirectory("dc=source,dc=com", null,
			person("Alice", "alice"), person("Bob", "bob"), person("Carol", "carol"),
			person("NoKey"), person("TwoKeys", "two1", "two2"), person("Dup1", "dup"), person("Dup2", "dup"));

		// Only the port is overridden; the fixture's page size of 2 makes seven persons span
		// several pages.
		source = new SourceDirectory(new Configuration(
			Fixtures.props("sourceDirectory.port=" + server.getListenPort())).sourceDirectory);
		source.connect();
	}


	@After
	public void tearDown() {

		source.disconnect();
		server.shutDown(true);
	}


	@Test
	public void testGetEntriesPagedWithKeyWarnings()
		throws Exception {

		KeyWarnings keyWarnings = new KeyWarnings("uid");

		// Entries whose uid is missing, multi-valued or shared are left out of the map and
		// recorded in keyWarnings instead, so only three keys remain.
		Map<String, Entry> entries = source.getEntries("uid", new String[]{"uid", "cn"}, keyWarnings);

		assertEquals(Map.of("alice", "Alice", "bob", "Bob", "carol", "Carol").keySet(), entries.keySet());
		assertEquals("Bob", entries.get("bob").getAttributeValue("cn"));
		assertEquals(new DN("cn=NoKey,ou=people,dc=source,dc=com"), keyWarnings.getMissing().get(0));
		assertEquals(new DN("cn=TwoKeys,ou=people,dc=source,dc=com"), keyWarnings.getMultiValue().get(0));
		// Both entries sharing dup are listed under that one key.
		assertEquals(2, keyWarnings.getNonUnique().get("dup").size());
	}


	@Test
	public void testAuthenticateUser()
		throws Exception {

		DN alice = new DN("cn=Alice,ou=people,dc=source,dc=com");

		assertTrue(source.authenticateUser(alice, "pw-Alice"));
		// A wrong password yields false rather than an exception.
		assertFalse(source.authenticateUser(alice, "wrong"));
	}


	@Test
	public void testSearch()
		throws Exception {

		// The search returns DNs only, here across the whole subtree from the suffix.
		DN[] matches = source.search(new DNSearchRequest(new DN("dc=source,dc=com"), SearchScope.SUB,
			Filter.create("(|(uid=alice)(uid=bob))"))).getMatches();

		assertEquals(2, matches.length);
		assertTrue(Set.of(matches).contains(new DN("cn=Bob,ou=people,dc=source,dc=com")));
	}
}
