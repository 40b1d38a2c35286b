// Stand-in for the Prism server's tablet enrollment (a sign-in service, not rebuilt here).
// Usage: java stubs/ServeurEnrolement.java PORT CODE
// Serves POST http://127.0.0.1:PORT/prism/servlet/Prism with the form action=enrolement&code=CODE&cle=KEY
// (KEY: the tablet's EC public key, X.509 in Base64) and answers 200 with its own public key
// (X.509 in Base64); a wrong code gets 403, anything malformed 400.

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

public class ServeurEnrolement {

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		String code = args[1];
		KeyPairGenerator generateur = KeyPairGenerator.getInstance("EC");
		generateur.initialize(new ECGenParameterSpec("secp256r1"));
		byte[] cleServeur = Base64.getEncoder().encode(generateur.generateKeyPair().getPublic().getEncoded());

		HttpServer serveur = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		serveur.createContext("/prism/servlet/Prism", echange -> {
			byte[] reponse = new byte[0];
			int statut;
			try {
				if (!"POST".equals(echange.getRequestMethod())) {
					throw new IllegalArgumentException("POST attendu");
				}
				Map<String, String> formulaire = new HashMap<>();
				for (String champ : new String(echange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
					String[] cleValeur = champ.split("=", 2);
					formulaire.put(URLDecoder.decode(cleValeur[0], StandardCharsets.UTF_8), URLDecoder.decode(cleValeur[1], StandardCharsets.UTF_8));
				}
				if (!"enrolement".equals(formulaire.get("action")) || formulaire.get("code") == null) {
					throw new IllegalArgumentException("action ou code manquant");
				}
				byte[] cleTablette = Base64.getDecoder().decode(formulaire.get("cle"));
				PublicKey tablette = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(cleTablette));
				if (!code.equals(formulaire.get("code"))) {
					statut = 403;
				} else {
					statut = 200;
					reponse = cleServeur;
					System.out.println("Tablette enrôlée, empreinte SHA-256 : "
							+ HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(tablette.getEncoded())));
				}
			} catch (Exception e) {
				statut = 400;
			}
			echange.sendResponseHeaders(statut, reponse.length == 0 ? -1 : reponse.length);
			try (OutputStream out = echange.getResponseBody()) {
				out.write(reponse);
			}
		});
		serveur.start();
		System.out.println("Enrôlement sur http://127.0.0.1:" + port + "/prism/servlet/Prism");
	}
}
