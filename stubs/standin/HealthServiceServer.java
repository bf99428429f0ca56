/*
 * Stand-in for the health service of a vCenter, which can't be had here: an HTTPS server with the
 * key store stubs/healthservice.p12 (made once with keytool, password changeit). POST /Health with
 * the form field vimSessionKey equal to the session key it was started with answers 200 with the
 * content of the data file, read at each request; a wrong key answers 401, any other request 404.
 * Arguments: port, session key, data file.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.vmware.vise.vim.commons.vcservice.impl.SslThumbprintVerifier;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class HealthServiceServer {

   private static final String KEY_STORE = "stubs/healthservice.p12";
   private static final char[] PASSWORD = "changeit".toCharArray();

   public static void main(String[] args) throws Exception {
      HttpsServer server = start(Integer.parseInt(args[0]), args[1], new File(args[2]));
      System.out.println("Health service on https://localhost:" + server.getAddress().getPort()
            + "/Health, SHA-1 thumbprint " + SslThumbprintVerifier.getThumbprint(getCertificate()));
   }

   /*
    * The server's certificate.
    */
   public static X509Certificate getCertificate() throws Exception {
      return (X509Certificate) loadKeyStore().getCertificate("healthservice");
   }

   /*
    * Starts the server on the port (0 for a free one) and returns it.
    */
   public static HttpsServer start(int port, final String sessionKey, final File dataFile)
         throws Exception {
      KeyManagerFactory keyManagers =
            KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keyManagers.init(loadKeyStore(), PASSWORD);
      SSLContext sslContext = SSLContext.getInstance("TLS");
      sslContext.init(keyManagers.getKeyManagers(), null, null);

      HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
      server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
      server.createContext("/", new HttpHandler() {
         @Override
         public void handle(HttpExchange exchange) throws IOException {
            if (!"POST".equals(exchange.getRequestMethod())
                  || !"/Health".equals(exchange.getRequestURI().getPath())) {
               respond(exchange, 404, new byte[0]);
            } else if (!sessionKey.equals(getFormField(exchange, "vimSessionKey"))) {
               respond(exchange, 401, new byte[0]);
            } else {
               respond(exchange, 200, Files.readAllBytes(dataFile.toPath()));
            }
         }
      });
      server.start();
      return server;
   }

   private static KeyStore loadKeyStore() throws Exception {
      KeyStore keyStore = KeyStore.getInstance("PKCS12");
      try (InputStream in = new FileInputStream(KEY_STORE)) {
         keyStore.load(in, PASSWORD);
      }
      return keyStore;
   }

   private static String getFormField(HttpExchange exchange, String name) throws IOException {
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      InputStream in = exchange.getRequestBody();
      byte[] buffer = new byte[4096];
      for (int n; (n = in.read(buffer)) > 0;) {
         body.write(buffer, 0, n);
      }
      for (String pair : body.toString("UTF-8").split("&")) {
         String[] nameAndValue = pair.split("=", 2);
         if (nameAndValue.length == 2 && URLDecoder.decode(nameAndValue[0], "UTF-8").equals(name)) {
            return URLDecoder.decode(nameAndValue[1], "UTF-8");
         }
      }
      return null;
   }

   private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
      exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
      OutputStream out = exchange.getResponseBody();
      out.write(body);
      out.close();
   }
}
