package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import chatserver.GatewayServer;

/** Forgot Details sends the mobile number (904), the details go by SMS, back to Login. */
public class ForgotDetailsTest {
	@Test
	public void forgotDetailsAreSentBySms() throws Exception {
		GatewayServer server = Phone.startServer();
		// The number is registered, so Forgot Details has an account to answer for.
		server.state.register("amy", "secret", "6101");
		Phone.connectByTcp();
		Phone.choose("Login");
		Phone.waitScreen(15);
		Phone.choose("Forgot Details");
		Phone.waitScreen(14);
		Phone.fill("Mobile Number", "6101");
		Phone.choose("Continue");
		Phone.waitScreen(15);
		// A single logged SMS shows the details were sent for the 904.
		assertEquals(1, server.state.smsLog.size());
	}
}
