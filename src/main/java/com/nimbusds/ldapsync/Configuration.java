package com.nimbusds.ldapsync;

import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchScope;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The JSON-RPC 2.0 (over JSON-WS) to LDAPv3 sync service configuration.
 */
public final class Configuration {
	
	
	/**
	 * Json2Ldap instance configuration.
	 */
	public static class Json2Ldap {
		

		/**
		 * The URL of the Json2ldap web service.
		 */
		public final URL url;
		
		
		/**
		 * Trust self-signed certificates.
		 */
		public final boolean trustSelfSignedCerts;
		
		
		/**
		 * The default self-signed certificates trust setting.
		 */
		public static final boolean DEFAULT_SELF_SIGNED_CERTS_TRUST = false;
		
		
		/**
		 * Creates a new Json2ldap configuration instance from the 
		 * specified properties.
		 *
		 * @param props The properties to parse.
		 *
		 * @throws PropertyParseException On a property parsing error.
		 */
		public Json2Ldap(final Properties props)
			throws PropertyParseException {

			// Each configuration section builds its own retriever over the same properties and
			// reads only its own key prefix.
			PropertyRetriever pr = new PropertyRetriever(props, true);

			String urlString = pr.getString("json2ldap.url");

			try {
				url = new URL(urlString);

			} catch (MalformedURLException e) {

				throw new PropertyParseException("Invalid URL", "json2ldap.url", urlString);
			}

			// Only http and https are accepted, compared case-insensitively.
			if (! url.getProtocol().toLowerCase().equals("http") &&
				! url.getProtocol().toLowerCase().equals("https")) {
				throw new PropertyParseException("URL protocol must be HTTP or HTTPS", "json2ldap.url", urlString);
			}

			trustSelfSignedCerts = pr.getOptBoolean("json2ldap.trustSelfSignedCerts", DEFAULT_SELF_SIGNED_CERTS_TRUST);
		}
	}
	
	
	/**
	 * LDAP source directory configuration.
	 */
	public static class SourceDirectory {
	
	
		/**
		 * LDAP user.
		 */
		public static class User {
		
			
			/**
			 * LDAP user distinguished name.
			 */
			public final DN dn;
			
			
			/**
			 * LDAP user password.
			 */
			public final String password;
		
		
		
