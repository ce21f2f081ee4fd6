/*
 * Describes one chat user by mode prefixes, nick, host and rank, and can be passed in a Parcel.
 * Identity is the lowercased nick: equals and hashCode ignore prefixes, host and rank, so "Bob"
 * and "bob" count as the same user in sets and maps.
 */
package es.dradato.core;

import android.os.Parcel;
import android.os.Parcelable;

public class ChatsiUser implements Parcelable {
	private String prefixes;
	private String nick;
	private String lowerNick;
	private String host;
	private int rank;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeString(prefixes);
		dest.writeString(nick);
		dest.writeString(lowerNick);
		dest.writeString(host);
		dest.writeInt(rank);
	}

	public static final Parcelable.Creator<ChatsiUser> CREATOR = new Parcelable.Creator<ChatsiUser>() {
		@Override
		public ChatsiUser createFromParcel(final Parcel in) {
			return new ChatsiUser(in);
		}

		@Override
		public ChatsiUser[] newArray(final int size) {
			return new ChatsiUser[size];
		}
	};

	/**
	 * Reads the fields in exactly the order writeToParcel writes them; changing one side requires
	 * the same change on the other.
	 */
	private ChatsiUser(final Parcel parcel) {
		prefixes = parcel.readString();
		nick = parcel.readString();
		lowerNick = parcel.readString();
		host = parcel.readString();
		rank = parcel.readInt();
	}

	public ChatsiUser(final String prefix, final String nick, final String host, final int rank) {
		prefixes = prefix;
		this.nick = nick;
		// nick must not be null, since it is lowercased here.
		lowerNick = nick.toLowerCase();
		this.host = host;
		this.rank = rank;
	}

	public String getHost() {
		return host;
	}

	public String getNick() {
		return nick;
	}

	public String getPrefixes() {
		return prefixes;
	}

	public int getRank() {
		return rank;
	}

	/**
	 * prefixes must not be null; an '@' or '+' anywhere in it counts.
	 */
	public boolean isOperator() {
		return prefixes.indexOf('@') >= 0;
	}

	public boolean isVoiced() {
		return prefixes.indexOf('+') >= 0;
	}

	@Override
	public boolean equals(final Object o) {
		if (o instanceof ChatsiUser)
			return ((ChatsiUser) o).lowerNick.equals(lowerNick);

		return false;
	}

	@Override
	public int hashCode() {
		return lowerNick.hashCode();
	}

	@Override
	public String toString() {
		// For example, prefixes "@" and nick "bob" give "@bob".
		return getPrefixes() + getNick();
	}
}
