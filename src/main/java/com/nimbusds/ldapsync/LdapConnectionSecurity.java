package com.nimbusds.ldapsync;

/**
 * Types of LDAP connection security.
 */
public enum LdapConnectionSecurity {


	/**
	 * No (plain / clear-text) LDAP connection.
	 */
	NONE,


	/**
	 * StartTLS LDAP connection.
	 */
	STARTTLS,


	/**
	 * SSL LDAP connection
	 */
	SSL
}
