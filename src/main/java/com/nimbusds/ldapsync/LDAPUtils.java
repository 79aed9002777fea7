package com.nimbusds.ldapsync;

import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldif.LDIFDeleteChangeRecord;
import com.unboundid.ldif.LDIFModifyChangeRecord;

import java.util.LinkedList;
import java.util.List;

/**
 * LDAP utilities (internal use).
 */
final class LDAPUtils {


	/**
	 * Composes a distinguished name.
	 *
	 * @param rdnAttributeName  The RDN attribute name. Must not be
	 *                          {@code null} or empty.
	 * @param rdnAttributeValue The RDN attribute value.
	 * @param parentDN          The parent DN. Must not be {@code null}.
	 *
	 * @return The comprised DN.
	 *
	 * @throws LDAPException On a LDAP exception.
	 */
	static DN composeDN(final String rdnAttributeName,
			    final String rdnAttributeValue,
			    final DN parentDN)
		throws LDAPException {

		String sanitizedAttributeValue = rdnAttributeValue.replace(
					"\\", "\\\\")
						.replace(",","\\,")
						.replace("#","\\#")
						.replace("+","\\+")
						.replace("<","\\<")
						.replace(">","\\>")
						.replace(";","\\;")
						.replace("\"","\\\"")
						.replace("=","\\=");

		return new DN(rdnAttributeName + "=" + sanitizedAttributeValue + "," + parentDN);
	}


	/**
	 * Composes an entry LDIF string. No line wrapping is applied.
	 *
	 * @param entry The LDAP entry to convert. Must not be {@code null}.
	 *
	 * @return The LDIF string.
	 */
	static String composeLDIFString(final Entry entry) {

		return entry.toLDIFString();
	}


	/**
	 * Composes a "modify" LDIF string. No line wrapping is applied.
	 *
	 * @param dn      The distinguished name of the target LDAP entry.
	 *                Must not be {@code null}.
	 * @param modList The modifications to apply. Must not be
	 *                {@code null}.
	 *
	 * @return The LDIF string.
	 */
	static String composeLDIFModifyString(final String dn, final List<ModifySpec> modList) {

		List<Modification> modifications = new LinkedList<>();

		for (ModifySpec modSpec: modList) {
			modifications.add(modSpec.toModification());
		}

		return new LDIFModifyChangeRecord(dn, modifications).toLDIFString();
	}


	/**
	 * Composes a "delete" LDIF string. No line wrapping is applied.
	 *
	 * @param dn The distinguished name of the target LDAP entry. Must
	 *           not be {@code null}.
	 *
	 * @return The LDIF string.
	 */
	static String composeLDIFDeleteString(final String dn) {

		return new LDIFDeleteChangeRecord(dn).toLDIFString();
	}


	/**
	 * Prevents instantiation.
	 */
	private LDAPUtils() {}
}
