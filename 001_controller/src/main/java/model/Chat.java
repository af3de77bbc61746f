/*
 * Holds one conversation with a single remote user: its ordered message list, the socket set for
 * it, and an active flag that activate sets and close clears.
 */
package model;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;

public class Chat {
	private RemoteUser remoteUser;
	private ArrayList<Message> messages = new ArrayList<Message>();
	private Socket userSocket;
	private Boolean active = false;
	
	public Chat(RemoteUser rm) {
		this.remoteUser = rm;
	}	
	
	public RemoteUser getRemoteUser() {
		return remoteUser;
	}

	public ArrayList<Message> getMessages() {
		return messages;
	}

	public Socket getUserSocket() {
		return userSocket;
	}
	
	public Boolean getActive(){
		return this.active;
	}
	
	public void setRemoteUser(RemoteUser rm) {
		this.remoteUser = rm;
	}

	public void setSocket(Socket link) {
		this.userSocket = link;
	}

	public void addMessage(Message msg) {
		messages.add(msg);
	}
	
	/**
	 * Replaces the whole list with the given one instead of appending, so later addMessage calls
	 * write into that list.
	 */
	public void addListMessage(ArrayList<Message> msg) {
		messages = msg;
	}
	
	public void activate(){
		this.active = true;
	}
	
	public void close() {
		this.active = false;
		try {
			userSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
