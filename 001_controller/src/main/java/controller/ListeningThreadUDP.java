package controller;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class ListeningThreadUDP extends ListeningThread{
	private DatagramSocket dgramSocket = null;

	/**
	 * Constructor for ListeningThreadUDP.
	 */
	public ListeningThreadUDP(String name, Controller controller) {
		super(name, controller);
		// Bind the datagram socket to the UDP listening port on the local address.
		try {
		dgramSocket = new DatagramSocket(controller.myUser.getPortUDPlistening(), controller.myUser.getAddIP());
		} catch (IOException e) {
			e.printStackTrace();
		}
	} 

	@Override
	public void run(){
		// Datagram packet for receiving UDP messages
		// Listening Thread
		
		while(dgramSocket != null && !dgramSocket.isClosed()){
		
			byte[] buffer = new byte[256];

			DatagramPacket inPacket = new DatagramPacket(buffer, buffer.length);
			// We wait until we get a message
			try {
				dgramSocket.receive(inPacket);
			} catch (Exception e) {
				e.printStackTrace();
				continue;
			}
			
			// Get the data of the response
			buffer = inPacket.getData();
			
			// Convert the data to a string
			String receiveMsg = new String(buffer);

			String[] tabMsg = receiveMsg.split(":");

			// case pseudo validation request
			if(tabMsg.length == 3){  // [sender IP]:[sender UDP port]:info
				
				// ****************** Answer with our own identity  ******************
				// tabIP[0] contains "/" and tabIP[1] actual ip address
				
				InetAddress itsIP = null;
				try {
					itsIP = InetAddress.getByName( tabMsg[0].split("/")[1] );
				} catch (UnknownHostException e1) {
					e1.printStackTrace();
				}
				int senderUDPport;
				try {
					senderUDPport = Integer.parseInt(tabMsg[1] );
				} catch (NumberFormatException e) {
					e.printStackTrace();
					continue;
				}
				
				String toSend = controller.myUser.getAddIP().toString()+":"+controller.myUser.getPortTCP() +":"+ controller.myUser.getPseudo()+":test";
				
				DatagramPacket outPacket = new DatagramPacket( toSend.getBytes(), toSend.getBytes().length, itsIP, senderUDPport);
				try {
					dgramSocket.send(outPacket);
				} catch (IOException e) {
					e.printStackTrace();
				}
				// **************************************************************
				
			}else if(tabMsg.length > 3){ // [sender IP]:[sender TCP port]:[sender Pseudo]:[indication]
				
				
				// update list of active users
				// tabMsg[0] = ip
				// tabMsg[1] = port
				// tabMsg[2] = pseudo
				try {
					controller.myUser.addRemoteUser(InetAddress.getByName( tabMsg[0].split("/")[1]), Integer.parseInt(tabMsg[1]), tabMsg[2]);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (UnknownHostException e) {
					e.printStackTrace();
				}
				
				// Rafraichir la liste d'user
				if(controller.interfaceRunning){ // verify if interface don't close
					controller.view.updateActiveUsers();
				}
			}
		}
		
	}
	
	public void close(){
		if (dgramSocket != null) dgramSocket.close();
		System.out.println("End of listing thread UDP (" + controller.myUser.getPseudo() +")");
		
		try {
			interrupt();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
