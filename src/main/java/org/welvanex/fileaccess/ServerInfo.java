/*
 * Holds one server's URL, login and basic-authentication credentials, save-password flags and
 * saved certificate text. equals and hashCode cover all nine fields, so two copies with the same
 * values act as one map key.
 */
package org.welvanex.fileaccess;

import java.io.Serializable;
import java.util.Objects;

/**
 * One server as stored in ServerDb. Serializable so ServerConnectionManager can clone it, and
 * compared by value because it keys that manager's connection cache.
 */
public class ServerInfo implements Serializable {
	/**
	 * A fixed serialVersionUID keeps serialized copies readable while the fields stay the same.
	 */
	private static final long serialVersionUID = 1L;

	public long id;
	public String url;
	public String username;
	public String password;
	/**
	 * Kept apart from password: a row with has_password false makes the app ask for the password
	 * when the server is opened, as BrowseTest checks.
	 */
	public boolean has_password;
	public String basic_username;
	public String basic_password;
	public boolean has_basic_password;
	/**
	 * Starts as an empty string rather than null; after the user accepts a certificate,
	 * SecureServerTest expects it to be non-empty.
	 */
	public String certificate = "";

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ServerInfo)) {
			return false;
		}
		ServerInfo other = (ServerInfo) obj;
		// Objects.equals treats two nulls as equal, so rows with no basic credentials still match.
		return id == other.id && Objects.equals(url, other.url)
				&& Objects.equals(username, other.username)
				&& Objects.equals(password, other.password)
				&& has_password == other.has_password
				&& Objects.equals(basic_username, other.basic_username)
				&& Objects.equals(basic_password, other.basic_password)
				&& has_basic_password == other.has_basic_password
				&& Objects.equals(certificate, other.certificate);
	}

	@Override
	public int hashCode() {
		// Hashes the same fields equals compares, so equal objects hash alike; changing any field
		// of an object already used as a map key changes its hash.
		return Objects.hash(id, url, username, password, has_password, basic_username,
				basic_password, has_basic_password, certificate);
	}
}
