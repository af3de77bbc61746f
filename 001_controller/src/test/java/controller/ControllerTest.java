/*
 * Drives two chat controllers end to end on this machine, with the real database behind them. Each
 * test clicks and types through the Swing views on the event thread, while a Dialogs thread
 * answers the modal dialogs and records their text. Tests run in their declared order and share
 * static state: leonie starts before all of them, bob joins in the first, and sessions and users
 * made by one test are used by later ones. Effects of a button or field action are asserted right
 * after it, since onEdt waits for the handler, while effects that travel over the network are
 * waited for with Dialogs.await.
 */
package controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.lang.reflect.Constructor;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.text.AbstractDocument;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import model.Message;

/** Two users started as main starts them, on this machine, with the real database. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ControllerTest {
	/**
	 * Started before any controller, so dialogs shown while a controller is being built are
	 * already answered.
	 */
	static Dialogs dialogs;
	static Controller leonie, bob;

	@BeforeAll
	static void startLeonie() throws Exception {
		// The three ints are ports; the UDP test reaches leonie's listener on the second and gets
		// her third back as the TCP port.
		dialogs = new Dialogs();
		leonie = newController(new Class<?>[] {int.class, int.class, int.class, String.class, Historique.class},
				31112, 31002, 31122, "Leonie", new Historique());
	}

	/**
	 * Picks a constructor by its exact parameter types and makes it reachable with setAccessible,
	 * whatever its access level.
	 */
	static Controller newController(Class<?>[] types, Object... args) throws Exception {
		Constructor<Controller> c = Controller.class.getDeclaredConstructor(types);
		c.setAccessible(true);
		return c.newInstance(args);
	}

	static String area(Controller c) {
		return c.view.MessagetextArea.getText();
	}

	/**
	 * The index comes from askUpdateActiveUsers and is then used on the combo box, so the test
	 * assumes both list users in the same order.
	 */
	static void openSessionWith(Controller c, String pseudo) throws Exception {
		Dialogs.onEdt(() -> c.view.RemoteUserButton.doClick());
		int index = Arrays.asList(c.askUpdateActiveUsers()).indexOf(pseudo);
		Dialogs.onEdt(() -> c.view.RemoteUserbox.setSelectedIndex(index));
	}

	/**
	 * postActionEvent fires the field's action listeners as Enter would, and invokeAndWait returns
	 * only after the send handler has run.
	 */
	static void send(Controller c, String text) throws Exception {
		Dialogs.onEdt(() -> {
			c.view.MessagetextField.setText(text);
			c.view.MessagetextField.postActionEvent();
		});
	}

	@Test @Order(1)
	void takenNicknameIsRefusedAndAskedAgain() throws Exception {
		// The first answer is already in use by leonie and must be refused, so the second is used
		// for bob's nickname; the Greek name checks non-ASCII nicknames.
		dialogs.answers.addAll(Arrays.asList("Leonie", "Αλέξανδρος"));
		// Built without a nickname, so bob asks for one through the input dialog.
		bob = newController(new Class<?>[] {int.class, int.class, int.class, Historique.class},
				31111, 31001, 31121, new Historique());
		assertEquals("Αλέξανδρος", bob.getMyUser().getPseudo());
		assertTrue(dialogs.seen.contains("Nickname : Leonie is taken !"));
		assertTrue(dialogs.seen.contains("Enter another nickname:"));

		// A third controller given a name that is now bob's is expected to stop before it shows
		// any view.
		Controller again = newController(new Class<?>[] {int.class, int.class, int.class, String.class, Historique.class},
				31113, 31003, 31123, "Αλέξανδρος", new Historique());
		assertFalse(again.interfaceRunning);
		assertNull(again.getview());
		assertTrue(dialogs.seen.contains("Nickname : Αλέξανδρος is taken !"));
	}

	@Test @Order(2)
	void runningUsersSeeEachOther() throws Exception {
		// Discovery is asynchronous, so wait until bob shows up in leonie's box before checking
		// both boxes.
		Dialogs.await(() -> leonie.view.RemoteUserbox.getItemCount() == 1, "Αλέξανδρος in Leonie's box");
		assertEquals("Αλέξανδρος", leonie.view.RemoteUserbox.getItemAt(0));
		assertEquals("Leonie", bob.view.RemoteUserbox.getItemAt(0));
	}

	@Test @Order(3)
	void changeNickname() throws Exception {
		Dialogs.onEdt(() -> {
			bob.view.ChangePseudotextField.setText("Leonie");
			bob.view.ChangePseudotextField.postActionEvent();
		});
		// A name held by another user is refused through the label, and bob's own nickname stays
		// as it was.
		assertTrue(bob.view.Pseudolabel.getText().startsWith("Already exists, "));
		assertEquals("Αλέξανδρος", bob.getMyUser().getPseudo());

		Dialogs.onEdt(() -> {
			bob.view.ChangePseudotextField.setText("Bobby");
			bob.view.ChangePseudotextField.postActionEvent();
		});
		assertEquals("Bobby", bob.getMyUser().getPseudo());
		// The rename reaches leonie over the network, so her box is awaited rather than checked at
		// once.
		Dialogs.await(() -> "Bobby".equals(leonie.view.RemoteUserbox.getItemAt(0)), "Bobby in Leonie's box");
	}

	@Test @Order(4)
	void openSession() throws Exception {
		openSessionWith(leonie, "Bobby");
		assertTrue(dialogs.seen.contains("New session with Bobby"));
		assertTrue(leonie.view.MessagetextField.isVisible());
		// The local chat exists as soon as the click returns; bob's side only arrives later over
		// the network.
		assertEquals(1, leonie.getMyUser().getChats().size());
		Dialogs.await(() -> bob.getMyUser().getChats().size() == 1, "Bobby's side of the session");
	}

	@Test @Order(5)
	void sendMessage() throws Exception {
		send(leonie, "Hello Bobby");
		// The sender's own area is updated synchronously, so it can be checked without waiting.
		assertTrue(area(leonie).endsWith("\nLeonie : Hello Bobby"));
		List<Message> bobs = bob.getMyUser().getChats().get(0).getMessages();
		Dialogs.await(() -> bobs.stream().anyMatch(m -> m.getMessage().equals("Hello Bobby")), "message at Bobby's");
		// A fresh Historique reads the database directly, showing that the sent message was also
		// saved.
		List<Message> saved = new Historique().retrieveMessage(leonie.getMyUser(), leonie.activeChat.getRemoteUser());
		assertEquals("Hello Bobby", saved.get(saved.size() - 1).getMessage());
	}

	@Test @Order(6)
	void receiveMessageInActiveChat() throws Exception {
		openSessionWith(bob, "Leonie");
		// Bob opening the session that leonie started loads the saved history into his area.
		assertTrue(dialogs.seen.contains("Active session with Leonie loading history"));
		assertTrue(area(bob).contains("Leonie : Hello Bobby"));
		send(leonie, "Are you there?");
		Dialogs.await(() -> area(bob).endsWith("\nLeonie : Are you there?"), "message shown at Bobby's");
		// a message that arrives while the area is being read, as when it paints, waits for the read and is shown
		AbstractDocument text = (AbstractDocument) bob.view.MessagetextArea.getDocument();
		List<Message> bobs = bob.getMyUser().getChats().get(0).getMessages();
		// Holding the read lock keeps any writer to Bob's document waiting; the test checks that
		// the message reaches his model in the meantime and is shown once the lock is released.
		text.readLock();
		try {
			send(leonie, "Still there?");
			Dialogs.await(() -> bobs.stream().anyMatch(m -> m.getMessage().equals("Still there?")), "message at Bobby's");
			// Leaves time for the display update to reach the lock and wait on it before the read
			// ends.
			Thread.sleep(200);
		} finally {
			text.readUnlock();
		}
		Dialogs.await(() -> area(bob).endsWith("\nLeonie : Still there?"), "message shown at Bobby's after the read");
		send(bob, "Hi Leonie");
		Dialogs.await(() -> area(leonie).endsWith("\nBobby : Hi Leonie"), "message shown at Leonie's");
	}

	@Test @Order(7)
	void closeSession() throws Exception {
		Dialogs.onEdt(() -> leonie.view.CloseConversationButton.doClick());
		assertTrue(dialogs.seen.contains("Close session with Bobby"));
		// Closing removes the chat from the user and clears the active chat.
		assertTrue(leonie.getMyUser().getChats().isEmpty());
		assertNull(leonie.activeChat);
		assertFalse(leonie.view.MessagetextField.isVisible());
		assertFalse(leonie.view.CloseConversationButton.isVisible());
	}

	@Test @Order(8)
	void historyShownInALaterSession() throws Exception {
		openSessionWith(leonie, "Bobby");
		// Both directions come back from the database, so history is shown even though the earlier
		// chat object was removed on close.
		assertTrue(area(leonie).contains("\nLeonie : Hello Bobby"));
		assertTrue(area(leonie).contains("\nBobby : Hi Leonie"));
	}

	@Test @Order(9)
	void messageStillGoesOutWhenTheDatabaseIsDown() throws Exception {
		String url = System.getProperty("db.url");
		// Points the database at a port where nothing listens for the length of one send only.
		System.setProperty("db.url", "jdbc:mysql://127.0.0.1:1");
		try {
			send(leonie, "no database");
		} finally {
			// Restored in finally so later tests reach the real database even if the send throws.
			System.setProperty("db.url", url);
		}
		List<Message> bobs = bob.getMyUser().getChats().get(0).getMessages();
		Dialogs.await(() -> bobs.stream().anyMatch(m -> m.getMessage().equals("no database")), "message at Bobby's");
	}

	@Test @Order(10)
	void udpMessageForms() throws Exception {
		// Binds the peer on the port that the info request below names, so leonie's reply comes
		// back to this socket.
		try (DatagramSocket peer = new DatagramSocket(31119, InetAddress.getByName("127.0.0.1"))) {
			peer.setSoTimeout(1000);
			byte[] buffer = new byte[256];
			DatagramPacket in = new DatagramPacket(buffer, buffer.length);
			// Malformed datagrams are expected to be ignored and left without an answer.
			for (String ignored : new String[] {"127.0.0.1:nope:info", "just text", "a:b"}) {
				peer.send(new DatagramPacket(ignored.getBytes(), ignored.length(), InetAddress.getByName("127.0.0.1"), 31002));
			}
			String info = "127.0.0.1:31119:info";
			peer.send(new DatagramPacket(info.getBytes(), info.length(), InetAddress.getByName("127.0.0.1"), 31002));
			peer.receive(in);
			// The reply carries leonie's address, her TCP port, her nickname and a final field.
			assertEquals("127.0.0.1:31122:Leonie:test", new String(in.getData(), 0, in.getLength()));
			try {
				// After the one-second timeout set above, a second datagram would mean one of the
				// malformed ones was answered.
				peer.receive(in);
				throw new AssertionError("answered more than the one info request");
			} catch (SocketTimeoutException expected) {
			}

			// A notify from an unknown port adds a new remote user; no process listens for Zed's
			// TCP port.
			String notify = "127.0.0.1:31129:Zed:notify";
			peer.send(new DatagramPacket(notify.getBytes(), notify.length(), InetAddress.getByName("127.0.0.1"), 31002));
			Dialogs.await(() -> leonie.view.RemoteUserbox.getItemCount() == 2, "Zed in Leonie's box");
			assertEquals("Zed", leonie.view.RemoteUserbox.getItemAt(1));
			assertEquals(2, leonie.getMyUser().getRemoteUsersList().size());
		}
	}

	@Test @Order(11)
	void sessionWithAUserWhoLeftCanBeUsedAndClosed() throws Exception {
		// Counted before opening, so closing is checked to bring the count back to this value.
		int chats = leonie.getMyUser().getChats().size();
		openSessionWith(leonie, "Zed");
		assertTrue(dialogs.seen.contains("New session with Zed"));
		send(leonie, "anyone?");
		// The send to a user with no listener is expected to leave the message out of the active
		// chat.
		assertTrue(leonie.activeChat.getMessages().stream().noneMatch(m -> m.getMessage().equals("anyone?")));
		Dialogs.onEdt(() -> leonie.view.CloseConversationButton.doClick());
		assertTrue(dialogs.seen.contains("Close session with Zed"));
		assertEquals(chats, leonie.getMyUser().getChats().size());
	}

	@Test @Order(12)
	void unidentifiedTcpPeerIsDisconnected() throws Exception {
		try (Socket stranger = new Socket(InetAddress.getLocalHost(), 31122)) {
			stranger.setSoTimeout(2000);
			// Sends a line without first identifying itself; read returning -1 means leonie closed
			// the connection, and a timeout after two seconds fails the test instead.
			stranger.getOutputStream().write("1\n".getBytes());
			assertEquals(-1, stranger.getInputStream().read());
		}
	}

	@Test @Order(13)
	void cancelledNicknameIsAskedAgain() throws Exception {
		dialogs.answers.addAll(Arrays.asList(Dialogs.CANCEL, "Dora"));
		// A cancelled dialog is expected to ask again, and the second answer becomes the nickname.
		assertEquals("Dora", leonie.initPseudo());
	}

	/**
	 * Counts the live listener threads so that a later check can tell when a controller's threads
	 * have ended.
	 */
	static long listeningThreads() {
		return Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t instanceof TListeningUDP || t instanceof TListeningTCPConnection).count();
	}

	@Test @Order(14)
	void closingTheWindowEndsMain() throws Exception {
		// Frames that already exist are recorded so that the window main opens can be told apart
		// from them.
		List<Frame> before = Arrays.asList(Frame.getFrames());
		long listening = listeningThreads();
		dialogs.answers.add("Carol");
		// main is started on its own thread because it is expected to return only once its window
		// is closed.
		Thread main = new Thread(() -> {
			try {
				Controller.main(new String[] {"31114", "31004", "31124"});
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		main.start();
		Dialogs.await(() -> Arrays.stream(Frame.getFrames()).anyMatch(f -> !before.contains(f) && f.isShowing()), "Carol's window");
		JFrame carol = (JFrame) Arrays.stream(Frame.getFrames()).filter(f -> !before.contains(f) && f.isShowing()).findFirst().get();
		assertEquals("Clavardage App", carol.getTitle());
		// the program's own window listener; Swing then exits the JVM on EXIT_ON_CLOSE, which a test can't let happen
		SwingUtilities.invokeAndWait(() -> {
			for (WindowListener l : carol.getWindowListeners()) l.windowClosing(new WindowEvent(carol, WindowEvent.WINDOW_CLOSING));
		});
		main.join(10000);
		assertFalse(main.isAlive());
		assertTrue(dialogs.seen.contains("END"));
		assertEquals(JFrame.EXIT_ON_CLOSE, carol.getDefaultCloseOperation());
		// Waiting for the thread count to return to its earlier value shows that Carol's listeners
		// stopped.
		Dialogs.await(() -> listeningThreads() == listening, "Carol's listening threads end");
		// Binding Carol's TCP and UDP ports again throws if either of her sockets is still open.
		new ServerSocket(31124).close();
		new DatagramSocket(31004, InetAddress.getLocalHost()).close();
	}
}