			/**
			 * Creates a new LDAP user from the specified properties.
			 *
			 * @param props The properties to parse.
			 *
			 * @throws PropertyParseException On a property parsing 
			 *                                error.
			 */
			public User(final Properties props)
				throws PropertyParseException {

				PropertyRetriever pr = new PropertyRetriever(props, true);

				String dnString = pr.getString("sourceDirectory.user.dn");

				try {
					dn = new DN(dnString);

				} catch (LDAPException e) {

					throw new PropertyParseException("Invalid DN", "sourceDirectory.user.dn", dnString);
				}

				password = pr.getString("sourceDirectory.user.password");
			}
		}
		
		
		/**
		 * LDAP search definition.
		 */
		public static class Search {
		
			
			/**
			 * The LDAP base DN.
			 */
			public final DN baseDn;

			
			/**
			 * The LDAP search scope.
			 */
			public final SearchScope scope;

			
			/**
			 * The LDAP search filter.
			 */
			public final Filter filter;

			
			/**
			 * The LDAP search result page size.
			 */
			public final int pageSize;
			
			
			/**
			 * Creates a new LDAP search from the specified 
			 * properties.
			 *
			 * @param props The properties to parse.
			 *
			 * @throws PropertyParseException On a property parsing 
			 *                                error.
			 */
			public Search(final Properties props)
				throws PropertyParseException {

				PropertyRetriever pr = new PropertyRetriever(props, true);

				String dnString = pr.getString("sourceDirectory.search.baseDN");

				try {
					baseDn = new DN(dnString);

				} catch (LDAPException e) {

					throw new PropertyParseException("Invalid DN", "sourceDirectory.search.baseDN", dnString);
				}

				// Upper-cased first, so the scope name is case-insensitive; BASE and any other
				// scope are rejected.
				String scopeString = pr.getString("sourceDirectory.search.scope").toUpperCase();

				if (scopeString.equals("ONE")) {
					scope = SearchScope.ONE;
				} else if (scopeString.equals("SUB")) {
					scope = SearchScope.SUB;
				} else if (scopeString.equals("SUBORDINATE_SUBTREE")) {
					scope = SearchScope.SUBORDINATE_SUBTREE;
				} else {
					throw new PropertyParseException("Search scope must be ONE, SUB or SUBORDINATE_SUBTREE",
					                                 "sourceDirectory.search.scope", scopeString);
				}

				String filterString = pr.getString("sourceDirectory.search.filter");

				try {
					filter = Filter.create(filterString);

				} catch (LDAPException e) {

					throw new PropertyParseException("Invalid search filter", "sourceDirectory.search.filter", filterString);
				}

				// Required, with no default, unlike most numeric settings here.
				pageSize = pr.getInt("sourceDirectory.search.pageSize");
			}
		}
		
		
		/**
		 * The custom trust store configuration.
		 */
		public static class CustomTrustStore {
		
			
			/**
			 * Enables a custom trust store for connections to the 
			 * server.
			 */
			public final boolean enable;
			
			
			/**
			 * The location in the file system of the trust store.
			 */
			public final String file;
			
			
			/**
			 * The type of the trust store.
			 */
			public final String type;
			
			
			/**
			 * The password for the file-based trust store.
			 */
			public final String password;
			
			
			/**
			 * Creates a new custom trust store configuration from 
			 * the specified properties.
			 *
			 * @param props The properties to parse.
			 *
			 * @throws PropertyParseException On a property parsing 
			 *                                error.
			 */
			public CustomTrustStore(final Properties props)
				throws PropertyParseException {

				PropertyRetriever pr = new PropertyRetriever(props, true);

				enable = pr.getOptBoolean("sourceDirectory.customTrustStore.enable", false);

				// When disabled, all fields are null and the file key is not required.
				if (! enable) {
					file = null;
					type = null;
					password = null;
					return;
				}

				file = pr.getString("sourceDirectory.customTrustStore.file");
				// Type and password stay null when absent; only the file is mandatory once
				// enabled.
				type = pr.getOptString("sourceDirectory.customTrustStore.type", null);
				password = pr.getOptString("sourceDirectory.customTrustStore.password", null);
			}
		}
		
		
		/**
		 * The custom key store configuration.
		 */
		public static class CustomKeyStore {
		
			
			/**
			 * Enables a custom key store for connections to the 
			 * server.
			 */
			public final boolean enable;
			

			/**
			 * The location in the file system of the key store.
			 */
			public final String file;
			
			
			/**
			 * The type of the key store.
			 */
			public final String type;
			
			
			/**
			 * The password for the file-based key store.
			 */
			public final String password;
			
			
			/**
			 * Creates a new custom key store configuration from
			 * the specified properties.
			 *
			 * @param props The properties to parse.
			 *
			 * @throws PropertyParseException On a property parsing error.
			 */
			public CustomKeyStore(final Properties props)
				throws PropertyParseException {

				PropertyRetriever pr = new PropertyRetriever(props, true);

				enable = pr.getOptBoolean("sourceDirectory.customKeyStore.enable", false);

				if (! enable) {
					file = null;
					type = null;
					password = null;
					return;
				}

				file = pr.getString("sourceDirectory.customKeyStore.file");
				type = pr.getOptString("sourceDirectory.customKeyStore.type", null);
				password = pr.getOptString("sourceDirectory.customKeyStore.password", null);
			}
		}
	
		
		/**
		 * The default TCP port for plain LDAP connections.
		 */
		public static final int DEFAULT_PORT_PLAIN = 389;


