/*
 * Pushes a received-file notice to amy's logged-in phone three times with PagesHandler.sendFile.
 * Ok on the first opens the community page and Close returns to screen 10; No on the second leaves
 * the phone on screen 10. The third points at a local HttpServer page whose picture the phone must
 * fetch by its exact address.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import chatserver.GatewayServer;
import chatserver.PagesHandler;

/** A received file (502) offers its page in "File Received": Ok opens it, No dismisses it. */
public class ReceivedFileTest {
	@Test
	public void okOpensThePageNoDismisses() throws Exception {
		GatewayServer server = Phone.startServer();
		Phone.user(server, "amy", "6101");
		ChatCanvas canvas = Phone.loginAs("amy", "pw");
		PagesHandler.sendFile(server.state, "amy", PagesHandler.url("community?q=amy"), "bob sent you a page");
		// Waits until the canvas reports command state 37, the state this test takes as the File
		// Received dialog.
		Phone.until("the File Received dialog", () -> canvas.getCommandState() == 37);
		String shown = null; // the canvas makes the dialog anew at each paint: read it once it has its text
		for (long end = System.currentTimeMillis() + Phone.TIMEOUT; !"File Received: bob sent you a page".equals(shown)
				&& System.currentTimeMillis() < end;)
			shown = Phone.menuText(Phone.activeMenu());
		assertEquals("File Received: bob sent you a page", shown);
		Phone.command("Ok");
		assertEquals("mig33 Community: Find people and rooms: People (1) amy (online) Chat rooms (0)", Phone.pageText());
		Phone.command("Close");
		Phone.waitScreen(10);

		PagesHandler.sendFile(server.state, "amy", PagesHandler.url("community"), "another page");
		Phone.command("No");
		// waitIdle lets the canvas handle No before the screen number is read.
		Phone.waitIdle(canvas);
		assertEquals(10, ChatCanvas.currentScreen);

		// a page elsewhere whose picture's address has capitals: it is asked for as written (999)
		HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Port 0 let the system pick a free port; the real one is read back to build the page's
		// addresses.
		String site = "http://127.0.0.1:" + web.getAddress().getPort();
		byte[] picture = Phone.jpeg(8, 8);
		web.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Only /Pics/Sun.jpg and /page have bodies; the page's img points back here with the
			// capitalised path, so a lowered path would get 404.
			byte[] body = path.equals("/Pics/Sun.jpg") ? picture : path.equals("/page") ? ("<html>\n<head><title>Sun</title></head>\n"
					+ "<body>\n<p><img src=\"" + site + "/Pics/Sun.jpg\" width=\"8\" height=\"8\"></p>\n</body>\n</html>\n").getBytes() : null;
			// A length of -1 tells HttpServer there is no body, matching the empty write below.
			exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body != null ? body : new byte[0]);
			}
		});
		web.start();
		PagesHandler.sendFile(server.state, "amy", site + "/page", "a picture");
		Phone.command("Ok");
		assertEquals("Sun:", Phone.pageText());
		// One fetched picture shows the capitalised address was asked for before the server stops.
		Phone.until("the picture fetched", () -> Phone.pictures() == 1);
		web.stop(0);
	}
}
