/*
 * Starts the server with TLS on and checks that a JSON client over a TLS socket gets its reply
 * with the same key and data.
 */
package xin.alum.aim;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.Test;

import xin.alum.aim.TestServer.Client;
import xin.alum.aim.model.Reply;
import xin.alum.aim.util.JSONUtils;

class SslServerTest {

    @Test
    void tlsJsonClientIsAnswered() throws Exception {
        TestServer.start("--alum.aim.ssl=true");
        SSLContext tls = SSLContext.getInstance("TLS");
        // This trust manager accepts any certificate chain, which lets the client connect despite
        // the server's self-signed certificate.
        tls.init(null, new TrustManager[] {new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        // The client wraps an already connected TLS socket instead of opening a plain one.
        try (Client c = new Client(tls.getSocketFactory().createSocket("127.0.0.1", TestServer.port), 1)) {
            Reply reply = JSONUtils.fromJson(c.send("{\"key\":\"k\",\"data\":{\"a\":\"1\"}}").line(), Reply.class);
            assertEquals("k", reply.getKey());
            assertEquals("1", reply.getData().get("a"));
        }
    }
}
