/*
 * Checks how the local user keeps its remote users and chats. Remote users are keyed by address
 * and TCP port, while chats are found by the user object itself. JUnit builds a new test instance
 * for each method, so each test starts with an empty user.
 */
package model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.net.InetAddress;

import org.junit.jupiter.api.Test;

class LocalUserTest {
	final InetAddress ip = InetAddress.getLoopbackAddress();
	final LocalUser me = new LocalUser("Me", ip, 31901, 31001, 31902);

	@Test
	void addRemoteUserUpdatesAKnownUserAndAddsANewOne() {
		me.addRemoteUser(ip, 31903, "Ann");
		// The same address and port again only renames the known user instead of adding a second
		// one.
		me.addRemoteUser(ip, 31903, "Anna");
		assertEquals(1, me.getRemoteUsersList().size());
		assertEquals("Anna", me.getRemoteUsersList().get(0).getPseudo());

		me.addRemoteUser(ip, 31904, "Anna");
		assertEquals(2, me.getRemoteUsersList().size());
		assertEquals(31904, me.getRemoteUsersList().get(1).getPortTCP());
	}

	@Test
	void usersAreFoundByAddressAndPortButChatsByTheSameUser() {
		me.addRemoteUser(ip, 31903, "Ann");
		me.addRemoteUser(ip, 31904, "Ben");
		RemoteUser ben = me.getRemoteUsersList().get(1);
		RemoteUser sameAddress = new RemoteUser("Unknown", ip, 31904);
		assertEquals(1, me.getActiveUserIndexOf(sameAddress));
		// Lookup ignores the nickname; a different port on the same address is not found and gives
		// -1.
		assertEquals(-1, me.getActiveUserIndexOf(new RemoteUser("Ben", ip, 31905)));

		Chat chat = me.addChats(ben);
		me.addChats(me.getRemoteUsersList().get(0));
		assertSame(chat, me.getChats().get(me.getChatIndexOf(ben)));
		assertEquals(0, me.getChatIndexOf(ben));
		assertEquals(1, me.getChatIndexOf(me.getRemoteUsersList().get(0)));
		// A different object with Ben's address and port still finds no chat, so chats are matched
		// by the same user object.
		assertEquals(-1, me.getChatIndexOf(sameAddress));
	}
}
