package es.dradato.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import es.dradato.R;
import es.dradato.core.IrcCommandListener;
import es.dradato.core.ServiceBinder;
import es.dradato.model.Conversation;
import es.dradato.preferences.Preferences;
import es.dradato.ui.ToastHelper;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers for the chat input and for message rows: nick completion, the link of a message, and
 * copying text to the clipboard.
 */
public class MessageSender {
    private static final String LINK_PATTERN = "(?:^|[\\W])((ht|f)tp(s?):\\/\\/|www\\.)" +
            "(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*" +
            "[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)";

    private final Activity activity;

    public MessageSender(Activity activity) {
        this.activity = activity;
    }

    /**
     * Completes the word before the cursor with the nick of a member of the tab (the peer in a
     * private tab). One match is inserted as a mention; several go to the activity's onNames, whose
     * list replaces the selected word with the chosen nick.
     */
    public void completeNick(EditText input, Conversation tab, ServiceBinder binder) {
        if (tab == null || input.getText() == null)
            return;
        String[] names;
        if (tab.getType() == 1) {
            names = binder.getService().getSession().getUserNames(tab.getName());
        } else if (tab.getType() == 2) {
            names = new String[]{tab.getName()};
        } else
            return;
        if (names == null)
            return;
        String text = input.getText().toString();
        int end = input.getSelectionEnd() < 0 ? text.length() : input.getSelectionEnd();
        int start = text.lastIndexOf(' ', end - 1) + 1;
        String partial = text.substring(start, end);
        if (partial.startsWith("#"))
            partial = partial.substring(1);
        partial = partial.toLowerCase();
        ArrayList<String> matches = new ArrayList<>();
        for (String name : names) {
            if (TextHelper.stripMentionPrefix(name).toLowerCase().startsWith(partial))
                matches.add(name);
        }
        if (matches.isEmpty()) {
            new ToastHelper(activity, activity.getResources().getString(R.string.alert_nick_not_found), 2).show();
            return;
        }
        // The typed word is selected, so the inserted mention replaces it.
        input.setSelection(start, end);
        if (matches.size() == 1) {
            TextHelper.insertMention(matches.get(0), input);
        } else if (activity instanceof IrcCommandListener) {
            ((IrcCommandListener) activity).onNames(matches.toArray(new String[0]));
        }
    }

    /**
     * The last link in the text, or null when it has none.
     */
    public static String findLink(String text) {
        if (text == null)
            return null;
        Matcher matcher = Pattern.compile(LINK_PATTERN, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL).matcher(text);
        String link = null;
        while (matcher.find()) {
            link = text.substring(matcher.start(1), matcher.end(0));
        }
        return link;
    }

    /**
     * Asks what to do with a link that user sent: open it in the browser or copy it.
     */
    public void showLinkDialog(final String link, String user, String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, ThemeHelper.getDialogNormalStyle(new Preferences(activity).isDarkTheme()));
        builder.setTitle(user);
        builder.setMessage(link);
        builder.setCancelable(true);
        builder.setPositiveButton(activity.getResources().getString(R.string.link_open), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String url = link.toLowerCase().startsWith("www.") ? "http://" + link : link;
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    new ToastHelper(activity, activity.getResources().getString(R.string.alert_error_ocurred), 2).show();
                }
            }
        });
        builder.setNegativeButton(activity.getResources().getString(R.string.link_copy), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                copyText(link, activity);
            }
        });
        builder.create().show();
    }

    /**
     * Copies the text to the clipboard and says so.
     */
    public static void copyText(String text, Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("chat", text));
            new ToastHelper(context, context.getResources().getString(R.string.alert_text_copied), 1).show();
        }
    }
}
