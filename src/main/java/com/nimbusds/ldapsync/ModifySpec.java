package com.nimbusds.ldapsync;

import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Modify specification.
 */
public final class ModifySpec {


	private final String attributeName;


	private final ModificationType type;


	private final List<String> values;


	private final boolean binary;


	/**
	 * Creates a new modify specification for an attribute without
	 * associated values (e.g. to delete the attribute).
	 *
	 * @param attributeName The attribute name. Must not be
	 *                      {@code null}.
	 * @param type          The modification type (see the ADD, DELETE,
	 *                      REPLACE and INCREMENT constants of
	 *                      {@link com.unboundid.ldap.sdk.ModificationType}).
	 *                      Must not be {@code null}.
	 */
	public ModifySpec(final String attributeName, final ModificationType type) {
		this(attributeName, type, Collections.emptyList(), false);
	}


	/**
	 * Creates a new modify specification for an attribute with the
	 * specified value.
	 *
	 * @param attributeName The attribute name. Must not be
	 *                      {@code null}.
	 * @param type          The modification type (see the ADD, DELETE,
	 *                      REPLACE and INCREMENT constants of
	 *                      {@link com.unboundid.ldap.sdk.ModificationType}).
	 *                      Must not be {@code null}.
	 * @param value         The attribute value.
	 */
	public ModifySpec(final String attributeName, final ModificationType type, final String value) {

		this(attributeName, type, value, false);
	}


	/**
	 * Creates a new modify specification for an attribute with the
	 * specified value (string or base-64 encoded).
	 *
	 * @param attributeName The attribute name. Must not be
	 *                      {@code null}.
	 * @param type          The modification type (see the ADD, DELETE,
	 *                      REPLACE and INCREMENT constants of
	 *                      {@link com.unboundid.ldap.sdk.ModificationType}).
	 *                      Must not be {@code null}.
	 * @param value         The attribute value.
	 * @param binary        {@code true} if the value is base-64 encoded,
	 *                      {@code false} if it stands for a string.
	 */
	public ModifySpec(final String attributeName, final ModificationType type, final String value, final boolean binary) {

		this(attributeName, type, Collections.singletonList(value), binary);
	}


	/**
	 * Creates a new modify specification for an attribute with the
	 * specified values (string(s) or base-64 encoded).
	 *
	 * @param attributeName The attribute name. Must not be
	 *                      {@code null}.
	 * @param type          The modification type (see the ADD, DELETE,
	 *                      REPLACE and INCREMENT constants of
	 *                      {@link com.unboundid.ldap.sdk.ModificationType}).
	 *                      Must not be {@code null}.
	 * @param values        The attribute values. Must not be
	 *                      {@code null}.
	 * @param binary        {@code true} if the values are base-64
	 *                      encoded, {@code false} if they stand for
	 *                      strings.
	 */
	public ModifySpec(final String attributeName, final ModificationType type, final List<String> values, final boolean binary) {

		this.attributeName = attributeName;

		if (type != ModificationType.ADD &&
		    type != ModificationType.DELETE &&
		    type != ModificationType.REPLACE &&
		    type != ModificationType.INCREMENT) {
			throw new IllegalArgumentException("Unexpected modification type");
		}

		this.type = type;

		if (values == null) {
			throw new NullPointerException("The modification values must not be null");
		}

		this.values = values;

		this.binary = binary;
	}


	/**
	 * Returns the LDAP attribute name.
	 *
	 * @return The LDAP attribute name.
	 */
	public String getAttributeName() {
		return attributeName;
	}


	/**
	 * Returns the modification type.
	 *
	 * @return The modification type.
	 */
	public ModificationType getType() {
		return type;
	}


	/**
	 * Returns the attribute values.
	 *
	 * @return The attribute values.
	 */
	public List<String> getValues() {
		return values;
	}


	/**
	 * Returns {@code true} if the attribute values are base-64 encoded.
	 *
	 * @return {@code true} if the attribute values are base-64 encoded.
	 */
	public boolean isBinary() {
		return binary;
	}


	/**
	 * Returns a JSON object representation of this modify
	 * specification.
	 *
	 * @return The JSON object.
	 */
	public Map<String, Object> toJSONObject() {

		Map<String, Object> out = new HashMap<>();

		out.put("attribute", attributeName);

		if (type == ModificationType.ADD) {
			out.put("type", "ADD");
		} else if (type == ModificationType.DELETE) {
			out.put("type", "DELETE");
		} else if (type == ModificationType.REPLACE) {
			out.put("type", "REPLACE");
		} else if (type == ModificationType.INCREMENT) {
			out.put("type", "INCREMENT");
		}

		out.put("values", values);
		out.put("binary", binary);

		return out;
	}


	/**
	 * Converts to a LDAP modification object.
	 *
	 * @return The LDAP modification object.
	 */
	public Modification toModification() {

		if (binary) {
			byte[][] binaryValues = new byte[values.size()][];

			for (int i = 0; i < binaryValues.length; i++) {
				binaryValues[i] = Base64.getDecoder().decode(values.get(i));
			}

			return new Modification(type, attributeName, binaryValues);

		} else {
			return new Modification(type, attributeName, values.toArray(new String[0]));
		}
	}
}
