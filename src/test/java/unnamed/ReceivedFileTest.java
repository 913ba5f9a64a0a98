package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import chatserver.GatewayServer;
import chatserver.PagesHandler;

/** J36: a received file (502) offers its page in "File Received": Ok opens it, No dismisses it. */
public class ReceivedFileTest {
	@Test
	public void okOpensThePageNoDismisses() throws Exception {
		GatewayServer server = Phone.startServer();
		Phone.user(server, "amy", "6101");
		ChatCanvas canvas = Phone.loginAs("amy", "pw");
		PagesHandler.sendFile(server.state, "amy", PagesHandler.url("community?q=amy"), "bob sent you a page");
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
		Phone.waitIdle(canvas);
		assertEquals(10, ChatCanvas.currentScreen);
	}
}