		/**
		 * The default TCP port for LDAP StartTLS connections.
		 */
		public static final int DEFAULT_PORT_STARTTLS = 389;


		/**
		 * The default TCP port for LDAP SSL connections.
		 */
		public static final int DEFAULT_PORT_SSL = 636;
		

		/**
		 * The default TCP timeout (in ms), zero stands for "no timeout".
		 */
		public static final int DEFAULT_TIMEOUT = 0;


		/**
		 * Trust self-signed certificates default value.
		 */
		public static final boolean DEFAULT_SELF_SIGNED_CERTS_TRUST = false;
		
		
		/**
		 * The LDAP directory host.
		 */
		public final String host;
		
		
		/**
		 * The LDAP directory port.
		 */
		public final int port;
		
		
		/**
		 * The LDAP remote directory connection security mechanisms.
		 */
		public final LdapConnectionSecurity security;
	
		
		/**
		 * The LDAP directory connection timeout (in ms), zero stands 
		 * for no timeout.
		 */
		public final int timeout;
		
		
		/**
		 * Trust self-signed certificates.
		 */
		public final boolean trustSelfSignedCerts;
		
		
		/**
		 * The LDAP directory user to bind to.
		 */
		public final User user;
		
		
		/**
		 * The LDAP directory search definition.
		 */
		public final Search search;
		
		
		/**
		 * The custom trust store configuration (for secure 
		 * connections).
		 */
		public final CustomTrustStore customTrustStore;
		
		
		/**
		 * The custom key store configuration (for secure 
		 * connections).
		 */
		public final CustomKeyStore customKeyStore;


		/**
		 * Creates a new LDAP source directory configuration from the 
		 * specified properties.
		 *
		 * @param props The properties to parse.
		 *
		 * @throws PropertyParseException On a property parsing error.
		 */
		public SourceDirectory(final Properties props)
			throws PropertyParseException {

			PropertyRetriever pr = new PropertyRetriever(props, true);

			host = pr.getString("sourceDirectory.host");

			security = pr.getEnum("sourceDirectory.security", LdapConnectionSecurity.class);

			// The port default follows the security mode: 389 for plain and StartTLS, 636 for SSL.
			// An explicit port overrides it.
			if (security == LdapConnectionSecurity.STARTTLS) {
				port = pr.getOptInt("sourceDirectory.port", DEFAULT_PORT_STARTTLS);
			} else if (security == LdapConnectionSecurity.SSL) {
				port = pr.getOptInt("sourceDirectory.port", DEFAULT_PORT_SSL);
			} else {
				port = pr.getOptInt("sourceDirectory.port", DEFAULT_PORT_PLAIN);
			}

			timeout = pr.getOptInt("sourceDirectory.timeout", DEFAULT_TIMEOUT);

			trustSelfSignedCerts = pr.getOptBoolean("sourceDirectory.trustSelfSignedCerts",
			                                        DEFAULT_SELF_SIGNED_CERTS_TRUST);
			// Nested sections read from the same properties, so a missing user or search key fails
			// the whole source directory.
			user = new User(props);
			search = new Search(props);
			customTrustStore = new CustomTrustStore(props);
			customKeyStore = new CustomKeyStore(props);
		}
	}
	
	
	/**
	 * LDAP target directory
	 */
	public static class TargetDirectory {


		/**
		 * Whether to use the default directory to write the imported 
		 * entries to. True (default) to use the Json2Ldap server target
		 * directory, false to specify a custom directory.
		 */
		public final boolean useDefault;
		
		
		/**
		 * Default target directory selection.
		 */
		public static final boolean DEFAULT_DIRECTORY_USE = true;
		
		
		/**
		 * The host of the custom target directory.
		 */
		public final String host;


		/**
		 * The port of the custom target directory.
		 */
		public final int port;

		
		/**
		 * The target directory timeout (in ms). Zero stands for no 
		 * timeout.
		 */
		public final int timeout;
		
		
		/**
		 * The security of the connection to the custom target 
		 * directory.
		 */
		public final LdapConnectionSecurity security;


