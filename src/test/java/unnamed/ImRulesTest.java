package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

import chatserver.GatewayServer;
import chatserver.ImHandler;
import chatserver.State;

/**
 * The sign-ins at login: the networks ticked on the Login screen in turn; one with no account is set up first
 * (form 22); one refused is unticked and the next one tried. A network that drops takes its contacts off the list.
 */
public class ImRulesTest {
	@Test
	public void tickedNetworksInTurn() throws Exception {
		GatewayServer server = Phone.startServer();
		State.User amy = Phone.user(server, "amy", "6101");
		server.state.setImAccount(amy, "yahoo", "amy_y", ""); // no password
		server.state.setImAccount(amy, "aim", "amyaim", "pw");
		Phone.contact(server, amy, "Eve", null, null).msn = "eve@hotmail.com";
		State.Contact fay = Phone.contact(server, amy, "Fay", null, null);
		fay.msn = "fay@hotmail.com";
		fay.aim = "fayaim";
		server.state.setImPresence("msn", "eve@hotmail.com", State.ONLINE);
		server.state.setImPresence("msn", "fay@hotmail.com", State.ONLINE);
		server.state.setImPresence("aim", "fayaim", State.AWAY);
		// Ticked in the order MSN, Yahoo!, AIM; the sign-ins are expected in that same order.
		Vector sent = Phone.loginTicking("amy", "pw", "MSN", "Yahoo!", "AIM");
		ChatCanvas canvas = (ChatCanvas) Phone.current();
		// MSN has no account, so its setup form comes first. Saving it goes on to the MSN sign-in.
		assertEquals("MSN Setup", Phone.formOf(22).title);
		Phone.fill("Username", "amy@hotmail.com");
		Phone.fill("Password", "pw");
		Phone.choose("Save");
		// Yahoo! has an account but an empty password. It is refused and unticked, and AIM is
		// tried next.
		assertEquals("Error: Your Yahoo! password is not set: Other IM, Yahoo!, Add/Edit IM.", Phone.dialog());
		Phone.command("Back");
		Phone.until("AIM signed in", () -> ChatCanvas.aimChatEnabled);
		Phone.waitIdle(canvas);
		// "243" means MSN after its setup, then the refused Yahoo!, then AIM (see Phone.signIns).
		assertEquals("MSN 2, Yahoo! 4, AIM 3", "243", Phone.signIns(sent));
		assertEquals("Yahoo! unticked", 0, ChatCanvas.loadSetting(5));
		// TreeSet sorts the networks, so the check does not rest on the set's own order.
		assertEquals("[aim, msn]", new java.util.TreeSet(server.state.imSignedIn.get(server.state.sessionOf(amy))).toString());

		// MSN drops (207): Eve, only on MSN, leaves the list; Fay stays, at her AIM presence
		Phone.waitContacts(canvas, "Friends: Eve(1) Fay(1)");
		ImHandler.drop(server.state, "amy", "msn");
		// Fay stays through AIM; 4 is the status shown for her AIM presence, AWAY.
		Phone.waitContacts(canvas, "Friends: Fay(4)");
	}
}
