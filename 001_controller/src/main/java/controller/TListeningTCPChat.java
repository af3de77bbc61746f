package controller;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;

import model.Chat;
import model.Msg_Text;
import model.RemoteUser;

public class TListeningTCPChat extends Thread {
	protected Controller controller;
	private Socket socket;
	

	public TListeningTCPChat(String name, Controller controller, Socket socket){
		this.controller = controller;
		this.socket = socket;
	}

	public void run(){
		BufferedReader in = null;
		Chat c = null;
		
		//Obtention des flux réseaux entrants
		try {
			in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		//Récupération du READ_01 (récup du numéro du port TCP du remoteUser)
		int rmPortTCP = -1;
        try {
        	rmPortTCP = Integer.parseInt(in.readLine());
        } catch (NumberFormatException e) {
        	e.printStackTrace();
        } catch (IOException e) {
        	e.printStackTrace();
        }
        
        //baliser l'utilisateur avec numéro IP et numéro de port TCP
        RemoteUser rm = new RemoteUser("Unknown", socket.getInetAddress(), rmPortTCP);
        int indexRM = controller.myUser.getActiveUserIndexOf(rm);
        if(indexRM != -1){
        	rm = controller.myUser.getRemoteUsersList().get(indexRM);//on récupère le pseudo du remote utilisateur
        
        	int indexChat = controller.myUser.getChatIndexOf(rm);
        	if(indexChat != -1){//on recup l'objet chat de la liste sans le créer
        		System.out.println("("+controller.myUser.getPseudo()+") Session déjà créer, on recupère le chat associé");
        		c = controller.myUser.getChats().get(indexChat);
        	}else{
        		c = controller.openSession(rm);
        	}
        		
        	//Traitement du RCV_01 (reception d'un message)
        	String input;
        	try {
        		while ((input = in.readLine()) != null && input.equals("end") == false) {
        			System.out.println("("+controller.myUser.getPseudo()+") recoit => "+rm.getPseudo()+" : " + input);
        		
        			//ajout fin de message a la liste du chat
        			Msg_Text message = new Msg_Text(rm, input);
        			c.addMessage(message);
        		
        			//notification
        			if(controller.activeChat == c){
        				controller.view.notifyNewMessage("("+message.getDate()+")\n"+c.getRemoteUser().getPseudo()+" : " + input);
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

	public void close() {
		try {
			socket.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		System.out.println("End of chat thread ("+controller.myUser.getPseudo()+")");
		try { this.interrupt();} catch (Exception e) { e.printStackTrace();}
	}
	
}
