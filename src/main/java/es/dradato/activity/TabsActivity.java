/*
 * Lists the conversations held by the Chatsi singleton in a swipeable RecyclerView and lets the
 * user open, close, deny or quickly reply to them. The activity never changes conversations
 * directly. Selecting a tab, sending a reply, denying a query or closing a tab each sends a
 * broadcast instead. The list is rebuilt from chatsi.getChatList when a listener callback reports
 * a new, closed or messaged conversation. ConversationReceiver is built with this activity and
 * registered for three conversation actions in onCreate, then unregistered both when closing and
 * in onDestroy. Only the reply dialog is tracked, in activeDialog.
 */
package es.dradato.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.vanniktech.emoji.EmojiEditText;
import com.vanniktech.emoji.EmojiUtils;

import es.dradato.Chatsi;
import es.dradato.R;
import es.dradato.adapter.TabsAdapter;
import es.dradato.core.ChannelListener;
import es.dradato.core.ChatReceiver;
import es.dradato.core.ChatsiCallbacks;
import es.dradato.core.ConversationReceiver;
import es.dradato.model.Conversation;
import es.dradato.preferences.Preferences;
import es.dradato.showcaseview.ShowcaseBuilder;
import es.dradato.showcaseview.ShowcaseConfig;
import es.dradato.ui.ListDividerDecoration;
import es.dradato.ui.SwipeDismissHelper;
import es.dradato.ui.ToastHelper;
import es.dradato.util.LocaleUtils;
import es.dradato.util.ThemeHelper;
import es.dradato.util.TextHelper;

import java.util.Locale;

/**
 * Esta actividad lista todos los private chats abiertos en el cliente.
 */
public class TabsActivity extends AppCompatActivity implements ChannelListener, ChatsiCallbacks
{
    // Instance
    private Chatsi chatsi;
    /**
     * Created in onCreate; it supplies the first-conversation tutorial flag and the theme.
     */
    private Preferences prefs;

    // List
    RecyclerView tabList;

    // Adapters
    TabsAdapter adapter;

    // Broadcast listener
    ConversationReceiver receiver;

    /**
     * Anchor view for all three tutorial steps.
     */
    private RelativeLayout fakeToolbar;

    // Preferences
    private boolean darkTheme;

    // Button
    ImageButton closeButton;

    // Dialogs
    private AlertDialog activeDialog;

    public void closeActivity ()
    {
        if ((activeDialog != null) && activeDialog.isShowing ())
        {
            activeDialog.dismiss ();
        }

        // onDestroy unregisters again. Whichever call runs second throws because the receiver is
        // no longer registered, and the empty catch absorbs it.
        try
        {
            unregisterReceiver (receiver);
        } catch (Exception ignored)
        {
        }

        finish ();

        if (TextHelper.isAtLeastMarshmallow ())
        {
            // Called right after finish so this animation pair applies to this close.
            overridePendingTransition (R.anim.nothing, R.anim.a_exit_h);
        }
    }

    @Override
    public void onTabSelected (int position)
    {
        // Reports the position through a broadcast, then leaves.
        sendBroadcast (ChatReceiver.createCountIntent ("broadcast.chat.select", position));
        closeActivity ();
    }

    public void showTutorial ()
    {
        // Runs the three-step tutorial only while the preference reports a first conversation. The
        // flag is written with false right after the start.
        if (prefs.isFirstConversation ())
        {
            ShowcaseConfig config = new ShowcaseConfig ();
            config.setDelay (200L);

            ShowcaseBuilder builder = new ShowcaseBuilder (this);
            builder.setConfig (config);
            builder.addSequenceItem (fakeToolbar, getResources ().getString (R.string.tutorial_conversation_1), "OK");
            builder.addSequenceItem (fakeToolbar, getResources ().getString (R.string.tutorial_conversation_2), "GOT IT");
            builder.addSequenceItem (fakeToolbar, getResources ().getString (R.string.tutorial_conversation_3), "GOT IT");
            builder.start ();

            prefs.setFirstConversationShown (false);
        }
    }

