package es.dradato.emoji.listeners;

import com.vanniktech.emoji.EmojiImageView;
import com.vanniktech.emoji.emoji.Emoji;

/**
 * Long-press counterpart of EmojiClickListener, with the same two arguments.
 */
public interface EmojiLongClickListener {

	/**
	 * Gets called wehn a valid long click on an emoji occours
	 * @param v
	 * @param emoji
	 */
	void onEmojiLongClick(EmojiImageView v, Emoji emoji);
	
}
