package controller;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;

import model.Chat;
import model.Msg_Text;
import model.RemoteUser;

public class ListeningThreadTCPChat extends ListeningThread {
	
	private Socket socket;
	
	/**
	 * Constructor for ListeningThreadTCPChat.
	 * 
	 * @param name
	 * @param socket
	 */
	public ListeningThreadTCPChat(String name, Controller controller, Socket socket) {
		super(name, controller);
		this.socket = socket;
	}

	/**
	 * @see controller.ListeningThread#run()
	 */
	@Override
	public void run() {

		BufferedReader in = null;
		Chat c = null;
		
		try {
			in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		} catch (IOException e) {
			e.printStackTrace();
		}
			
		// first received TCP message is always the portTCP of remote user
		int rmPortTCP = -1;
		try {
			rmPortTCP = Integer.parseInt(in.readLine());
		} catch (NumberFormatException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		
		RemoteUser rm = new RemoteUser("Unknown", socket.getInetAddress(), rmPortTCP); // giving used by default portTCP for identification

		// IMPORTANT -> Security. First look if this user is recognized (indexRM != -1).
		// If indexRM = -1 the connection is not used. Only users already in
		// our listRemoteUser can chat with us.
		int indexRM = controller.myUser.getActiveUserIndexOf(rm);
		
		if(indexRM != -1){
			// user is recognized and identified
			rm = controller.myUser.getRemoteUsersList().get(indexRM); // correct portTCP
			
			int indexChat = controller.myUser.getChatIndexOf(rm);
			// Session déjà créée ? De quel Chat vient le message?
			if(indexChat != -1){
				// Session déjà créée
				System.out.println("("+controller.myUser.getPseudo()+") Session déjà créer, on recupère le chat associé");
				c = controller.myUser.getChats().get(indexChat);
			}else{
				c = controller.openSession(rm);
			}
			
			try {
				String input;
				// read messages until the remote user ends the session
				while( (input = in.readLine()) != null && input.equals("end") == false ) {
					System.out.println("("+controller.myUser.getPseudo()+") recoit => "+rm.getPseudo()+" : " + input);
					
					Msg_Text message = new Msg_Text(rm,input); 
					
					c.addMessage(message);
					if(controller.activeChat == c){
						controller.view.notifyNewMessage("("+message.getDate()+")\n"+c.getRemoteUser().getPseudo() + " : "+ input);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}else{
			System.out.println("("+controller.myUser.getPseudo()+") Remote User unidentifiable => CLOSING CONNECTION");
		}
		close();


	}

	/**
	 * @see controller.ListeningThread#close()
	 */
	@Override
	public void close() {
		try {
			socket.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		System.out.println("End of chat thread (" + controller.myUser.getPseudo() +")");

		try {
			interrupt();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

}
