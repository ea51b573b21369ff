package de.elbevia.picapport.server;

import de.elbevia.ccuser2.clientcrypt.CcUser2ClientCrypt;

import java.math.BigInteger;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A browser of the JSON API /picapport_json: one HTTP client (one server session) that sends
 * commands as the web client does, including the logon with the password encrypted with the
 * session's public key.
 */
public final class TestClient {

	private final TestWebServer server;
	/**
	 * One HttpClient per instance: its cookies bind every command, and so the logon, to one server
	 * session.
	 */
	private final HttpClient browser;

	public TestClient(TestWebServer server) {
		this.server = server;
		this.browser = server.newBrowser();
	}

	public HttpClient getBrowser() {
		return browser;
	}

	/**
	 * Runs a command with form parameters (name, value, ...) and returns the JSON answer.
	 */
	public JSONObject cmd(String cmd, String... nameValues) throws Exception {
		return new JSONObject(cmdText(cmd, nameValues));
	}

	public JSONArray cmdArray(String cmd, String... nameValues) throws Exception {
		return new JSONArray(cmdText(cmd, nameValues));
	}

	private String cmdText(String cmd, String... nameValues) throws Exception {
		// "cmd" goes first, followed by the caller's name/value pairs.
		String[] all = new String[nameValues.length + 2];
		all[0] = "cmd";
		all[1] = cmd;
		System.arraycopy(nameValues, 0, all, 2, nameValues.length);
		HttpResponse<String> r = server.postForm(browser, "/picapport_json", all);
		// Only a non-200 answer throws. A refused command with HTTP 200 reaches the caller as
		// JSON.
		if (r.statusCode() != 200) {
			throw new IllegalStateException("cmd " + cmd + ": HTTP " + r.statusCode());
		}
		return r.body();
	}

	/**
	 * Logs on as the web client does: fetches the session's public key with GetStatus and sends the
	 * encrypted password.
	 *
	 * @return the answer of Logon
	 */
	public JSONObject logon(String uid, String pw, String... moreNameValues) throws Exception {
		// The key belongs to this session, so it must be fetched by the same browser that then
		// sends Logon.
		JSONObject crypt = cmd("GetStatus", "getCrypt", "true").getJSONObject("user").getJSONObject("crypt");
		PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
				new RSAPublicKeySpec(new BigInteger(crypt.getString("modulus"), 16), new BigInteger(crypt.getString("exp"), 16)));
		String[] all = new String[moreNameValues.length + 4];
		all[0] = "uid";
		all[1] = uid;
		all[2] = "pw";
		all[3] = new CcUser2ClientCrypt().encrypt(pw, key);
		System.arraycopy(moreNameValues, 0, all, 4, moreNameValues.length);
		return cmd("Logon", all);
	}
}