    public void sendMessage (Conversation conversation, String message)
    {
        // A null conversation or empty text returns without telling the user anything.
        if (conversation == null)
        {
            return;
        }

        if (message.equals (""))
        {
            return;
        }

        if (message.isEmpty ())
        {
            return;
        }

        // For text over 200 characters the toast appends the actual length, so a 215-character
        // text shows the alert followed by 215.
        if (message.length () > 200)
        {
            new ToastHelper (this, getResources ().getString (R.string.alert_send_length) + message.length (), 2).show ();
        } else
        {
            // Type 1 conversations refuse text with 8 or more digits in total, counted after every
            // non-digit is stripped. 'call 612 34 56 78' has 9 digits and is refused; 'room
            // 1234567' has 7 and passes.
            if ((conversation.getType () == 1) && (message.replaceAll ("\\D", "").length () >= 8))
            {
                new ToastHelper (this, getResources ().getString (R.string.alert_send_number), 2).show ();
            } else if (!chatsi.isConnected ())
            {
                new ToastHelper (this, getResources ().getString (R.string.message_error_disconnected), 2).show ();
            } else if (5 <= EmojiUtils.emojisCount (message))
            {
                new ToastHelper (this, getResources ().getString (R.string.alert_send_emoji), 2).show ();
            } else if (message.trim ().startsWith ("/"))
            {
                new ToastHelper (this, getResources ().getString (R.string.message_send_error), 2).show ();
            } else
            {
                // Type 3 conversations cannot be sent to from here. Every other type is sent by
                // broadcast with the conversation name and the text.
                if (conversation.getType () != 3)
                {
                    sendBroadcast (ChatReceiver.createMessageIntent ("broadcast.chat.send", conversation.getName (), message));
                    reloadConversations ();
                    if ((activeDialog != null) && activeDialog.isShowing ())
                    {
                        activeDialog.dismiss ();
                    }
                } else
                {
                    new ToastHelper (this, getResources ().getString (R.string.message_send_error), 2).show ();
                }
            }
        }
    }

    public void reloadConversations ()
    {
        // Gives the adapter the current list from chatsi and redraws every row. It is the refresh
        // path used after sending and by the listener callbacks.
        adapter.setTabs (chatsi.getChatList ());
        adapter.notifyDataSetChanged ();
    }

    @Override
    public void closeConversation (String name, boolean selectPrevious)
    {
        reloadConversations ();
    }

    @Override
    public void onQueryDenied (String name, String topic)
    {
        // The deny broadcast carries only the name; the topic argument is not sent.
        sendBroadcast (ChatReceiver.createNameIntent ("broadcast.chat.deny", name));
        reloadConversations ();
    }

    @Override
    public Chatsi getChatsi ()
    {
        return chatsi;
    }

    @Override
    public void onNewConversation (String name)
    {
        reloadConversations ();
    }

    @Override
    public void onTabClosed (String channel)
    {
        // Unlike onQueryDenied, this only broadcasts the removal and does not reload the list
        // itself.
        sendBroadcast (ChatReceiver.createStatusIntent ("broadcast.chat.remove", channel));
    }

    @Override
    public void applyOverrideConfiguration (Configuration overrideConfiguration)
    {
        if (overrideConfiguration != null)
        {
            int uiMode = overrideConfiguration.uiMode;
            // Same locale-preserving merge as the other screens: the base configuration wins
            // except for uiMode.
            overrideConfiguration.setTo (getBaseContext ().getResources ().getConfiguration ());
            overrideConfiguration.uiMode = uiMode;
        }
        super.applyOverrideConfiguration (overrideConfiguration);
    }

    @Override
    protected void attachBaseContext (Context newBase)
    {
        Preferences preferences = new Preferences (newBase);
        // Preferences are read through newBase because this activity's own context is not attached
        // yet.
        super.attachBaseContext (LocaleUtils.wrap (newBase, new Locale (preferences.getLocale ())));
    }

    @Override
    public void onNewMessage (String name)
    {
        reloadConversations ();
    }

