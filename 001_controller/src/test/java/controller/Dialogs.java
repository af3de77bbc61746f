/*
 * Runs as a daemon thread that polls the open windows every 50 ms and answers each new option pane
 * as a user would. Tests feed it answers through a queue and read back the messages that were
 * shown. The static helpers find components, wait for conditions and run code on the event thread.
 */
package controller;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Test helper: answers the program's modal dialogs as a user would (types the next answer into an
 * input dialog, then presses its first button) and keeps the text of each one.
 */
class Dialogs extends Thread {
	final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
	final Queue<String> answers = new ConcurrentLinkedQueue<String>();
	/** An answer that presses Cancel instead. */
	static final String CANCEL = "\0cancel";
	/**
	 * Identity set of panes already answered; a pane stays showing until the event thread acts on
	 * it, so later polls must skip it.
	 */
	private final Set<JOptionPane> handled = Collections.newSetFromMap(new IdentityHashMap<JOptionPane, Boolean>());

	/**
	 * A daemon thread, so the test JVM can exit while it runs; polling starts as soon as it is
	 * built.
	 */
	Dialogs() {
		setDaemon(true);
		start();
	}

	public void run() {
		while (true) {
			for (Window w : Window.getWindows()) {
				JOptionPane pane = w instanceof JDialog && w.isShowing() ? find(w, JOptionPane.class) : null;
				if (pane != null && handled.add(pane)) {
					seen.add(String.valueOf(pane.getMessage()));
					JTextField field = find(pane, JTextField.class);
					JButton ok = find(pane, JButton.class);
					SwingUtilities.invokeLater(() -> {
						// Only input dialogs take an answer, so message dialogs never use up the
						// queue; an empty queue gives null.
						String answer = field != null ? answers.poll() : null;
						if (CANCEL.equals(answer)) {
							// Setting the value closes the pane as its Cancel button would.
							pane.setValue(JOptionPane.CANCEL_OPTION);
							return;
						}
						if (field != null) field.setText(answer);
						ok.doClick();
					});
				}
			}
			try { Thread.sleep(50); } catch (InterruptedException e) { return; }
		}
	}

	/**
	 * Searches depth first, starting with c itself, so the first text field and the first button
	 * in the component tree are the ones found.
	 */
	static <T> T find(Component c, Class<T> type) {
		if (type.isInstance(c)) return type.cast(c);
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				T found = find(child, type);
				if (found != null) return found;
			}
		}
		return null;
	}

	static void await(BooleanSupplier condition, String what) throws InterruptedException {
		// Up to 200 polls of 50 ms each, about ten seconds, and then one last check before
		// failing.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
		if (!condition.getAsBoolean()) throw new AssertionError("timed out waiting for: " + what);
	}

	static void onEdt(Runnable r) throws Exception {
		// Returns once r has run on the event thread, so a handler's effects can be asserted right
		// after; it must not be called from the event thread itself.
		SwingUtilities.invokeAndWait(r);
	}
}
