/*
 * Holds a pseudo, an IP address and a TCP port, and defines identity by address and port only, so
 * the pseudo can change without affecting equals or hashCode.
 */
package model;

import java.net.InetAddress;

public abstract class User {
	protected String pseudo;
	protected InetAddress addIP;
	protected int portTCP;
	protected int IPcode;
	
	public User(String pseudo, InetAddress addIP, int portTCP) {
		this.pseudo = pseudo;
		this.addIP = addIP;
		this.portTCP = portTCP;
		// IPcode is computed once here; later setAddIP or setPortTCP calls do not refresh it, so
		// it can drift from hashCode.
		this.IPcode = this.hashCode();
	}

	public int getIPcode(){
		return this.IPcode;
	}
	
	public String getPseudo() {
		return pseudo;
	}
	
	public InetAddress getAddIP() {
		return addIP;
	}

	public int getPortTCP() {
		return portTCP;
	}

	public void setPseudo(String pseudo) {
		this.pseudo = pseudo;
	}

	public void setAddIP(InetAddress addIP) {
		this.addIP = addIP;
	}
	
	public void setPortTCP(int portTCP) {
		this.portTCP = portTCP;
	}

	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// addIP must be non-null here, including during construction, since getHostAddress is
		// called on it unconditionally.
		String ip = addIP.getHostAddress();
		result = prime * result + ((ip == null) ? 0 : ip.hashCode());
		result = prime * result + portTCP;
		return result;
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		User other = (User) obj;
		if (addIP == null) {
			if (other.addIP != null)
				return false;
		} else if (!addIP.equals(other.addIP))
			return false;
		if (portTCP != other.portTCP)
			return false;
		return true;
	}

	public String toString() {
		return "User [pseudo=" + pseudo + ", addIP=" + addIP.getHostAddress() + ", portTCP="
				+ portTCP + ", IPcode="+IPcode+"]";
	}
	
}
