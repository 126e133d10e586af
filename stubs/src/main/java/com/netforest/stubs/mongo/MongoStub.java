// Stand-in for a MongoDB server that has one user with a password. The storage, queries,
// aggregation and change streams are de.bwaldvogel:mongo-java-server (memory backend, oplog on);
// this class adds what that server lacks: the driver's SCRAM-SHA-256 / SCRAM-SHA-1 login.
package com.netforest.stubs.mongo;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.BinData;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.MongoServerError;
import io.netty.channel.Channel;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Listens on 127.0.0.1. Every connection must log in as the user with the password it was started
 * with (SCRAM through saslStart/saslContinue, the mechanism named by the driver); anything else is
 * answered with error 18 AuthenticationFailed.
 */
public final class MongoStub {

	/**
	 * One iteration count serves both mechanisms, unlike MongoDB, where the counts are server
	 * parameters.
	 */
	static final int ITERATIONS = 4096;

	private final MongoServer server;

	private MongoStub(String user, String password, int port) {
		server = new MongoServer(new ScramBackend(user, password));
		server.enableOplog();
		server.bind("127.0.0.1", port);
	}

	/** Starts the stand-in; port 0 takes a free port. */
	public static MongoStub start(String user, String password, int port) {
		return new MongoStub(user, password, port);
	}

	public int port() {
		return server.getLocalAddress().getPort();
	}

	public void stop() {
		server.shutdownNow();
	}

