/*
 * Edits and then removes a stored IM account from the Other IM menu. The setup form opens with the
 * username held by the server, and Save replaces the password stored in imAccounts under the
 * "user:network" key. Remove IM then deletes that entry and leaves ChatCanvas.yahooActive false.
 * Each menuItems call waits for the network's menu to return before the server is checked.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import chatserver.GatewayServer;
import chatserver.State;

/** Other IM → Yahoo! → Add/Edit IM: the form (22) filled with what the server holds (905, 906) → Save (907); Remove IM. */
public class ImAccountTest {
	@Test
	public void editAndRemoveAccount() throws Exception {
		GatewayServer server = Phone.startServer();
		State.User amy = Phone.user(server, "amy", "6101");
		server.state.setImAccount(amy, "yahoo", "amy_y", "old");
		Phone.loginAs("amy", "pw");
		Phone.menu("Other IM");
		Phone.pick("Yahoo!");
		Phone.pick("Add/Edit IM");
		FormPage form = Phone.formOf(22);
		Phone.focus("Username");
		assertEquals("Yahoo! Setup: amy_y", form.title + ": " + form.getItemValue(form.getSelectedIndex()));
		Phone.fill("Password", "new");
		Phone.choose("Save");
		Phone.menuItems("Yahoo!");
		assertArrayEquals(new String[] {"amy_y", "new"}, server.state.imAccounts.get("amy:yahoo"));

		Phone.pick("Remove IM");
		Phone.command("Continue");
		Phone.menuItems("Yahoo!");
		assertNull(server.state.imAccounts.get("amy:yahoo"));
		assertFalse(ChatCanvas.yahooActive);
	}
}
