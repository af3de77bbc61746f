package controller;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import model.LocalUser;
import model.Message;
import model.Msg_Text;
import model.RemoteUser;
import model.User;

public class Historique {
	
	/**
	 * Method to save a chat-message to the database
	 * 
	 * @param usr is the author of the message
	 * @param rmusr is the receiver of the message
	 * @param input is the message itself
	 * @param date is the date when the message is sent/ received
	 */
	public void saveMessage(User usr, RemoteUser rmusr, String input, String date){
		Connection con = null; Statement stat = null;
		
		try {
			Class.forName("java.sql.Driver");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		try {
			con = DriverManager.getConnection(System.getProperty("db.url", "jdbc:mysql://db-server.example:3306"),System.getProperty("db.user", "DB_USER"),System.getProperty("db.password", "DB_PASSWORD"));

		} catch (SQLException e1) {
			e1.printStackTrace();
			return;
		}	
		try {
			stat = con.createStatement();
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		try {
			stat.executeUpdate("USE tp_servlet_003");
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		PreparedStatement insert = null;
		try {
						insert = con.prepareStatement("INSERT INTO chat VALUES (?,?,?,?)");
						insert.setString(1, String.valueOf(usr.getIPcode()));
						insert.setString(2, String.valueOf(rmusr.getIPcode()));
						insert.setString(3, input);
						insert.setString(4, date);
						insert.executeUpdate();
					} catch (SQLException e) {
						System.out.println("insertion pas établie");
						e.printStackTrace();
					}
				
					//Fermeture
					try {
						if (insert != null) {
							insert.close();
						}
					} catch (SQLException e) {
						e.printStackTrace();
					}
					try {
						stat.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
					try {
						con.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}	
				}
	
	/**
	 * Method to retrive old messages (from the database) from 2 users
	 * 
	 * @param usr is one of the chat owners
	 * @param rmusr is the other chat owner
	 * @return the entire chat
	 * (method is called in controller.openSession())
	 */
	public ArrayList<Message> retrieveMessage(LocalUser usr, RemoteUser rmusr) throws SQLException,ClassNotFoundException{

		ArrayList<Message> messages = new ArrayList<Message>(); 
		
		Class.forName("java.sql.Driver");
		Connection con = DriverManager.getConnection(System.getProperty("db.url", "jdbc:mysql://db-server.example:3306"),System.getProperty("db.user", "DB_USER"),System.getProperty("db.password", "DB_PASSWORD"));
		Statement stat = con.createStatement();
			
		stat.executeUpdate("USE tp_servlet_003");
		String query = "SELECT user_IPcode1 ,Message, temps FROM chat WHERE (user_IPcode1=" 
						+ usr.getIPcode()+" AND user_IPcode2=" + rmusr.getIPcode() +") " +
						"OR (user_IPcode1=" + rmusr.getIPcode()+ " " +
								"AND user_IPcode2="+ usr.getIPcode()+") " +
										"ORDER BY temps;";
		ResultSet resultQueryRS = stat.executeQuery(query);
		
		boolean encore=resultQueryRS.next();
		String message;int autorIPcode;
		String strDate;
		while (encore) {
			//récupération des données
			autorIPcode = resultQueryRS.getInt(1);
			message= resultQueryRS.getString(2);
			strDate = resultQueryRS.getString(3);
			//création de l'historique
			if (usr.getIPcode()==autorIPcode)
			{
				messages.add(new Msg_Text(usr, strDate,message));
			}
			else
			{
				messages.add(new Msg_Text(rmusr, strDate,message));
			}
			encore=resultQueryRS.next();
		}
		stat.close(); // also closes its result set
		con.close();
		return messages;
	}
}
