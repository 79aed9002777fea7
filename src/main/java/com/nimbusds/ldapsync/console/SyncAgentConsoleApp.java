package com.nimbusds.ldapsync.console;

import com.nimbusds.ldapsync.AttributeValueTransform;
import com.nimbusds.ldapsync.Configuration;
import com.nimbusds.ldapsync.SyncTask;
import com.nimbusds.ldapsync.SyncTaskEvent;
import com.nimbusds.ldapsync.SyncTaskEventListener;
import com.nimbusds.ldapsync.SyncTaskExceptionEvent;
import com.thetransactioncompany.util.PropertyParseException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.Timer;

/**
 * Console front-end for the sync agent.
 */
public class SyncAgentConsoleApp implements SyncTaskEventListener {


	/**
	 * The JAR file name constant.
	 */
	public static final String EXECUTABLE_JAR_NAME = "ldapsync.jar";


	/**
	 * The synchronisation task configuration.
	 */
	private final Configuration config;
	
	
	/**
	 * The timestamp format.
	 */
	private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	
	/**
	 * Creates a new SyncAgent console front-end from the specified
	 * configuration properties.
	 * 
	 * @param props The configuration properties. Must not be 
	 *              {@code null}.
	 * 
	 * @throws PropertyParseException On a configuration exception.
	 */
	public SyncAgentConsoleApp(final Properties props)
		throws PropertyParseException {

		config = new Configuration(props);
	}


	/**
	 * Gets the synchronisation task configuration.
	 *
	 * @return The synchronisation task configuration.
	 */
	private Configuration getConfiguration() {

		return config;
	}


	@Override
	public void notify(final SyncTaskEvent event) {

		// Null events are ignored rather than printed.
		if (event == null)
			return;

		String message = event.getMessage();

		// For exception events, the cause's message and one further nested cause message are
		// appended. This gives "message: cause: root".
		if (event instanceof SyncTaskExceptionEvent && ((SyncTaskExceptionEvent)event).getCause() != null) {

			Exception exception = ((SyncTaskExceptionEvent)event).getCause();

			message += ": " + exception.getMessage();

			if (exception.getCause() != null)
				message += ": " + exception.getCause().getMessage();
		}

		printMessage(message, event.getTimestamp());
	}


	/**
	 * Prints an informational message.
	 *
	 * @param message The message.
	 */
	private static void printMessage(final String message) {

		printMessage(message, new Date());
	}


	/**
	 * Prints an informational message.
	 *
	 * @param message   The message.
	 * @param timestamp The timestamp.
	 */
	private static void printMessage(final String message, final Date timestamp) {

		String t = timestampFormat.format(timestamp);

		System.out.println("[ " + t + " ] " + message);
	}


	/**
	 * Runs the synchronisation task, repeatedly at the configured
	 * period if one is set, else once.
	 */
	private void run() {
		
		SyncTask syncTask = new SyncTask(config);

		// The listener is registered before any run starts, so no event from the first run is
		// missed.
		syncTask.addListener(this);

		Date now = new Date();
				
		// A period of zero or less means a single run on the calling thread, with no timer.
		if (config.sync.period > 0) {

			// The period is in minutes, converted to milliseconds for Timer. For example, 5
			// minutes gives 5 * 60 * 1000 = 300000 ms.
			long periodMs = config.sync.period * 60 * 1000;

			// The first run starts immediately, then repeats every periodMs. The timer thread is
			// not a daemon, so it keeps the JVM alive after main returns.
			new Timer().schedule(syncTask, now, periodMs);

		} else {
			
			syncTask.run();
		}
			
	}


	/**
	 * Reads all lines from the standard input.
	 *
	 * @return The lines, {@code null} if none.
	 */
	private static String readStdIn() {

		String out = "";

		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			String line;

			while ((line = in.readLine()) != null) {

				// Every line gets a trailing "\n", so Windows line endings arrive as plain
				// newlines.
				out += line + "\n";
			}

		} catch (IOException e) {

			return null;
		}

		// An empty stream and a read failure both yield null.
		if (out.length() == 0)
			return null;

		return out;
	}


	/**
	 * Gets the version of this work.
	 *
	 * @return The version, empty string if none.
	 */
	private static String getVersion() {

		// This resource exists only inside the Maven-built JAR. Run from loose classes, the banner
		// shows no version.
		InputStream is = SyncAgentConsoleApp.class.getResourceAsStream("/META-INF/maven/com.nimbusds/ldapsync/pom.properties");

		if (is == null)
			return "";

		Properties properties = new Properties();

		try (is) {
			properties.load(is);
		} catch (IOException e) {
			return "";
		}

		String version = properties.getProperty("version");

		if (version == null || version.isEmpty())
			return "";

		return version;
	}


	/**
	 * Console app. Expects path to configuration properties file as
	 * an argument, else reads the configuration properties from the
	 * standard input.
	 * 
	 * @param args  The arguments.
	 */
	public static void main(final String[] args) {
	
		Properties configProps = new Properties();

		try {
			// Exactly one argument is taken as the config file path. Otherwise stdin is used only
			// if input is already waiting, so an interactive start with no pipe prints usage.
			if (args.length == 1) {

				// Try to read config file

				try {
					File configFile = new File(args[0]);
					try (FileInputStream in = new FileInputStream(configFile)) {
						configProps.load(in);
					}

				} catch (IOException e) {

					printMessage("Couldn't read configuration file: " + e.getMessage());
					// Exits so that partly loaded properties are never used.
					System.exit(1);
				}

			} else if (System.in.available() > 0) {

				// Read config properties from stdin

				String stdin = readStdIn();

				configProps.load(new StringReader(stdin));

			} else {

				System.out.println("Examplesoft LDAP <-> Json2Ldap LdapSync Agent");
				System.out.println("Usage: java -jar " + EXECUTABLE_JAR_NAME + " <configuration-properties-file>");
				System.exit(1);
			}

		} catch (IOException e) {

			printMessage("Couldn't read configuration: " + e.getMessage());
			System.exit(1);
		}

		printMessage("LDAP SyncAgent " + getVersion());

		SyncAgentConsoleApp syncAgent = null;

		try {
			syncAgent = new SyncAgentConsoleApp(configProps);

		} catch (PropertyParseException e) {

			// The key may be null, in which case only the message is shown.
			String propertyKey = e.getPropertyKey();

			if (propertyKey != null)
				printMessage("Bad configuration: " + e.getMessage() + ": " + propertyKey);
			else
				printMessage("Bad configuration: " + e.getMessage());

			System.exit(1);
		}

		// syncAgent is non-null here, because every failed construction exits above.
		Configuration config = syncAgent.getConfiguration();


		if (config.sync.period == 0)
			printMessage("Synchronisation will be performed once only (sync.period set to 0)");
		else
			printMessage("Synchronisation will be performed every " + config.sync.period + " minutes");


		printMessage("Attribute mapping: source directory -> target directory:");

		for (String srcAttr: config.sync.attributeMap.sourceAttributes()) {

			String tgtAttr = config.sync.attributeMap.getTargetAttributeName(srcAttr);

			AttributeValueTransform tr = config.sync.attributeMap.getValueTransform(srcAttr);
			String trSpec = "";

			// A transform's pattern and replacement are shown only when one is configured for this
			// attribute.
			if (tr != null)
				trSpec = trSpec + " [match=" + tr.getMatchPattern() + " replace=" + tr.getReplacement() +" ]";

			printMessage("\t" + srcAttr + trSpec + " -> " + tgtAttr);
		}
		
		syncAgent.run();
	}
}
