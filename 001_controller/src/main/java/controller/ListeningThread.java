/*
 * Base for listener threads that share a Controller; subclasses supply run and close.
 */
package controller;

public abstract class ListeningThread extends Thread {
	
	protected Controller controller;

	public ListeningThread(String name, Controller controller) {
		super(name);
		this.controller = controller;
	}
	
	public abstract void run();
	
	public abstract void close();

}
