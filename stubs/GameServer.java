/*
 * Stand-in for the game's analytics and notification-art server, which this project does not hold.
 * Run it as it is: java stubs/GameServer.java PORT FOLDER
 * It listens on 127.0.0.1:PORT. GET /NAME answers the bytes of FOLDER/NAME, or 404 when there is
 * none. Each PUT body (an analytics pack) is appended as one line to FOLDER/packs.txt, printed,
 * and answered 200.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public class GameServer
{
	public static void main(String[] args) throws Exception
	{
		final Path folder = Path.of(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange ->
		{
			byte[] body = new byte[0];
			int status = 200;
			if ("PUT".equals(exchange.getRequestMethod()))
			{
				String pack = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				Files.writeString(folder.resolve("packs.txt"), pack + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
				System.out.println(pack);
			}
			else
			{
				Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1));
				if (Files.isRegularFile(file))
				{
					body = Files.readAllBytes(file);
				}
				else
				{
					status = 404;
				}
			}
			exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
			try (OutputStream os = exchange.getResponseBody())
			{
				os.write(body);
			}
		});
		server.start();
		System.out.println("Serving " + folder + " on http://127.0.0.1:" + args[0]);
	}
}
