/*
 * Base for chat messages: stores an author and a date string, either stamped with the current
 * local time as yyyy/MM/dd HH:mm:ss or supplied by the caller, and leaves the payload to
 * subclasses through getMessage.
 */
package model;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class Message {
	private String date;
	private User autor;
	
	public Message(User autor) {
		this.autor = autor;
		
		DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		this.date = dateFormat.format(new Date());
	}
	
	public Message(User autor, String date) {
		this.autor = autor;
		
		this.date = date;
	}
	
	public String getDate(){
		return date;
	}
	
	public User getAutor() {
		return autor;
	}
	
	public void setAutor(User autor) {
		this.autor = autor;
	}
	
	public void setDate(String date) {
		this.date = date;
	}
	
	public abstract Object getMessage();
	
}
