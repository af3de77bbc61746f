/*
 * Text message whose payload is a string returned by getMessage; the date comes from Message's two
 * constructors.
 */
package model;

public class Msg_Text extends Message {
	private String text;
	
	public Msg_Text(User autor, String text){
		super(autor);
		
		this.text = text;
	}
	
	public Msg_Text(User autor, String date, String text){
		super(autor, date);
		
		this.text = text;
	}

	@Override
	public String getMessage() {
		return text;
	}
	
}