		/**
		 * Trust self-signed certificates.
		 */
		public final boolean trustSelfSignedCerts;


	     /**
		  * The target directory base DN for writing the imported 
        * entries.
		  */
		public final DN baseDn;
		
		
		/**
		 * The user to bind to the target directory with.
		 */
		public final User user;
		
		
		/**
		 * LDAP user.
		 */
		public static class User {
		
			
			/**
			 * LDAP user distinguished name.
			 */
			public final DN dn;
			
			
			/**
			 * LDAP user password.
			 */
			public final String password;
		
		
		
			/**
			 * Creates a new LDAP user from the specified properties.
			 *
			 * @param props The properties to parse.
			 *
			 * @throws PropertyParseException On a property parsing 
			 *                                error.
			 */
			public User(final Properties props)
				throws PropertyParseException {

				PropertyRetriever pr = new PropertyRetriever(props, true);

				String dnString = pr.getString("targetDirectory.user.dn");

				try {
					dn = new DN(dnString);

				} catch (LDAPException e) {

					throw new PropertyParseException("Invalid DN", "targetDirectory.user.dn", dnString);
				}

				password = pr.getString("targetDirectory.user.password");
			}
		}
		
		
		/**
		 * The object classes for the imported entries.
		 */
		public final String[] entryObjectClasses;
		

		/**
		 * The naming or RDN attribute for the imported entries.
		 */
		public final String rdnAttribute;
		
		
		/**
		 * Creates a new LDAP target directory from the specified 
		 * properties.
		 *
		 * @param props The properties to parse.
		 *
		 * @throws PropertyParseException On a property parsing error.
		 */
		public TargetDirectory(final Properties props)
			throws PropertyParseException {

			PropertyRetriever pr = new PropertyRetriever(props, true);

			useDefault = pr.getOptBoolean("targetDirectory.useDefault",
			                              TargetDirectory.DEFAULT_DIRECTORY_USE);

			// With the default target, connection fields get placeholder values (null host, port
			// 0) and their keys are ignored.
			if (useDefault) {
				host = null;
				port = 0;
				timeout = 0;
				security = null;
				trustSelfSignedCerts = false;
			} else {
				host = pr.getString("targetDirectory.host");
				port = pr.getInt("targetDirectory.port");

				timeout = pr.getOptInt("targetDirectory.timeout", 0);

				security = pr.getEnum("targetDirectory.security", LdapConnectionSecurity.class);

				trustSelfSignedCerts = pr.getOptBoolean("targetDirectory.trustSelfSignedCerts",
				                                        false);
			}

			// Base DN, object classes, RDN attribute and user are required even when useDefault is
			// true.
			String dnString = pr.getString("targetDirectory.baseDN");

			try {
				baseDn = new DN(dnString);

			} catch (LDAPException e) {

				throw new PropertyParseException("Invalid DN", "targetDirectory.baseDN", dnString);
			}

			// Splits on runs of whitespace or commas. For example, "top, person" gives
			// ["top","person"], but a leading separator yields an empty first element.
			entryObjectClasses = pr.getString("targetDirectory.entryObjectClasses").split("[\\s,]+");

			rdnAttribute = pr.getString("targetDirectory.rdnAttribute");

			user = new User(props);
		}
	}


	/**
	 * LDAP (sync) configuration.
	 */
	public static class Sync {


		/**
		 * The default LDAP sync period (in minutes).
		 */
		public static final int DEFAULT_PERIOD = 4 * 60;


		/**
		 * The default LDAP sync task exception halting setting.
		 */
		public static final boolean DEFAULT_HALT_ON_EXCEPTION = false;


		/**
		 * The LDAP sync period (in minutes).
		 */
		public final int period;


