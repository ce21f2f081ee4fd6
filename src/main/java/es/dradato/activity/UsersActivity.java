/*
 * Shows a sorted list of chat users passed in through the launching intent and lets the user act
 * on them. onCreate reads and sorts the list, stores it in the static userList and hands it to a
 * RecyclerView adapter; the search box filters that adapter, while the popup menu swaps in
 * favorites, blocked or registered subsets built from userList. A tap opens a bottom sheet of
 * actions that mostly send broadcasts, and a long press starts a ProfileTask. The open sheet and
 * the latest task are kept in fields so cancelPending can dismiss or cancel them before a new one
 * starts or the screen closes.
 */
package es.dradato.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import es.dradato.R;
import es.dradato.adapter.UserAdapter;
import es.dradato.adapter.UserListAdapter;
import es.dradato.core.ChatReceiver;
import es.dradato.core.ChatsiUser;
import es.dradato.core.ProfileTask;
import es.dradato.core.UserListener;
import es.dradato.model.NicknameMenuEntry;
import es.dradato.preferences.FavoriteList;
import es.dradato.preferences.IgnoredUsers;
import es.dradato.preferences.Preferences;
import es.dradato.ui.ToastHelper;
import es.dradato.util.LocaleUtils;
import es.dradato.util.TextHelper;
import es.dradato.util.ThemeHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * Receives row tap and long-press callbacks from UserListAdapter through UserListener.
 */
public class UsersActivity extends AppCompatActivity implements UserListener {
	private ImageButton closeButton;
	private ImageButton menuButton;
	private TextView titleView;
	/**
	 * Sheet currently shown by showUserDialog; kept so cancelPending and the sheet's own listeners
	 * can dismiss it.
	 */
	private BottomSheetDialog userSheet;
	private SearchView searchView;
	/**
	 * Most recently started profile task; replaced on each start, so cancelPending only reaches
	 * the latest one.
	 */
	private ProfileTask userTask;
	private UserListAdapter userAdapter;
	private RecyclerView userRecycler;
	private ArrayList<ChatsiUser> users;
	/**
	 * After onCreate it refers to the same sorted list as users; the popup filters always start
	 * from it, so choosing one filter after another does not narrow the list twice.
	 */
	private static ArrayList<ChatsiUser> userList;
	private PopupMenu optionsMenu;
	private String listName;
	private Preferences settings;
	
