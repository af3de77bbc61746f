/*
 * Keeps the local user's UDP ports and two lists: known remote users, matched by address and TCP
 * port, and open chats, matched by the exact RemoteUser object. addRemoteUser refreshes or appends
 * users, addChats and getChatIndexOf look up chats by that object, and closeChat and closeAllChat
 * close chats and drop them.
 */
package model;

import java.net.InetAddress;
import java.util.ArrayList;

public class LocalUser extends User{
	private int portUDPsend;
	private int portUDPlistening;
	private ArrayList<RemoteUser> remoteUsersList = new ArrayList<RemoteUser>();
	private ArrayList<Chat> chats = new ArrayList<Chat>();
	
	public LocalUser(String pseudo, InetAddress addIP, int portUDPsend, int portUDPlistening, int portTCP){
		super(pseudo, addIP, portTCP);
		this.portUDPsend = portUDPsend;
		this.portUDPlistening = portUDPlistening;
	}

	//Methods getter setter
	public int getPortUDPsend() {
		return portUDPsend;
	}

	public int getPortUDPlistening() {
		return portUDPlistening;
	}
	
	public ArrayList<RemoteUser> getRemoteUsersList() {
		return remoteUsersList;
	}
	
	public ArrayList<Chat> getChats() {
		return chats;
	}

	public void setPortUDPsend(int portUDPsend) {
		this.portUDPsend = portUDPsend;
	}
	
	public void setPortUDPlistening(int portUDPlistening) {
		this.portUDPlistening = portUDPlistening;
	}
	
	//Methods metiers
	
	public void addRemoteUser(InetAddress remoteUserIP, int remoteUserPortTCP, String remoteUserPseudo){
		// The lookup uses User.equals, so a peer with the same IP and TCP port but a new pseudo
		// updates the stored entry in place, and chats holding that object keep pointing at it.
		RemoteUser tmpRemoteUser = new RemoteUser(remoteUserPseudo, remoteUserIP, remoteUserPortTCP);
		int index = remoteUsersList.indexOf(tmpRemoteUser);
		if(index != -1){//utilisateur déjà connu => màj
			System.out.println("("+pseudo+") "+"MAJ, IP(port) : "+remoteUserPseudo+" => "+remoteUserIP+"("+remoteUserPortTCP+")");
			remoteUsersList.get(index).setAddIP(remoteUserIP);
			remoteUsersList.get(index).setPortTCP(remoteUserPortTCP);
			remoteUsersList.get(index).setPseudo(remoteUserPseudo);
		}else{//nouvel utilisateur
			System.out.println("("+pseudo+") "+"Add new user IP(port) : "+remoteUserPseudo+" => "+remoteUserIP+"("+remoteUserPortTCP+")");
			remoteUsersList.add(tmpRemoteUser);
		}
	}

	/**
	 * A fresh Chat is returned even when one already exists for rm; in that case the new one is
	 * not added to the list.
	 */
	public Chat addChats(RemoteUser rm) {
		Chat newChat = new Chat(rm);
		if(getChatIndexOf(rm) == -1){
			getChats().add(newChat);
		}
		return newChat;
    }
	
	public int getChatIndexOf(RemoteUser rm) {//retourne l'index
		int index = 0;
		Boolean found = false;
		
		while (index < chats.size() && found == false){
			// Compares by reference, not equals, so rm must be the very instance stored in
			// remoteUsersList.
			found = (chats.get(index).getRemoteUser() == rm);
			index++;
		}
		if (found) {
			// index was incremented after the match, hence the minus one; a match at position 2
			// leaves index at 3.
			return index-1;
		}else{
			return -1;//Chat non trouvé
		}
    }
	
	public int getActiveUserIndexOf(RemoteUser rm) {//retourne l'index
		int index = 0;
		Boolean found = false;
		
		while (index < remoteUsersList.size() && found == false){
			found = remoteUsersList.get(index).equals(rm);
			index++;
		}
		if (found) {
			return index-1;
		}else{
			return -1;//Utilisateur non trouvé
		}
    }
	
	public void closeChat(Chat c) {
		chats.get(getChatIndexOf(c.getRemoteUser())).close();
		chats.remove(c);
	}

	public void closeAllChat() {
		int length = chats.size();
		for (int i = 0; i < length; i++){
			// Always takes element 0 because closeChat removes it and the rest shift down; length
			// is read first since chats shrinks on each pass.
			closeChat(chats.get(0));
		}
	}
	
}
