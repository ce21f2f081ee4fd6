/*
 * Pairs the host code a block is stored under with the username; neither field changes after
 * construction.
 */
package es.dradato.model;

/**
 * One blocked user: the id (host code) it is stored under and the username.
 */
public class UserBlock {
	private String id;
	private String username;

	public UserBlock(String id, String username) {
		this.id = id;
		this.username = username;
	}

	public String getId() {
		return id;
	}

	public String getUsername() {
		return username;
	}
}
