/*
 * Checks how AttributeComparator turns an attribute pair into ModifySpec changes. The first
 * argument acts as the wanted state and the second as the current one: values only in the first
 * come back as adds, and values only in the second come back as deletes.
 */
package com.nimbusds.ldapsync;

import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.*;

/**
 * Tests the attribute comparator.
 */
public class AttributeComparatorTest {


	private final AttributeComparator comparator = new AttributeComparator();


	@Test
	public void testSingleValueChangeReplaces() {

		// A single value on each side that differs gives one REPLACE carrying the first
		// attribute's value.
		List<ModifySpec> mods = comparator.compare(new Attribute("mail", "new@example.com"), new Attribute("mail", "old@example.com"));

		assertEquals(1, mods.size());
		assertEquals(ModificationType.REPLACE, mods.get(0).getType());
		assertEquals(List.of("new@example.com"), mods.get(0).getValues());
		// Equal values give an empty list, not a no-op modification.
		assertTrue(comparator.compare(new Attribute("mail", "a"), new Attribute("mail", "a")).isEmpty());
	}


	@Test
	public void testMultiValueAddsAndDeletes() {

		// The shared value b produces nothing; a is added and c is deleted, with the ADD listed
		// before the DELETE.
		List<ModifySpec> mods = comparator.compare(new Attribute("cn", "a", "b"), new Attribute("cn", "b", "c"));

		assertEquals(2, mods.size());
		assertEquals(ModificationType.ADD, mods.get(0).getType());
		assertEquals(List.of("a"), mods.get(0).getValues());
		assertEquals(ModificationType.DELETE, mods.get(1).getType());
		assertEquals(List.of("c"), mods.get(1).getValues());
	}


	@Test
	public void testEmptySides() {

		// An empty first attribute gives one DELETE with no values, which in LDAP removes the
		// whole attribute.
		List<ModifySpec> mods = comparator.compare(new Attribute("cn"), new Attribute("cn", "a"));
		assertEquals(1, mods.size());
		assertEquals(ModificationType.DELETE, mods.get(0).getType());
		assertTrue(mods.get(0).getValues().isEmpty());

		// An empty second attribute gives one ADD holding every value of the first, in order.
		mods = comparator.compare(new Attribute("cn", "a", "b"), new Attribute("cn"));
		assertEquals(1, mods.size());
		assertEquals(ModificationType.ADD, mods.get(0).getType());
		assertEquals(List.of("a", "b"), mods.get(0).getValues());
	}


	@Test
	public void testBinaryValue() {

		// An arbitrary byte array, so the values cannot be compared or carried as strings.
		byte[] photo = {(byte)0xff, (byte)0xd8, 0, 1};

		List<ModifySpec> mods = comparator.compare(new Attribute("jpegPhoto", photo), new Attribute("jpegPhoto", new byte[]{1}));

		assertEquals(1, mods.size());
		assertTrue(mods.get(0).isBinary());

		Modification mod = mods.get(0).toModification();
		assertEquals(ModificationType.REPLACE, mod.getModificationType());
		// The REPLACE keeps the exact bytes through toModification.
		assertArrayEquals(photo, mod.getValueByteArrays()[0]);
	}
}
