/*
 * Static text helpers for a chat input: inserting "#name" mentions into an EditText, stripping
 * leading @, +, &, ~ and % characters from names, cutting the code and number out of ids shaped
 * "prefix-code.number", checking the SDK level and Google Play services, and converting HTML to
 * Spanned.
 */
package es.dradato.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.widget.EditText;

public class TextHelper {
  public static String defaultId = "0000000000000";
  public static String defaultIndex = "0";

  public static void insertMention(String username, EditText editText) {
    int start = editText.getSelectionStart();
    int end = editText.getSelectionEnd();
    // Change the text in the edit text
    String text = "#" + stripMentionPrefix(username) + " ";
    editText.getText().replace(start, end, text, 0, text.length());
    // Move the cursor to the end
    editText.setSelection(start + text.length());
    // Clean up the IME
    editText.clearComposingText();
    // Give focus back to the edit text
    editText.requestFocus();
  }

  public static boolean isAtLeastMarshmallow() {
    return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M;
  }

  /**
   * Returns the text between the first "-" and the next "." after it, e.g. "ab-123.1" gives "123";
   * if the only "." comes before the dash, defaultId is returned.
   */
  public static String extractCode(String id){
    String code = TextHelper.defaultId;
    if(id.contains("-") && id.contains(".")) {
      int dash = id.indexOf("-");
      int dot = id.indexOf(".", dash+1);
      if ((dash != -1 ) && (dot != -1)) {
        code = id.substring(dash + 1, dot);
      }
    }
    return code;
  }
  /**
   * Parses everything after the first "." as an int, e.g. "ab-123.1" gives 1; without both "-" and
   * "." it parses defaultIndex, and a tail that is not a plain integer, such as "2.5", throws
   * NumberFormatException.
   */
  public static int extractNumber(String id){
    String number = TextHelper.defaultIndex;
    if(id.contains("-") && id.contains(".")) {
      int dot = id.indexOf(".");
      if ((dot != -1)) {
        number = id.substring(dot + 1, id.length());
      }
    }
    return Integer.parseInt(number);
  }

  private static boolean isPackageInstalled(String pac, Context context) {
    PackageManager pm = context.getPackageManager();
    try
    {
      pm.getPackageInfo(pac, PackageManager.GET_ACTIVITIES);
      return true;
    }
    catch (PackageManager.NameNotFoundException e)
    {
      return false;
    }
  }

  public static boolean isGoogleServicesInstalled(Context context) {
    return isPackageInstalled("com.google.android.gms", context);
  }

  /**
   * Removes leading @, +, &, ~ and % one at a time until none is left, so "@+bob" gives "bob";
   * null and empty input are returned unchanged.
   */
  public static String stripMentionPrefix(String username) {
    while (username != null && !username.isEmpty() && (username.startsWith("@") || username.startsWith("+") || username.startsWith("&") || username.startsWith("~") || username.startsWith("%"))) {
      username = username.substring(1);
    }
    return username;
  }

  /**
   * From API 24 the flags overload is used; older versions only offer the single-argument form.
   */
  public static Spanned toSpanned(String html) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
    } else {
      return Html.fromHtml(html);
    }
  }
}
