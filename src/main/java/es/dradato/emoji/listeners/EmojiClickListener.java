package es.dradato.emoji.listeners;

import com.vanniktech.emoji.EmojiImageView;
import com.vanniktech.emoji.emoji.Emoji;

/**
 * Receives the tapped emoji together with the image view that showed it.
 */
public interface EmojiClickListener {

	/**
	 * Gets called wehn a valid click on an emoji occours
	 * @param v
	 * @param emoji 
	 */
	void onEmojiClick(EmojiImageView v, Emoji emoji);
	
}
