package controller;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class TListeningUDP extends Thread {
	protected Controller controller;
	private DatagramSocket dgramSocket = null;

	public TListeningUDP(String name, Controller controller) {
		this.controller = controller;
		// On ouvre la socket UDP en réception sur le port choisi
		try {
			dgramSocket = new DatagramSocket(controller.myUser.getPortUDPlistening(),controller.myUser.getAddIP());
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	public void run() {	
		
		while(dgramSocket != null && !dgramSocket.isClosed()){
			//Réservation du fragment mémoire permettant de loger le contenu des datagrammes reçus
			byte[] buffer = new byte[256];
			DatagramPacket inPacket = new DatagramPacket(buffer, buffer.length);
			
			// Fonction bloquante d'attente de réception de datagramme
			try {
				dgramSocket.receive(inPacket);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			//Extraction du message
			buffer = inPacket.getData();
			String receiveMsg = new String(buffer);		
			String[] tabMsg = receiveMsg.split(":");
			
			//Traitement du message
			if(tabMsg.length == 3){
				//La personne se présente en m'envoyant son IP, son NUMERO DE PORT UDP, son PSEUDO
				InetAddress itsIP = null;
				try {
					itsIP = InetAddress.getByName(tabMsg[0]);
				} catch (UnknownHostException e1) {
					e1.printStackTrace();
				}
				int senderUDPport = -1;
				try {
					senderUDPport = Integer.parseInt(tabMsg[1]);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				
				if(itsIP != null && senderUDPport >= 0 && senderUDPport <= 0xFFFF){
					//(la personne m'a envoyer UDPresponse) on lui repond donc mon NUMERO DE PORT TCP
					String toSend = controller.myUser.getAddIP().getHostAddress()+":"+
							controller.myUser.getPortTCP()+":" +
							controller.myUser.getPseudo()+":test";
					DatagramPacket outPacket = new DatagramPacket(toSend.getBytes(), toSend.getBytes().length,
							itsIP, senderUDPport);	
					try {
						dgramSocket.send(outPacket);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			
			}else if(tabMsg.length > 3){
				//Un serveur autre que le mien me répond
				
				//Ajout de la nouvelle IP
				try {
					controller.myUser.addRemoteUser(InetAddress.getByName(tabMsg[0]), Integer.parseInt(tabMsg[1]), tabMsg[2]);
				} catch (NumberFormatException e) {						
					e.printStackTrace();
				} catch (UnknownHostException e) {
					e.printStackTrace();
				}
				
				//Notification
				if(controller.interfaceRunning){
					controller.view.updateActiveUsers();
				}
			}
		}		
	}


	public void close() {
		if (dgramSocket != null) dgramSocket.close();
		System.out.println("End of listing thread UDP ("+controller.myUser.getPseudo()+")");
		try { this.interrupt();} catch (Exception e) { e.printStackTrace();}
	}

}
