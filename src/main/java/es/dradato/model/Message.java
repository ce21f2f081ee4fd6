/*
 * Holds one conversation line and renders it. The type picks the adapter layout and how sender and
 * text are combined, while a colour and icon set after construction change the output.
 * getFormattedText reads font size and theme from Preferences and runs the text through
 * TextFormatter's emoticon and hashtag passes. It then prefixes a bold, coloured sender for chat
 * lines and adds an inline icon when one is set. getNickColor hashes the nick into the theme's
 * palette.
 */
package es.dradato.model;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import es.dradato.preferences.Preferences;
import es.dradato.ui.TextFormatter;
import es.dradato.util.ThemeHelper;

/**
 * One line of a conversation. Types: 0 = chat line (sender, text, sender's login), 1 = info line,
 * 2 = join line (text = nick, target = login), 3 = notice or action line "nick: text",
 * 4 = query request with accept and deny buttons (sender = who asks).
 */
public class Message {
	/**
	 * These are adapter view types, not message types: REQUEST is 1, although an info line's type
	 * is also 1.
	 */
	private static final int MESSAGE = 0;
	private static final int REQUEST = 1;

	private final String sender;
	private final String text;
	private final String target;
	private final int type;
	/**
	 * 0 = no colour of its own.
	 */
	private int color = 0;
	/**
	 * 0 = no icon.
	 */
	private int icon = 0;

	public Message(String sender, String text, String target, int type) {
		this.sender = sender;
		this.text = text;
		this.target = target;
		this.type = type;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	public String getSender() {
		return sender;
	}

	public String getText() {
		return text;
	}

	public String getTarget() {
		return target;
	}

	public int getType() {
		return type;
	}

	/**
	 * The message adapter's view type: REQUEST for a query request, MESSAGE for the rest.
	 */
	public int getViewType() {
		return type == 4 ? REQUEST : MESSAGE;
	}

	/**
	 * Colour of the sender's name: its own colour if it has one, else one from the theme's nick
	 * palette, picked by the nick so a user keeps the same colour.
	 */
	public int getNickColor(boolean darkTheme) {
		if (color != 0) {
			return color;
		}
		int[] palette = ThemeHelper.getPaletteTwo(darkTheme);
		// Lowercasing gives "Ana" and "ana" the same colour, and String.valueOf turns a null
		// sender into "null". The hash may be negative, so % can be negative and abs brings the
		// index into range. For example, a hash of -7 with 5 colours gives -7 % 5 = -2, then index
		// 2.
		return palette[Math.abs(String.valueOf(sender).toLowerCase().hashCode() % palette.length)];
	}

	/**
	 * The line as shown in the chat: the icon, then for a chat line the sender in bold and colour
	 * followed by the text, else the text in the message's colour. Emoticon shortcuts become emoji
	 * and hashtags are bold, as in the tab titles.
	 */
	public CharSequence getFormattedText(Activity activity) {
		Preferences settings = new Preferences(activity);
		// Emoticons are replaced first because replaceEmoticons takes a plain String and returns
		// no spans. Bolding hashtags before it would lose the bold. Null text becomes "".
		SpannableString body = TextFormatter.boldHashtags(TextFormatter.replaceEmoticons(text == null ? "" : text));
		CharSequence line;
		if (type == 0) {
			// A null sender would show as "null:" here, since the concatenation happens before
			// colorBold.
			line = TextUtils.concat(TextFormatter.colorBold(sender + ":", getNickColor(settings.isDarkTheme())), " ", body);
		} else {
			// The colour span covers the whole body; a colour of 0 keeps the default text colour.
			if (color != 0 && body.length() > 0) {
				body.setSpan(new ForegroundColorSpan(color), 0, body.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			line = body;
		}
		if (icon != 0) {
			Drawable drawable = ContextCompat.getDrawable(activity, icon);
			if (drawable != null) {
				// Sized like the message text, which the adapter sets to 80% of the font size.
				int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, settings.getFontSize() * 0.8f, activity.getResources().getDisplayMetrics());
				// Square bounds: with a font size of 20, each side is 16sp, converted to pixels by
				// the display density.
				drawable.setBounds(0, 0, size, size);
				// The ImageSpan covers only the first of the two spaces, so the second stays as a
				// gap between the icon and the text.
				SpannableString iconText = new SpannableString("  ");
				iconText.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				line = TextUtils.concat(iconText, line);
			}
		}
		return line;
	}
}
