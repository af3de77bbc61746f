/*
 * A peer user that adds nothing to User except a toString printing addIP directly.
 */
package model;

import java.net.InetAddress;

public class RemoteUser extends User{
	
	public RemoteUser(String pseudo, InetAddress addIP, int portTCP) {
		super(pseudo, addIP, portTCP);
	}
	
	public String toString() {
		return "RemoteUser [pseudo=" + pseudo + ", addIP=" + addIP + ", portTCP="
				+ portTCP + ", IPcode="+IPcode+"]";
	}
	
}