    @Override
    public void onBackPressed ()
    {
        closeActivity ();
    }

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);

        // Instancia de la conexión
        chatsi = Chatsi.getInstance ();

        // Tema de la aplicación
        prefs = new Preferences (this);
        darkTheme = prefs.isDarkTheme ();

        // The theme is set before inflation so the layout uses it.
        setTheme (ThemeHelper.getMainThemeStyle (darkTheme));
        setContentView (R.layout.layout_tabs);

        // Views
        fakeToolbar = findViewById (R.id.toolbar_fake);
        tabList = findViewById (R.id.tab_list);
        closeButton = findViewById (R.id.toolbar_close);
        // The close icon is tinted to contrast with the chosen theme.
        ThemeHelper.setDrawableTint (closeButton.getDrawable (), (darkTheme ? getResources ().getColor (R.color.colorTextDark) : getResources ().getColor (R.color.colorText)));

        // Configurar adapter
        adapter = new TabsAdapter (this, chatsi.getChatList ());
        LinearLayoutManager layoutManager = new LinearLayoutManager (this, RecyclerView.VERTICAL, false);

        closeButton.setOnClickListener (new View.OnClickListener ()
        {
            @Override
            public void onClick (View v)
            {
                closeActivity ();
            }
        });

        tabList.setLayoutManager (layoutManager);
        tabList.setVerticalScrollBarEnabled (true);
        tabList.addItemDecoration (new ListDividerDecoration (this, R.drawable.item_divider));
        tabList.setAdapter (adapter);
        tabList.setHasFixedSize (true);

        // Configurar swipe
        new SwipeDismissHelper (this, tabList).attachSwipe ();

        // Populate
        adapter.setTabs (chatsi.getChatList ());
        adapter.notifyDataSetChanged ();

        // Configurar broadcast
        receiver = new ConversationReceiver (this);

        // Register conversation message
        IntentFilter filter = new IntentFilter ();
        // Each of the three actions is registered with its own filter, all pointing at the same
        // receiver.
        filter.addAction ("broadcast.conversation.message");
        registerReceiver (receiver, filter);

        // Register conversation new
        filter = new IntentFilter ();
        filter.addAction ("broadcast.conversation.new");
        registerReceiver (receiver, filter);

        // Register conversation remove
        filter = new IntentFilter ();
        filter.addAction ("broadcast.conversation.remove");
        registerReceiver (receiver, filter);

        // Show tutorial
        showTutorial ();
    }

    @Override
    public void onDestroy ()
    {
        try
        {
            // Pairs with the unregister in closeActivity. Whichever runs second throws, and the
            // exception is ignored.
            unregisterReceiver (receiver);
        } catch (Exception ignored)
        {
        }

        super.onDestroy ();
    }

    @Override
    protected void onPause ()
    {
        super.onPause ();
        // The screen stays awake only while this activity is in the foreground: the flag is added
        // in onResume and cleared here.
        getWindow ().clearFlags (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume ()
    {
        super.onResume ();
        getWindow ().addFlags (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    @SuppressLint ("InflateParams")
    public void onTabLongClick (final Conversation conversation)
    {
        // Dialog
        if ((activeDialog != null) && activeDialog.isShowing ())
        {
            // Only one reply dialog is tracked, so an open one is closed before the new one
            // replaces the reference.
            activeDialog.dismiss ();
        }

        // Inflate layout
        View view = LayoutInflater.from (this).inflate (R.layout.dialog_reply, null);

        // Input
        final EmojiEditText replyField = view.findViewById (R.id.reply);

        // Builder
        AlertDialog.Builder builder = new AlertDialog.Builder (this, ThemeHelper.getDialogNormalStyle (darkTheme));

        // Config dialog
        builder.setTitle (getResources ().getString (R.string.send_message));
        builder.setView (view);
        // Cancelable, so back or an outside tap discards the reply without sending it.
        builder.setCancelable (true);

        builder.setPositiveButton (getResources ().getString (R.string.send), new DialogInterface.OnClickListener ()
        {
            @Override
            public void onClick (DialogInterface dialog, int which)
            {
                // When getText is null nothing is sent, but the dialog is still dismissed.
                if (replyField.getText () != null)
                {
                    sendMessage (conversation, replyField.getText ().toString ());
                }

                activeDialog.dismiss ();
            }
        });

        builder.setNegativeButton (getResources ().getString (R.string.cancel), new DialogInterface.OnClickListener ()
        {
            @Override
            public void onClick (DialogInterface dialog, int which)
            {
                // Uses cancel rather than dismiss, which also fires any cancel listener; none is
                // set here.
                activeDialog.cancel ();
            }
        });

        activeDialog = builder.create ();
        activeDialog.show ();
    }
}