		/**
		 * The LDAP sync task exception halting setting. If {@code true} 
		 * the sync tasks are halted if an exception is encountered.
		 */
		public final boolean haltOnException;


		/**
		 * The mapping of LDAP source attribute names to LDAP target 
		 * attribute names.
		 */
		public final AttributeNameMap attributeMap;


		/**
		 * Matches the first word ([a-zA-Z_0-9] char set) in the source 
		 * attribute name definition.
		 */
		public static final Pattern SOURCE_ATTRIBUTE_NAME_PATTERN = Pattern.compile("^(\\w+)");


		/**
		 * Parses the specified source attribute name from its 
		 * definition.
		 *
		 * @param s The source attribute name definition. Must not be 
		 *          {@code null}.
		 *
		 * @return The corresponding source attribute name.
		 */
		public static String parseSourceAttributeName(final String s) {

			// Takes the leading run of word characters. For example, "email[0]" and
			// "email:match=x;replace=y" both give "email".
			Matcher m = SOURCE_ATTRIBUTE_NAME_PATTERN.matcher(s);

			if (m.find()) {
				return m.group(1);
			} else {
				// With no leading word characters, the whole definition is returned and is checked
				// by the name validation later.
				return s; // the definition
			}
		}


		/**
		 * Creates a new LDAP sync configuration from the specified 
		 * properties.
		 *
		 * @param props The properties to parse.
		 *
		 * @throws PropertyParseException On a property parsing error.
		 */
		public Sync(final Properties props)
			throws PropertyParseException {

			PropertyRetriever pr = new PropertyRetriever(props, true);

			period = pr.getOptInt("sync.period", DEFAULT_PERIOD);
			haltOnException = pr.getOptBoolean("sync.haltOnException", DEFAULT_HALT_ON_EXCEPTION);

			// Parse the attribute mapping
			attributeMap = new AttributeNameMap();

			// stringPropertyNames has no defined order, so attribute map insertion order does not
			// follow the properties file.
			for (String key: props.stringPropertyNames()) {

				if (! key.startsWith("sync.attributeMap.")) {
					continue;
				}

				// The key suffix is the target name and the property value names the source. For
				// example, "sync.attributeMap.mail=email" maps email to mail.
				final String targetAttribute = key.substring("sync.attributeMap.".length());

				final String propertyValue = pr.getString(key);

				final String sourceAttribute = Sync.parseSourceAttributeName(propertyValue);

				// The false argument disallows attribute options such as ";binary" in either name.
				if (! Attribute.nameIsValid(targetAttribute, false))
					throw new PropertyParseException("Invalid target attribute name", key);

				if (! Attribute.nameIsValid(sourceAttribute, false))
					throw new PropertyParseException("Invalid source attribute name", key);

				// The full property value is handed to both parsers; either yields null when its
				// syntax is absent.
				attributeMap.put(sourceAttribute,
					             targetAttribute,
					             AttributeValueTransform.parse(propertyValue),
					             AttributeSingleValueSelector.parse(propertyValue));
			}
		}
	}


	/**
	 * The Json2Ldap instance configuration.
	 */
	public final Json2Ldap json2ldap;
	
	
	/**
	 * The LDAP source directory configuration.
	 */
	public final SourceDirectory sourceDirectory;
	
	
	/**
	 * The LDAP target directory configuration.
	 */
	public final TargetDirectory targetDirectory;


	/**
	 * The LDAP sync configuration.
	 */
	public final Sync sync;


	/**
    * Creates a new configuration from the specified properties.
	 *
    * @param props The properties to parse.
    *
    * @throws PropertyParseException On a property parsing error.
    */
	public Configuration(final Properties props)
		throws PropertyParseException {
		// Sections are parsed in this order, and the first invalid property aborts construction.
		json2ldap = new Json2Ldap(props);
		sourceDirectory = new SourceDirectory(props);
		targetDirectory = new TargetDirectory(props);
		sync = new Sync(props);
	}
}