	/** Arguments [port [user [password]]], else system properties mongo.port, mongo.user, mongo.password. */
	public static void main(String[] args) {
		int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("mongo.port", "27017"));
		String user = args.length > 1 ? args[1] : System.getProperty("mongo.user");
		String password = args.length > 2 ? args[2] : System.getProperty("mongo.password");
		if (user == null || password == null) {
			System.err.println("usage: MongoStub [port [user [password]]] (or -Dmongo.port -Dmongo.user -Dmongo.password)");
			System.exit(2);
		}
		MongoStub stub = start(user, password, port);
		System.out.println("Mongo stand-in listening on 127.0.0.1:" + stub.port() + " for user " + user);
	}

	/** Memory backend that answers the SCRAM commands itself and hands every other command on. */
	static final class ScramBackend extends MemoryBackend {

		private final String user;
		private final String password;
		private final SecureRandom random = new SecureRandom();
		private final Map<Channel, Map<String, String>> conversations = new ConcurrentHashMap<>();

		ScramBackend(String user, String password) {
			this.user = user;
			this.password = password;
		}

		@Override
		public Document handleCommand(Channel channel, String databaseName, String command, Document query) {
			if (command.equalsIgnoreCase("saslStart")) {
				return saslStart(channel, query);
			} else if (command.equalsIgnoreCase("saslContinue")) {
				return saslContinue(channel, query);
			}
			// Commands are handed on whether or not the connection has logged in, unlike MongoDB
			// with access control on, which refuses most commands before login.
			Document response = super.handleCommand(channel, databaseName, command, query);
			// The driver asks which mechanisms the user has when no mechanism is set.
			if (command.equalsIgnoreCase("ismaster") && query.containsKey("saslSupportedMechs")) {
				// Both mechanisms are listed whatever user is named, unlike MongoDB, which lists
				// the mechanisms stored for that user.
				response.put("saslSupportedMechs", List.of("SCRAM-SHA-1", "SCRAM-SHA-256"));
			}
			return response;
		}

		@Override
		public void handleClose(Channel channel) {
			conversations.remove(channel);
			super.handleClose(channel);
		}

		/**
		 * The database the command was sent to plays no part in the login, unlike MongoDB, where a
		 * user belongs to one database.
		 */
		private Document saslStart(Channel channel, Document query) {
			String mechanism = String.valueOf(query.get("mechanism"));
			if (!mechanism.equals("SCRAM-SHA-256") && !mechanism.equals("SCRAM-SHA-1")) {
				throw failed();
			}
			// client-first-message: gs2 header "n,," then "n=<user>,r=<nonce>"
			String clientFirst = payload(query);
			String bare = clientFirst.substring(clientFirst.indexOf(",,") + 2);
			Map<String, String> attrs = attributes(bare);
			// A new random salt is made for each login, unlike MongoDB, which keeps one salt with
			// each stored user credential.
			byte[] salt = new byte[16];
			random.nextBytes(salt);
			byte[] nonce = new byte[24];
			random.nextBytes(nonce);
			String serverFirst = "r=" + attrs.get("r") + Base64.getEncoder().encodeToString(nonce)
					+ ",s=" + Base64.getEncoder().encodeToString(salt) + ",i=" + ITERATIONS;
			Map<String, String> state = new HashMap<>();
			state.put("mechanism", mechanism);
			state.put("user", attrs.get("n").replace("=2C", ",").replace("=3D", "="));
			state.put("auth", bare + "," + serverFirst);
			state.put("nonce", attributes(serverFirst).get("r"));
			state.put("salt", Base64.getEncoder().encodeToString(salt));
			conversations.put(channel, state);
			return reply(false, serverFirst);
		}

		private Document saslContinue(Channel channel, Document query) {
			Map<String, String> state = conversations.remove(channel);
			if (state == null) {
				throw failed();
			}
			// client-final-message: "c=<binding>,r=<nonce>,p=<proof>"
			String clientFinal = payload(query);
			int proofAt = clientFinal.lastIndexOf(",p=");
			String withoutProof = clientFinal.substring(0, Math.max(proofAt, 0));
			if (proofAt < 0 || !state.get("nonce").equals(attributes(withoutProof).get("r"))
					|| !state.get("user").equals(user)) {
				throw failed();
			}
			boolean sha256 = state.get("mechanism").equals("SCRAM-SHA-256");
			String hash = sha256 ? "SHA-256" : "SHA-1";
			String hmac = sha256 ? "HmacSHA256" : "HmacSHA1";
			// SCRAM-SHA-1 in MongoDB salts the hex MD5 of "user:mongo:password".
			String secret = sha256 ? password : HexFormat.of().formatHex(digest("MD5", (user + ":mongo:" + password).getBytes(StandardCharsets.UTF_8)));
			String authMessage = state.get("auth") + "," + withoutProof;
			try {
				byte[] salted = SecretKeyFactory.getInstance("PBKDF2With" + hmac)
						.generateSecret(new PBEKeySpec(secret.toCharArray(), Base64.getDecoder().decode(state.get("salt")), ITERATIONS, sha256 ? 256 : 160))
						.getEncoded();
				byte[] clientKey = mac(hmac, salted, "Client Key");
				byte[] signature = mac(hmac, digest(hash, clientKey), authMessage);
				byte[] proof = Base64.getDecoder().decode(clientFinal.substring(proofAt + 3));
				for (int i = 0; i < signature.length; i++) {
					signature[i] ^= clientKey[i];
				}
				if (!MessageDigest.isEqual(signature, proof)) {
					throw failed();
				}
				byte[] serverSignature = mac(hmac, mac(hmac, salted, "Server Key"), authMessage);
				return reply(true, "v=" + Base64.getEncoder().encodeToString(serverSignature));
			} catch (MongoServerError e) {
				throw e;
			} catch (Exception e) {
				throw new MongoServerError(18, "AuthenticationFailed", "Authentication failed: " + e.getMessage());
			}
		}

		private static MongoServerError failed() {
			return new MongoServerError(18, "AuthenticationFailed", "Authentication failed.");
		}

		private static String payload(Document query) {
			return new String(((BinData) query.get("payload")).getData(), StandardCharsets.UTF_8);
		}

		private static Document reply(boolean done, String payload) {
			Document response = new Document("conversationId", 1);
			response.put("done", done);
			response.put("payload", new BinData(payload.getBytes(StandardCharsets.UTF_8)));
			response.put("ok", 1.0);
			return response;
		}

		private static Map<String, String> attributes(String message) {
			Map<String, String> attrs = new HashMap<>();
			Arrays.stream(message.split(",")).filter(a -> a.length() > 1 && a.charAt(1) == '=')
					.forEach(a -> attrs.put(a.substring(0, 1), a.substring(2)));
			return attrs;
		}

		private static byte[] digest(String algorithm, byte[] data) {
			try {
				return MessageDigest.getInstance(algorithm).digest(data);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		private static byte[] mac(String algorithm, byte[] key, String data) throws Exception {
			Mac mac = Mac.getInstance(algorithm);
			mac.init(new SecretKeySpec(key, algorithm));
			return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
		}
	}
}
