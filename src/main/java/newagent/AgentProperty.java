/*
 * Holds the agent's settings in one static Properties table shared by every caller. The class
 * initializer loads the packaged resource first and then the working-directory file, so keys in
 * the file override the packaged ones. setValue rewrites the whole file on each call. Both
 * accessors synchronize on the class, so a read never sees a save in progress.
 */
package newagent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * The agent's settings: the defaults shipped beside this class, then the settings file in the
 * agent's folder, where every change is saved at once.
 */
public class AgentProperty {
	static Logger log = Logger.getLogger("agent_log");

	public static final String AGENT_DEFAULTPORT = "AGENT_DEFAULTPORT";
	public static final String AGENT_SSL_DEFAULTPORT = "AGENT_SSL_DEFAULTPORT";
	public static final String AGENT_SSLENABLE = "AGENT_SSLENABLE";
	public static final String AGENT_AUTOLISTENIP = "AGENT_AUTOLISTENIP";
	public static final String AGENT_AUTOLISTENPORT = "AGENT_AUTOLISTENPORT";
	public static final String AGENT_UDP_LISTEN_DEFAULTPORT = "AGENT_UDP_LISTEN_DEFAULTPORT";
	public static final String AGENT_UDP_SEND_DEFAULTPORT = "AGENT_UDP_SEND_DEFAULTPORT";
	public static final String AGENT_DEFAULTEVTPULLTIME = "AGENT_DEFAULTEVTPULLTIME";
	public static final String AGENT_PASSWD = "AGENT_PASSWD";

	static final String FILE = "agent.properties";
	static Properties props = new Properties();

	static {
		try {
			// The resource name has no leading slash, so it is looked up beside this class in its
			// package.
			props.load(AgentProperty.class.getResourceAsStream(FILE));
			if (new File(FILE).exists()) {
				FileInputStream in = new FileInputStream(FILE);
				props.load(in);
				in.close();
			}
		} catch (IOException e) {
			log.debug("", e);
		}
	}

	/**
	 * Returns null for a key present in neither source.
	 */
	public static synchronized String getValue(String key) {
		return props.getProperty(key);
	}

	public static synchronized void setValue(String key, String value) {
		// The in-memory value changes even when the save below fails; the failure is only logged.
		props.setProperty(key, value);
		try {
			FileOutputStream out = new FileOutputStream(FILE);
			props.store(out, "RAID agent settings");
			out.close();
		} catch (IOException e) {
			log.debug("", e);
		}
	}

	public static void setValue(String key, boolean value) {
		setValue(key, String.valueOf(value));
	}

	public static void setValue(String key, int value) {
		setValue(key, String.valueOf(value));
	}
}
