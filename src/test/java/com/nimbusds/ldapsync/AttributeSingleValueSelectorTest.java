/*
 * Checks that AttributeSingleValueSelector keeps just one value, picked by zero-based index.
 */
package com.nimbusds.ldapsync;

import com.unboundid.ldap.sdk.Attribute;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Tests the single attribute value selector.
 */
public class AttributeSingleValueSelectorTest {


	@Test
	public void testSelect() {

		Attribute attr = new Attribute("mail", "a@example.com", "b@example.com", "c@example.com");

		assertArrayEquals(new String[]{"b@example.com"}, new AttributeSingleValueSelector(1).transformAttribute(attr).getValues());
		// Index 5 is past the last of three values and yields the last one, so it is clamped
		// instead of failing.
		assertArrayEquals(new String[]{"c@example.com"}, new AttributeSingleValueSelector(5).transformAttribute(attr).getValues());
	}
}
