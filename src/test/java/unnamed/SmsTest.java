package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import chatserver.GatewayServer;
import chatserver.State;

/** Menu, Send SMS, the text, the number (the contact's, as offered) -> 500 type 2 -> "Your SMS has been sent.". */
public class SmsTest {
	@Test
	public void sendSmsToContact() throws Exception {
		GatewayServer server = Phone.startServer();
		State.User alice = Phone.user(server, "alice", "6101");
		Phone.contact(server, alice, "Dave", null, "61400000004");
		Phone.loginAs("alice", "pw");
		Phone.focusContact("Dave");
		Phone.menu("Send SMS");
		// The text is typed first; the number is asked for after Continue.
		Phone.type("see you at 8");
		Phone.command("Continue");
		assertEquals("61400000004", Phone.textBox("Mobile Number").getString()); // Dave's, offered
		Phone.command("Continue");
		assertEquals("Sending SMS...: Your SMS has been sent.", Phone.dialog());
		// The server adds the sender's name and mobile number to the text it logs.
		assertEquals("61400000004: see you at 8 (from alice on mig33, 6101)", server.state.smsLog.get(0));
	}
}
