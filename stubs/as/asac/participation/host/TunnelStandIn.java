/*
 * Stand-in for the portal's tunnel servlet at /api/liferay/do, and for the Encryptor that its
 * authentication uses. A small HTTP server on the loopback address authenticates the caller as
 * the portal's tunnel does: the password TunnelAuthenticationManagerUtil.setCredentials puts on
 * the request must be the login encrypted with tunneling.servlet.shared.secret (a setting in
 * portal-ext.properties), and the login must name a user the host knows, by user id or screen
 * name. It then reads the ObjectValuePair of HttpPrincipal and MethodHandler, invokes the
 * handler as that user and writes back the result or the exception it threw.
 */
package as.asac.participation.host;

import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.security.auth.http.HttpAuthorizationHeader;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.MethodHandler;
import com.liferay.portal.kernel.util.ObjectValuePair;
import com.liferay.portal.kernel.util.ProtectedClassLoaderObjectInputStream;
import com.liferay.portal.security.auth.tunnel.TunnelAuthenticationManagerImpl;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.util.Base64;
import java.util.Objects;

import javax.crypto.Cipher;

public class TunnelStandIn extends TunnelAuthenticationManagerImpl {

	public TunnelStandIn(ParticipationHost host) {
		_host = host;
	}

	public String encrypt(Key key, String plainText) throws Exception {
		Cipher cipher = Cipher.getInstance(key.getAlgorithm());

		cipher.init(Cipher.ENCRYPT_MODE, key);

		return Base64.getEncoder(
		).encodeToString(
			cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8))
		);
	}

	/**
	 * Starts listening on the loopback address and returns the portal URL callers give in their
	 * HttpPrincipal. Port 0 takes a free port.
	 */
	public String start(int port) throws IOException {
		HttpServer httpServer = HttpServer.create(
			new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);

		httpServer.createContext("/api/liferay/do", this::_handle);
		httpServer.start();

		return "http://127.0.0.1:" + httpServer.getAddress().getPort();
	}

	private User _authenticate(String authorization) throws Exception {
		if (authorization == null) {
			return null;
		}

		String[] credentials = new String(
			Base64.getDecoder(
			).decode(
				authorization.substring(
					HttpAuthorizationHeader.SCHEME_BASIC.length()
				).trim()
			),
			StandardCharsets.UTF_8
		).split(
			":", 2
		);

		if ((credentials.length < 2) ||
			!Objects.equals(
				encrypt(getSharedSecretKey(), credentials[0]),
				credentials[1])) {

			return null;
		}

		User user = _host.getUsers(
		).fetchUser(
			GetterUtil.getLong(credentials[0])
		);

		if (user == null) {
			user = _host.getUsers(
			).fetchUserByScreenName(
				credentials[0]
			);
		}

		return user;
	}

	private void _handle(HttpExchange httpExchange) throws IOException {
		try {
			User user = _authenticate(
				httpExchange.getRequestHeaders(
				).getFirst(
					"Authorization"
				));

			if (user == null) {
				httpExchange.sendResponseHeaders(403, -1);

				return;
			}

			Object returnObject;

			try (ObjectInputStream objectInputStream =
					new ProtectedClassLoaderObjectInputStream(
						httpExchange.getRequestBody(),
						TunnelStandIn.class.getClassLoader())) {

				ObjectValuePair<?, MethodHandler> objectValuePair =
					(ObjectValuePair<?, MethodHandler>)
						objectInputStream.readObject();

				_host.actAs(user.getUserId());

				returnObject = objectValuePair.getValue(
				).invoke();
			}
			catch (InvocationTargetException invocationTargetException) {
				returnObject = invocationTargetException.getCause();
			}
			catch (Exception exception) {
				returnObject = exception;
			}
			finally {
				_host.actAs(0);
			}

			httpExchange.sendResponseHeaders(200, 0);

			try (ObjectOutputStream objectOutputStream = new ObjectOutputStream(
					httpExchange.getResponseBody())) {

				objectOutputStream.writeObject(returnObject);
			}
		}
		catch (Exception exception) {
			throw new IOException(exception);
		}
		finally {
			httpExchange.close();
		}
	}

	private final ParticipationHost _host;

}
