package controller;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.JOptionPane;

import model.Chat;
import model.LocalUser;
import model.Message;
import model.Msg_Text;
import model.RemoteUser;

import view.Interface;

public class Controller {
	
	// ********************* Variables keep remotePortListening *********************
	// All users run on the same IP, so each one is reached through its own UDP listening port.
	final int NB_SECOND_WAITING_RESPONSE_BROADCAST = 1; // waiting time for broadcast responses, in seconds

	static final int portUDPlistening_remoteUsr1 = 31001;
	static final int portUDPlistening_remoteUsr2 = 31002;
	static final int portUDPlistening_remoteUsr3 = 31003;
	static final int portUDPlistening_local 	 = 31004;
	
	static final int[] tabBroadcast = {portUDPlistening_remoteUsr1, portUDPlistening_remoteUsr2, portUDPlistening_remoteUsr3, portUDPlistening_local};
	// ******************************************************************************

	public volatile Boolean interfaceRunning = false;
	
	////
	//Var MVC (M = myUser(localUser) et List of remoteUser)
	////
	protected LocalUser myUser;
	protected Interface  view;
	
	private TListeningUDP udp_connect_thread; // udp used between clients -> "controller"
	private TListeningTCPConnection tcp_connect_thread; // tcp used for chat -> "controller"

	private Historique histoire;
	
	protected Chat activeChat; // chat -> userr
	
