/*
 * Binds a list of Conversation tabs to RecyclerView rows: it builds each title from the tab's type
 * and last message, picks an icon and tints the controls for the light or dark theme. A tab closes
 * in one of two ways. closeTab removes it at once and reports its name to the activity.
 * scheduleClose first marks it pending, which hides its row layout on the next bind, and then
 * posts a delayed closeTab. The pendingTabs list is shared by scheduleClose, onBindViewHolder and
 * closeTab, and the hosting activity must implement ChatsiCallbacks to receive selections, long
 * clicks, denials and closes.
 */
package es.dradato.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.vanniktech.emoji.EmojiTextView;

import es.dradato.Chatsi;
import es.dradato.R;
import es.dradato.core.ChatsiCallbacks;
import es.dradato.model.Conversation;
import es.dradato.model.Message;
import es.dradato.preferences.FavoriteList;
import es.dradato.preferences.Preferences;
import es.dradato.ui.TextFormatter;
import es.dradato.util.ThemeHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class TabsAdapter extends RecyclerView.Adapter<TabsAdapter.TabViewHolder>{
    /**
     * Backing list of tabs, held by reference, so closeTab removes entries from the caller's own
     * list too.
     */
    private ArrayList<Conversation> tabs;
    /**
     * Conversations waiting for their delayed close; while a conversation is in here its row
     * layout is bound as GONE.
     */
    private ArrayList<Conversation> pendingTabs;
    private Activity activity;
    private Preferences preferences;
    private Chatsi app;
    /**
     * Loaded once in the constructor, so favorites changed later are not seen by this adapter.
     */
    private ArrayList<String> starredNames;
    private String username;
    /**
     * Read once and used only for sender nick colors in buildTitle; onBindViewHolder reads the
     * preference again for the tints.
     */
    private boolean darkTheme;
    private boolean locked;
    private ChatsiCallbacks listener;

    /**
     * Created without an explicit looper, so it posts to the looper of the thread that builds the
     * adapter.
     */
    private Handler handler = new Handler();
    /**
     * Holds the runnable that scheduleClose posted for each conversation, keyed by that
     * conversation.
     */
    private HashMap<Conversation, Runnable> pendingRemovals = new HashMap<>();

    /**
     * Favorites, theme and the user's own name are captured once here. If the activity does not
     * implement ChatsiCallbacks, the cast fails and the activity is finished. The username is read
     * through the listener, not through app.
     */
    public TabsAdapter(Activity activity, ArrayList<Conversation> tabs) {
        this.tabs = tabs;
        this.activity = activity;
        this.preferences = new Preferences(activity);
        this.pendingTabs = new ArrayList<>();
        this.app = Chatsi.getInstance();
        starredNames = new FavoriteList().loadFavorites(activity);
        darkTheme = preferences.isDarkTheme();
        try {
            this.listener = (ChatsiCallbacks) activity;
        } catch (ClassCastException e) {
            activity.finish();
        }

        username = listener.getChatsi().getUserName();
    }

    /**
     * Caches the views of one tab row. The title view is cast to EmojiTextView, so the layout must
     * use that class for tab_text.
     */
    static class TabViewHolder extends RecyclerView.ViewHolder {
        public View root;
        RelativeLayout content;
        RelativeLayout layout;
        ImageView icon;
        TextView title;
        ImageButton closeButton;
        ImageButton denyButton;
        TextView badge;

        public TabViewHolder(View v) {
            super(v);
            root = v;
            content = (RelativeLayout) v.findViewById(R.id.tab_content);
            layout = (RelativeLayout) v.findViewById(R.id.tab_layout);
            icon = (ImageView) v.findViewById(R.id.tab_icon);
            title = (EmojiTextView) v.findViewById(R.id.tab_text);
            badge = (TextView) v.findViewById(R.id.tab_notifications);
            closeButton = (ImageButton) v.findViewById(R.id.tab_close);
            denyButton = (ImageButton) v.findViewById(R.id.tab_deny);
        }
    }

    /**
     * Type 3 and any type other than 1 or 2 keep the channel icon, and type 1 gets the user icon.
     * For type 2, rank 1 wins over starred. For example, a type 2 tab "Ana" with rank 0, where
     * "ana" is in the favorites, gets the star icon, and the same tab with rank 1 gets the
     * register icon.
     */
    private int getIconRes (Conversation conversation) {
        int icon  = R.drawable.i_channel;
        if (conversation.getType() == 3) {
            icon = R.drawable.i_channel;
        } else if (conversation.getType() == 1) {
            icon  = R.drawable.i_user;
        } else if (conversation.getType() == 2) {
            if (conversation.getRank() == 1) {
                icon  = R.drawable.i_register;
            } else if (isStarred(conversation.getName().toLowerCase())) {
                icon  = R.drawable.i_star;
            } else {
                icon  = R.drawable.i_locked;
            }
        }
        return icon;
    }

    /**
     * A null or empty favorites list means nothing is starred. Otherwise the nick is lower-cased
     * before the lookup, so the stored names must be lower case to match.
     */
    private boolean isStarred(String nick) {
        if (starredNames != null && !starredNames.isEmpty()) {
            return starredNames.contains(nick.toLowerCase());
        } else {
            return false;
        }
    }

    /**
     * Type 1 titles use the upper-cased name and add the sender and text only when the last
     * message is kind 0. Type 2 titles keep the name's case and add the R.string.you label only
     * when the user sent it. Every other type, or no usable last message, gives the bold name
     * alone. For example, type 2 "bob" whose last kind 0 message "hi" came from "ME" while
     * username is "me" yields bob, the you label, then hi.
     */
    public SpannableString buildTitle(Conversation conversation) {
        Message lastElement = conversation.getLastMessage();
        if (conversation.getType() == 1) {
            if (lastElement != null) {
                // kind 0 carries text that is shown after the tab name
                if (lastElement.getType() == 0) {
                    // Emoticons are replaced first and the result is passed to boldHashtags, so
                    // the hashtag spans apply to the replaced text.
                    SpannableString text = TextFormatter.boldHashtags(TextFormatter.replaceEmoticons(lastElement.getText()));
                    CharSequence newText = TextUtils.concat(TextFormatter.bold(conversation.getName().toUpperCase()), " ", TextFormatter.colorBold(lastElement.getSender(), lastElement.getNickColor(darkTheme)), " ", text);
                    return new SpannableString(newText);
                } else {
                    CharSequence newText = TextUtils.concat(TextFormatter.bold(conversation.getName().toUpperCase()));
                    return new SpannableString(newText);
                }
            } else {
                CharSequence newText = TextUtils.concat(TextFormatter.bold(conversation.getName().toUpperCase()));
                return new SpannableString(newText);
            }
        } else if (conversation.getType() == 2) {
            if (lastElement != null) {
                if (lastElement.getType() == 0) {
                    // A null sender falls to the else branch, which shows the text with no sender
                    // label.
                    if (lastElement.getSender() != null && lastElement.getSender().equalsIgnoreCase(username)) {
                        SpannableString text = TextFormatter.boldHashtags(TextFormatter.replaceEmoticons(lastElement.getText()));
                        CharSequence newText = TextUtils.concat(TextFormatter.bold(conversation.getName()), " ", TextFormatter.colorBold(activity.getResources().getString(R.string.you), lastElement.getNickColor(darkTheme)), " ", text);
                        return new SpannableString(newText);
                    } else {
                        SpannableString text = TextFormatter.boldHashtags(TextFormatter.replaceEmoticons(lastElement.getText()));
                        CharSequence newText = TextUtils.concat(TextFormatter.bold(conversation.getName()), " ", text);
                        return new SpannableString(newText);
                    }
                } else {
                    CharSequence newText = TextUtils.concat(TextFormatter.bold(conversation.getName()));
                    return new SpannableString(newText);
                }
            } else {
                CharSequence newText = TextUtils.concat(TextFormatter.bold(conversation.getName()));
                return new SpannableString(newText);
            }
        } else {
            CharSequence newText = TextUtils.concat(TextFormatter.bold(conversation.getName().toUpperCase()));
            return new SpannableString(newText);
        }
    }

    /**
     * The position must be within tabs. The result is true from scheduleClose until closeTab runs
     * for that tab.
     */
    public boolean isPending(int position) {
        Conversation item = tabs.get(position);
        return pendingTabs.contains(item);
    }

    public boolean isLocked() {
        return locked;
    }

    @SuppressLint({"RecyclerView", "SetTextI18n"})
    @Override
    public void onBindViewHolder(final TabViewHolder holder, final int position) {
        // The position is captured here and reused by the click handlers below; each closeTab
        // calls notifyDataSetChanged, which rebinds the rows so these captured positions are
        // refreshed.
        final Conversation conversation = tabs.get(position);
        // type 3 tabs cannot be closed
        if (conversation.getType() == 3) {
            holder.title.setText(buildTitle(conversation));
            holder.closeButton.setVisibility(View.GONE);
        } else {
            holder.title.setText(buildTitle(conversation));
            holder.closeButton.setVisibility(View.VISIBLE);
        }

        // The deny button shows only on type 2 tabs that are not starred and whose query
        // permission in app is not 1.
        Integer value = app.getQueryPermission(conversation.getName().toLowerCase());

        if (conversation.getType() == 2
                && !isStarred(conversation.getName().toLowerCase())
                && value != 1) {
            holder.denyButton.setVisibility(View.VISIBLE);
        } else {
            holder.denyButton.setVisibility(View.GONE);
        }

        // The icon is set as the background, not the image, which is why the tint below targets
        // getBackground().
        holder.icon.setBackgroundResource(getIconRes(conversation));
        // The theme is read from preferences on every bind, so a theme change shows up on the next
        // rebind.
        if (preferences.isDarkTheme()) {
            ThemeHelper.setDrawableTint(holder.closeButton.getDrawable(), activity.getResources().getColor(R.color.colorTextDark));
            ThemeHelper.setDrawableTint(holder.denyButton.getDrawable(), activity.getResources().getColor(R.color.colorTextDark));
            ThemeHelper.setDrawableTint(holder.icon.getBackground(), activity.getResources().getColor(R.color.colorTextDark));
        } else {
            ThemeHelper.setDrawableTint(holder.closeButton.getDrawable(), activity.getResources().getColor(R.color.colorText));
            ThemeHelper.setDrawableTint(holder.denyButton.getDrawable(), activity.getResources().getColor(R.color.colorText));
            ThemeHelper.setDrawableTint(holder.icon.getBackground(), activity.getResources().getColor(R.color.colorText));
        }

        // The badge uses the conversation's own unread count, not the value looked up in app
        // above.
        if (conversation.getMentions() > 0) {
            holder.badge.setVisibility(View.VISIBLE);
            holder.badge.setText(Integer.toString(conversation.getMentions()));
        } else {
            holder.badge.setVisibility(View.GONE);
        }



        // A pending tab keeps its row but its layout is hidden until the close runs. Click
        // handlers are attached only to visible rows. A recycled row hidden by a swipe is shown again.
        holder.root.setVisibility(View.VISIBLE);
        if (pendingTabs.contains(conversation)) {
            holder.layout.setVisibility(View.GONE);
        } else {
            holder.layout.setVisibility(View.VISIBLE);
            holder.content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the position captured at bind time, not a fresh lookup.
                    listener.onTabSelected(position);
                }
            });

            holder.content.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    listener.onTabLongClick(conversation);
                    return true;
                }
            });
        }

        // Attached even to pending rows and to rows where the close button is GONE. Any exception
        // thrown by closeTab is dropped.
        holder.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    closeTab(position);
                } catch (Exception ex) {
                }
            }
        });

        holder.denyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The denial is reported before the tab is closed. The close looks up the
                    // conversation's current index instead of using the bound position.
                    listener.onQueryDenied(conversation.getName(), conversation.getTopic());
                    closeTab(tabs.indexOf(conversation));
                } catch (Exception ex) {
                }
            }
        });
    }

    @Override
    public TabViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_tabs, parent, false);
        return new TabViewHolder(v);
    }

    /**
     * A tab that is already pending is ignored, so a second swipe does not post a second close.
     * For example, scheduleClose(2) adds tab 2 to pendingTabs and rebinds row 2 with its layout
     * hidden. About 3000 ms later the runnable closes the same conversation at whatever index it
     * then has.
     */
    public void scheduleClose(final int position) {
        final Conversation item = tabs.get(position);
        if (!pendingTabs.contains(item)) {
            pendingTabs.add(item);
            notifyItemChanged(position);

            // the tab is closed three seconds later
            Runnable pendingRemovalRunnable = new Runnable() {
                @Override
                public void run() {
                    // The index is resolved when the runnable runs, because earlier closes may
                    // have shifted the tab.
                    closeTab(tabs.indexOf(item));
                }
            };
            handler.postDelayed(pendingRemovalRunnable, 3000);
            // Records the posted runnable under its conversation.
            pendingRemovals.put(item, pendingRemovalRunnable);
        }
    }

    /**
     * Swaps in a new list without notifying the view or clearing pendingTabs; the caller must
     * refresh the adapter.
     */
    public void setTabs(ArrayList<Conversation> tabs) {
        this.tabs = tabs;
    }


    /**
     * The position must be valid, or tabs.get throws before anything changes. The tab leaves
     * pendingTabs first, so a later rebind does not hide a row that is gone.
     */
    public void closeTab(int position) {
        Conversation item = tabs.get(position);

        if (pendingTabs.contains(item)) {
            pendingTabs.remove(item);
        }

        if (tabs.contains(item)) {
            tabs.remove(position);
            // The activity is told the name after the list entry is removed and before the view is
            // notified.
            listener.onTabClosed(item.getName());
            notifyItemRemoved(position);
            // A full rebind follows the removal notice so that the positions captured by every
            // row's click handlers match the shortened list.
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return tabs.size();
    }
}
