/*
 * Loads the private key under the first alias of the JKS keystore resource and decrypts numbers
 * with raw modular exponentiation, value^d mod n, with no padding.
 */
package newagent;

import java.math.BigInteger;
import java.security.KeyStore;
import java.security.interfaces.RSAPrivateKey;

import org.apache.log4j.Logger;

/** The private key of the agent's keystore, for the proxy key authentication. */
public class RSA {
	static Logger log = Logger.getLogger("agent_log");
	RSAPrivateKey key;

	public RSA() {
		try {
			KeyStore ks = KeyStore.getInstance("JKS");
			ks.load(getClass().getResource(ControllerMgr.keystore).openStream(), ControllerMgr.keystorepass);
			key = (RSAPrivateKey) ks.getKey((String) ks.aliases().nextElement(), ControllerMgr.keystorepass);
		} catch (Exception e) {
			log.debug("", e);
		}
	}

	/**
	 * AgentTest encrypts the loopback address with the matching public key; this call recovers
	 * that number.
	 */
	public BigInteger decrypt(BigInteger value) {
		return value.modPow(key.getPrivateExponent(), key.getModulus());
	}
}