	/**
	 * Constructor for Controller.
	 
	 * @param portUDPsend
	 * @param portUDPlistening
	 */
	private Controller(int portUDPsend, int portUDPlistening, int portTCP, Historique histoire) throws IOException{
		
		this.histoire = histoire;
		
		InetAddress addIP = null;  // Address of this computer
		try {
			addIP = InetAddress.getLocalHost();
		} catch (UnknownHostException e) {
			JOptionPane.showMessageDialog(null,"Could not find local address!");
		}
		
		myUser = new LocalUser("Unknown", addIP, portUDPsend, portUDPlistening, portTCP);
		try {
			myUser.setPseudo(initPseudo());
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		udp_connect_thread = new TListeningUDP("UDP Listening thread", this);
		udp_connect_thread.start();
		
		tcp_connect_thread = new TListeningTCPConnection("TCP main Listening thread", this);
		tcp_connect_thread.start();
		
		notify_remote_users();
		
		interfaceRunning = true;
		view = Interface.createAndShowGUI(this);
		
		
	}
	
	/**
	 * Constructor for Controller.
	 
	 * @param portUDPsend
	 * @param portUDPlistening
	 * @param pseudo
	 */
	private Controller(int portUDPsend, int portUDPlistening, int portTCP, String pseudo, Historique histoire) throws IOException{
		
		this.histoire = histoire;
		
		InetAddress addIP = null;  // Address of this computer
		try {
			addIP = InetAddress.getLocalHost();
		} catch (UnknownHostException e) {
			JOptionPane.showMessageDialog(null,"Could not find local address!");
		}

		myUser = new LocalUser(pseudo, addIP, portUDPsend, portUDPlistening, portTCP);
						
		try {
			if(validatePseudo(pseudo)){
				
				udp_connect_thread = new TListeningUDP("UDP Listening thread", this );
				udp_connect_thread.start();
				
				tcp_connect_thread = new TListeningTCPConnection("TCP main Listening thread", this);
				tcp_connect_thread.start();
			
				notify_remote_users(); // inform others users he is active
				
				interfaceRunning = true;
				view = Interface.createAndShowGUI(this);
				
			}else{
				System.out.println("Unavailable " + pseudo);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	public LocalUser getMyUser() {
		return myUser;
	}

	public Interface getview() {
		return view;
	}

	public TListeningUDP getUdp_connect_thread() {
		return udp_connect_thread;
	}

	public TListeningTCPConnection getTcp_connect_thread() {
		return tcp_connect_thread;
	}

	public Historique getHistory() {
		return histoire;
	}

	public void setMyUser(LocalUser myUser) {
		this.myUser = myUser;
	}

	public void setview(Interface view) {
		this.view = view;
	}

	public void setUdp_connect_thread(TListeningUDP udp_connect_thread) {
		this.udp_connect_thread = udp_connect_thread;
	}

	public void setTcp_connect_thread(TListeningTCPConnection tcp_connect_thread) {
		this.tcp_connect_thread = tcp_connect_thread;
	}

	public void setHistory(Historique histoire) {
		this.histoire = histoire;
	}

	/**
	 * Method for asking a nickname until an available one is entered
	 * @return the nickname which is avaible
	 * @throws IOException
	 */
	public String initPseudo()throws IOException{
		String tmpPseudo;
		// Chose your own pseudo. And verify if Pseudo is unique
		tmpPseudo = JOptionPane.showInputDialog(null,"Enter nickname:");
		
		while(tmpPseudo == null || !validatePseudo(tmpPseudo)){
			// Username chosen is unavailable
	
			// Update
			tmpPseudo = JOptionPane.showInputDialog(null,"Enter another nickname:");
			
		}
		JOptionPane.showMessageDialog(null, "Your nickname : "+tmpPseudo+" is valid !");
		return tmpPseudo;
	}
	/**
	 * Method for change the nickname which is avaible
	 */
	public void changePseudo() throws IOException{
		String tmpPseudo;
		String oldPseudo;
		oldPseudo = myUser.getPseudo();
		
		// Chose your new pseudo. And verify if Pseudo is unique
		tmpPseudo =  view.ChangePseudotextField.getText();
		if(validatePseudo(tmpPseudo) && !tmpPseudo.equals(oldPseudo)){
			// Username chosen is available
			myUser.setPseudo(tmpPseudo);
			JOptionPane.showMessageDialog(null, "Your new nickname : "+tmpPseudo+" is valid !");
			notify_remote_users(); // inform others users he is active
		}else{
			view.Pseudolabel.setText("Already exists, enter another nickname. Your current username is: " + oldPseudo);
		}
	}
	/**
	 * Method for check the nickname which is avaible
	 * @return  true if the nickname is avaible else false
	 * @param tmpPseudo
	 */
	public Boolean validatePseudo(String tmpPseudo) throws IOException{
		
		Boolean valid = true;
		
		DatagramSocket dgramSocket = new DatagramSocket(myUser.getPortUDPsend(), myUser.getAddIP());
		
		String toSend = myUser.getAddIP().getHostAddress()+":"+myUser.getPortUDPsend()+":info";
		
		broadcast(dgramSocket, toSend);
		
		byte[] buffer = new byte[256];

		String response = null;
		String[] tabresponse = new String[4]; 

		dgramSocket.setSoTimeout(1000);
		
		int nbReponse = 0;
		
		System.out.println("("+myUser.getPseudo()+")"+" Waiting for pseudo validation ...");
		
		Date oldDate = new Date();
		Date newDate = new Date();
		// 1s pour attendre toutes les réponses
		while( newDate.getTime() - oldDate.getTime() < NB_SECOND_WAITING_RESPONSE_BROADCAST*1000 && valid){
			// Listen to all UDP messages 
			nbReponse++;
			DatagramPacket inPacket = new DatagramPacket(buffer, buffer.length);

			Boolean arecu = true;
			try {
				dgramSocket.receive(inPacket);
			} catch (Exception e) {
				// temps trop long pour recevoir une reponse
				arecu = false;
			}
			
			buffer = inPacket.getData();
			response = new String(buffer); 
			
			if(arecu){
				
				// [sender IP]:[sender TCP port]:[sender Pseudo]:test
				tabresponse = response.split(":");

				myUser.addRemoteUser(InetAddress.getByName(tabresponse[0]), Integer.parseInt(tabresponse[1]), tabresponse[2]);
				
				// est ce que le nouveau pseudo correspond à un pseudo d'user actif ?
				valid = tmpPseudo.compareTo(tabresponse[2]) != 0;
			}
			
			newDate = new Date();
		} 
		
		dgramSocket.close();

		if(!valid){
			JOptionPane.showMessageDialog(null, "Nickname : "+tmpPseudo+" is taken !");
		}
		return valid;
		
	}

	/**
	 * Method for sending a message to the UDP listening ports of the other users
	 * @param dgramSocket
	 * @param toSend
	 */
	public void broadcast(DatagramSocket dgramSocket, String toSend)throws IOException{
		
		InetAddress broadcastIP = InetAddress.getLocalHost(); // can't be 255.255... since all are on the same IP
		DatagramPacket outPacket = null;
		int tabBroadcastSize = tabBroadcast.length;
		for(int i=0; i<tabBroadcastSize; i++){
			
			// will not send to itself
			if(tabBroadcast[i] != myUser.getPortUDPlistening()){
				outPacket = new DatagramPacket( toSend.getBytes(), toSend.getBytes().length, broadcastIP, tabBroadcast[i]);
				dgramSocket.send(outPacket);
			}
		}
	}
	/**
	 * Method for notify others user there is one user avaible
	 */
	public void notify_remote_users()throws IOException{
		DatagramSocket dgramSocket = null;
		try {
			dgramSocket = new DatagramSocket(myUser.getPortUDPsend(), myUser.getAddIP());
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		
		String toSend = myUser.getAddIP().getHostAddress()+":"+myUser.getPortTCP()+":"+myUser.getPseudo()+":notify";
		
		broadcast(dgramSocket, toSend);
		
		dgramSocket.close();
	}
	
	/**
	 * Opens a chat session with a remote user and loads its history.
	 * @param rm
	 */
	public Chat openSession(RemoteUser rm){
		
		Chat c = myUser.addChats(rm);
		Socket link = null;
		
		try {
			System.out.println("("+myUser.getPseudo()+")"+" Connecting to "+c.getRemoteUser().getPortTCP()+" of "+c.getRemoteUser().getPseudo());
			link = new Socket(c.getRemoteUser().getAddIP(), c.getRemoteUser().getPortTCP());
			c.setSocket( link);
			// inform TCP connection port 
			sendInfoProcess(Integer.toString(myUser.getPortTCP()), c);
		} catch (IOException e) {
			System.out.println("Error linking to TCP server of "+ c.getRemoteUser().getPortTCP());
			c.setSocket(new Socket()); // unconnected: sending on it fails with an IOException, closing it works
		}
		
		try {
			try {
				c.addListMessage(getHistory().retrieveMessage(getMyUser(),c.getRemoteUser()));
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		} catch (SQLException e) {
			System.out.println("souci avec le retrieveMsgSQL");
			e.printStackTrace();
		}
		
		return c;
	}
	/**
	 * Method for send demande to open a session
	 * @return string to present
	 * @param index
	 */
	public String askOpenSession(int index){

		String history = "";
		
		RemoteUser rm = myUser.getRemoteUsersList().get(index); 
		
		Chat c;
		if(myUser.getChatIndexOf(rm) != -1){
			c = myUser.getChats().get(myUser.getChatIndexOf(rm)); // recup chat associé
			JOptionPane.showMessageDialog(null,"Active session with "+ c.getRemoteUser().getPseudo()+" loading history");

		}else{
			c = openSession(rm);
			JOptionPane.showMessageDialog(null,"New session with "+ rm.getPseudo());
		}
		int nbMessage = c.getMessages().size();
		for (int i= 0; i<nbMessage; i++){
			history += "\n("+c.getMessages().get(i).getDate()+")\n" + c.getMessages().get(i).getAutor().getPseudo() +" : "+ c.getMessages().get(i).getMessage();
		}
		activeChat = c;
		
		return history;
		
	}
	
	/**
	 * Method for disconnect a session
	 */
	public void askCloseSession(){
		closeSession(activeChat);
		activeChat = null;
	}
	/**
	 * Method for disconnect a target session
	 */
	public void closeSession(Chat c){
		sendInfoProcess("end", c);
		JOptionPane.showMessageDialog(null,"Close session with "+ c.getRemoteUser().getPseudo());
		myUser.closeChat(c);
	}
	/**
	 * Method for send a text message in the active session
	 */
	public void askToSend(String textMessage){
		sendMessage(new Msg_Text(myUser, textMessage), activeChat);
	}
	/**
	 * Method for send the message
	 * @param msg 
	 * @param c 
	 */
	public void sendMessage(Message msg, Chat c){

		PrintWriter out = null;

		try {
		out = new PrintWriter(c.getUserSocket().getOutputStream(), true);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		
		c.addMessage(msg); // local storage
		String message = (String) msg.getMessage();
		 
		DateFormat dateFormat = new SimpleDateFormat("yyyy MM dd HH mm ss");
		Date date = new Date();
		 
		getHistory().saveMessage(getMyUser(),c.getRemoteUser(),message,dateFormat.format(date));
		
		out.println(message);
		
	}
	/**
	 * Method for send the serviceinformation
	 */
	public void sendInfoProcess(String msg, Chat c){

		PrintWriter out = null;
		
		try {
			out = new PrintWriter(c.getUserSocket().getOutputStream(), true);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		out.println(msg);
		
	}
	/**
	 * Method for get the nicknames of the active remote users
	 */
	public String[] askUpdateActiveUsers(){  

		String[] pseudotab = new String[myUser.getRemoteUsersList().size()];
		int size = myUser.getRemoteUsersList().size();
		for(int i=0;i<size;i++){
			pseudotab[i] = myUser.getRemoteUsersList().get(i).getPseudo();
		}
		return pseudotab;

	}
	
	/**
	 * Closes the threads and marks the interface as stopped
	 */
	public void askForClose(){
		close();
		interfaceRunning = false;
	}
	
	/**
	 * close threads
	 */
	public void close(){
		if (interfaceRunning){
			myUser.closeAllChat();
			
			tcp_connect_thread.close();
			udp_connect_thread.close();
		}
	}
	
	public static void main(String[] args) throws IOException, InterruptedException {
		Controller ctr;
		System.out.println("start program");
		
		Historique histoire = new Historique();
		ArrayList<Controller> lstCtr = new ArrayList<Controller>();

		if(args.length == 3){
			// ports given: UDP send, UDP listening (one of tabBroadcast), TCP; the nickname is asked
			ctr = new Controller(Integer.parseInt(args[0]),Integer.parseInt(args[1]),Integer.parseInt(args[2]),histoire);
		}else{
			ctr = new Controller(31012,portUDPlistening_remoteUsr2,31022,"Leonie",histoire);
		}
		
		lstCtr.add(ctr);
		
		Boolean running = isRunning(lstCtr);
		// end when no window left
		while(running){
			running = isRunning(lstCtr);
		}
		
		System.out.println("Fin de la boucle");
		
		// make sure there is no threads left
		closeThreads(lstCtr);
		
		System.out.println("end program");
		JOptionPane.showMessageDialog(null,"END");
	}
	
	/**
	 * return true if any interface is running
	 * @param lstCtr
	 * @return
	 */
	static boolean isRunning(ArrayList<Controller> lstCtr){
		boolean isRunning = false;
		for (Controller ctr : lstCtr){
			isRunning = isRunning | ctr.interfaceRunning;
		}
		return isRunning;
	}
	
	/**
	 * close all threads of all controllers
	 */
	static void closeThreads(ArrayList<Controller> lstCtr){
		for (Controller ctr : lstCtr){
			ctr.close();
		}
	}
	
}
