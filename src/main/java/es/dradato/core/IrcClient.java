package es.dradato.core;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Base64;

import es.dradato.Chatsi;
import es.dradato.R;
import es.dradato.model.Channel;
import es.dradato.model.Conversation;
import es.dradato.model.Message;
import es.dradato.preferences.ChannelList;
import es.dradato.preferences.FavoriteList;
import es.dradato.preferences.IgnoredUsers;
import es.dradato.ui.TextFormatter;
import es.dradato.util.TextHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class IrcClient {
    private Handler handler;
    private HashMap<String, String> ignoredUsers;
    private List<String> friends;
    private final MessageQueue outbox = new MessageQueue();
    private SocketReaderThread connection = null;
    private WriterThread writerThread = null;
    private final Object pauseLock = new Object();
    private Socket socket = null;
    private String nick = "";
    private String ident = "";
    private String realName = "";
    private String channelPrefixes = "#&";
    private String lastJoinNotice = "";
    private String charset = null;
    private boolean waiting = false;
    private boolean pendingDisconnect = false;
    private boolean userQuit = false;
    private boolean registered = false;
    private boolean glined = false;
    private boolean reconnecting = false;
    private ArrayList<Channel> channelList = new ArrayList<>();
    private Hashtable<String, Hashtable<ChatsiUser, ChatsiUser>> channelUsers = new Hashtable<>();
    private final Hashtable<String, String> topics = new Hashtable<>();
    // Restarts the connection if it is not back one second after a reconnect.
    final Runnable reconnectCheck = new Runnable() {
        @Override
        public void run() {
            if (IrcClient.this.app.getConnectionState() != 2) {
                IrcClient.this.service.restartConnection();
                IrcClient.this.handler.removeCallbacks(IrcClient.this.reconnectCheck);
                IrcClient.this.handler = null;
            }
        }
    };
    private final Chatsi app;
    private final ChatsiService service;

    private synchronized void sendMessage(String data) {
        if (data != null) {
            if (isConnected()) {
                this.outbox.enqueue(data);
                return;
            }
            return;
        }
        throw new NullPointerException("Cannot send null messages");
    }

    public void onDisconnected() {
        this.registered = false;
        for (Conversation chat : this.app.getChatList()) {
            Message message = new Message(null, this.service.getString(R.string.alert_disconnected), null, 1);
            message.setColor(-1092784);
            this.app.getChat(chat.getName()).addMessage(message);
            Intent intent = ConversationReceiver.createConversationIntent("broadcast.conversation.message", chat.getName());
            this.service.sendBroadcast(intent);
        }
        if (this.pendingDisconnect) {
            if (this.app.getConnectionState() != 0) {
                this.app.setConnectionState(1);
                this.service.connect();
            } else {
                this.app.setConnectionState(0);
            }
            this.service.notifyDisconnected();
            this.waiting = false;
            if (this.userQuit) {
                disconnect();
            }
        } else if (!this.glined & !this.reconnecting) {
            if (this.app.getConnectionState() != 0) {
                this.app.setConnectionState(0);
                this.service.notifyDisconnected();
            }
            Intent intent2 = ServerBroadcastReceiver.buildBoolExtraIntent("broadcast.server.reconnect", true);
            this.service.sendBroadcast(intent2);
        }
    }

    private boolean isIgnored(String nick2) {
        HashMap<String, String> hashMap = this.ignoredUsers;
        return hashMap != null && !hashMap.isEmpty() && this.ignoredUsers.containsKey(nick2.toLowerCase());
    }

    private synchronized boolean isConnected() {
        return this.connection != null && this.connection.isRunning();
    }

    private boolean isFriend(String nick2) {
        List<String> list = this.friends;
        return list != null && !list.isEmpty() && this.friends.contains(nick2.toLowerCase());
    }

    private void setNick(String nick2) {
        this.nick = nick2;
    }

    private boolean isMentioned(String message) {
        StringBuilder sb = new StringBuilder();
        sb.append("#");
        sb.append(getNick().toLowerCase());
        if (message.toLowerCase().contains(sb.toString())) {
            return true;
        }
        return false;
    }

    private void sendQuit(String str) {
        this.outbox.enqueue("QUIT :" + str);
    }

    private void sendList(String values) {
        if (values == null) {
            this.outbox.enqueue("LIST");
            return;
        }
        sendRaw("LIST " + values);
    }

    // Compiles a pattern matching the current nick; the result is not kept.
    private void buildMentionPattern() {
        Pattern.compile("(?:^|[\\s?!'\ufffd:;,.])" + Pattern.quote(getNick()) + "(?:[\\s?!'\ufffd:;,.]|$)", Pattern.CASE_INSENSITIVE);
    }

    private void notifyMessage(String sender, String message, String channel, Conversation chat) {
        String message2 = TextFormatter.format(message);
        String channel2 = channel;
        while (channel2.startsWith("#")) {
            channel2 = channel2.substring(1).toUpperCase();
        }
        String text = "[" + channel2 + "] " + sender + ": " + message2;
        if (!this.app.isInForeground()) {
            if (chat.getState() == 2) {
                this.service.addConversation(chat, text, this.service.getPrefs().isVibrateHighlight(), this.service.getPrefs().isSoundHighlight(), this.service.getPrefs().isLedHighlight(), true);
            } else {
                this.service.addConversation(chat, text, this.service.getPrefs().isVibrateHighlight(), this.service.getPrefs().isSoundHighlight(), this.service.getPrefs().isLedHighlight(), false);
            }
        } else if (chat.getState() != 2) {
            this.service.addConversation(chat, text, this.service.getPrefs().isVibrateHighlight(), this.service.getPrefs().isSoundHighlight(), this.service.getPrefs().isLedHighlight(), true);
        } else if (this.service.getPrefs().isVibrateHighlight()) {
            Vibrator vibrator = (Vibrator) this.service.getSystemService("vibrator");
            if (vibrator != null) {
                vibrator.vibrate(500);
            }
        }
    }

    private void updateUserMode(String channel, int type, String user, String hostmask, int site) {
        if (user.startsWith(":")) {
            user = user.substring(1);
        }
        ChatsiUser newUser = null;
        String lowerChannel = channel.toLowerCase();
        synchronized (this.channelUsers) {
            Hashtable<ChatsiUser, ChatsiUser> users = this.channelUsers.get(lowerChannel);
            if (users != null) {
                Enumeration<ChatsiUser> enumeration = users.elements();
                while (enumeration.hasMoreElements()) {
                    ChatsiUser existingUser2 = enumeration.nextElement();
                    if (existingUser2.getNick().equalsIgnoreCase(user)) {
                        hostmask = existingUser2.getHost();
                        site = existingUser2.getRank();
                        if (type == 1) {
                            if (existingUser2.isVoiced()) {
                                newUser = new ChatsiUser("@+", user, hostmask, site);
                            } else {
                                newUser = new ChatsiUser("@", user, hostmask, site);
                            }
                        } else if (type == 2) {
                            if (existingUser2.isVoiced()) {
                                newUser = new ChatsiUser("+", user, hostmask, site);
                            } else {
                                newUser = new ChatsiUser("", user, hostmask, site);
                            }
                        } else if (type == 3) {
                            if (existingUser2.isOperator()) {
                                newUser = new ChatsiUser("@+", user, hostmask, site);
                            } else {
                                newUser = new ChatsiUser("+", user, hostmask, site);
                            }
                        } else if (type == 4) {
                            if (existingUser2.isOperator()) {
                                newUser = new ChatsiUser("@", user, hostmask, site);
                            } else {
                                newUser = new ChatsiUser("", user, hostmask, site);
                            }
                        }
                    }
                }
            }
            if (newUser != null) {
                users.put(newUser, newUser);
            } else {
                ChatsiUser user2 = new ChatsiUser("", user, hostmask, site);
                if (users != null) {
                    users.put(user2, user2);
                }
            }
        }
    }

    private void onAction(String sender, String hostmask, String login, String target, String action) {
        if (!this.service.getPrefs().isQueryBlocked()) {
            if (!isIgnored(TextHelper.extractCode(hostmask)) && !sender.equals(getNick())) {
                Message message2 = new Message(null, sender + ":" + action, null, 3);
                message2.setColor(-5552196);
                message2.setIcon(R.drawable.arrow_hidden);
                String chatName = target;
                if (chatName.equals(getNick())) {
                    chatName = sender;
                }
                Conversation chat = this.app.getChat(chatName);
                if (chat == null) {
                    chat = new Conversation.Builder(chatName, TextHelper.extractCode(hostmask), TextHelper.extractNumber(hostmask));
                    this.app.addChat(chat);
                    chat.addMessage(message2);
                    message2.setColor(-5552196);
                    Intent newConversation = ConversationReceiver.createConversationIntent("broadcast.conversation.new", chatName);
                    this.service.sendBroadcast(newConversation);
                } else {
                    message2.setColor(-5552196);
                    chat.addMessage(message2);
                    Intent newMessage = ConversationReceiver.createConversationIntent("broadcast.conversation.message", chatName);
                    this.service.sendBroadcast(newMessage);
                }
                boolean mentioned = isMentioned(action);
                boolean show = mentioned || target.equals(getNick());
                boolean onPrivate = chat.getState() != 2 || !this.app.isInForeground();
                boolean notifyEnabled = this.service.getPrefs().isNotificationEnabled();
                if (show && onPrivate && notifyEnabled) {
                    this.service.addConversation(chat, chat.getName() + ": " + sender + " " + TextFormatter.format(action), this.service.getPrefs().isVibrateHighlight(), this.service.getPrefs().isSoundHighlight(), this.service.getPrefs().isLedHighlight(), true);
                }
                if (mentioned) {
                    message2.setColor(-1092784);
                    if (chat.getState() != 2) chat.setState(4);
                    Conversation status = this.app.getChat("status");
                    status.addMessage(message2);
                }
            }
        }
    }

    private void connectedEvents() {
        this.app.setConnectionState(2);
        this.app.setConnectAllowed(true);
        this.service.notifyConnected();
    }

    private void onVoiced(String target, String sourceNick, String sourceLogin, String sourceHostname, String nick2) {
        String channel = target;
        if (this.service.getPrefs().isShowInfo()) {
            Message message2 = new Message(null, this.service.getString(R.string.message_devoice, sourceNick, nick2), null, 1);
            message2.setColor(-14043402);
            message2.setIcon(R.drawable.arrow_info);
            this.app.getChat(channel).addMessage(message2);
            Intent newMessage = ConversationReceiver.createConversationIntent("broadcast.conversation.message", channel);
            this.service.sendBroadcast(newMessage);
        }
    }

    private void onDeopped(String target, String sourceNick, String sourceLogin, String sourceHostname, String recipient) {
        String channel = target;
        if (this.service.getPrefs().isShowInfo()) {
            Message message2 = new Message(null, this.service.getString(R.string.message_deop, sourceNick, recipient), null, 1);
            message2.setColor(-14043402);
            message2.setIcon(R.drawable.arrow_info);
            this.app.getChat(channel).addMessage(message2);
            Intent newMessage = ConversationReceiver.createConversationIntent("broadcast.conversation.message", channel);
            this.service.sendBroadcast(newMessage);
        }
    }

    private void onJoin(String channel, String sourceNick, String sourceLogin, String sourceHostname) {
        if (sourceNick.equalsIgnoreCase(getNick()) && this.app.getChat(channel) == null) {
            this.app.addChat(new Conversation.Room(channel));
            Intent newRoom = ConversationReceiver.createConversationIntent("broadcast.conversation.new", channel);
            this.service.sendBroadcast(newRoom);
        }
        if (this.service.getPrefs().isShowJoin() && !isFriend(sourceNick) && !sourceNick.equalsIgnoreCase(getNick())) {
            Message mensajeR = new Message(null, sourceNick, sourceLogin, 2);
            mensajeR.setColor(-14043402);
            mensajeR.setIcon(R.drawable.arrow_right);
            this.app.getChat(channel).addMessage(mensajeR);
            Intent newMessage = ConversationReceiver.createConversationIntent("broadcast.conversation.message", channel);
            this.service.sendBroadcast(newMessage);
        }
        if (isFriend(sourceNick) && !sourceNick.equalsIgnoreCase(getNick())) {
            Message message2 = new Message(null, this.service.getString(R.string.message_join, sourceNick), sourceLogin, 2);
            message2.setColor(-14043402);
            message2.setIcon(R.drawable.arrow_right);
            this.app.getChat(channel).addMessage(message2);
            Intent newMessage = ConversationReceiver.createConversationIntent("broadcast.conversation.message", channel);
            this.service.sendBroadcast(newMessage);
            if (!this.lastJoinNotice.equalsIgnoreCase(sourceNick + currentTime())) {
                showStatus(R.drawable.arrow_right, -14043402, this.service.getResources().getString(R.string.message_noti_join) + " " + sourceNick);
                this.service.addMention("[" + currentTime() + "] " + sourceNick + " entra");
                this.lastJoinNotice = sourceNick + currentTime();
            }
        }
    }

    private void onKick(String sourceNick, String channel, String recipientNick, String notice) {
        if (recipientNick.equals(getNick())) {
            Intent kickedIntent = ServerBroadcastReceiver.buildDualStringIntent("broadcast.server.kicked", channel, notice);
            this.service.sendBroadcast(kickedIntent);
            this.service.removeMention(channel);
            this.app.removeChat(channel);
            Intent removeIntent = ConversationReceiver.createConversationIntent("broadcast.conversation.remove", channel);
            this.service.sendBroadcast(removeIntent);
            showStatus(R.drawable.arrow_info, -1092784, this.service.getResources().getString(R.string.message_noti_kicked) + " " + channel);
            return;
        }
        if (this.service.getPrefs().isShowKicks()) {
            Message message2 = new Message(null, this.service.getString(R.string.message_kick, sourceNick, recipientNick), null, 1);
            message2.setColor(-1092784);
            message2.setIcon(R.drawable.arrow_info);
            this.app.getChat(channel).addMessage(message2);
            Intent newMessage = ConversationReceiver.createConversationIntent("broadcast.conversation.message", channel);
            this.service.sendBroadcast(newMessage);
        }
    }

    private void onChannelMessage(String channel, String sourceNick, String sourceLogin, String sourceHostname, String channelMessage) {
        if (!isIgnored(TextHelper.extractCode(sourceLogin))) {
            Message message2 = new Message(sourceNick, channelMessage, sourceLogin, 0);
            Conversation chat = this.app.getChat(channel);
            if (isMentioned(channelMessage)) {
                message2.setColor(-1092784);
                if (this.service.getPrefs().isNotificationEnabled()) {
                    notifyMessage(sourceNick, channelMessage, channel, chat);
                }
                if (chat.getState() != 2) chat.setState(4);
                showStatus(R.drawable.arrow_message, -1092784, "[" + channel + "] " + sourceNick + ": " + channelMessage);
            } else if (isFriend(sourceNick)) {
                message2.setIcon(R.drawable.arrow_star);
                message2.setColor(-1092784);
            }
            chat.addMessage(message2);
            Intent message = ConversationReceiver.createConversationIntent("broadcast.conversation.message", channel);
            this.service.sendBroadcast(message);
        }
    }

    private void onChannelModeDone(String channelName, String sourceNick, String sourceLogin, String sourceHostname, String mode2) {
    }

    private void onNickChange(String oldNick, String login, String hostname, String newNick) {
        if (getNick().equalsIgnoreCase(newNick)) {
            buildMentionPattern();
            Message message2 = new Message(null, this.service.getString(R.string.message_self_rename, newNick), null, 1);
            message2.setColor(-5552196);
            message2.setIcon(R.drawable.arrow_info);
            this.app.getChat("status").addMessage(message2);
            Intent newMessage = ConversationReceiver.createConversationIntent("broadcast.conversation.message", "status");
            this.service.sendBroadcast(newMessage);
            Intent newNickIntent = ServerBroadcastReceiver.buildTextIntent("broadcast.server.message", this.service.getResources().getString(R.string.message_nick_changed) + " " + newNick);
            this.service.sendBroadcast(newNickIntent);
            this.app.setUserName(this.nick);
        } else if (isFriend(newNick)) {
            if (!this.lastJoinNotice.equalsIgnoreCase(newNick + currentTime())) {
                showStatus(R.drawable.arrow_right, -14043402, this.service.getResources().getString(R.string.message_noti_join) + " " + newNick);
                this.service.addMention("[" + currentTime() + "] " + newNick + " entra");
                this.lastJoinNotice = newNick + currentTime();
            }
        } else if (this.service.getPrefs().isShowChangeNick()) {
            for (String channel : channelsOfUser(newNick)) {
                Message message3 = new Message(null, this.service.getString(R.string.message_rename, oldNick, newNick), null, 1);
                message3.setColor(-5552196);
                message3.setIcon(R.drawable.arrow_info);
                this.app.getChat(channel).addMessage(message3);
                Intent newMessage2 = ConversationReceiver.createConversationIntent("broadcast.conversation.message", channel);
                this.service.sendBroadcast(newMessage2);
            }
        }
    }

    private void onNotice(String sourceNick, String sourceLogin, String hostname, String recipient, String notice) {
        if (sourceNick.toLowerCase().contains("nickserv".toLowerCase()) && notice.toLowerCase().contains("se ha cambiado a".toLowerCase())) {
            Intent intentSecondary = ServerBroadcastReceiver.buildTextIntent("broadcast.server.message", this.service.getResources().getString(R.string.message_nick_registered));
            this.service.sendBroadcast(intentSecondary);
        }
        if (!this.service.getPrefs().isHidden()) {
            if (!isIgnored(TextHelper.extractCode(sourceLogin)) && (this.app.isShowServerNotices() || (!sourceNick.toLowerCase().contains("nickserv".toLowerCase()) && !sourceNick.toLowerCase().contains("servidor".toLowerCase())))) {
                if (!isIgnored(TextHelper.extractCode(sourceLogin))) {
                    for (Conversation conversation : this.app.getChatList()) {
                        int kind = conversation.getType();
                        if (kind != 3) {
                            Message message2 = new Message(null, sourceNick + ": " + notice, null, 3);
                            message2.setColor(-5552196);
                            message2.setIcon(R.drawable.arrow_hidden);
                            this.app.getChat(conversation.getName()).addMessage(message2);
                            Intent newMessage = ConversationReceiver.createConversationIntent("broadcast.conversation.message", conversation.getName());
                            this.service.sendBroadcast(newMessage);
                        }
                    }
                    showStatus(R.drawable.arrow_hidden, -5552196, "[" + sourceNick + "] " + notice);
                }
            }
        } else {
            sendNotice(sourceNick, this.service.getString(R.string.message_query_blocked));
        }
    }

    private void onOpped(String target, String sourceNick, String sourceLogin, String sourceHostname, String recipient) {
        String channel = target;
        if (this.service.getPrefs().isShowInfo()) {
            Message message2 = new Message(null, this.service.getString(R.string.message_op, sourceNick, recipient), null, 1);
            message2.setColor(-14043402);
            message2.setIcon(R.drawable.arrow_info);
            this.app.getChat(channel).addMessage(message2);
            Intent newMessage = ConversationReceiver.createConversationIntent("broadcast.conversation.message", channel);
            this.service.sendBroadcast(newMessage);
        }
    }

    private void onPart(String target, String sourceNick, String sourceLogin, String sourceHostname) {
        if (sourceNick.equals(getNick())) {
            this.service.removeMention(target);
            this.app.removeChat(target);
            Intent removeIntent = ConversationReceiver.createConversationIntent("broadcast.conversation.remove", target);
            this.service.sendBroadcast(removeIntent);
        }
        if (this.service.getPrefs().isShowPartQuit() && !isFriend(sourceNick)) {
            Message message2 = new Message(null, this.service.getString(R.string.message_part, sourceNick), null, 1);
            message2.setColor(-5552196);
            message2.setIcon(R.drawable.arrow_left);
            this.app.getChat(target).addMessage(message2);
            Intent newMessage = ConversationReceiver.createConversationIntent("broadcast.conversation.message", target);
            this.service.sendBroadcast(newMessage);
        }
        if (isFriend(sourceNick)) {
            Message message2 = new Message(null, this.service.getString(R.string.message_part, sourceNick), null, 1);
            message2.setColor(-5552196);
            message2.setIcon(R.drawable.arrow_left);
            this.app.getChat(target).addMessage(message2);
            Intent newMessage = ConversationReceiver.createConversationIntent("broadcast.conversation.message", target);
            this.service.sendBroadcast(newMessage);
        }
    }

    private void replyCtcpPing(String sourceNick, String sourceLogin, String sourceHostname, String target, String pingValue) {
        sendRaw("NOTICE " + sourceNick + "" + pingValue + "\u0001");
    }

    private void receiveQuery(String sender, String recipient, String text, String login) {
        String shown = text;
        Message message2 = new Message(sender, text, login, 0);
        Conversation chat = this.app.getChat(sender);
        Integer permission = this.app.getQueryPermission(sender.toLowerCase());
        if (chat == null) {
            Conversation newChat = new Conversation.Builder(sender, TextHelper.extractCode(login), TextHelper.extractNumber(login));
            this.app.addChat(newChat);
            Intent newConversation = ConversationReceiver.createConversationIntent("broadcast.conversation.new", sender);
            this.service.sendBroadcast(newConversation);
            if (this.service.getPrefs().isNotificationEnabled()) {
                shown = TextFormatter.format(text);
                this.service.addConversation(newChat, "[" + sender + "] " + shown, this.service.getPrefs().isVibrateHighlight(), this.service.getPrefs().isSoundHighlight(), this.service.getPrefs().isLedHighlight(), true);
            }
            if (permission.intValue() == 0 && !isFriend(sender.trim().toLowerCase())) {
                Message queryNotice = new Message(null, this.service.getResources().getString(R.string.message_query_with) + " " + sender, null, 1);
                queryNotice.setColor(-1092784);
                newChat.addMessage(queryNotice);
                newChat.addMessage(new Message(sender, null, null, 4));
            }
            newChat.addMessage(message2);
            Intent newConversation2 = ConversationReceiver.createConversationIntent("broadcast.conversation.message", sender);
            this.service.sendBroadcast(newConversation2);
        } else {
            chat.addMessage(message2);
            Intent message = ConversationReceiver.createConversationIntent("broadcast.conversation.message", sender);
            this.service.sendBroadcast(message);
            if (this.service.getPrefs().isNotificationEnabled()) {
                shown = TextFormatter.format(text);
                if (this.app.isInForeground()) {
                    if (chat.getState() != 2) {
                        Intent notificationEvent = ServerBroadcastReceiver.buildLabelIntent("broadcast.server.pv.mje", sender + ": " + shown);
                        this.service.sendBroadcast(notificationEvent);
                        this.service.addConversation(chat, "[" + sender + "] " + shown, false, this.service.getPrefs().isSoundHighlight(), this.service.getPrefs().isLedHighlight(), false);
                    }
                } else if (chat.getState() == 2) {
                    this.service.addConversation(chat, "[" + sender + "] " + shown, this.service.getPrefs().isVibrateHighlight(), this.service.getPrefs().isSoundHighlight(), this.service.getPrefs().isLedHighlight(), true);
                } else {
                    this.service.addConversation(chat, "[" + sender + "] " + shown, this.service.getPrefs().isVibrateHighlight(), this.service.getPrefs().isSoundHighlight(), this.service.getPrefs().isLedHighlight(), false);
                }
            }
        }
        showStatus(R.drawable.arrow_message, -1092784, "[" + sender + "] " + shown);
    }

    private void onPrivateMessage(String sourceNick, String sourceLogin, String sourceHostname, String target, String message) {
        if (!sourceNick.equals(getNick()) && !isIgnored(TextHelper.extractCode(sourceLogin))) {
            if (!isFriend(sourceNick)) {
                if (this.service.getPrefs().isQueryBlocked()) {
                    sendRaw("PRIVMSG " + sourceNick + " :" + this.service.getString(R.string.message_query_blocked));
                    return;
                } else if (this.app.getQueryPermission(sourceNick.toLowerCase()).intValue() == 2) {
                    sendRaw("PRIVMSG " + sourceNick + " :" + this.service.getString(R.string.message_query_blocked));
                    return;
                }
            }
            receiveQuery(sourceNick, target, message, sourceLogin);
        }
    }

    private void onUserQuitChannel(String nick2, String sourceLogin, String sourceHostname, String reason) {
        if (nick2.equals(getNick())) {
            return;
        }
        if (this.service.getPrefs().isShowPartQuit() && !isFriend(nick2)) {
            for (String channel : channelsOfUser(nick2)) {
                Message message = new Message(null, nick2, null, 1);
                message.setColor(-1092784);
                message.setIcon(R.drawable.arrow_left);
                this.app.getChat(channel).addMessage(message);
                Intent broadcast = ConversationReceiver.createConversationIntent("broadcast.conversation.message", channel);
                this.service.sendBroadcast(broadcast);
            }
        }
        if (isFriend(nick2)) {
            for (String channel : channelsOfUser(nick2)) {
                Message message3 = new Message(null, this.service.getString(R.string.message_quit, nick2, ""), null, 1);
                message3.setColor(-1092784);
                message3.setIcon(R.drawable.arrow_left);
                this.app.getChat(channel).addMessage(message3);
                Intent broadcast2 = ConversationReceiver.createConversationIntent("broadcast.conversation.message", channel);
                this.service.sendBroadcast(broadcast2);
            }
            showStatus(R.drawable.arrow_left, -1092784, this.service.getResources().getString(R.string.message_noti_quit) + " " + nick2);
        }
        Conversation chat = this.app.getChat(nick2);
        if (chat != null) {
            Message message4 = new Message(null, this.service.getString(R.string.message_quit, nick2, ""), null, 1);
            message4.setColor(-1092784);
            message4.setIcon(R.drawable.arrow_left);
            chat.addMessage(message4);
            Intent broadcastRemove = ConversationReceiver.createConversationIntent("broadcast.conversation.message", chat.getName());
            this.service.sendBroadcast(broadcastRemove);
        }
    }

    public void setCharset(String s) throws UnsupportedEncodingException {
        // Fails early on an unsupported charset name
        "".getBytes(s);
        this.charset = s;
    }

    IrcClient(ChatsiService service) {
        this.app = Chatsi.getInstance();
        this.service = service;
    }

    void setIdent(String ident2) {
        storeIdent(ident2);
    }

    final void storeIdent(String ident2) {
        this.ident = ident2;
    }

    private String getIdent() {
        return this.ident;
    }

    public final void join(String channel) {
        this.outbox.enqueue("JOIN " + channel);
    }

    void setRealName(String realName2) {
        storeRealName(realName2);
    }

    protected final void storeRealName(String realName2) {
        this.realName = realName2;
    }

    private final ChatsiUser[] getUsers(String channel) {
        int length = 0;
        ChatsiUser[] cu = new ChatsiUser[0];
        String lowerChannel = channel.toLowerCase();
        synchronized (this.channelUsers) {
            Hashtable<ChatsiUser, ChatsiUser> h = this.channelUsers.get(lowerChannel);
            if (h != null) {
                int size = h.size();
                cu = new ChatsiUser[size];
                Enumeration<ChatsiUser> e = h.elements();
                while (length < size) {
                    cu[length] = e.nextElement();
                    length++;
                }
            }
        }
        return cu;
    }

    public final void sendNotice(String target, String notice) {
        this.outbox.enqueue("NOTICE " + target + " :" + notice);
    }

    public void loadLists() {
        FavoriteList favList = new FavoriteList();
        IgnoredUsers ignList = new IgnoredUsers();
        this.friends = favList.loadFavorites(this.service);
        this.ignoredUsers = ignList.loadIgnored(this.service);
    }

    public String[] getUserNames(String channel) {
        ChatsiUser[] users = getUsers(channel);
        int count = users.length;
        String[] names = new String[count];
        for (int i = 0; i < count; i++) {
            StringBuilder sb = new StringBuilder();
            sb.append(users[i].getPrefixes());
            sb.append(users[i].getNick());
            names[i] = sb.toString();
        }
        return names;
    }

    public final synchronized void sendRaw(String raw) {
        if (isConnected()) {
            this.connection.sendLine(raw);
        }
    }

    public final String getRealName() {
        return this.realName;
    }

    public void handleLine(String line) {
        String str = line;
        if (!line.startsWith("PING ")) {
            StringTokenizer tokenizer = new StringTokenizer(str);
            String senderipserver = tokenizer.nextToken();
            String command = tokenizer.nextToken();
            int p1 = senderipserver.indexOf("!");
            int p2 = senderipserver.indexOf("@");
            String target = null;
            String source = "";
            String tmpLogin = "";
            String tmpHostname = "";
            if (senderipserver.startsWith(":")) {
                if (p1 <= 0 || p2 <= 0 || p1 >= p2) {
                    if (!tokenizer.hasMoreTokens()) {
                        handleError(str);
                        return;
                    }
                    int num = -1;
                    try {
                        num = Integer.parseInt(command);
                    } catch (NumberFormatException e) {
                        // not a numeric reply
                    }
                    if (num != -1) {
                        handleNumeric(num, line.substring(line.indexOf(command, senderipserver.length()) + 4, line.length()));
                        if ((num == 433 && !this.registered) || (num == 432 && !this.registered)) {
                            String tmpNickname = this.nick;
                            this.nick = getNickName() + ((int) ((Math.random() * 60000.0d) + 1.0d));
                            onNickChange(tmpNickname, getIdent(), "", this.nick);
                            sendMessage("NICK " + this.nick);
                        }
                        return;
                    }
                    if (!senderipserver.contains("!") || senderipserver.contains("@")) {
                        source = senderipserver;
                    } else {
                        source = senderipserver.split("!")[0];
                    }
                    if (command.equalsIgnoreCase("nick")) {
                        target = tokenizer.nextToken();
                    } else {
                        target = command;
                    }
                } else {
                    source = senderipserver.substring(1, p1);
                    tmpLogin = senderipserver.substring(p1 + 1, p2);
                    tmpHostname = senderipserver.substring(p2 + 1);
                }
            }
            String command2 = command.toUpperCase();
            if (source.startsWith(":")) {
                source = source.substring(1);
            }
            if (target == null) {
                target = tokenizer.nextToken();
            }
            String separator = target;
            if (target.startsWith(":")) {
                separator = separator.substring(1);
            }
            if (command2.equals("PRIVMSG") && line.indexOf(":\u0001") > 0 && line.endsWith("\u0001")) {
                String ctcp = line.substring(line.indexOf(":\u0001") + 2, line.length() - 1);
                if (ctcp.equals("VERSION")) {
                    replyVersion(source, tmpLogin, tmpHostname, separator);
                } else if (ctcp.startsWith("ACTION ")) {
                    onAction(source, tmpLogin, tmpHostname, separator, ctcp.substring(7));
                } else if (ctcp.startsWith("PING ")) {
                    replyCtcpPing(source, tmpLogin, tmpHostname, separator, ctcp.substring(5));
                } else if (ctcp.equals("TIME")) {
                    replyTime(source, tmpLogin, tmpHostname, separator);
                } else {
                    handleError(str);
                }
            } else if (command2.equals("PRIVMSG") && this.channelPrefixes.indexOf(separator.charAt(0)) >= 0) {
                onChannelMessage(separator, source, tmpLogin, tmpHostname, line.substring(line.indexOf(" :") + 2));
            } else if (command2.equals("PRIVMSG")) {
                onPrivateMessage(source, tmpLogin, tmpHostname, separator, line.substring(line.indexOf(" :") + 2));
            } else if (command2.equals("JOIN")) {
                String channel = separator;
                String joinedNick = source;
                String login = TextHelper.extractCode(tmpLogin);
                int status = TextHelper.extractNumber(tmpLogin);
                addUser(channel, new ChatsiUser("", joinedNick, login, status));
                onJoin(channel, joinedNick, tmpLogin, tmpHostname);
            } else if (command2.equals("PART")) {
                String channel2 = separator;
                removeUser(channel2, source);
                if (source.equals(getNick())) {
                    removeChannel(channel2);
                }
                onPart(channel2, source, tmpLogin, tmpHostname);
            } else if (command2.equals("NICK")) {
                String oldNick = source;
                String newNick = separator;
                renameUser(oldNick, newNick, TextHelper.extractCode(tmpLogin), TextHelper.extractNumber(tmpLogin));
                if (oldNick.equals(getNick())) {
                    setNick(newNick);
                }
                onNickChange(oldNick, tmpLogin, tmpHostname, newNick);
            } else if (command2.equals("NOTICE")) {
                onNotice(source, tmpLogin, tmpHostname, separator, line.substring(line.indexOf(" :") + 2));
            } else if (command2.equals("QUIT")) {
                onUserQuitChannel(source, tmpLogin, tmpHostname, line.substring(line.indexOf(" :") + 2));
                if (source.equals(getNick())) {
                    clearUsers();
                } else {
                    removeUserEverywhere(source);
                }
            } else if (command2.equals("KICK")) {
                StringTokenizer strTok = new StringTokenizer(str);
                String prefix = strTok.nextToken();
                // Skips the command: ":src KICK #chan nick :reason"
                strTok.nextToken();
                String channel = strTok.nextToken().trim();
                String recipient = strTok.nextToken().trim();
                String sourceNick2 = prefix.substring(prefix.indexOf(" :") + 2);
                if (sourceNick2.contains("!") && !source.contains("@")) {
                    sourceNick2 = source.split("!")[0];
                } else if (sourceNick2.contains("Servidor")) {
                    sourceNick2 = this.service.getResources().getString(R.string.message_protection);
                }
                String reason = line.substring(line.indexOf(" :") + 2);
                if (recipient.equals(getNick())) {
                    removeChannel(channel);
                }
                removeUser(channel, recipient);
                onKick(sourceNick2, channel, recipient, reason);
            } else if (command2.equals("MODE")) {
                String mode2 = line.substring(line.indexOf(separator, 2) + separator.length() + 1);
                if (mode2.startsWith(":")) {
                    mode2 = mode2.substring(1);
                }
                onMode(separator, source, tmpLogin, tmpHostname, mode2);
            } else if (command2.equals("TOPIC")) {
                onTopic(separator, line.substring(line.indexOf(" :") + 2), source, System.currentTimeMillis(), true);
            } else {
                handleError(str);
            }
        } else {
            replyPong(line.substring(5), System.currentTimeMillis());
        }
    }

    private void replyPong(String server, long currentTimeMillis) {
        sendRaw("PONG " + server);
    }

    private void replyVersion(String sourceNick, String sourceLogin, String sourceHostname, String target) {
        sendRaw("NOTICE " + sourceNick + " CHATSI-99887766554433221100");
    }

    private void onUnknownNumeric(int num, String details) {
    }

    private void onBan(String channel, String recipient, String active, String sender, String reason) {
        if (this.service.getPrefs().isShowBans()) {
            Message message2 = new Message(null, recipient + " " + this.service.getResources().getString(R.string.message_set_ban), null, 1);
            message2.setColor(-1092784);
            message2.setIcon(R.drawable.arrow_info);
            this.app.getChat(channel).addMessage(message2);
            this.service.sendBroadcast(ConversationReceiver.createConversationIntent("broadcast.conversation.message", channel));
        }
    }

    private void replyTime(String sourceNick, String sourceLogin, String sourceHostname, String target) {
        sendRaw("NOTICE " + sourceNick + "" + new Date().toString() + "\u0001");
    }

    private void onTopic(String channel, String topic, String setBy, long date, boolean changed) {
        if (changed) {
            Message message2 = new Message(null, this.service.getString(R.string.message_topic_set, setBy, topic), null, 1);
            this.app.getChat(channel).setTopic(topic);
            this.app.getChat(channel).addMessage(message2);
            Intent intentNewMessage = ConversationReceiver.createConversationIntent("broadcast.conversation.message", channel);
            this.service.sendBroadcast(intentNewMessage);
        }
    }

    private void showTopic(String channel, String topic) {
        this.app.getChat(channel).setTopic(topic);
        Message message2 = new Message(null, topic, null, 1);
        this.app.getChat(channel).addMessage(message2);
        Intent newMessage = ConversationReceiver.createConversationIntent("broadcast.conversation.message", channel);
        this.service.sendBroadcast(newMessage);
    }

    private void handleError(String line) {
        if (this.glined && line.contains("ERROR")) {
            try {
                this.socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            Matcher m = Pattern.compile("").matcher(line);
            String reason;
            if (m.find()) {
                String group = m.group(1);
                reason = group.substring(group.indexOf(58) + 1, group.length());
            } else {
                reason = this.service.getResources().getString(R.string.message_no_info);
            }
            Intent glinedIntent = ServerBroadcastReceiver.buildNamedIntent("broadcast.server.glined", reason);
            this.service.sendBroadcast(glinedIntent);
            this.app.setConnectionState(0);
            this.app.setConnectAllowed(false);
        }
    }

    private void onNamesEnd(String channel, ChatsiUser[] users) {
    }

    private void showMotd() {
        Message message2 = new Message(null, this.service.getResources().getString(R.string.message_header2), null, 1);
        this.app.getChat("status").addMessage(message2);
        Intent newMessage = ConversationReceiver.createConversationIntent("broadcast.conversation.message", "status");
        this.service.sendBroadcast(newMessage);
        Message message22 = new Message(null, this.service.getResources().getString(R.string.message_header3), null, 1);
        message22.setColor(-1092784);
        this.app.getChat("status").addMessage(message22);
        Intent newMessage3 = ConversationReceiver.createConversationIntent("broadcast.conversation.message", "status");
        this.service.sendBroadcast(newMessage3);
    }

    private void addUser(String channel, ChatsiUser user) {
        String lowerChannel = channel.toLowerCase();
        synchronized (this.channelUsers) {
            Hashtable<ChatsiUser, ChatsiUser> h = this.channelUsers.get(lowerChannel);
            if (h == null) {
                h = new Hashtable<>();
                this.channelUsers.put(lowerChannel, h);
            }
            h.put(user, user);
        }
    }

    private void onVoice(String channel, String sourceNick, String sourceLogin, String sourceHostname, String recipient) {
        if (this.service.getPrefs().isShowInfo()) {
            Message message2 = new Message(null, this.service.getString(R.string.message_voice, sourceNick, recipient), null, 1);
            message2.setColor(-14043402);
            message2.setIcon(R.drawable.arrow_info);
            this.app.getChat(channel).addMessage(message2);
            Intent newMessage = ConversationReceiver.createConversationIntent("broadcast.conversation.message", channel);
            this.service.sendBroadcast(newMessage);
        }
    }

    private void onMode(String target, String sourceNick, String sourceLogin, String sourceHostname, String mode2) {
        if (this.channelPrefixes.indexOf(target.charAt(0)) >= 0) {
            String mode3 = mode2;
            // Modes before any sign count as removed
            boolean adding = false;
            StringTokenizer tokenizer = new StringTokenizer(mode2);
            String[] parsedMode = new String[tokenizer.countTokens()];
            int t = 0;
            // The line has only the setter's ident: the target's code is unknown here
            String login = TextHelper.extractCode("");
            int status = TextHelper.extractNumber("");
            while (tokenizer.hasMoreTokens()) {
                parsedMode[t] = tokenizer.nextToken().replaceFirst("^:", "");
                t++;
            }
            int currentParameter = 1;
            for (int i = 0; parsedMode.length > 0 && i < parsedMode[0].length(); i++) {
                char atom = parsedMode[0].charAt(i);
                if (atom == '+') {
                    adding = true;
                } else if (atom == '-') {
                    adding = false;
                } else if (atom == 'v' && currentParameter < parsedMode.length) {
                    if (adding) {
                        updateUserMode(target, 3, parsedMode[currentParameter], login, status);
                        onVoice(target, sourceNick, sourceLogin, sourceHostname, parsedMode[currentParameter]);
                    } else {
                        updateUserMode(target, 4, parsedMode[currentParameter], login, status);
                        onVoiced(target, sourceNick, sourceLogin, sourceHostname, parsedMode[currentParameter]);
                    }
                    currentParameter++;
                } else if (atom == 'o' && currentParameter < parsedMode.length) {
                    if (adding) {
                        updateUserMode(target, 1, parsedMode[currentParameter], login, status);
                        onOpped(target, sourceNick, sourceLogin, sourceHostname, parsedMode[currentParameter]);
                    } else {
                        updateUserMode(target, 2, parsedMode[currentParameter], login, status);
                        onDeopped(target, sourceNick, sourceLogin, sourceHostname, parsedMode[currentParameter]);
                    }
                    currentParameter++;
                } else if (atom == 'b' && currentParameter < parsedMode.length) {
                    if (adding) {
                        onBan(target, sourceNick, sourceLogin, sourceHostname, parsedMode[currentParameter]);
                    } else {
                        onUnban(target, sourceNick, sourceLogin, sourceHostname, parsedMode[currentParameter]);
                    }
                    currentParameter++;
                }
            }
            onChannelModeDone(target, sourceNick, sourceLogin, sourceHostname, mode3);
        }
    }

    private void handleNumeric(int numeric, String line) {
        String channel;
        if (numeric != 1 && numeric != 2 && numeric != 3) {
            if (numeric == 4) {
                clearUsers();
                onRegistered();
                loadLists();
                return;
            }
            String str = "";
            if (numeric == 251) {
                String[] fields = line.split(" ", 5);
                Intent broadcastIntent = ServerBroadcastReceiver.buildTextIntent("broadcast.server.message", fields[3] + " " + this.service.getResources().getString(R.string.message_user_connected));
                this.service.sendBroadcast(broadcastIntent);
                return;
            } else if (numeric == 321) {
                this.channelList.clear();
                return;
            } else if (numeric == 322) {
                int s1 = line.indexOf(32) + 1;
                int s2 = line.indexOf(32, s1);
                int p2c = line.indexOf(32, s2 + 1);
                String channel2 = line.substring(s1, s2);
                int users = Integer.parseInt(line.substring(s2 + 1, p2c));
                if (users > 5 && channel2.length() > 3) {
                    String channelName = channel2.startsWith("#") ? channel2.substring(1) : channel2;
                    Channel channelFeed = new Channel(channelName.toLowerCase(), users);
                    this.channelList.add(channelFeed);
                }
                return;
            } else if (numeric == 323) {
                Intent intentChannelsList = ServerBroadcastReceiver.buildFlagIntent("broadcast.server.channels", true);
                this.service.sendBroadcast(intentChannelsList);
                return;
            } else if (numeric == 332) {
                int s12 = line.indexOf(32) + 1;
                int s22 = line.indexOf(32, s12);
                int p22 = line.indexOf(58);
                String channel3 = line.substring(s12, s22);
                String subject = line.substring(p22 + 1);
                this.topics.put(channel3, subject);
                showTopic(channel3, subject);
            } else if (numeric == 333) {
                StringTokenizer tokenizer = new StringTokenizer(line);
                tokenizer.nextToken();
                String channel4 = tokenizer.nextToken();
                String setBy = tokenizer.nextToken();
                long date = 0;
                try {
                    date = Long.parseLong(tokenizer.nextToken()) * 1000;
                } catch (NumberFormatException e) {
                    // keep the default date
                }
                String topic = this.topics.get(channel4);
                this.topics.remove(channel4);
                onTopic(channel4, topic, setBy, date, false);
            } else if (numeric == 353 && line.indexOf(" :") > 0) {
                int channelMark = line.indexOf(" :");
                int channelStart = line.lastIndexOf(32, channelMark - 1) + 1;
                String channel5 = line.substring(channelStart, channelMark);
                StringTokenizer tokenizer2 = new StringTokenizer(line.substring(line.indexOf(" :") + 2));
                while (tokenizer2.hasMoreTokens()) {
                    String nick2 = tokenizer2.nextToken();
                    String prefix = "~";
                    if (!nick2.startsWith("~")) {
                        if (nick2.startsWith("&")) {
                            prefix = "&";
                        } else if (nick2.startsWith("@")) {
                            prefix = "@";
                        } else if (nick2.startsWith("%")) {
                            prefix = "%";
                        } else if (nick2.startsWith("+")) {
                            prefix = "+";
                        } else {
                            prefix = str;
                        }
                    }
                    if (!prefix.isEmpty()) {
                        nick2 = nick2.substring(1);
                    }
                    // With NAMESX more prefixes follow the first; only the first is kept
                    while (!nick2.isEmpty() && "~&@%+".indexOf(nick2.charAt(0)) >= 0) {
                        nick2 = nick2.substring(1);
                    }
                    int r1 = nick2.indexOf("!");
                    int r2 = nick2.indexOf("@");
                    if (r1 < 0 || r2 < r1) {
                        continue;
                    }
                    String nick3 = nick2.substring(0, r1);
                    String login = nick2.substring(r1 + 1, r2);
                    String code = TextHelper.extractCode(login);
                    int status = TextHelper.extractNumber(login);
                    ChatsiUser user = new ChatsiUser(prefix, nick3, code, status);
                    addUser(channel5, user);
                }
            } else if (numeric == 366 && line.indexOf(" :") > line.indexOf(32)) {
                int chanEnd = line.indexOf(" :");
                int chanStart = line.indexOf(32) + 1;
                String channel6 = line.substring(chanStart, chanEnd);
                onNamesEnd(channel6, getUsers(channel6));
            }
            if (numeric == 372) {
                String welcome = line.replace(getNick() + " :-", str);
                if (welcome.length() > 5) {
                    Intent intentMotd = ServerBroadcastReceiver.buildValueIntent("broadcast.server.welcome", welcome);
                    this.service.sendBroadcast(intentMotd);
                }
            } else if (numeric != 376) {
                if (numeric == 401) {
                    channel = line.substring(line.indexOf(32) + 1, line.indexOf(" :"));
                    Message mensajeNC2 = new Message(null, this.service.getString(R.string.message_not_connected), null, 1);
                    mensajeNC2.setColor(-1092784);
                    this.app.getChat(channel).addMessage(mensajeNC2);
                    this.service.sendBroadcast(ConversationReceiver.createConversationIntent("broadcast.conversation.message", channel));
                } else if (numeric == 404) {
                    channel = line.substring(line.indexOf(32) + 1, line.indexOf(" :"));
                    Message mensajePV2 = new Message(null, this.service.getString(R.string.message_banned), null, 1);
                    mensajePV2.setColor(-1092784);
                    this.app.getChat(channel).addMessage(mensajePV2);
                    this.service.sendBroadcast(ConversationReceiver.createConversationIntent("broadcast.conversation.message", channel));
                } else if (numeric == 432) {
                    return;
                } else if (numeric == 433) {
                    Conversation statusChat2 = this.app.getChat("status");
                    Message mensajeR2 = new Message(null, this.service.getString(R.string.message_nick_in_use), null, 1);
                    mensajeR2.setColor(-1092784);
                    statusChat2.addMessage(mensajeR2);
                    Intent intentMessage = ConversationReceiver.createConversationIntent("broadcast.conversation.message", "status");
                    this.service.sendBroadcast(intentMessage);
                } else if (numeric != 400 && numeric != 421 && numeric != 672) {
                    if (numeric == 461) {
                        int guestNumber = (int) ((Math.random() * 60000.0d) + 1.0d);
                        sendLine("NICK " + this.service.getResources().getString(R.string.message_guest) + guestNumber);
                        Intent intentInUse = ServerBroadcastReceiver.buildTextIntent("broadcast.server.message", this.service.getResources().getString(R.string.message_nick_in_use));
                        this.service.sendBroadcast(intentInUse);
                        return;
                    }
                    if (numeric == 465) {
                        this.glined = true;
                    }
                    if (numeric != 471 && numeric != 472 && numeric != 473 && numeric != 474 && numeric != 475 && numeric != 477) {
                        onUnknownNumeric(numeric, line);
                    } else {
                        String channel7 = line.substring(line.indexOf(32) + 1, line.indexOf(" :"));
                        Intent topicIntent = ServerBroadcastReceiver.buildStringIntent("broadcast.server.banned", channel7);
                        this.service.sendBroadcast(topicIntent);
                    }
                } else {
                    Conversation statusChat3 = this.app.getChat("status");
                    Message mensajeR3 = new Message(null, this.service.getResources().getString(R.string.message_invalid_command), null, 1);
                    mensajeR3.setColor(-1092784);
                    statusChat3.addMessage(mensajeR3);
                    Intent intentCommand = ConversationReceiver.createConversationIntent("broadcast.conversation.message", "status");
                    this.service.sendBroadcast(intentCommand);
                }
            }
        }
    }

    private void quitDefault() {
        quitInBackground(this.service.getString(R.string.quit_message));
    }

    private Vector<String> channelsOfUser(String nick2) {
        Vector<String> channels = new Vector<>();
        for (String chan : getChannelNames()) {
            ChatsiUser[] user = getUsers(chan);
            for (ChatsiUser chatsiUser : user) {
                if (chatsiUser.getNick().equals(nick2)) {
                    channels.add(chan);
                    break;
                }
            }
        }
        return channels;
    }

    @SuppressLint({"SimpleDateFormat"})
    private static String currentTime() {
        Calendar calendar = Calendar.getInstance();
        return new SimpleDateFormat("HH:mm").format(calendar.getTime());
    }

    private void clearUsers() {
        synchronized (this.channelUsers) {
            this.channelUsers.clear();
        }
    }

    private void removeChannel(String channel) {
        String lowerChannel = channel.toLowerCase();
        synchronized (this.channelUsers) {
            this.channelUsers.remove(lowerChannel);
        }
    }

    private ChatsiUser removeUser(String channel, String nick2) {
        ChatsiUser chatsiUser;
        String lowerChannel = channel.toLowerCase();
        ChatsiUser search = new ChatsiUser("", nick2, null, 0);
        synchronized (this.channelUsers) {
            Hashtable<ChatsiUser, ChatsiUser> h = this.channelUsers.get(lowerChannel);
            chatsiUser = h != null ? h.remove(search) : null;
        }
        return chatsiUser;
    }

    private void removeUserEverywhere(String nick2) {
        synchronized (this.channelUsers) {
            Enumeration<String> e = this.channelUsers.keys();
            while (e.hasMoreElements()) {
                removeUser(e.nextElement(), nick2);
            }
        }
    }

    private void renameUser(String oldNick, String newNick, String login, int status) {
        synchronized (this.channelUsers) {
            Enumeration<String> e = this.channelUsers.keys();
            while (e.hasMoreElements()) {
                String chan = e.nextElement();
                ChatsiUser user = removeUser(chan, oldNick);
                if (user != null) {
                    addUser(chan, new ChatsiUser(user.getPrefixes(), newNick, login, status));
                }
            }
        }
    }

    public final String getNickName() {
        return this.nick;
    }

    public String getNick() {
        return this.nick;
    }

    public final void sendLine(String line) {
        this.outbox.enqueue(line);
    }

    public String getCharset() {
        return this.charset;
    }

    public final int getBufferSize() {
        return 768;
    }

    public final void part(String channel) {
        this.outbox.enqueue("PART " + channel);
    }

    public final void changeNick(String newNick) {
        this.outbox.enqueue("NICK " + newNick);
    }

    public final void sendPrivmsg(String target, String message) {
        this.outbox.enqueue("PRIVMSG " + target + " :" + message);
    }

    public final synchronized void connect(String newNickname) throws IOException {
        this.registered = false;
        if (!isConnected()) {
            this.socket = new Socket(server(0, decodeBase64("")), Integer.parseInt(server(1, decodeBase64(""))));
            InputStreamReader reader = null;
            OutputStreamWriter writer = null;
            if (getCharset() != null) {
                reader = new InputStreamReader(this.socket.getInputStream(), getCharset());
                writer = new OutputStreamWriter(this.socket.getOutputStream(), getCharset());
            } else {
                reader = new InputStreamReader(this.socket.getInputStream());
                writer = new OutputStreamWriter(this.socket.getOutputStream());
            }
            BufferedReader in = new BufferedReader(reader);
            BufferedWriter out = new BufferedWriter(writer);
            WriterThread.writeLine(this, out, "PASS " + server(2, decodeBase64("")));
            WriterThread.writeLine(this, out, "NICK " + newNickname);
            WriterThread.writeLine(this, out, "USER " + getIdent() + " 8 * :" + getRealName());
            this.connection = new SocketReaderThread(this, this.socket, in, out);
            setNick(newNickname);
            WriterThread.writeLine(this, out, "PROTOCTL UHNAMES");
            WriterThread.writeLine(this, out, "UHNAMES");
            WriterThread.writeLine(this, out, "PROTOCTL NAMESX");
            String line = in.readLine();
            if (line != null) {
                handleLine(line);
                this.socket.setSoTimeout(300000);
                this.connection.start();
                if (this.writerThread == null || !this.writerThread.isAlive()) {
                    this.writerThread = new WriterThread(this, this.outbox);
                    this.writerThread.start();
                }
                connectedEvents();
                return;
            }
            this.connection.shutdown();
            throw new IOException("Error to Connect");
        }
        throw new IOException("ERROR");
    }

    public void logout() {
        this.pendingDisconnect = true;
        quitDefault();
    }

    public void reconnect() {
        this.reconnecting = true;
        this.app.setConnectionState(0);
        String reconnectText = this.service.getResources().getString(R.string.reconnect);
        sendQuit(reconnectText);
        this.service.notifyDisconnected();
        this.connection.shutdown();
        this.handler = new Handler();
        this.handler.postDelayed(this.reconnectCheck, 1000);
    }

    private void onUnban(String channel, String sender, String login, String hostname, String notice) {
        if (this.service.getPrefs().isShowBans()) {
            Message message2 = new Message(null, sender + " " + this.service.getResources().getString(R.string.message_remove_ban), null, 1);
            message2.setColor(-1092784);
            message2.setIcon(R.drawable.arrow_info);
            this.app.getChat(channel).addMessage(message2);
            this.service.sendBroadcast(ConversationReceiver.createConversationIntent("broadcast.conversation.message", channel));
        }
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof IrcClient) && obj == this;
    }

    final String[] getChannelNames() {
        String[] result;
        synchronized (this.channelUsers) {
            int p = 0;
            int count = this.channelUsers.size();
            result = new String[count];
            Enumeration<String> enumeration = this.channelUsers.keys();
            while (p < count) {
                result[p] = enumeration.nextElement();
                p++;
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    public final void listChannels() {
        sendList(null);
    }

    public void quitInBackground(final String reason) {
        new Thread() {
            @Override
            public void run() {
                IrcClient.this.sendQuit(reason);
            }
        }.start();
    }

    public synchronized void disconnect() {
        if (this.writerThread != null) {
            this.writerThread.interrupt();
        }
        if (this.connection != null) {
            this.connection.shutdown();
        }
        synchronized (this.pauseLock) {
            if (this.waiting) {
                this.userQuit = true;
            } else if (this.connection != null) {
                this.connection.shutdown();
            }
        }
    }

    @Override
    public String toString() {
        return "Version{" + getRealName() + "} Connected{" + isConnected() + "} Server{ok}";
    }

    public ArrayList<Channel> getChannelList() {
        return this.channelList;
    }

    public ArrayList<ChatsiUser> getUserList(String channel) {
        return new ArrayList<>(Arrays.asList(getUsers(channel)));
    }

    /** The setting es.dradato.irc (host:port:password) points the client at another server; unset, at its own. */
    private static String server(int part, String own) {
        String[] setting = System.getProperty("es.dradato.irc", "").split(":", 3);
        return setting.length == 3 ? setting[part] : own;
    }

    public static String decodeBase64(String str) {
        byte[] data = Base64.decode(str, 0);
        try {
            str = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            if (Build.VERSION.SDK_INT >= 19) {
                str = new String(data, StandardCharsets.UTF_8);
            }
        }
        return str;
    }

    private void onRegistered() {
        this.registered = true;
        buildMentionPattern();
        if (!(this.app.getConnectCommands() == null || this.app.getConnectCommands().isEmpty())) {
            for (String command : this.app.getConnectCommands()) {
                sendLine(command);
            }
        }
        List<String> autoJoinChannels = new ChannelList().loadChannels(this.service);
        if (autoJoinChannels != null) {
            for (String channel : autoJoinChannels) {
                try {
                    if (channel.length() > 2) {
                        Thread.sleep(500);
                        join("#" + channel);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        showMotd();
        for (Conversation chat : this.app.getChatList()) {
            Message message2 = new Message(null, this.service.getString(R.string.alert_connected), null, 1);
            message2.setColor(-10044566);
            this.app.getChat(chat.getName()).addMessage(message2);
            Intent newMessage = ConversationReceiver.createConversationIntent("broadcast.conversation.message", chat.getName());
            this.service.sendBroadcast(newMessage);
        }
        this.app.setConnectionState(2);
        this.service.cancelTask();
        this.glined = false;
        this.reconnecting = false;
        Intent registeredIntent = ServerBroadcastReceiver.buildBoolIntent("broadcast.server.connect", true);
        this.service.sendBroadcast(registeredIntent);
    }

    private void showStatus(int icon, int color, String message) {
        String message2 = TextFormatter.format(message);
        Message message22 = new Message(null, "[" + currentTime() + "] " + message2, null, 1);
        message22.setColor(color);
        message22.setIcon(icon);
        this.app.getChat("status").addMessage(message22);
        Intent intent = ConversationReceiver.createConversationIntent("broadcast.conversation.message", "status");
        this.service.sendBroadcast(intent);
    }
}
