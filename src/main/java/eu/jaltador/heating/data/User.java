/*
 * Serializable record of an account, holding a numeric id, email, first and last name and a tag
 * string, with two fully qualified tag constants for a loaded and a saved user.
 */
package eu.jaltador.heating.data;

import java.io.Serializable;
import java.util.ArrayList;

public class User implements Serializable {

	private static final long serialVersionUID = -7241120372408448825L;

	/**
	 * User loaded tag
	 */
	public static final String TAG_USER_LOADED = "eu.jaltador.heating.TAG_USER_LOADED";

	/**
	 * User saved tag
	 */
	public static final String TAG_USER_SAVED = "eu.jaltador.heating.TAG_USER_SAVED";

	private int id;
	/**
	 * No method here assigns controllers, so it stays null unless filled from outside; toString
	 * prints it under the label admins_controllers.
	 */
	private ArrayList<Controller> controllers;
	private String email;
	private String firstname;
	private String lastname;
	private String tag;
    private boolean notificationEnabled;
	
	/**
	 * Leaves id at 0 and every reference field null, for callers that fill the object through
	 * setters.
	 */
	public User() {
		
	}
	
	public User(int id, String email, String firstname, String lastname) {
		this.id = id;
		this.email = email;
		this.firstname = firstname;
		this.lastname = lastname;
	}
	
	public int getId() {
		return id;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public void setEmail(String email) {
		this.email = email;
	}
	
	public String getEmail() {
		return email;
	}
	
	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}
	
	public String getFirstname() {
		return firstname;
	}
	
	public void setLastname(String lastName) {
		lastname = lastName;
	}
	
	public String getLastname() {
		return lastname;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getTag() {
		return tag;
	}

	/**
	 * Omits notificationEnabled.
	 */
	@Override
	public String toString() {
		return "User{" +
				"id=" + id +
				", admins_controllers=" + controllers +
				", email='" + email + '\'' +
				", firstname='" + firstname + '\'' +
				", lastname='" + lastname + '\'' +
				", tag='" + tag + '\'' +
				'}';
	}
}
