// Stand-in for the app's whole cloud side: starts the relay (cloud.vendor.example:1443) and one HTTPS server on 443 for the sign-in service (store.vendor.example) and Amazon SNS (sns.us-west-2.amazonaws.com).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CloudStandIn {

    public static final int HTTPS_PORT = 443;

    private final CloudRelay relay;
    private final SignInService signIn;
    private final SnsService sns = new SnsService();
    private final HttpsServer https;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "cloud-standin-https");
        t.setDaemon(true);
        return t;
    });

    private CloudStandIn(HomeController controller, String user, String password, String channel) throws Exception {
        signIn = new SignInService(user, password, channel);
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), HTTPS_PORT), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(StandInTls.setUp()));
        https.setExecutor(executor);
        https.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
                if (host.equals("store.vendor.example") && exchange.getRequestURI().getPath().equals("/svc/InControl.svc")) {
                    signIn.handle(exchange);
                } else if (host.equals("sns.us-west-2.amazonaws.com")) {
                    sns.handle(exchange);
                } else {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                }
            }
        });
        relay = new CloudRelay(controller, channel);
    }

    /** Sets up TLS trust (see StandInTls) and starts everything; the sign-in answers channel for user/password. */
    public static CloudStandIn start(HomeController controller, String user, String password, String channel)
            throws Exception {
        CloudStandIn standIn = new CloudStandIn(controller, user, password, channel);
        standIn.https.start();
        try {
            standIn.relay.start();
        } catch (RuntimeException ex) {
            standIn.https.stop(0);
            throw ex;
        }
        return standIn;
    }

    public void stop() {
        relay.stop();
        https.stop(0);
        executor.shutdownNow();
    }

    public CloudRelay relay() {
        return relay;
    }

    public SignInService signIn() {
        return signIn;
    }

    public SnsService sns() {
        return sns;
    }
}
