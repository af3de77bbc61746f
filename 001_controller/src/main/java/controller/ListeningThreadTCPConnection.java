/*
 * Accepts incoming TCP chat connections on the local user's TCP port and starts a
 * ListeningThreadTCPChat for each accepted socket. run binds the server socket and loops on accept
 * until close shuts it, which may happen from another thread.
 */
package controller;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class ListeningThreadTCPConnection extends ListeningThread{
	private Socket socket_tcp = null;
	private ServerSocket servSocket = null;
	private int nbChat = 0;
	
	public ListeningThreadTCPConnection(String name, Controller controller) {
		super(name, controller);
	}

	
	public void accept(ServerSocket servSocket) throws IOException{
		
		// Blocks until a peer connects; socket_tcp holds only the latest accepted socket.
		socket_tcp = servSocket.accept();

		nbChat++;
		
		// nbChat gives each chat thread a distinct name, e.g. Chat_of_<pseudo>_1 for the first
		// connection.
		ListeningThreadTCPChat threadtcpchat = new ListeningThreadTCPChat( "Chat_of_"+ controller.myUser.getPseudo() + "_"+ nbChat, controller, socket_tcp); 
		threadtcpchat.start();
	}

	@Override
	public void run(){
		// Create PORT for remote users chat
		// Create the socket server object
		
		// Binding server socket to a port 
		try {
			servSocket = new ServerSocket(controller.myUser.getPortTCP());
			System.out.println("("+controller.myUser.getPseudo()+") Server is listening on port " + controller.myUser.getPortTCP());
		} catch (IOException e) {
			System.out.println("("+controller.myUser.getPseudo()+") Server is not listening on port " + controller.myUser.getPortTCP());
			e.printStackTrace();
			// Binding failed, so the thread ends with servSocket still null.
			return;
		}
		
		// until close() closes the server socket
		while(!servSocket.isClosed()){
			System.out.println("("+controller.myUser.getPseudo()+")"+" TCP Server waiting for new connection ...");			
			try {
				accept(servSocket);
				System.out.println("("+controller.myUser.getPseudo()+")"+" NEW CONNECTION");	
			} catch (IOException e) {
				// When close shuts the socket, accept throws here; the loop then sees isClosed and
				// stops.
				e.printStackTrace();
			}
		}
	}


	@Override
	public void close() {
		try {
			if (servSocket != null) servSocket.close();
			if (socket_tcp != null) socket_tcp.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		System.out.println("End of listing thread TCP (" + controller.myUser.getPseudo() +")");

		try {
			interrupt();
		} catch (Exception e) {
			e.printStackTrace();
		}
				
	}

	
	
}
