/*
 * Builds a pipe-separated device fingerprint string and a login code from stored session values,
 * installed-package checks, build properties, network hardware addresses and MD5 hashes.
 * getDeviceFingerprint drives the work: it runs the package probes for IRC clients, chat apps, the
 * com.whatsapp package and Google Play services, reads session and DeviceIds values, and calls
 * isRooted, which tries file paths, a shell lookup and a package list in turn. Probe results are
 * stored in instance fields as a side effect, and a positive root result is kept in rootCache for
 * the object's lifetime. The static helpers at the end map country codes to flag drawables and
 * read the terms text without needing an instance.
 */
package es.dradato.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import es.dradato.R;
import es.dradato.preferences.Preferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DeviceFingerprint {
  Context context;
  private Preferences session;
  /**
   * Two-part codes such as "1IR-" or "1NO-", written only by getDeviceFingerprint; they stay null
   * until it has run once.
   */
  private String ircCode;
  private String chatCode;
  private String whatsappCode;
  private String googleServicesCode;
  /**
   * Only a true value acts as a cache: once set, isRooted skips every check, but while it is false
   * all three check stages run again on the next call.
   */
  private Boolean rootCache = false;

  /**
   * Preferences is built from the same context and later supplies the login id, auth flag,
   * country, locale and login date.
   */
  public DeviceFingerprint(Context context) {
    this.context = context;
    this.session = new Preferences(context);
  }

  /**
   * True if at least one listed IRC client package resolves through isPackageInstalled; every
   * lookup runs before the OR, so the cost is the same whether or not the first one matches.
   */
  private boolean hasIrcApps() {
    boolean ircAndroid = isPackageInstalled("com.androirc");
    boolean ircAndChat = isPackageInstalled("net.andchat");
    boolean ircLightIRC = isPackageInstalled("com.fusionx.lightirc");
    boolean ircSimpleIRC = isPackageInstalled("com.simpleirc");
    boolean ircYaaic = isPackageInstalled("org.yaaic");
    boolean ircFIRC = isPackageInstalled("com.epicwindmill.fIRC");
    boolean ircTapChat = isPackageInstalled("com.tapchatapp.android");

    return ircAndroid || ircAndChat || ircLightIRC || ircSimpleIRC || ircYaaic || ircFIRC || ircTapChat;
  }

  /**
   * Same pattern as hasIrcApps over a longer list of chat package names; all lookups complete
   * before the results are ORed together.
   */
  private boolean hasChatApps() {
    boolean dradato = isPackageInstalled("es.chatsitio");
    boolean santiagoChat = isPackageInstalled("es.santiago");
    boolean elChatea = isPackageInstalled("es.elchatea");
    boolean puntaChi = isPackageInstalled("es.puntachi");
    boolean trivias = isPackageInstalled("es.trivias");
    boolean coPuntachi = isPackageInstalled("com.puntachi");
    boolean puqPuntachi = isPackageInstalled("puq.puntachi");
    boolean genteHispana = isPackageInstalled("irc.gentehispana.net");
    boolean irc = isPackageInstalled("espana.gentehispana.net");
    boolean irccli = isPackageInstalled("irc.chachipen.net");
    boolean chatfree = isPackageInstalled("net.chatsfree");
    boolean antweb = isPackageInstalled("es.antweb.chat");
    boolean chatapp = isPackageInstalled("es.chatapp");
    boolean weChatsitio = isPackageInstalled("com.wChatWebsito");
    boolean socialwhatsito = isPackageInstalled("red.socialwhatsito3");
    boolean onlinefm = isPackageInstalled("radio.onlinefm");
    boolean crazychatfm = isPackageInstalled("crazychatfm.apliplb");
    boolean wechatWhatsito = isPackageInstalled("com.wChatWhatsito");
    boolean wechatCrazychat = isPackageInstalled("com.wChatCrazychat");
    boolean ipw = isPackageInstalled("com.ipw.chatlatinorinconsocial");
    boolean appWebsiniamos = isPackageInstalled("app63810.websiniamos");
    boolean welChatlatino = isPackageInstalled("com.welchatlatino");
    boolean platinum = isPackageInstalled("latinchatonline.chatespana");
    boolean nochat = isPackageInstalled("latinchatonline.europechat");
    boolean irc2 = isPackageInstalled("espana.gentehispana.net");
    boolean irc3 = isPackageInstalled("irc.gentehispana.net");
    boolean irc4 = isPackageInstalled("irc.chachipen.net");
    boolean gentechats = isPackageInstalled("org.gentechats");
    boolean appchat = isPackageInstalled("es.chatapp");
    boolean chatlatinos = isPackageInstalled("es.chatlatinos");
    boolean chatmundial1 = isPackageInstalled("com.wChatlatino_3764851");
    boolean latinchatapp = isPackageInstalled("dradato.appoficial");
    boolean chatonlinehispano = isPackageInstalled("latinchatapp.chatonlinehispano");
    boolean chatargentina = isPackageInstalled("latinchatapp.chatargentina");
    boolean lovechatamor = isPackageInstalled("latinchatonline.lovechatamor");
    boolean chatfortinder = isPackageInstalled("latinchatapp.chatfortinder");
    boolean chatdating2 = isPackageInstalled("latinchatonline.europechat");
    boolean unitedstates = isPackageInstalled("latinchatapp.unitedstateschat");
    boolean chatmundial = isPackageInstalled("com.mobincube.android.sc_GBUPM");
    boolean irctotrials = isPackageInstalled("es.irctutorials");
    boolean chaesp = isPackageInstalled("es.chat");
    boolean hispanaoficial = isPackageInstalled("uh.hispano");
    boolean bogomatrix = isPackageInstalled("es.bogo");

    return dradato || santiagoChat || elChatea || puntaChi || trivias || coPuntachi || puqPuntachi || genteHispana ||
        irc || irccli || chatfree || antweb || chatapp || weChatsitio || socialwhatsito || onlinefm || crazychatfm
        || wechatWhatsito || wechatCrazychat || ipw || appWebsiniamos || welChatlatino || platinum || nochat
        || irc2 || irc3 || irc4 || gentechats || appchat || chatlatinos || chatmundial1 || latinchatapp || chatonlinehispano
        || chatargentina || lovechatamor || chatfortinder || chatdating2 || unitedstates ||chatmundial || irctotrials
        || chaesp || hispanaoficial || bogomatrix;
  }

  private boolean hasWhatsApp() {
    return isPackageInstalled("com.whatsapp");
  }

  private boolean hasGoogleServices() {
    return isPackageInstalled("com.google.android.gms");
  }

  /**
   * Runs three detection stages, each only if the earlier ones found nothing: known su binary
   * paths, a which su shell call, then a list of package names.
   */
  private boolean isRooted() {
    if (!rootCache) {
      String[] paths = { "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
          "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"};
      for (String path : paths) {
        // There is no break, so every path is tested even after a hit, but the flag only ever
        // moves from false to true here.
        if (new File(path).exists()) rootCache = true;
      }
    }
    if (!rootCache) {
      Process process = null;
      try {
        // Any line on the standard output of which su counts as root; if /system/xbin/which does
        // not exist, exec throws and the catch leaves the flag false.
        process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
        BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
        rootCache = in.readLine() != null;
      } catch (Throwable t) {
        rootCache = false;
      } finally {
        // The child process is destroyed whether or not reading succeeded, so it does not outlive
        // the call.
        if (process != null) process.destroy();
      }
    }
    if (!rootCache) {
      boolean top = isPackageInstalled("com.noshufou.android.su");
      boolean eu = isPackageInstalled("eu.chainfire.supersu");
      boolean rm = isPackageInstalled("com.koushikdutta.rommanager");
      boolean su = isPackageInstalled("com.noshufou.android.su.elite");
      boolean box = isPackageInstalled("stericson.busybox");
      boolean hellosuperuser = isPackageInstalled("com.yellowes.su");

      boolean imei = isPackageInstalled("com.servtified.imei_unlocker");
      boolean eng = isPackageInstalled("com.themonsterit.EngineerStarter");
      boolean andromo = isPackageInstalled("me.andromo.dev260931.app289612");
      boolean imeitools = isPackageInstalled("com.rdata.imei.tools");
      boolean deviceid = isPackageInstalled("com.evozi.deviceid");
      boolean imei_rom = isPackageInstalled("com.edydev.imei");
      boolean chamelephon = isPackageInstalled("com.cryptotel.chamelephon");
      boolean lightirc = isPackageInstalled("com.hanhuy.android.irc.lite");
      boolean androidid = isPackageInstalled("com.liamw.root.androididchanger");
      boolean deviceidchanger = isPackageInstalled("tubiapp.com.deviceidchanger");
      boolean androidimei = isPackageInstalled("com.vivek.imeichangerpro");
      boolean android_xposed = isPackageInstalled("de.robv");
      boolean android_xposed2 = isPackageInstalled("de.robv.android.xposed");
      boolean android_xposed3 = isPackageInstalled("de.robv.android.xposed.installer");
      boolean android_ceco = isPackageInstalled("com.ceco");
      boolean android_ceco2 = isPackageInstalled("com.ceco.gm2.gravitybox");
      boolean android_ceco3 = isPackageInstalled("com.ceco.kitkat.gravitybox");

      boolean aeto = isPackageInstalled("eu.donkeyguard");
      boolean aximo = isPackageInstalled("biz.bokhorst.xprivacy.installer");
      boolean floss = isPackageInstalled("biz.bokhorst");
      boolean adobe = isPackageInstalled("com.vivek.imeichanger");
      boolean ironm = isPackageInstalled("com.magic.imeichanger");
      boolean appsec = isPackageInstalled("ind.fem.black.xposed.mods");
      boolean preload = isPackageInstalled("ind.fem");
      boolean pop = isPackageInstalled("eu.donkeyguard");
      boolean skype = isPackageInstalled("org.numixproject.hermes");
      boolean napster = isPackageInstalled("biz.bokhorst.xprivacy.installer");
      boolean myspace = isPackageInstalled("biz.bokhorst.xprivacy.license");
      boolean vidmate = isPackageInstalled("com.findsdk.apppermission");
      boolean sonymobel = isPackageInstalled("biz.bokhorst.xprivacy");
      boolean fakedeviceid = isPackageInstalled("com.vivek.imeichanger");
      boolean customerizing = isPackageInstalled("com.vinny.imeitoolkitfree");

      // Any one installed package from the list sets the flag; a false result here is not
      // remembered between calls, as described on rootCache.
      rootCache = (top || eu || rm || su || box || hellosuperuser || hellosuperuser || imei || eng || andromo || imeitools || deviceid || imei_rom
          || chamelephon || lightirc || androidid || deviceidchanger || androidimei || android_xposed || android_xposed2 || android_xposed3
          || android_ceco || android_ceco2 || android_ceco3 || aeto || aximo || floss || adobe || ironm || appsec || preload || pop || skype
          || napster || myspace || vidmate || sonymobel || fakedeviceid || customerizing);
    }
    return rootCache;
  }

  /**
   * getPackageInfo throws NameNotFoundException for a package that is not installed, which this
   * turns into false; the returned info itself is ignored.
   */
  private boolean isPackageInstalled(String packagename) {
    PackageManager pm = context.getPackageManager();
    try {
      pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  /**
   * With a stored login id the result is code_login + lower-cased locale + country + "-" + id +
   * "." + auth digit, e.g. prefix "P", locale "ES", country "3", id "42" and auth on give
   * "Pes3-42.1". With an empty id it is the prefix plus a fixed numeric suffix.
   */
  public String getLoginCode(){
    String id = session.getLoginId();
    boolean auto = session.isAuthEnabled();
    String country = session.getMyCountry();
    String locale = session.getLocale().toLowerCase();
    if (!id.equals("")) {
      return context.getResources().getString(R.string.code_login) + locale + country + "-"+ id+ "."+(auto? "1" : "0") ;
    } else {
      return context.getResources().getString(R.string.code_login) + "-2020" ;
    }

  }

  /**
   * Runs the four package probes first, storing their codes in the fields, then joins seven " | "
   * parts: the login id, an MD5 of MAC plus model, an MD5 of serial, app codes and root flag, an
   * MD5 of hardware and build ids plus root flag, the name_login string between dashes, an
   * alphanumeric summary, and the login date with punctuation removed.
   */
  public String getDeviceFingerprint(){
    ircCode = hasIrcApps()? "1IR-":"1NO-";
    chatCode = hasChatApps()? "2CH-":"2NO-";
    whatsappCode = hasWhatsApp()? "3WH-":"3NO-";
    googleServicesCode = hasGoogleServices()? "4GO-":"4NO-";
    String wlan = NetUtils.getMacAddress( "wlan0" );
    String eths = NetUtils.getMacAddress( "eth0" );

    String _logindate = session.getLoginDate();
    String _loginid = session.getLoginId();

    String osv = Build.VERSION.RELEASE;
    String model = Build.MODEL;
    String mnfc  = Build.MANUFACTURER;
    String hardwareId = DeviceIds.getHardwareId();
    String buildId = DeviceIds.getBuildId();
    // An empty interface address is written as "Null", so a device with only wlan0 gives its wlan0
    // address followed by "Null" and both halves always contribute text.
    String mac = (wlan.isEmpty() ? "Null" : wlan) + (eths.isEmpty() ? "Null" : eths);
    String serial = DeviceIds.getSerial();

    // These replacements happen before the hash below reads model, so an empty model is hashed as
    // "Null".
    if (model.isEmpty()) model = "Null";
    if (mnfc.isEmpty()) mnfc = "Null";

    // The root flag is appended as "true"/"false"
    String codes = "xxxxxxxx-"+_loginid+" | zzzzzzzz-"+ md5Hex(mac+model) +" | yyyyyyyy-"+ md5Hex(serial+whatsappCode+googleServicesCode+isRooted()) +" | wwwwwwww-"+ md5Hex(hardwareId+buildId+isRooted()) +" | -"+context.getResources().getString(R.string.name_login)+"- | ";
    // Everything but ASCII letters and digits is removed, e.g. release "13", maker "X", model
    // "Y-1", only Google services present and no root give "13XY11NO2NO4GO3NOrootfalse".
    codes += (osv + mnfc + model+ ircCode+chatCode+googleServicesCode+whatsappCode+"root" + isRooted()).replaceAll("[^a-zA-Z0-9]","") + " | " + _logindate.replaceAll("[^a-zA-Z0-9]","");

    return codes;
  }

  /**
   * Hashes the bytes of message in the platform default charset and writes each digest byte as two
   * lowercase hex digits, giving 32 characters; if MD5 is unavailable it prints the trace and
   * returns an empty string.
   */
  private static String md5Hex (String message) {
    try {
      MessageDigest md =
          MessageDigest.getInstance("MD5");
      md.update(message.getBytes());
      byte[] digest = md.digest();
      StringBuilder hex = new StringBuilder();
      for (byte aDigest : digest) {
        // The mask turns a negative byte such as -1 into 255, written "ff"; the loop pads values
        // below 16, so 10 becomes "a" and then "0a".
        String b = Integer.toHexString(aDigest & 0xFF);
        while (b.length() < 2) b = "0" + b;
        hex.append(b);
      }
      return hex.toString();
    }
    catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
    return "";
  }

  /**
   * Each test stands alone with no else, so any code outside 1 to 23, including 0 and negatives,
   * keeps the R.drawable.bamerica default.
   */
  public static Integer getCountryFlagRes(int country) {
    Integer icon = R.drawable.bamerica;
    if (country == 1) icon = R.drawable.bargentina;
    if (country == 2) icon = R.drawable.bespana;
    if (country == 3) icon = R.drawable.bchile;
    if (country == 4) icon = R.drawable.bmexico;
    if (country == 5) icon = R.drawable.bcolombia;
    if (country == 6) icon = R.drawable.bperu;
    if (country == 7) icon = R.drawable.bvenezuela;
    if (country == 8) icon = R.drawable.busa;
    if (country == 9) icon = R.drawable.buruguay;
    if (country == 10) icon = R.drawable.bparaguay;
    if (country == 11) icon = R.drawable.bcostarica;
    if (country == 12) icon = R.drawable.bdominicana;
    if (country == 13) icon = R.drawable.becuador;
    if (country == 14) icon = R.drawable.bbolivia;
    if (country == 15) icon = R.drawable.bbrasil;
    if (country == 16) icon = R.drawable.bcanada;
    if (country == 17) icon = R.drawable.bcuba;
    if (country == 18) icon = R.drawable.belsalvador;
    if (country == 19) icon = R.drawable.bguatemala;
    if (country == 20) icon = R.drawable.bhonduras;
    if (country == 21) icon = R.drawable.bnicaragua;
    if (country == 22) icon = R.drawable.bpanama;
    if (country == 23) icon = R.drawable.bpuertorico;
    return icon;
  }

  /**
   * Static, so callers can read the terms text without creating a DeviceFingerprint.
   */
  public static String getTermsText(Context context){
    return context.getResources().getString(R.string.string_terms);
  }

}
