import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Licence-server stand-in for online activation (descriptor property Activation-URL), a Java SE
 * program: it refuses every request with result 2 in the form Logger.parseResult reads.
 * Start: java -cp <game jar> LicenceServer [port], port 8090 by default, on 127.0.0.1.
 */
public class LicenceServer
{
	static final String REFUSAL = "<response><result>2</result></response>";

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler()
		{
			public void handle(HttpExchange exchange) throws IOException
			{
				InputStream in = exchange.getRequestBody();
				byte[] buffer = new byte[512];
				while (in.read(buffer) != -1)
				{
				}
				in.close();

				byte[] reply = REFUSAL.getBytes("UTF-8");
				exchange.getResponseHeaders().set("Content-Type", "text/xml");
				exchange.sendResponseHeaders(200, reply.length);
				OutputStream out = exchange.getResponseBody();
				out.write(reply);
				out.close();
			}
		});
		server.start();
		System.out.println("LicenceServer refusing on http://127.0.0.1:" + port + "/");
	}
}
