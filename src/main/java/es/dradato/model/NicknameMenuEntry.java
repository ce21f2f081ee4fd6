/*
 * Plain holder for one nickname menu row; all three fields are set only by the constructor and
 * read back unchanged.
 */
package es.dradato.model;

/**
 * One entry of the nickname menu: its title, its icon resource and the id that tells the action.
 */
public class NicknameMenuEntry {
	private String title;
	private int iconRes;
	private int id;

	public NicknameMenuEntry(String title, int iconRes, int id) {
		this.title = title;
		this.iconRes = iconRes;
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public int getIconRes() {
		return iconRes;
	}

	public int getId() {
		return id;
	}
}