	View.OnClickListener closeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			closeScreen();
		}
	};

	View.OnClickListener menuClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			showPopupMenu();
		}
	};

	/**
	 * Sorts in place and returns the same list. The key is the prefixes followed by the
	 * upper-cased nick, so "alice" and "Bob" compare as "ALICE" < "BOB", while raw "Bob" would
	 * sort before "alice"; the prefix string is not upper-cased and takes part in the comparison
	 * first.
	 */
	public static ArrayList<ChatsiUser> sortUsers(ArrayList<ChatsiUser> users) {
		if(users.size() > 0) {
			Collections.sort(users, new Comparator<ChatsiUser>() {
				@Override
				public int compare(ChatsiUser u1, ChatsiUser u2) {
					String first = u1.getPrefixes() + u1.getNick().toUpperCase();
					String second = u2.getPrefixes() + u2.getNick().toUpperCase();
					return first.compareTo(second);
				}
			});
		}
		return users;
	}
	
	/**
	 * Dismisses the sheet and cancels the task before finishing, then plays the horizontal exit
	 * animation only when TextHelper reports Marshmallow or later.
	 */
	public void closeScreen() {
		cancelPending();
		
		finish();
		
		if(TextHelper.isAtLeastMarshmallow()) {
			overridePendingTransition(R.anim.nothing, R.anim.a_exit_h);
		}
	}
	
	/**
	 * Can be called at any time: both the sheet and the task are null-checked, and the sheet is
	 * dismissed only while showing.
	 */
	public void cancelPending() {
		if(userSheet != null && userSheet.isShowing()) {
			userSheet.dismiss();
		}
		
		if(userTask != null ) {
			userTask.cancel(true);
		}
	}

	@SuppressLint("InflateParams")
	public void showUserDialog(final ChatsiUser user) {
		// The stripped nick is used for the title and the favorite lookup, while every action
		// below sends user.getNick() as received.
		final String nick = TextHelper.stripMentionPrefix(user.getNick());
		
		View v = LayoutInflater.from(UsersActivity.this).inflate(R.layout.dialog_user, null);

		TextView title = v.findViewById(R.id.toolbar_title);
		ImageButton close = v.findViewById(R.id.toolbar_close);
		ImageView blocked = v.findViewById(R.id.toolbar_blocked);
		ImageView favorite = v.findViewById(R.id.toolbar_favorite);
		ImageView registered = v.findViewById(R.id.toolbar_status);
		final ListView menu = v.findViewById(R.id.nicknamemenu);
		final ArrayList<NicknameMenuEntry> nicknamemenu = new ArrayList<>();

		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				userSheet.dismiss();
			}
		});

		title.setText(nick);

		// Rank 1 is the same test the registered filter in the popup menu uses.
		if(user.getRank() == 1) {
			registered.setVisibility(View.VISIBLE);
		} else {
			registered.setVisibility(View.GONE);
		}
		
		if(isBlocked(user.getHost())) {
			blocked.setVisibility(View.VISIBLE);
		} else {
			blocked.setVisibility(View.GONE);
		}
		
		// Favorites are looked up by the trimmed, lower-cased nick.
		if(isFavorite(nick.trim().toLowerCase())) {
			favorite.setVisibility(View.VISIBLE);
		} else {
			favorite.setVisibility(View.GONE);
		}
		
		// The last argument is the action id handled in the item click listener below
		nicknamemenu.add(new NicknameMenuEntry(getResources().getString(R.string.user_query), R.drawable.ic_dialog_query, 10));
		nicknamemenu.add(new NicknameMenuEntry(getResources().getString(R.string.user_profile), R.drawable.ic_dialog_profile, 11));
		// Exactly one of block (12) or unblock (13) and one of favorite (15) or unfavorite (16) is
		// added. For a blocked, non-favorite user with hidden off, the ids in order are 10, 11,
		// 13, 15, 17, 14.
		if(!isBlocked(user.getHost())) {
			nicknamemenu.add(new NicknameMenuEntry(getResources().getString(R.string.user_block), R.drawable.ic_dialog_block, 12));
		} else {
			nicknamemenu.add(new NicknameMenuEntry(getResources().getString(R.string.user_unblock), R.drawable.ic_dialog_block, 13));
		}
		if(!isFavorite(nick.trim().toLowerCase())) {
			nicknamemenu.add(new NicknameMenuEntry(getResources().getString(R.string.user_favorite), R.drawable.ic_dialog_favorite, 15));
		} else {
			nicknamemenu.add(new NicknameMenuEntry(getResources().getString(R.string.user_unfavorite), R.drawable.ic_dialog_favorite, 16));
		}
		// Id 17 is offered only when the hidden setting is off.
		if(!settings.isHidden()) {
			nicknamemenu.add(new NicknameMenuEntry(getResources().getString(R.string.user_hidden), R.drawable.ic_dialog_hide, 17));
		}
		nicknamemenu.add(new NicknameMenuEntry(getResources().getString(R.string.user_reply), R.drawable.ic_dialog_reply, 14));
		
		final UserAdapter adapter = new UserAdapter(this, nicknamemenu);
		menu.setAdapter(adapter);
		menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// The list position is mapped to an action id through the adapter, because
				// positions shift with which entries were added.
				int itemPressed = adapter.getUserIdAt(position);

				// Ids 10, 17 and 14 close the whole screen after broadcasting; the other actions
				// leave the list open.
				if (itemPressed == 10) {
					Intent query = ChatReceiver.createChatIntent("broadcast.chat.query", user.getNick(), user.getHost(), user.getRank());
					sendBroadcast(query);
					closeScreen();
				}
				
				if (itemPressed == 11) {
					// Stored in userTask so a later cancelPending or closeScreen can cancel it.
					userTask = new ProfileTask(UsersActivity.this, user);
					userTask.execute(user);
				}
				
				if (itemPressed == 12) {
					// Blocking is keyed on the lower-cased host, matching isBlocked, which is
					// called with the host.
					Intent block = ChatReceiver.createQueryIntent("broadcast.chat.add.block", user.getHost().toLowerCase(), user.getNick());
					sendBroadcast(block);
				}
				
				if (itemPressed == 13) {
					Intent unblock = ChatReceiver.createPairIntent("broadcast.chat.del.block", user.getHost().toLowerCase(), user.getNick());
					sendBroadcast(unblock);
				}
				
				if (itemPressed == 15) {
					Intent favorite = ChatReceiver.createOneStringIntent("broadcast.chat.add.fav", user.getNick().toLowerCase());
					sendBroadcast(favorite);
				}
				
				if (itemPressed == 16) {
					Intent unfavorite = ChatReceiver.createSingleIntent("broadcast.chat.del.fav", user.getNick().toLowerCase());
					sendBroadcast(unfavorite);
				}
				
				// The hidden setting is checked again, so id 17 only acts while hidden is off at
				// click time.
				if (!settings.isHidden() && itemPressed == 17) {
					Intent notice = ChatReceiver.createTextIntent("broadcast.chat.notice", user.getNick());
					sendBroadcast(notice);
					closeScreen();
				}
				
				if (itemPressed == 14) {
					Intent reply = ChatReceiver.createTargetIntent("broadcast.chat.slate", user.getNick());
					sendBroadcast(reply);
					closeScreen();
				}
				
				// Runs after every action, including those that already called closeScreen.
				userSheet.dismiss();
			}
		});
		
		// userSheet is assigned before show, so the close button and item listeners above, which
		// read the field when clicked, dismiss this sheet.
		userSheet = new BottomSheetDialog(UsersActivity.this, ThemeHelper.getBottomSheetStyle(settings.isDarkTheme()));
		userSheet.setContentView(v);
		userSheet.setCancelable(true);
		userSheet.show();
	}
	
	/**
	 * A new popup is built on each press and anchored to the menu button.
	 */
	public void showPopupMenu() {
		optionsMenu = new PopupMenu(UsersActivity.this, menuButton);

		optionsMenu.getMenuInflater().inflate(R.menu.nav_userlist, optionsMenu.getMenu());
		optionsMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item){

				switch (item.getItemId()) {
					case R.id.userlist_all:
						// Restores the full list, undoing any earlier filter.
						userAdapter.setUsers(userList);
                        userAdapter.notifyDataSetChanged();
						
						// The name is upper-cased and its first character dropped, so "#chat" with
						// 12 users shows "<b>CHAT</b> (12 online)".
						titleView.setText(TextHelper.toSpanned("<b>" + listName.toUpperCase().substring(1) + "</b> (" + userList.size() + " online)"));

						return true;
						
					case R.id.userlist_favs:
						ArrayList<ChatsiUser> favs = new ArrayList<>();

						for(ChatsiUser fav : userList) {
							if(isFavorite(fav.getNick().trim().toLowerCase())) {
								favs.add(fav);
							}
						}

						// When nothing matches, the displayed list and title stay as they were and
						// only a toast appears.
						if(favs.size() > 0) {
							userAdapter.setUsers(favs);
                            userAdapter.notifyDataSetChanged();
							
							titleView.setText(TextHelper.toSpanned("<b>" + listName.toUpperCase().substring(1) + "</b> (" + favs.size() + " online)"));
						} else {
							ToastHelper toastHelper = new ToastHelper(UsersActivity.this, getResources().getString(R.string.alert_nofav_online), Toast.LENGTH_SHORT);
							toastHelper.show();
						}

						return true;
					
					case R.id.userlist_blocks:
						ArrayList<ChatsiUser> blocks = new ArrayList<>();
						
						for(ChatsiUser blocked : userList) {
							// Blocked users are matched by host, not by nick.
							if(isBlocked(blocked.getHost())) {
								blocks.add(blocked);
							}
						}
						
						if(blocks.size() > 0) {
                            userAdapter.setUsers(blocks);
                            userAdapter.notifyDataSetChanged();
							
							titleView.setText(TextHelper.toSpanned("<b>" + listName.toUpperCase().substring(1) + "</b> (" + blocks.size() + " online)"));
						} else {
							ToastHelper toastHelper = new ToastHelper(UsersActivity.this, getResources().getString(R.string.alert_noblock_online), Toast.LENGTH_SHORT);
							toastHelper.show();
						}
						
						return true;
						
					case R.id.userlist_regs:
						ArrayList<ChatsiUser> regs = new ArrayList<>();
						
						for(ChatsiUser reg : userList) {
							if(reg.getRank() == 1) {
								regs.add(reg);
							}
						}
						
						if(regs.size() > 0) {
							userAdapter.setUsers(regs);
                            userAdapter.notifyDataSetChanged();
							
							titleView.setText(TextHelper.toSpanned("<b>" + listName.toUpperCase().substring(1) + "</b> (" + regs.size() + " online)"));
						} else {
							ToastHelper toastHelper = new ToastHelper(UsersActivity.this, getResources().getString(R.string.alert_noreg_online), Toast.LENGTH_SHORT);
							toastHelper.show();
						}
						
						return true;
				}
				
				// Unknown item ids are still reported as handled.
				return true;
			}
		});
		
		optionsMenu.show();
	}
	
	public boolean isBlocked(String host) {
		// Lookups go to the stored ignore list with this activity as the context.
		return IgnoredUsers.isIgnored(host, this);
	}
	
	public boolean isFavorite(String fav) {
		return FavoriteList.isFavorite(fav, this);
	}
	
	@Override
	public void onUserLongClick(ChatsiUser user) {
		cancelPending();
		
		userTask = new ProfileTask(UsersActivity.this, user);
		userTask.execute(user);
	}

	@Override
	public void onUserClick(ChatsiUser user) {
		cancelPending();
		
		showUserDialog(user);
	}

	// Uses the base configuration but keeps the overridden ui mode
	@Override
	public void applyOverrideConfiguration(Configuration overrideConfiguration) {
		if (overrideConfiguration != null) {
			// uiMode is read first because setTo overwrites every field, including uiMode; a null
			// configuration goes straight to super.
			int uiMode = overrideConfiguration.uiMode;
			overrideConfiguration.setTo(getBaseContext().getResources().getConfiguration());
			overrideConfiguration.uiMode = uiMode;
		}
		super.applyOverrideConfiguration(overrideConfiguration);
	}

	@Override
	protected void attachBaseContext(Context context) {
		Preferences prefs = new Preferences(context);
		String languageCode = prefs.getLocale();
		Locale requiredLocale = new Locale(languageCode);
		super.attachBaseContext(LocaleUtils.wrap(context, requiredLocale));
	}

	@SuppressLint("WrongConstant")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		settings = new Preferences(this);

		// The theme is set before setContentView so the layout is inflated with it.
		setTheme(ThemeHelper.getMainThemeStyle(settings.isDarkTheme()));
		
		if(getIntent() != null && getIntent().getExtras() != null) {
			// The list and its name come from the extras "extra_user_list" and
			// "extra_user_list_name".
			users = getIntent().getParcelableArrayListExtra("extra_user_list");
			listName = getIntent().getExtras().getString("extra_user_list_name");
		} else {
			finish();
		}

		if(users.size() > 0) {
			sortUsers(users);
		} else {
			finish();
		}
		
		userList = users;

		setContentView(R.layout.layout_userlist);

		titleView = findViewById(R.id.toolbar_title);
		closeButton = findViewById(R.id.toolbar_close);
		menuButton = findViewById(R.id.toolbar_menu);
		searchView = findViewById(R.id.search);
		userRecycler = findViewById(R.id.user_list);
		// The adapter starts with the full sorted list; search filtering and the popup filters
		// both work on this adapter.
		userAdapter = new UserListAdapter(UsersActivity.this, userList, userRecycler);
		LinearLayoutManager userLayout = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);

		userRecycler.setLayoutManager(userLayout);
		userRecycler.setVerticalScrollBarEnabled(true);
		userRecycler.setAdapter(userAdapter);
		userRecycler.setHasFixedSize(true);

		titleView.setText(TextHelper.toSpanned("<b>" + listName.toUpperCase().substring(1) + "</b> (" + userList.size() + " online)"));
		
		// Each text change refilters the adapter; submit returns false so the SearchView keeps its
		// default submit handling.
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String query) {
				userAdapter.getFilter().filter(query);
				return true;
			}

			@Override
			public boolean onQueryTextSubmit(String newText) {
				return false;
			}
		});

		closeButton.setOnClickListener(closeClickListener);
		menuButton.setOnClickListener(menuClickListener);
		
		// In dark theme the toolbar icons are tinted and the search background darkened; otherwise
		// the layout's own colors stay.
		if(settings.isDarkTheme()) {
			Drawable close = closeButton.getDrawable();
			DrawableCompat.setTint(close, getResources().getColor(R.color.colorTextDark));
			Drawable menu = menuButton.getDrawable();
			DrawableCompat.setTint(menu, getResources().getColor(R.color.colorTextDark));
			searchView.setBackgroundColor(getResources().getColor(R.color.colorDarkBackground));
		}
		
		// Enter animation paired with the exit animation in closeScreen, under the same version
		// check.
		if(TextHelper.isAtLeastMarshmallow()) {
			overridePendingTransition(R.anim.a_enter_h, R.anim.nothing);
		}
	}
}
