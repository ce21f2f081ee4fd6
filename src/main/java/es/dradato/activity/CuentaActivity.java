/*
 * Runs the account screen: sign-in, profile view, profile editing, photo change and security
 * settings all swap into one fragment container through showFragment. onCreate calls loadProfile,
 * which shows either the login fragment or an AccountRefreshTask that fetches the profile with the
 * nick and password stored in Preferences. Each AsyncTask posts form parameters (always those
 * stored credentials) to a server endpoint, reads an integer STATUS from the JSON reply, and back
 * on the main thread shows a toast, reloads through AccountLoadTask, or replaces the fragment. The
 * fragments call back through the ChatEventListener methods, and before building a new dialog
 * every flow calls dismissDialogs. Leaving goes through exitToPrevious or logout, which finish
 * with RESULT_OK, and logout adds the chat_profile_logout extra.
 */
package es.dradato.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import es.dradato.R;
import es.dradato.account.EditProfileFragment;
import es.dradato.account.LoginFragment;
import es.dradato.account.PhotoFragment;
import es.dradato.account.ProfileFragment;
import es.dradato.account.SecurityFragment;
import es.dradato.adapter.MenuAdapter;
import es.dradato.core.ChatEventListener;
import es.dradato.gallery.GalleryPicker;
import es.dradato.model.ChatMessage;
import es.dradato.model.LanguageOption;
import es.dradato.preferences.Preferences;
import es.dradato.progress.MainThreadProgress;
import es.dradato.progress.ProgressRequests;
import es.dradato.ui.ToastHelper;
import es.dradato.util.HttpClient;
import es.dradato.util.LocaleUtils;
import es.dradato.util.PathUtils;
import es.dradato.util.TextHelper;
import es.dradato.util.ThemeHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passed as the listener to ProfileFragment, EditProfileFragment and SecurityFragment. Those
 * fragments reach back here through the overridden ChatEventListener methods such as saveProfile,
 * changePassword and deleteAccount.
 */
public class CuentaActivity extends AppCompatActivity implements ChatEventListener {

	/**
	 * Created in onCreate, before any task can start. The background threads read the nick and
	 * password from it to sign every request, so all requests use the credentials stored at the
	 * time they run.
	 */
	private Preferences preferences;
	/**
	 * Holds the last profile parsed from a successful account reply. It stays null until one
	 * arrives, so a ProfileFragment or SecurityFragment built before then, for example from the
	 * permission dialog's cancel button, receives null.
	 */
	private ChatMessage accountData;
	private Toolbar toolbar;
	/**
	 * Read once in onCreate and used to pick every AlertDialog style. The bottom-sheet menu
	 * instead reads the theme from preferences each time it opens.
	 */
	private boolean darkTheme;
	/**
	 * True while the server reports that the account has no profile yet (STATUS 5) and the user is
	 * sent to create one. While it is set, exitToPrevious only shows a toast and never leaves.
	 * reloadAccount clears it after a successful create or save.
	 */
	private boolean needsCreation = false;
	/**
	 * Each task field holds the latest instance only. An AsyncTask can execute once, so every
	 * starting call builds a new one and overwrites the field.
	 */
	private StatusTask statusTask;
	private DeleteAccountTask deleteAccountTask;
	private DeletePhotoTask deletePhotoTask;
	private PasswordChangeTask passwordTask;
	private PhotoUploadTask photoUploadTask;
	private AccountLoadTask accountLoadTask;
	private AccountRefreshTask accountRefreshTask;
	private SaveDataTask saveDataTask;
	private NewDataTask newDataTask;

	// BottomSheet Dialog
	private BottomSheetDialog menuDialog;

	// Dialog's
	private AlertDialog deletePhotoDialog;
	/**
	 * Every dialog field is reassigned when its dialog is rebuilt. Its button handlers dismiss it
	 * through the field, so the field must be set before show() is called. dismissDialogs closes
	 * any of them that is still showing.
	 */
	private AlertDialog welcomeDialog;
	private AlertDialog permissionDialog;
	private AlertDialog photoWarningDialog;
	private AlertDialog passwordChangedDialog;
	private AlertDialog statusDialog;
	private AlertDialog logoutDialog;
	private AlertDialog saveChangesDialog;
	private AlertDialog deleteAccountDialog;

	// Fragment's Tag
	private static String accountFragmentTag = "ACCOUNT_FRAGMENT_TAG";
	/**
	 * showFragment registers each screen under one of these tags. exitToPrevious and
	 * PhotoUploadTask find the current screen by tag, and because showFragment replaces the
	 * container, at most one tag is present at a time.
	 */
	private static String loginFragmentTag = "LOGIN_FRAGMENT_TAG";
	private static String photoFragmentTag = "PHOTO_FRAGMENT_TAG";
	private static String editFragmentTag = "EDIT_FRAGMENT_TAG";
	private static String securityFragmentTag = "SECURITY_FRAGMENT_TAG";

	@SuppressLint("StaticFieldLeak")
	private class StatusTask extends AsyncTask<String, Void, Void> {

