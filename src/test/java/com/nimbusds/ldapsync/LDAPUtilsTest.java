/*
 * Checks that composeDN escapes special characters in the RDN value.
 */
package com.nimbusds.ldapsync;

import com.unboundid.ldap.sdk.DN;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Tests the LDAP utilities.
 */
public class LDAPUtilsTest {


	@Test
	public void testComposeDNEscapesValue()
		throws Exception {

		DN dn = LDAPUtils.composeDN("cn", "Smith, John + a=b", new DN("ou=people,dc=example,dc=com"));

		// Comma, plus and equals stay inside one value instead of splitting the DN.
		assertEquals("Smith, John + a=b", dn.getRDN().getAttributeValues()[0]);
		assertEquals(new DN("ou=people,dc=example,dc=com"), dn.getParent());
	}
}
