package controller;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class TListeningTCPConnection extends Thread {
	protected Controller controller;
	private Socket socket_tcp = null;
	private ServerSocket servSocket = null;
	private int nbChat = 0;

	public TListeningTCPConnection(String name, Controller controller) {
		this.controller = controller;
	}
	
	public void accept(ServerSocket servSocket) throws IOException{
		socket_tcp = servSocket.accept();
		nbChat++;
		//Cree un Thread et une Socket spécifique pour chaque chat
		TListeningTCPChat threadtcpchat = new TListeningTCPChat("Chat_of_"+controller.myUser.getPseudo()+"_"+nbChat, controller, socket_tcp);
		threadtcpchat.start();
	}

	
	
	public void run() {
		//cree la socket TCP qui se mettra sur ecoute des connections TCP et lancera un thread de traitement pour chaque connection TCP
        try {
            servSocket = new ServerSocket(controller.myUser.getPortTCP());
            System.out.println("("+controller.myUser.getPseudo()+") Server is listening on port "+controller.myUser.getPortTCP());
        } catch (IOException e) {
        	System.out.println("("+controller.myUser.getPseudo()+") Server is not listening on port "+controller.myUser.getPortTCP());
            e.printStackTrace();
            return;
        }
        
        // Ecoute jusqu'à la fermeture du serveur par close()
        while (!servSocket.isClosed()) {
        	System.out.println("("+controller.myUser.getPseudo()+") TCP Server waiting for new connection ...");
        	try {
        		accept(servSocket);
        		System.out.println("("+controller.myUser.getPseudo()+") NEW CONNECTION");
        	} catch (IOException e) {				
        		e.printStackTrace();
        	}
        }
	}

	public void close() {
		try {			
			if (servSocket != null) servSocket.close();
		   	if (socket_tcp != null) socket_tcp.close();		   	
		} catch (IOException e1) {		
			e1.printStackTrace();
		}
		System.out.println("End of listing thread TCP ("+controller.myUser.getPseudo()+")");
		try { this.interrupt();} catch (Exception e) { e.printStackTrace();}
	}
	
}