		StatusTask() {
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(String... strings) {

			HttpClient httpClient = new HttpClient();

			// Only the two values that changeStatus produces are accepted. Any other argument
			// shows the generic error toast without making a request.
			if (strings[0].equalsIgnoreCase("usuario") || strings[0].equalsIgnoreCase("off")) {

				HashMap<String, String> params = new HashMap<>();
				params.put("nombre", preferences.getMyNick());
				params.put("clave", preferences.getMyPass());
				// Lowercased before sending, so an argument such as "OFF" still goes out as "off".
				params.put("status", strings[0].toLowerCase());

				String response = httpClient.post("https://api.example/app/change_status.php", params);

				if (response != null) {
					try {

						final JSONObject result = new JSONObject(response);
						// getInt throws JSONException when STATUS is missing or not numeric, so a
						// malformed reply gets the same connection-error toast as no reply.
						final int STATUS = result.getInt("STATUS");

						if (STATUS == 1) {
							// AsyncTask.execute must be called on the main thread, so the reload
							// is posted there from this background method.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									accountLoadTask = new AccountLoadTask();
									accountLoadTask.execute(preferences.getMyNick(), preferences.getMyPass());
								}
							});
						} else {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									new ToastHelper(CuentaActivity.this, getResources().getString(R.string.alert_error_ocurred), 2).show();
								}
							});
						}

					} catch (JSONException ex) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								new ToastHelper(CuentaActivity.this, getResources().getString(R.string.alert_error_connection), 2).show();
							}
						});
					}
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							new ToastHelper(CuentaActivity.this, getResources().getString(R.string.alert_error_connection), 2).show();
						}
					});
				}
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new ToastHelper(CuentaActivity.this, getResources().getString(R.string.alert_error_ocurred), 2).show();
					}
				});
			}

			// All feedback has already been posted to the main thread, so this task has no result
			// to return.
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
		}
	}

	@SuppressLint("StaticFieldLeak")
	private class DeleteAccountTask extends AsyncTask<String, Void, Integer> {

		int STATUS = 0;

		DeleteAccountTask() {
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// onPreExecute runs on the main thread, so the confirmation dialog and any other open
			// dialog can be closed here before the request starts.
			dismissDialogs();
		}

		@Override
		protected Integer doInBackground(String... strings) {

			HttpClient httpClient = new HttpClient();

			HashMap<String, String> params = new HashMap<>();
			params.put("nombre", preferences.getMyNick());
			params.put("clave", preferences.getMyPass());

			String response = httpClient.post("https://api.example/app/delete_profile.php", params);

			if (response != null) {
				try {

					final JSONObject result = new JSONObject(response);
					STATUS = result.getInt("STATUS");

				} catch (JSONException ex) {
					STATUS = 0;
				}
			}

			return STATUS;
		}

		@Override
		protected void onPostExecute(Integer result) {

			// onPostExecute already runs on the main thread, so runOnUiThread runs each block at
			// once rather than queuing it.
			if (result == 1) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new ToastHelper(CuentaActivity.this, getResources().getString(R.string.profile_delete_success), 1).show();
						// logout clears the stored nick and password and finishes with the logout
						// extra, so the caller learns that the account is gone.
						logout();
					}
				});
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new ToastHelper(CuentaActivity.this, getResources().getString(R.string.alert_error_ocurred), 2).show();
					}
				});
			}

		}

	}

	@SuppressLint("StaticFieldLeak")
	private class SaveDataTask extends AsyncTask<ChatMessage, Void, Void> {

		SaveDataTask() {
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(final ChatMessage... chatMessages) {

			HttpClient httpClient = new HttpClient();

			HashMap<String, String> params = new HashMap<>();
			params.put("nombre", preferences.getMyNick());
			params.put("clave", preferences.getMyPass());
			// Only the first ChatMessage is read; any further arguments are ignored.
			params.put("pais", chatMessages[0].getCountry());
			params.put("ciudad", chatMessages[0].getCity());
			params.put("sexo", chatMessages[0].getGender());
			params.put("edad", chatMessages[0].getAge());
			params.put("comentarios", chatMessages[0].getDescription());
			params.put("estado", chatMessages[0].getStatus());
			params.put("animo", chatMessages[0].getEmoticon());

			String response = httpClient.post("https://api.example/app/save_data.php", params);

			if (response != null) {
				try {
					final JSONObject result = new JSONObject(response);

					int STATUS = result.getInt("STATUS");

					if (STATUS == 1) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// reloadAccount clears needsCreation and starts an
								// AccountLoadTask, which replaces the editor with the stored
								// profile.
								reloadAccount();
							}
						});
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showLoadError(chatMessages[0]);
							}
						});
					}

				} catch (JSONException ex) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showLoadError(chatMessages[0]);
						}
					});
				}
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showLoadError(chatMessages[0]);
					}
				});
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {

			super.onPostExecute(aVoid);
		}
	}

	@SuppressLint("StaticFieldLeak")
	private class NewDataTask extends AsyncTask<ChatMessage, Void, Void> {

		NewDataTask() {
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(final ChatMessage... chatMessages) {

			HttpClient httpClient = new HttpClient();

			HashMap<String, String> params = new HashMap<>();
			params.put("nombre", preferences.getMyNick());
			params.put("clave", preferences.getMyPass());
			params.put("pais", chatMessages[0].getCountry());
			params.put("ciudad", chatMessages[0].getCity());
			params.put("sexo", chatMessages[0].getGender());
			params.put("edad", chatMessages[0].getAge());
			params.put("comentarios", chatMessages[0].getDescription());
			params.put("estado", chatMessages[0].getStatus());
			params.put("animo", chatMessages[0].getEmoticon());

			String response = httpClient.post("https://api.example/app/new_data.php", params);

			if (response != null) {
				try {
					final JSONObject result = new JSONObject(response);

					int STATUS = result.getInt("STATUS");

					if (STATUS == 1) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								reloadAccount();
							}
						});
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showLoadError(chatMessages[0]);
							}
						});
					}

				} catch (JSONException ex) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showLoadError(chatMessages[0]);
						}
					});
				}
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showLoadError(chatMessages[0]);
					}
				});
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {

			super.onPostExecute(aVoid);
		}
	}

	@SuppressLint("StaticFieldLeak")
	private class DeletePhotoTask extends AsyncTask<String, Void, Void> {

		DeletePhotoTask() {
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(String... strings) {

			final HttpClient httpClient = new HttpClient();

			HashMap<String, String> params = new HashMap<>();
			params.put("nombre", preferences.getMyNick());
			params.put("clave", preferences.getMyPass());

			String response = httpClient.post("https://api.example/app/delete_pic.php", params);

			if (response != null) {
				try {

					final JSONObject result = new JSONObject(response);
					final int STATUS = result.getInt("STATUS");

					if (STATUS == 1) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								accountLoadTask = new AccountLoadTask();
								accountLoadTask.execute(preferences.getMyNick(), preferences.getMyPass());
							}
						});
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								new ToastHelper(CuentaActivity.this, getResources().getString(R.string.alert_error_ocurred), 2).show();
							}
						});
					}

				} catch (JSONException ex) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							new ToastHelper(CuentaActivity.this, getResources().getString(R.string.alert_error_connection), 2).show();
						}
					});
				}
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new ToastHelper(CuentaActivity.this, getResources().getString(R.string.alert_error_connection), 2).show();
					}
				});
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
		}
	}

	@SuppressLint("StaticFieldLeak")
	private class PasswordChangeTask extends AsyncTask<String, Void, Void> {

		PasswordChangeTask() {
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(final String... dataMessage) {

			HttpClient httpClient = new HttpClient();

			HashMap<String, String> params = new HashMap<>();
			params.put("nombre", preferences.getMyNick());
			params.put("clave", preferences.getMyPass());
			params.put("pass1", dataMessage[0]);
			params.put("pass2", dataMessage[1]);

			String response = httpClient.post("https://api.example/app/change_pass.php", params);

			if (response != null) {

				try {

					JSONObject result = new JSONObject(response);
					int STATUS = result.getInt("STATUS");

					if (STATUS == 1) {
						// ->>> Change password
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// preferences keep the old password. The dialog shows the new one,
								// and its accept button logs out so the user signs in again with
								// it.
								showPasswordChanged(dataMessage[0]);
							}
						});
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								new ToastHelper(CuentaActivity.this, getResources().getString(R.string.alert_error_ocurred), 2).show();
							}
						});
					}

				} catch (JSONException e) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							new ToastHelper(CuentaActivity.this, getResources().getString(R.string.alert_error_connection), 2).show();
						}
					});
				}

			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new ToastHelper(CuentaActivity.this, getResources().getString(R.string.alert_error_connection), 2).show();
					}
				});
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {

			super.onPostExecute(aVoid);
		}
	}

	@SuppressLint("StaticFieldLeak")
	public final class PhotoUploadTask extends AsyncTask<String, Integer, Integer> {

		int STATUS = -1;
		/**
		 * Field initialisers run when uploadPhoto constructs the task on the main thread, so the
		 * photo screen is looked up once. It is null when that screen is not showing, and every
		 * use checks for that.
		 */
		final PhotoFragment photoFragment = (PhotoFragment) getSupportFragmentManager().findFragmentByTag(photoFragmentTag);

		PhotoUploadTask() {
		}

		@Override
		public void onPreExecute() {
			dismissDialogs();
			if (photoFragment != null) {
				// Switches the photo screen to its second layout while the upload runs.
				// onPostExecute switches it back to the first layout on any failure.
				photoFragment.showImageLayoutTwo();
			}
		}

		@Override
		protected Integer doInBackground(String... strings) {

			String sourceFile = strings[0];

			File source = new File(sourceFile);

			OkHttpClient httpClient = new OkHttpClient();

			Request.Builder builder = new Request.Builder();
			builder.url(HttpClient.address("https://api.example/app/upload.php"));

			MultipartBody.Builder mbuilder = new MultipartBody.Builder();

			// The part is named fileToUpload and always labelled image.jpg with type image/jpg,
			// whatever file was picked. The server's code 3 covers extension checks.
			mbuilder.addFormDataPart("fileToUpload", "image.jpg", RequestBody.create(MediaType.parse("image/jpg"), source));
			mbuilder.addFormDataPart("nombre", preferences.getMyNick());
			mbuilder.addFormDataPart("clave", preferences.getMyPass());

			mbuilder.setType(MultipartBody.FORM);

			// The request body is wrapped so that ProgressRequests can report the bytes sent to
			// these MainThreadProgress callbacks while OkHttp writes the body.
			builder.post(ProgressRequests.wrap(mbuilder.build(), new MainThreadProgress() {
				@Override
				@SuppressLint("DefaultLocale")
				public void deliverUpdate(long sent, long total, float progress, float speed) {
					if (photoFragment != null) {
						// progress is a fraction. For example, 0.4567 becomes 45.67, which shows
						// as bar value 45 and the label "45.67 %". String.format uses the default
						// locale, so the decimal separator follows it.
						float percent = progress * 100f;
						photoFragment.updateProgress((int) percent, String.format("%.2f", percent) + " %");
					}
				}

				@Override
				public void deliverComplete() {
					super.deliverComplete();
					// On completion set progress to 100%
					if (photoFragment != null) {
						// Completion always pins the bar to exactly 100, regardless of the last
						// fraction reported.
						photoFragment.updateProgress(100, "100%");
					}
				}

				@Override
				public void deliverStart(long total) {
					super.deliverStart(total);
				}
			}));

			Call call = httpClient.newCall(builder.build());

			try {

				// execute() is synchronous, which is acceptable here because doInBackground runs
				// off the main thread.
				Response response = call.execute();

				// A missing body gives -1. A reply that is not JSON, or a missing STATUS key,
				// throws a RuntimeException from the JSON parser (for a missing key, a
				// NullPointerException), and the catch below also maps that to -1.
				if (response.body() == null) {
					STATUS = -1;
				} else {
					String strResponse = response.body().string();
					JsonObject result = new JsonParser().parse(strResponse).getAsJsonObject();
					STATUS = result.get("STATUS").getAsInt();
				}

			} catch (IOException | RuntimeException e) {
				STATUS = -1;
			}

			return STATUS;
		}

		@Override
		protected void onPostExecute(final Integer result) {

			// The first layout is restored on every failure. On success the reload replaces the
			// whole fragment anyway.
			if (result != 1 && photoFragment != null) {
				photoFragment.showImageLayoutOne();
			}

			if (result == 1) { // ->>> Change at frontend

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						accountLoadTask = new AccountLoadTask();
						accountLoadTask.execute(preferences.getMyNick(), preferences.getMyPass());
					}
				});

			} else if (result == 2) { // ->>> Error size

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new ToastHelper(CuentaActivity.this, getResources().getString(R.string.gallery_error_size), 2).show();
					}
				});

			} else if (result == 3) { // ->>> Error extension

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new ToastHelper(CuentaActivity.this, getResources().getString(R.string.gallery_error_extension), 2).show();
					}
				});

			} else { // ->>>> Error unknow

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new ToastHelper(CuentaActivity.this, getResources().getString(R.string.alert_error_ocurred), 2).show();
					}
				});
			}

		}
	}

	@SuppressLint("StaticFieldLeak")
	private class AccountLoadTask extends AsyncTask<String, Void, String> {

		String nick;
		String password;

		AccountLoadTask() {
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dismissDialogs();
		}

		@Override
		protected String doInBackground(String... strings) {

			HttpClient httpClient = new HttpClient();

			// Kept in fields because onPostExecute needs them. AsyncTask makes values written in
			// doInBackground visible to onPostExecute.
			nick = strings[0];
			password = strings[1];

			HashMap<String, String> params = new HashMap<>();
			params.put("nombre", strings[0]);
			params.put("clave", strings[1]);

			String response = httpClient.post("https://api.example/app/cuenta.php", params);
			if (response != null) {
				return response;
			}

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new ToastHelper(CuentaActivity.this, getResources().getString(R.string.alert_error_connection), 2).show();
				}
			});

			return null;
		}

		@Override
		protected void onPostExecute(String aString) {
			super.onPostExecute(aString);

			// Closes any dialog that opened while the request was running, before the reply
			// decides what to show next.
			dismissDialogs();

			// A null result means no reply arrived. The connection toast was already posted from
			// doInBackground.
			if (aString == null) {
				return;
			}

			try {

				JSONObject result = new JSONObject(aString);

				int STATUS = result.getInt("STATUS");

				if (STATUS == 1 || STATUS == 3) {

					// Get json data
					final String nickName = result.getString("NICK");
					final String country = result.getString("PAIS");
					final String city = result.getString("CIUDAD");
					final String sex = result.getString("SEXO");
					final String age = result.getString("EDAD");
					final String photo = result.getString("FOTO");
					final String state = result.getString("ESTADO");
					final String phrase = result.getString("FRASE");
					final String mood = result.getString("EMOTICON");
					final String condition = result.getString("CONDICION");

					// ->>> Info message
					if (STATUS == 3) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								new ToastHelper(CuentaActivity.this, getResources().getString(R.string.apache_account_response3), 1).show();
							}
						});
					}

					// ->>> Save data at Preferences
					runOnUiThread(new Runnable() {
						@Override
						public void run() {

							// Save my nick, password and photo
							preferences.setMyNick(nick);
							preferences.setMyPass(password);
							preferences.setMyPic(photo);

							accountData = new ChatMessage(nickName, country, city, sex, age, photo, state, phrase, mood, condition);

							// Show fragment
							try {
								// If the fragment cannot be built or shown, the exception is
								// dropped and the current screen stays.
								showFragment(new ProfileFragment(CuentaActivity.this, CuentaActivity.this, accountData), accountFragmentTag);
							} catch (Exception ignored) {

							}
						}
					});

				} else if (STATUS == 2) {

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							new ToastHelper(CuentaActivity.this, getResources().getString(R.string.apache_account_response2), 2).show();
						}
					});

				} else if (STATUS == 4) {

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// showMessageAndLogout blocks with a non-cancelable dialog. Accepting
							// it clears the auth flag and finishes with the logout extra.
							showMessageAndLogout(getResources().getString(R.string.apache_account_response4));
						}
					});

				} else if (STATUS == 5) {

					// ->>> Welcome message
					runOnUiThread(new Runnable() {
						@Override
						public void run() {

							// ->>> Save my nick
							preferences.setMyNick(nick);
							preferences.setMyPass(password);

							showWelcomeDialog(nick, password);
						}
					});

				} else if (STATUS == 6) {

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							new ToastHelper(CuentaActivity.this, getResources().getString(R.string.apache_account_response6), 2).show();
						}
					});

				} else {

					// ->>> Unknow
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							new ToastHelper(CuentaActivity.this, getResources().getString(R.string.apache_account_response0), 2).show();
						}
					});
				}

			} catch (JSONException ex) {

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new ToastHelper(CuentaActivity.this, getResources().getString(R.string.alert_error_connection), 2).show();
					}
				});
			}

		}

	}

	@SuppressLint("StaticFieldLeak")
	private class AccountRefreshTask extends AsyncTask<String, Void, String> {

		String nick;
		String password;

		AccountRefreshTask() {
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dismissDialogs();
		}

		@Override
		protected String doInBackground(String... strings) {

			HttpClient httpClient = new HttpClient();

			// These are the values typed on the login screen, or the stored ones at startup. They
			// are persisted only by showProfile or showWelcomeDialog, after the server answers 1,
			// 3 or 5.
			nick = strings[0];
			password = strings[1];

			HashMap<String, String> params = new HashMap<>();
			params.put("nombre", strings[0]);
			params.put("clave", strings[1]);

			String response = httpClient.post("https://api.example/app/cuenta.php", params);

			if (response != null) {
				return response;
			}

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new ToastHelper(CuentaActivity.this, getResources().getString(R.string.alert_error_connection), 2).show();
				}
			});

			return null;
		}

		@Override
		protected void onPostExecute(String aString) {
			super.onPostExecute(aString);

			if (aString == null) {
				return;
			}

			try {

				JSONObject result = new JSONObject(aString);

				int STATUS = result.getInt("STATUS");

				if (STATUS == 1 || STATUS == 3) {

					// Get json data
					final String nickName = result.getString("NICK");
					final String country = result.getString("PAIS");
					final String city = result.getString("CIUDAD");
					final String sex = result.getString("SEXO");
					final String age = result.getString("EDAD");
					final String photo = result.getString("FOTO");
					final String state = result.getString("ESTADO");
					final String phrase = result.getString("FRASE");
					final String mood = result.getString("EMOTICON");
					final String condition = result.getString("CONDICION");

					// ->>> Show the loaded profile
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							accountData = new ChatMessage(nickName, country, city, sex, age, photo, state, phrase, mood, condition);
							// showProfile stores the auth flag, photo, nick and password, then
							// replaces the current screen with the profile.
							showProfile(accountData, nick, password);
						}
					});

				} else if (STATUS == 2) {

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							new ToastHelper(CuentaActivity.this, getResources().getString(R.string.apache_account_response2), 2).show();
						}
					});

				} else if (STATUS == 4) {

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showMessageAndLogout(getResources().getString(R.string.apache_account_response4));
						}
					});

				} else if (STATUS == 5) {

					// ->>> Welcome message
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Set before the dialog appears, so a back press while it is still the
							// first screen shows the need-to-create toast instead of leaving.
							needsCreation = true;
							showWelcomeDialog(nick, password);
						}
					});

				} else if (STATUS == 6) {

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							new ToastHelper(CuentaActivity.this, getResources().getString(R.string.apache_account_response6), 2).show();
						}
					});

				} else {

					// ->>> Unknow
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							new ToastHelper(CuentaActivity.this, getResources().getString(R.string.apache_account_response0), 2).show();
						}
					});
				}

			} catch (JSONException ex) {

				// ->>> Connection error
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new ToastHelper(CuentaActivity.this, getResources().getString(R.string.alert_error_connection), 2).show();
					}
				});
			}
		}

	}

	/**
	 * Checks run in this order. A blank input gives the empty toast. A trimmed length under 5
	 * gives the short toast, so "  abc  " (3 characters) is rejected here. The pattern is then
	 * matched against the untrimmed text, the two entries must be equal, and only then does
	 * PasswordChangeTask start.
	 */
	@Override
	public void changePassword(String newPassword, String confirmPassword) {

		// ->>> Check length
		if (!newPassword.trim().isEmpty() && !newPassword.trim().equals("") && !newPassword.trim().equals(" ")) {

			if (newPassword.trim().length() < 5) {

				new ToastHelper(this, getResources().getString(R.string.validation_password_short), 2).show();
				return;
			}

			// VALIDAR PATRON A COMPRAR ( CARACTERES PERMITIDOS )
			Pattern PATRON = Pattern.compile("^[a-zA-Z_][a-zA-Z0-9^\\-`\\[\\]{}|_\\\\]*$");

			if (!PATRON.matcher(newPassword).matches()) {

				new ToastHelper(this, getResources().getString(R.string.validation_password_invalid), 2).show();
				return;
			}

			// ->>> Check if password match
			if (newPassword.equals(confirmPassword)) {

				// ->>> Call password change
				passwordTask = new PasswordChangeTask();
				passwordTask.execute(newPassword, confirmPassword);

			} else {

				new ToastHelper(this, getResources().getString(R.string.validation_password_nomatch), 2).show();
			}

		} else {

			new ToastHelper(this, getResources().getString(R.string.validation_password_empty), 2).show();
		}

	}

	/**
	 * Returns true below Android M and whenever the context or permission list is null. Otherwise
	 * it returns false at the first permission that is not granted; for example, with
	 * READ_EXTERNAL_STORAGE denied the result is false.
	 */
	public static boolean hasPermissions(Context context, String... permissions) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {

			for (String permission : permissions) {

				if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
					return false;
				}
			}

		}

		return true;
	}

	/**
	 * The back button takes the same path as the toolbar's up arrow, so exitToPrevious decides
	 * whether to leave or switch screens.
	 */
	@Override
	public void onBackPressed() {
		exitToPrevious();
	}

	/**
	 * Save the edited profile data
	 */
	@Override
	public void saveProfile(ChatMessage profile) {

		saveDataTask = new SaveDataTask();
		saveDataTask.execute(profile);
	}

	/**
	 * Send the data of a newly created profile
	 */
	@Override
	public void createProfile(ChatMessage profile) {

		newDataTask = new NewDataTask();
		newDataTask.execute(profile);
	}

	/**
	 * Keep the base configuration, only the requested ui mode is applied
	 */
	@Override
	public void applyOverrideConfiguration(Configuration overrideConfiguration) {
		if (overrideConfiguration != null) {
			int uiMode = overrideConfiguration.uiMode;
			overrideConfiguration.setTo(getBaseContext().getResources().getConfiguration());
			overrideConfiguration.uiMode = uiMode;
		}
		super.applyOverrideConfiguration(overrideConfiguration);
	}

	@Override
	protected void attachBaseContext(Context newBase) {

		// attachBaseContext runs before onCreate, so the preferences field is not set yet and a
		// local Preferences is built from the incoming context. The stored locale code becomes the
		// Locale that LocaleUtils.wrap applies.
		Preferences preferences = new Preferences(newBase);
		Locale locale = new Locale(preferences.getLocale());
		super.attachBaseContext(LocaleUtils.wrap(newBase, locale));
	}

	/**
	 * Maps the toggle to the status sent to the server: "usuario" for enabled and "off" for
	 * disabled. The confirmation dialog then decides between sending it and reopening the security
	 * screen.
	 */
	@Override
	public void changeStatus(boolean enabled) {

		dismissDialogs();

		final String status;
		final String textStatus;

		if (!enabled) {

			status = "off";
			textStatus = getResources().getString(R.string.profile_disabled);

		} else {

			status = "usuario";
			textStatus = getResources().getString(R.string.profile_enabled);

		}

		if (!status.isEmpty() || !textStatus.isEmpty()) {

			AlertDialog.Builder dialog = new AlertDialog.Builder(
				this,
				ThemeHelper.getDialogNormalStyle(darkTheme)
			);

			dialog.setMessage(
				getResources().getString(R.string.profile_is_now)
					+ " "
					+ textStatus
					+ ", "
					+ getResources().getString(R.string.profile_save_changes)
			);

			// The dialog cannot be cancelled, so one of the two buttons always runs and the toggle
			// is either saved or redrawn from accountData.
			dialog.setCancelable(false);

			dialog.setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					statusDialog.dismiss();

					statusTask = new StatusTask();
					statusTask.execute(status);
				}
			});

			dialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					statusDialog.dismiss();
					// The toggle shows the unchanged status again
					showSecurityFragment();
				}
			});

			statusDialog = dialog.create();
			statusDialog.show();

		}

	}

	/**
	 * On M and later without storage permission, an explanation dialog comes first and may lead to
	 * the system request with code 1. Otherwise the photo warning opens directly, and accepting it
	 * opens the gallery.
	 */
	@Override
	public void choosePhoto() {
		// Permiso de galeria
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {

			requestStoragePermission();

		} else {
			showPhotoWarning();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode != RESULT_OK) {
			return;
		}

		// 1234 is the request code that openGallery passes to GalleryPicker, so only its results
		// are handled here.
		if (requestCode == 1234) {

			// The picked URI is resolved to a file path because PhotoUploadTask reads the image as
			// a File. A null or empty path gets the error toast instead of an upload.
			final String path = PathUtils.getPath(CuentaActivity.this, GalleryPicker.getResult(data).getUri());

			if (path != null && !path.isEmpty()) {
				// onActivityResult already runs on the main thread, so this posted block runs
				// immediately.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// UPDATE THE USER PROFILE PHOTO
						uploadPhoto(path);
					}
				});
			} else {
				// Se ha producido algun error
				new ToastHelper(CuentaActivity.this, getResources().getString(R.string.alert_error_ocurred), 2).show();
			}

		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Fragments are not restored: they need the data of their constructors, and the screen reloads below
		super.onCreate(null);

		preferences = new Preferences(this);
		// The theme flag has to be read before setTheme, and setTheme has to come before
		// setContentView for the layout to pick it up.
		darkTheme = preferences.isDarkTheme();

		// APPLY THEME ( EVEN BEFORE SET LAYOUT )
		setTheme(ThemeHelper.getMainThemeStyle(darkTheme));

		// SET CONTENT VIEW
		setContentView(R.layout.layout_cuenta);

		// APLICAR TOOLBAR
		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// SET TOOLBAR
		if (getSupportActionBar() != null) {
			setSupportActionBar(toolbar);
			getSupportActionBar().setTitle(getResources().getString(R.string.profile_my_acount));
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			// The up arrow takes the same path as the back button, so exitToPrevious decides what
			// leaving means.
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					exitToPrevious();
				}
			});
		}

		// ->>> Init data
		loadProfile(preferences.isAuthEnabled());

		if (TextHelper.isAtLeastMarshmallow()) {
			overridePendingTransition(R.anim.a_enter_h, R.anim.nothing);
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// Code 1 is the one that requestStoragePermission uses. A denial goes back to the profile,
		// or finishes if that fails. A grant, or an empty result array from an interrupted
		// request, continues to the photo warning.
		if (requestCode == 1) {

			if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {

				try {
					showFragment(new ProfileFragment(CuentaActivity.this, CuentaActivity.this, accountData), accountFragmentTag);
				} catch (Exception e) {
					finish();
				}

			} else {

				showPhotoWarning();

			}
		}

	}

	/**
	 * Delete account confirmation
	 */
	@Override
	@SuppressLint({ "InflateParams", "SetTextI18n" })
	public void deleteAccount() {
		// (int)(Math.random() * 60000 + 1) always lies between 1 and 60000, because Math.random()
		// is below 1. For example, 0.5 gives 30001. The user must type this code before the
		// account is deleted.
		dismissDialogs();

		// ->>> Generate random code
		final String code = String.valueOf((int) (Math.random() * 60000 + 1));

		// ->>> Inflate custom view
		View inflatedView = LayoutInflater.from(CuentaActivity.this).inflate(R.layout.dialog_delete, null);

		// ->>>> Init vars
		TextView txtDelete = (TextView) inflatedView.findViewById(R.id.delete_text);
		final EditText txtCode = (EditText) inflatedView.findViewById(R.id.delete_code);

		txtDelete.setText(getResources().getString(R.string.profile_delete_danger) + " " + code);

		// ->>> Init private var
		AlertDialog.Builder deleteDialog = new AlertDialog.Builder(this, ThemeHelper.getDialogNormalStyle(darkTheme));
		deleteDialog.setView(inflatedView);
		deleteDialog.setCancelable(true);
		deleteDialog.setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				// Leading and trailing spaces in the typed code are ignored. A match starts the
				// deletion, whose onPreExecute closes this dialog. A mismatch closes the dialog
				// and shows the wrong-code toast.
				if (txtCode.getText().toString().trim().equals(code)) {

					deleteAccountTask = new DeleteAccountTask();
					deleteAccountTask.execute();

				} else {
					deleteAccountDialog.dismiss();
					new ToastHelper(CuentaActivity.this, getResources().getString(R.string.profile_delete_code_error), 2).show();
				}
			}
		});

		deleteDialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				deleteAccountDialog.dismiss();
			}
		});

		deleteAccountDialog = deleteDialog.create();
		deleteAccountDialog.show();
	}

	/**
	 * Opens a bottom sheet with four actions in a fixed order. The click handler relies on
	 * positions 0 to 3 matching the order in which the options are added below, so adding or
	 * reordering entries means changing the branches too.
	 */
	@Override
	@SuppressLint("InflateParams")
	public void showAccountMenu() {

		dismissDialogs();

		// ->>> Inflate custom view
		View inflatedView = LayoutInflater.from(CuentaActivity.this).inflate(R.layout.dialog_menu, null);

		// ->>>> Init vars
		ListView dialogList = (ListView) inflatedView.findViewById(R.id.list);

		// SET LIST VIEW CONTENT
		ArrayList<LanguageOption> options = new ArrayList<>();

		options.add(new LanguageOption(getResources().getString(R.string.profile_edit), R.drawable.ic_edit));
		options.add(new LanguageOption(getResources().getString(R.string.profile_change_pic), R.drawable.ic_photo));
		options.add(new LanguageOption(getResources().getString(R.string.profile_security), R.drawable.ic_lock));
		options.add(new LanguageOption(getResources().getString(R.string.profile_close), R.drawable.ic_exit));

		dialogList.setAdapter(new MenuAdapter(CuentaActivity.this, options));
		// ClickListener
		dialogList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				if (position == 0) {

					showFragment(new EditProfileFragment(
						CuentaActivity.this,
						CuentaActivity.this,
						accountData,
						false
					), editFragmentTag);

				} else if (position == 1) {

					showPhotoFragment();

				} else if (position == 2) {

					showSecurityFragment();

				} else if (position == 3) {

					logout();

				}

				// Runs after every choice, including logout, which has already started finishing
				// the activity.
				menuDialog.dismiss();
			}
		});

		menuDialog = new BottomSheetDialog(this, ThemeHelper.getBottomSheetStyle(preferences.isDarkTheme()));
		menuDialog.setContentView(inflatedView);
		menuDialog.setCancelable(true);
		menuDialog.show();
	}

	/**
	 * Show profile
	 */
	public void showProfile(ChatMessage accountData, String nick, String password) {

		preferences.setAuthEnabled(true);
		preferences.setMyPic(accountData.getPhoto());
		preferences.setMyNick(nick);
		preferences.setMyPass(password);

		showFragment(new ProfileFragment(CuentaActivity.this, this, accountData), accountFragmentTag);
	}

	/**
	 * Go to change profile photo
	 */
	public void showPhotoFragment() {
		showFragment(new PhotoFragment(), photoFragmentTag);
	}

	/**
	 * Go to security settings
	 */
	public void showSecurityFragment() {
		showFragment(new SecurityFragment(CuentaActivity.this, CuentaActivity.this, accountData), securityFragmentTag);
	}

	/**
	 * Reload this account data
	 */
	public void reloadAccount() {
		// needsCreation is cleared before the reload because this runs only after a profile was
		// created or saved successfully.
		dismissDialogs();
		needsCreation = false;
		accountLoadTask = new AccountLoadTask();
		accountLoadTask.execute(preferences.getMyNick(), preferences.getMyPass());
	}

	/**
	 * Load profile after login actions
	 */
	public void loadProfile(boolean authEnabled) {

		if (!authEnabled) {
			try {
				showFragment(new LoginFragment(), loginFragmentTag);
			} catch (Exception e) {
				finish();
			}
		} else {
			accountRefreshTask = new AccountRefreshTask();
			accountRefreshTask.execute(
				preferences.getMyNick(),
				preferences.getMyPass()
			);
		}

	}

	/**
	 * Log in with nick & password
	 */
	@Override
	public void login(String user, String password) {
		// The inputs are not trimmed, so a single space counts as non-empty and is sent to the
		// server.
		if (user.isEmpty() || password.isEmpty()) {
			// Show message with error
			new ToastHelper(CuentaActivity.this, getResources().getString(R.string.profile_invalid_data), 2).show();
		} else {

			// Initiate refresh
			accountRefreshTask = new AccountRefreshTask();
			accountRefreshTask.execute(user, password);

		}

	}

	/**
	 * Request permissions on demand
	 */
	public void requestStoragePermission() {
		// The positive button starts the system request with code 1, which
		// onRequestPermissionsResult handles. The negative button returns to the profile screen.
		dismissDialogs();

		AlertDialog.Builder builder = new AlertDialog.Builder(this, ThemeHelper.getDialogNormalStyle(darkTheme));
		builder.setTitle(getResources().getString(R.string.dialog_permission_multimedia_title));
		builder.setMessage(getResources().getString(R.string.dialog_permission_multimedia_text));
		builder.setCancelable(false);

		builder.setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				permissionDialog.dismiss();

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					String permissions[] = {Manifest.permission.READ_EXTERNAL_STORAGE};
					ActivityCompat.requestPermissions(CuentaActivity.this, permissions, 1);
				}
			}
		});

		builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				permissionDialog.dismiss();
				showFragment(new ProfileFragment(CuentaActivity.this, CuentaActivity.this, accountData), accountFragmentTag);
			}
		});

		permissionDialog = builder.create();
		permissionDialog.show();
	}

	/**
	 * Open the gallery picker
	 */
	public void openGallery() {
		// The request code must stay 1234 to match the check in onActivityResult.
		GalleryPicker.with(this).start(1234);
	}

	/**
	 * Warning before choose a photo
	 */
	@SuppressLint("SetTextI18n")
	public void showPhotoWarning() {

		// The dialog cannot be cancelled and has only an accept button, so the gallery opens only
		// through that button.
		dismissDialogs();

		TextView textView = new TextView(this);
		textView.setPadding(20, 10, 20, 10);
		textView.setTextColor(0xfff44336);
		textView.setText(getResources().getString(R.string.profile_pic_danger));

		// ->>> Init private var
		AlertDialog.Builder pictureDialog = new AlertDialog.Builder(this, ThemeHelper.getDialogNormalStyle(darkTheme));
		pictureDialog.setView(textView);
		pictureDialog.setCancelable(false);
		pictureDialog.setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				photoWarningDialog.dismiss();
				openGallery();
			}
		});
		photoWarningDialog = pictureDialog.create();
		photoWarningDialog.show();
	}

	/**
	 * Upload new photo
	 */
	public void uploadPhoto(String path) {
		// Any exception while constructing or starting the upload task is dropped, and the current
		// screen stays as it is.
		dismissDialogs();
		try {

			photoUploadTask = new PhotoUploadTask();
			photoUploadTask.execute(path);

		} catch (Exception ignored) {

		}
	}

	/**
	 * Dismiss dialog's
	 */
	public void dismissDialogs() {

		if (menuDialog != null && menuDialog.isShowing()) {
			menuDialog.dismiss();
		}

		if (deletePhotoDialog != null && deletePhotoDialog.isShowing()) {
			deletePhotoDialog.dismiss();
		}

		if (welcomeDialog != null && welcomeDialog.isShowing()) {
			welcomeDialog.dismiss();
		}

		if (permissionDialog != null && permissionDialog.isShowing()) {
			permissionDialog.dismiss();
		}

		if (photoWarningDialog != null && photoWarningDialog.isShowing()) {
			photoWarningDialog.dismiss();
		}

		if (passwordChangedDialog != null && passwordChangedDialog.isShowing()) {
			passwordChangedDialog.dismiss();
		}

		if (statusDialog != null && statusDialog.isShowing()) {
			statusDialog.dismiss();
		}

		if (logoutDialog != null && logoutDialog.isShowing()) {
			logoutDialog.dismiss();
		}

		if (saveChangesDialog != null && saveChangesDialog.isShowing()) {
			saveChangesDialog.dismiss();
		}

		if (deleteAccountDialog != null && deleteAccountDialog.isShowing()) {
			deleteAccountDialog.dismiss();
		}
	}

	/**
	 * Initiate photo delete flow
	 */
	@Override
	@SuppressLint("SetTextI18n")
	public void deletePhoto() {
		// The delete request starts only from the accept button. Cancel just closes the dialog,
		// and the dialog cannot be dismissed any other way.
		dismissDialogs();

		// ->>> Init private var
		AlertDialog.Builder imgDialog = new AlertDialog.Builder(this, ThemeHelper.getDialogNormalStyle(darkTheme));
		imgDialog.setMessage(getResources().getString(R.string.profile_pic_delete));
		imgDialog.setCancelable(false);
		imgDialog.setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				deletePhotoDialog.dismiss();
				// Connect with webservice to delete this photo
				deletePhotoTask = new DeletePhotoTask();
				deletePhotoTask.execute();

			}
		});
		imgDialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				deletePhotoDialog.dismiss();
			}
		});

		deletePhotoDialog = imgDialog.create();
		deletePhotoDialog.show();
	}

	/**
	 * Notify password changed
	 */
	@SuppressLint("SetTextI18n")
	public void showPasswordChanged(final String newPassword) {
		// Signing out after the change ensures that no request is sent with the old password still
		// held in preferences.
		dismissDialogs();

		AlertDialog.Builder dialog = new AlertDialog.Builder(this, ThemeHelper.getDialogNormalStyle(darkTheme));
		dialog.setMessage(getResources().getString(R.string.profile_change_pass_succes) + ": " + newPassword);
		dialog.setCancelable(false);

		dialog.setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				passwordChangedDialog.dismiss();
				logout();
			}
		});

		passwordChangedDialog = dialog.create();
		passwordChangedDialog.show();
	}

	/**
	 * Show data error
	 */
	public void showLoadError(final ChatMessage data) {
		// Shows the profile built from the data that failed to save, not from accountData, so the
		// screen reflects what the user entered.
		new ToastHelper(CuentaActivity.this, getResources().getString(R.string.alert_error_ocurred), 2).show();
		showFragment(new ProfileFragment(CuentaActivity.this, this, data), accountFragmentTag);
	}

	/**
	 * Welcome a user that still has no profile
	 */
	public void showWelcomeDialog(String nick, String password) {

		// ->>> Set data at Preferences
		preferences.setMyNick(nick);
		preferences.setMyPass(password);

		dismissDialogs();

		AlertDialog.Builder dialog = new AlertDialog.Builder(this, ThemeHelper.getDialogNormalStyle(darkTheme));
		dialog.setMessage(getResources().getString(R.string.profile_welcome));
		dialog.setCancelable(false);

		dialog.setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				welcomeDialog.dismiss();
				needsCreation = true;
				preferences.setAuthEnabled(true);

				// ->>> Init profile fragment and go to edit mode
				showFragment(new EditProfileFragment(CuentaActivity.this, CuentaActivity.this, null, true), editFragmentTag);
			}
		});

		dialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				welcomeDialog.dismiss();
				finish();
			}
		});

		welcomeDialog = dialog.create();
		welcomeDialog.show();
	}

	/**
	 * Show message
	 */
	public void showMessageAndLogout(String message) {

		// Only the auth flag is cleared here; the stored nick and password remain, unlike in
		// logout. The result still carries the logout extra.
		dismissDialogs();

		AlertDialog.Builder dialog = new AlertDialog.Builder(this, ThemeHelper.getDialogNormalStyle(darkTheme));
		dialog.setMessage(message);
		dialog.setCancelable(false);

		dialog.setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// ->>> Disable auth enabled
				preferences.setAuthEnabled(false);

				// ->>> Close dialog's
				dismissDialogs();

				logoutDialog.dismiss();

				// ->>> Intent to set logout
				Intent returnIntent = new Intent();
				returnIntent.putExtra("chat_profile_logout", true);
				setResult(RESULT_OK, returnIntent);
				finish();
			}
		});

		logoutDialog = dialog.create();
		logoutDialog.show();
	}

	/**
	 * Show save changes dialog
	 */
	public void showSaveChangesDialog() {
		// Accept only closes the dialog and leaves the user in the editor. Cancel discards the
		// edits by showing the profile built from accountData.
		dismissDialogs();

		// ->>> Init private var
		AlertDialog.Builder imgDialog = new AlertDialog.Builder(this, ThemeHelper.getDialogNormalStyle(darkTheme));
		imgDialog.setMessage(getResources().getString(R.string.profile_save_changes));
		imgDialog.setCancelable(false);
		imgDialog.setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				saveChangesDialog.dismiss();
			}
		});
		imgDialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				saveChangesDialog.dismiss();
				showFragment(new ProfileFragment(CuentaActivity.this, CuentaActivity.this, accountData), accountFragmentTag);
			}
		});

		saveChangesDialog = imgDialog.create();
		saveChangesDialog.show();
	}

	/**
	 * Log out this account
	 */
	@SuppressLint("SetTextI18n")
	public void logout() {

		// Clears the auth flag and the stored credentials, then finishes with RESULT_OK and the
		// logout extra so the caller knows the session ended.
		dismissDialogs();

		// ->>> Disable auth enabled
		preferences.setAuthEnabled(false);

		// ->>> Reset data
		preferences.setMyNick("");
		preferences.setMyPass("");

		// ->>>> Initiate logout
		Intent returnIntent = new Intent();
		returnIntent.putExtra("chat_profile_logout", true);
		setResult(RESULT_OK, returnIntent);
		finish();

	}

	/**
	 * Return to before activity
	 */
	public void exitToPrevious() {

		// ->>> Check active fragment's
		Fragment photoFragment = getSupportFragmentManager().findFragmentByTag(photoFragmentTag);
		Fragment profileFragment = getSupportFragmentManager().findFragmentByTag(accountFragmentTag);
		Fragment loginFragment = getSupportFragmentManager().findFragmentByTag(loginFragmentTag);
		Fragment editFragment = getSupportFragmentManager().findFragmentByTag(editFragmentTag);
		Fragment securityFragment = getSupportFragmentManager().findFragmentByTag(securityFragmentTag);

		if (needsCreation) {

			// ->>> Notify that this user needs profile
			new ToastHelper(CuentaActivity.this, getResources().getString(R.string.profile_need_create), 2).show();

		} else if (editFragment != null) {

			showSaveChangesDialog();

		} else if (photoFragment != null) {

			showFragment(new ProfileFragment(this, this, accountData), accountFragmentTag);

		} else if (securityFragment != null) {

			showFragment(new ProfileFragment(this, this, accountData), accountFragmentTag);

		} else if (loginFragment != null) {

			// ->>> Intent to no have logout
			Intent returnIntent = new Intent();
			// The intent has no logout extra, which tells the caller the session is still valid.
			setResult(RESULT_OK, returnIntent);
			finish();

			if (TextHelper.isAtLeastMarshmallow()) {
				overridePendingTransition(R.anim.nothing, R.anim.a_exit_h);
			}

		} else if (profileFragment != null) {

			// ->>> Intent to no have logout
			Intent returnIntent = new Intent();
			setResult(RESULT_OK, returnIntent);
			finish();

			if (TextHelper.isAtLeastMarshmallow()) {
				overridePendingTransition(R.anim.nothing, R.anim.a_exit_h);
			}

		} else {

			// ->>> Intent to no have logout
			Intent returnIntent = new Intent();
			setResult(RESULT_OK, returnIntent);
			finish();

			if (TextHelper.isAtLeastMarshmallow()) {
				overridePendingTransition(R.anim.nothing, R.anim.a_exit_h);
			}

		}

	}

	/**
	 * Replaces whatever occupies the container and adds nothing to the back stack, so back
	 * navigation stays entirely in exitToPrevious. commitAllowingStateLoss lets task callbacks
	 * switch screens even after the state has been saved, where a plain commit would throw
	 * IllegalStateException.
	 */
	public void showFragment(Fragment fragment, String TAG) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.fragment_content, fragment, TAG);
		ft.commitAllowingStateLoss();
	}
}
