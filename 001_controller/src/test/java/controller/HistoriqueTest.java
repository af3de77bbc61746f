/*
 * Checks the message history store against the real database named by the db.* system properties.
 * One test saves messages for two pairs of users out of time order and expects only one pair back,
 * sorted and with the right authors. The other counts the server's open connections around a read
 * to show that the read gives its connection back.
 */
package controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

import model.LocalUser;
import model.Message;
import model.RemoteUser;

class HistoriqueTest {
	final InetAddress ip = InetAddress.getLoopbackAddress();
	/**
	 * The local user and the three remote users share the loopback address and differ by port.
	 */
	final LocalUser me = new LocalUser("Me", ip, 31901, 31001, 31911);
	/**
	 * The local user as Ann's side would know it: same nickname and address, with the local user's
	 * TCP port.
	 */
	final RemoteUser meSeenByAnn = new RemoteUser("Me", ip, 31911);
	final RemoteUser ann = new RemoteUser("Ann", ip, 31912);
	final RemoteUser ben = new RemoteUser("Ben", ip, 31913);

	@Test
	void messagesOfOnePairComeBackInTimeOrderWithTheirAuthors() throws Exception {
		// Removes rows from earlier runs so that the expected count of three holds when the test
		// is run again.
		try (Connection con = DriverManager.getConnection(System.getProperty("db.url") + "/tp_servlet_003",
				System.getProperty("db.user"), System.getProperty("db.password"));
				PreparedStatement delete = con.prepareStatement("DELETE FROM chat WHERE user_IPcode1 IN (?,?,?)")) {
			delete.setInt(1, me.getIPcode());
			delete.setInt(2, ann.getIPcode());
			delete.setInt(3, ben.getIPcode());
			delete.executeUpdate();
		}
		Historique history = new Historique();
		// Saved out of time order and from both sides, with timestamps given in the same text
		// form, so the sorting is done by the store.
		history.saveMessage(me, ann, "second", "2026 01 02 10 00 00");
		history.saveMessage(ann, meSeenByAnn, "first", "2026 01 01 10 00 00");
		history.saveMessage(me, ben, "to someone else", "2026 01 01 11 00 00");
		history.saveMessage(ann, meSeenByAnn, "third", "2026 01 02 10 00 01");

		// The message to Ben is a different pair, so only three of the four come back.
		List<Message> messages = history.retrieveMessage(me, ann);
		assertEquals(3, messages.size());
		assertEquals("first", messages.get(0).getMessage());
		// The author is expected to be the very object passed in, so the local user's object is
		// returned for his messages, not the one Ann sent to.
		assertSame(ann, messages.get(0).getAutor());
		assertEquals("second", messages.get(1).getMessage());
		assertSame(me, messages.get(1).getAutor());
		assertEquals("2026 01 02 10 00 00", messages.get(1).getDate());
		assertEquals("third", messages.get(2).getMessage());
		assertSame(ann, messages.get(2).getAutor());
	}

	@Test
	void retrievingHistoryReleasesItsConnection() throws Exception {
		try (Connection con = DriverManager.getConnection(System.getProperty("db.url"),
				System.getProperty("db.user"), System.getProperty("db.password"));
				Statement st = con.createStatement()) {
			int before = connected(st);
			new Historique().retrieveMessage(me, ann);
			// Closing a connection can take a moment on the server, so this waits up to 40 polls
			// of 50 ms.
			for (int i = 0; i < 40 && connected(st) > before; i++) Thread.sleep(50);
			assertEquals(before, connected(st));
		}
	}

	static int connected(Statement st) throws SQLException {
		try (ResultSet rs = st.executeQuery("SHOW STATUS LIKE 'Threads_connected'")) {
			rs.next();
			// SHOW STATUS returns a name column and a value column; the count is in the second.
			return rs.getInt(2);
		}
	}
}
