/*
 * Builds Configuration from Fixtures.props, which is the full valid configuration with override
 * lines added, and checks the parsed values, defaults and refusals. A refusal must throw
 * PropertyParseException naming the offending key, so the tests also pin which key a message
 * points at.
 */
package com.nimbusds.ldapsync;

import com.thetransactioncompany.util.PropertyParseException;
import com.unboundid.ldap.sdk.SearchScope;
import org.junit.Test;

import java.util.Properties;

import static org.junit.Assert.*;

/**
 * Tests the configuration parsing.
 */
public class ConfigurationTest {


	/**
	 * Asserts that the configuration is refused, naming the key.
	 */
	private static void assertRefused(final String key, final String... overrides)
		throws Exception {

		// Overrides are appended after the base text, so when Properties loads them a repeated key
		// takes the later value.
		assertRefused(key, Fixtures.props(overrides));
	}


	/**
	 * Asserts that the configuration is refused, naming the key.
	 */
	private static void assertRefused(final String key, final Properties props) {

		try {
			new Configuration(props);
			// fail throws an AssertionError, which the PropertyParseException catch does not
			// swallow, so accepting bad input fails the test.
			fail("Accepted " + props);
		} catch (PropertyParseException e) {
			assertEquals(key, e.getPropertyKey());
		}
	}


	@Test
	public void testValid()
		throws Exception {

		Configuration config = new Configuration(Fixtures.props());

		assertEquals("http://127.0.0.1:1/", config.json2ldap.url.toString());
		assertFalse(config.json2ldap.trustSelfSignedCerts);
		assertEquals("cn=Directory Manager", config.sourceDirectory.user.dn.toString());
		assertEquals(2, config.sourceDirectory.search.pageSize);
		assertFalse(config.sourceDirectory.customTrustStore.enable);
		// The fixture sets no targetDirectory.useDefault, so true is the default when the key is
		// absent.
		assertTrue(config.targetDirectory.useDefault);
		assertArrayEquals(new String[]{"top", "person", "organizationalPerson", "inetOrgPerson"},
			config.targetDirectory.entryObjectClasses);
		assertEquals(0, config.sync.period);
		// Map lines read target=source: displayName=givenName maps source givenName to target
		// displayName.
		assertEquals("displayName", config.sync.attributeMap.getTargetAttributeName("givenName"));
		// Upper-case UID still finds uid, so lookups by source name ignore letter case.
		assertEquals("uid", config.sync.attributeMap.getSourceAttributeName("UID"));
	}


	@Test
	public void testSourcePortFollowsSecurity()
		throws Exception {

		// The fixture sets no port, so it follows the security mode: 389 for NONE and STARTTLS,
		// 636 for SSL. An explicit port wins over either.
		assertEquals(389, new Configuration(Fixtures.props("sourceDirectory.security=NONE")).sourceDirectory.port);
		assertEquals(389, new Configuration(Fixtures.props("sourceDirectory.security=STARTTLS")).sourceDirectory.port);
		assertEquals(636, new Configuration(Fixtures.props("sourceDirectory.security=SSL")).sourceDirectory.port);
		assertEquals(1636, new Configuration(Fixtures.props("sourceDirectory.security=SSL", "sourceDirectory.port=1636")).sourceDirectory.port);
	}


	@Test
	public void testSearchScope()
		throws Exception {

		// Scope names are matched ignoring case, and underscores name SUBORDINATE_SUBTREE.
		assertEquals(SearchScope.ONE, new Configuration(Fixtures.props("sourceDirectory.search.scope=one")).sourceDirectory.search.scope);
		assertEquals(SearchScope.SUB, new Configuration(Fixtures.props("sourceDirectory.search.scope=Sub")).sourceDirectory.search.scope);
		assertEquals(SearchScope.SUBORDINATE_SUBTREE,
			new Configuration(Fixtures.props("sourceDirectory.search.scope=subordinate_subtree")).sourceDirectory.search.scope);
		// BASE is a valid SearchScope but is refused as a source search scope.
		assertRefused("sourceDirectory.search.scope", "sourceDirectory.search.scope=BASE");
	}


	@Test
	public void testRefused()
		throws Exception {

		// Only the URL scheme differs from the valid fixture, so ftp is refused while http is
		// accepted.
		assertRefused("json2ldap.url", "json2ldap.url=ftp://127.0.0.1/");
		Properties props = Fixtures.props();
		props.remove("sourceDirectory.host");
		assertRefused("sourceDirectory.host", props);
		// Turning off the default target makes the host required; once the host is given, the port
		// is required next.
		assertRefused("targetDirectory.host", "targetDirectory.useDefault=false");
		assertRefused("targetDirectory.port", "targetDirectory.useDefault=false", "targetDirectory.host=127.0.0.1");
		// The error names the full property key, including the rejected attribute name.
		assertRefused("sync.attributeMap.bad_name", "sync.attributeMap.bad_name=cn");
	}


	@Test
	public void testAttributeMap()
		throws Exception {

		AttributeNameMap map = new Configuration(Fixtures.props()).sync.attributeMap;

		// mail[1] parses as a selector with index 1, no value transform, and the same name on the
		// target.
		assertEquals(1, map.getSingleValueSelector("mail").getValueIndex());
		assertNull(map.getValueTransform("mail"));
		assertEquals("mail", map.getTargetAttributeName("mail"));

		AttributeValueTransform tr = map.getValueTransform("telephoneNumber");
		// The text block writes \\\\s, the properties file holds \\s, and Properties.load
		// unescapes it to \s, so the pattern matches whitespace and each space becomes a dash.
		assertEquals("\\s", tr.getMatchPattern().pattern());
		assertEquals("+1-555-0100", tr.transformValue("+1 555 0100"));
		assertNull(map.getSingleValueSelector("telephoneNumber"));
	}
}
