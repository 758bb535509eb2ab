/*
 * Holds the application's settings and artwork as static state shared by the whole app. Settings
 * live in one PropertyStore record store, beside in-memory tables of capability flags and
 * file-type definitions. At startup loadProperties reads the record store, the JAD attributes or
 * both, and sets the UrlUtils setup-required and JAD-reloaded flags; any failure during that load
 * resets the store and reloads from the JAD. A device sheet from the server, parsed by
 * parseDeviceSheet, then updates capabilities, value settings, phonebook settings and file types.
 * Most getters and setters go straight to the store, but capabilities, log levels, log-class
 * switches and file types are copied into it only when saveProperties runs, which ends with
 * store.save.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreException;

/**
 * This class stores runtime data.
 * 
 */
public final class AppData implements AppCallbacks {

  
  /**
   * Filled by loadImages. Any of these left null makes areImagesLoaded or areBaseImagesLoaded
   * return false, except poweredByImage, which neither check looks at.
   */
  public static Image aboutImage = null;
  public static Image backgroundImage = null;
  public static Image headerImage = null;
  public static Image oneImage = null;
  public static Image twoImage = null;
  public static Image threeImage = null;
  public static Image fourImage = null;
  public static Image fiveImage = null;
  public static Image sixImage = null;
  /**
   * Holds the same six objects as oneImage to sixImage, in that order. It is assigned only after
   * all six loads succeed, so a failed load leaves it as it was before.
   */
  public static Image[] numberImages = null;
  /**
   * Six slots filled from hg1.png to hg6.png; areImagesLoaded requires every slot to be non-null.
   */
  public static Image[] highlightImages = null;
  public static Image poweredByImage = null;
  
  /**
   * Maps a capability name to a Boolean. putCap, loadCapsFromRms and loadPropertiesFromJad fill
   * it, and lookupCap reads any missing name as false.
   */
  private static Hashtable capabilities = new Hashtable();
  /**
   * Maps an Integer of NamedType.type to the NamedType. parseDeviceSheet clears it, and
   * saveFileTypes writes its keys as the FTD_KEYS list.
   */
  private static Hashtable fileTypes = new Hashtable();
  
  // A list of all the classes that have debug logging.
  public static String protocolServiceName = "Protocol Service";
  public static String wapAuthName = "WAP Auth";
  public static String phonebookName = "Phonebook";
  public static String fileSystemName = "File System";
  
  /**
   * A name's position in this array is its storage key (LOGCLASS_0, LOGCLASS_1, ...). Reordering
   * or inserting entries pairs stored flags with different services.
   */
  public static String[] logClassNames = new String[] {
    protocolServiceName,
    wapAuthName,
    phonebookName,
    fileSystemName
  };
  
  // Keys to values in the RecordStore.
  private static final String APPVERSION = "APPVERSION";
  private static final String AUTOSYNCDOM = "AUTOSYNCDOM";
  private static final String AUTOSYNCDOW = "AUTOSYNCDOW";
  private static final String AUTOSYNCENABLED = "AUTOSYNCENABLED";
  private static final String AUTOSYNCRETRYDELAY = "AUTOSYNCRETRYDELAY";
  private static final String AUTOSYNCRETRYTIME = "AUTOSYNCRETRYTIME";
  private static final String AUTOSYNCSCHEDULETIME = "AUTOSYNCSCHEDULETIME";
  private static final String AUTOSYNCSCHEDULE = "AUTOSYNCSCHEDULE";
  private static final String AUTOSYNCTIME = "AUTOSYNCTIME";
  private static final String BACKSPACEKEYCODE = "BACKSPACEKEYCODE";
  private static final String DEFTIMEZONE = "DEFTIMEZONE";
  private static final String DEVICEID = "DEVICEID";
  private static final String DEVICENAME = "DEVICENAME";
  private static final String DO_FULL_CONTACT_SYNC = "DO_FULL_CONTACT_SYNC";
  private static final String ALLOW_SWITCH_LANGUAGE = "ALLOW_SWITCH_LANGUAGE";
  private static final String APP_VENDOR = "APP_VENDOR";
  private static final String BG_IMAGE_ALIGNMENT = "BG_IMAGE_ALIGNMENT";
  private static final String DOCONTACTS = "DOCONTACTS";
  private static final String LANG = "LANG";
  private static final String LASTSYNCCOMPLETE = "LASTSYNCCOMPLETE";
  private static final String LASTSYNCTIME = "LASTSYNCTIME";
  private static final String LOGGERURL = "LOGGERURL";
  private static final String LOGTYPE = "LOGTYPE";
  private static final String FTD_KEYS = "FTD_KEYS";
  /**
   * Keys ending in an underscore are prefixes that get the file type id appended, e.g. DOFILES_12.
   * DEF_DIR_ also gets an underscore and a directory index, e.g. DEF_DIR_12_0.
   */
  private static final String DOFILES_ = "DOFILES_";
  private static final String FILE_EXT_ = "FILE_EXT_";
  private static final String DEF_DIR_ = "DEF_DIR_";
  /**
   * Stored data is keyed by the string text, not the constant name, so changing the NUM_FILES_
   * texts would leave counts already saved unread.
   */
  private static final String MAX_FILES_ADDED_ = "NUM_FILES_ADDED_";
  private static final String MAX_FILES_CHANGED_ = "NUM_FILES_UPDATED_";
  private static final String MAX_FILES_DELETED_ = "NUM_FILES_DELETED_";
  private static final String PHONENUMBER = "PHONENUMBER";
  private static final String SUBID = "SUBID";
  private static final String PIN = "PIN";

  private static final String PROXYURL = "PROXYURL";
  private static final String SERVERURL = "SERVERURL";
  private static final String WAPURL = "WAPURL";
  private static final String SETUPCOMPLETE = "SETUPCOMPLETE";
  private static final String SMSPORT = "SMSPORT";
  private static final String SOFTKEYPLACEMENT = "SOFTKEYPLACEMENT";
  /**
   * The stored key is the same text the device sheet uses for this setting, so applyValueProperty
   * and getDelayCloseConnection meet on one key.
   */
  private static final String DELAY_CLOSE_CONNECTION = "val_delay_close_connection";
  
  private static final String NUM_CONTACTS_RECEIVED = "NUM_CONTACTS_RECEIVED";
  private static final String NUM_CONTACTS_BACKEDUP = "NUM_CONTACTS_BACKEDUP";
  
  private static final String SUSPECT_SIM_CHANGED = "SUSPECT_SIM_CHANGED";
  private static final String SUSPECT_ACCOUNT_PROBLEM = "SUSPECT_ACCOUNT_PROBLEM";

  /**
   * Backs every persisted setting. deleteRecordStores deletes the record store by the same name
   * literal, so the two strings must stay identical.
   */
  private static PropertyStore store = new PropertyStore("cb_rms_prim");

  public static int pendingCount;

  public static int pendingFlags;

  private static boolean pendingSave = false;

  /**
   * Maps each name in logClassNames to the debug switch of its service by exact string match; any
   * other name gives false. The file system counts as enabled only if FileSystemHolder reports it
   * available and its debug flag is set.
   */
  public static boolean isServiceEnabled(String className) {
    if (className.equals(protocolServiceName)) {
      return ProtocolSerializer.debug;
    }
    if (className.equals(wapAuthName)) {
      return PostRequester.debugEnabled;
    }
    if (className.equals(phonebookName)) {
      return PhonebookLoader.getPhonebook().isDebug();
    }
    if (className.equals(fileSystemName)) {
      return FileSystemHolder.isFileSystemAvailable() && FileSystemHolder.getFileSystem().isDebug();
    }
    return false;
  }

  /**
   * The same name-to-switch mapping as isServiceEnabled. An unknown name changes nothing, and the
   * file system switch is set only when the file system is available.
   */
  public static void setServiceEnabled(String className, boolean val) {
    if (className.equals(protocolServiceName)) {
      ProtocolSerializer.debug = val;
    }
    if(className.equals(wapAuthName)) {
      PostRequester.debugEnabled = val;
    }    
    if( className.equals(phonebookName) ){
      PhonebookLoader.getPhonebook().setDebug(val);      
    }
    if( className.equals(fileSystemName) && FileSystemHolder.isFileSystemAvailable()) {
      FileSystemHolder.getFileSystem().setDebug(val);
    }
  }

  /**
   * Keyed by the type id, so putting a second definition with the same id replaces the first.
   */
  private static void putFileType(NamedType type) {
    fileTypes.put(new Integer(type.type), type);
  }

  /**
   * Builds on areBaseImagesLoaded and also needs the about image and all six highlight images; the
   * powered-by image is not required.
   */
  public static boolean areImagesLoaded() {
    if (!areBaseImagesLoaded()) {
      return false;
    }
    
    if (aboutImage == null) {
      return false;
    }
    
    if (highlightImages == null) {
      return false;
    }
    for (int i = 0; i < highlightImages.length; i++) {
      if (highlightImages[i] == null) {
        return false;
      }
    }
    
    return true;
  }
  
  private static boolean areBaseImagesLoaded() {
    if (backgroundImage == null) {
      return false;
    }
    if (headerImage == null) {
      return false;
    }
    if (numberImages == null) {
      return false;
    }
    for (int i = 0; i < numberImages.length; i++) {
      if (numberImages[i] == null) {
        return false;
      }
    }
    
    return true;
  }
  
  
  /**
   * The inverse of isFullContactSync: a partial sync is reported whenever a full one is not
   * demanded.
   */
  public static boolean isPartialSync() {
    if (isFullContactSync()) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * The cap_fullsynconly capability forces true. Otherwise the stored flag decides, and it
   * defaults to true when absent.
   */
  private static boolean isFullContactSync() {
    if (isCapEnabled("cap_fullsynconly")) {
      return true;
    }
    return store.getBoolean(DO_FULL_CONTACT_SYNC, true);
  }

  public static String getAppVersion() {
    return store.getString(APPVERSION);
  }

  public static boolean isAutoSyncEnabled() {
    return store.getBoolean(AUTOSYNCENABLED, false);
  }

  /**
   * -1 is returned when no schedule is stored and is also what resetDefaults writes.
   */
  public static int getAutoSyncSchedule() {
    return store.getInt(AUTOSYNCSCHEDULE, -1);
  }

  public static int getAutoSyncDayOfWeek() {
    return store.getInt(AUTOSYNCDOW, 1);
  }

  public static long getAutoSyncTime() {
    return store.getLong(AUTOSYNCTIME, 0L);
  }

  public static long getAutoSyncScheduleTime() {
    return store.getLong(AUTOSYNCSCHEDULETIME, 0L);
  }

  public static long getAutoSyncRetryTime() {
    return store.getLong(AUTOSYNCRETRYTIME, 0L);
  }

  public static long getAutoSyncRetryDelay() {
    // The default is 15 minutes in milliseconds (900,000); doubleAutoSyncRetryDelay and
    // resetAutoSyncRetryDelay use the same value.
    return store.getLong(AUTOSYNCRETRYDELAY, 15L * 60L * 1000L);
  }

  public static int getBgImageAlignment() {
    return store.getInt(BG_IMAGE_ALIGNMENT, 0);
  }

  public static int getBackspaceKeyCode() {
    // Integer.MIN_VALUE is returned when nothing is stored, and resetDefaults stores the same
    // value, so a caller cannot tell a reset from a never-set key.
    return store.getInt(BACKSPACEKEYCODE, Integer.MIN_VALUE);
  }

  public static String getDefaultTimezone() {
    return store.getString(DEFTIMEZONE);
  }

  public static String getDeviceId() {
    return store.getString(DEVICEID);
  }

  public static String getDeviceName() {
    return store.getString(DEVICENAME);
  }

  public static Hashtable getFileTypes() {
    return fileTypes;
  }

  /*
   * Get the language properties key.
   */
  public static String getLanguage() {
    return store.getString(LANG);
  }

  public static long getLastSyncTime() {
    // -1 when no sync time is stored, matching what resetDefaults writes.
    return store.getLong(LASTSYNCTIME, -1L);
  }

/**
   * Get the URL to which log messages are sent.
   * 
   * @return the URL for sending log messages
   */
  public static String getLoggerUrl() {
    return store.getString(LOGGERURL);
  }

  public static int getLogType() {
    return store.getInt(LOGTYPE, 0);
  }

  /**
   * Get the number of contacts received.
   * 
   * @return number of contacts.
   */
  public static int getNumContactsReceived() {
    // Defaults to -1 when absent, while getNumContactsBackedUp defaults to 0.
    return store.getInt(NUM_CONTACTS_RECEIVED, -1);
  }

  public static int getNumContactsBackedUp() {
    return store.getInt(NUM_CONTACTS_BACKEDUP, 0);
  }

  public static String getPhoneNumber() {
    return store.getString(PHONENUMBER);
  }

  public static String getSubId() {
    return store.getString(SUBID);
  }

  /**
   * The stored value is the output of XorUtils.xor under the same key setPin uses, and it is
   * passed through XorUtils.xor again before being returned.
   */
  public static String getPin() {
    String pin = store.getString(PIN);
    return XorUtils.xor(pin, "%examplekey");
  }

  public static String getProxyUrl() {
    return store.getString(PROXYURL);
  }

  public static String getServerUrl() {
    return store.getString(SERVERURL);
  }
  
  public static String getWapUrl() {
    return store.getString(WAPURL);
  }  

  public static String getSmsPort() {
    return store.getString(SMSPORT);
  }

  public static String getSoftkeyPlacement() {
    // A stored null, which loadPropertiesFromJad writes when the JAD lacks the attribute, falls
    // back to the same value resetDefaults writes.
    String placement = store.getString(SOFTKEYPLACEMENT);
    if (placement == null) {
      placement = "SE01";
    }
    return placement;
  }

  public static int getDelayCloseConnection() {
    return store.getInt(DELAY_CLOSE_CONNECTION, 0);
  }

  /**
   * Reads only the in-memory capabilities table, so the answer depends on what the last device
   * sheet, JAD load or RMS load put there.
   */
  public static final boolean isCapEnabled(String capName) {
    return lookupCap(capName);
  }

  /**
   * Get the connection flags to use when opening network connections.
   * 
   * @return the connection flags.
   */
  public static int getSocketFlags() {
    // Starts from zero and ORs in one bit only when UrlUtils reports a polling connection;
    // otherwise the result is 0.
    int flags = 0;
    if (UrlUtils.isPollingConnection()) {
      flags |= 2048;
    }
    return flags;
  }

  /**
   * Return true if optional switch language menu is permitted.
   * 
   * @return true to allow switch language option.
   */
  public static boolean isSwitchLanguageAllowed() {
    return store.getBoolean(ALLOW_SWITCH_LANGUAGE, false);
  }

  /**
   * Loads images from JAR resources. The first try block stops at its first IOException, so every
   * image after the failing one keeps its previous value.
   */
  public static void loadImages() {
    try {
      backgroundImage = Image.createImage("/background.png");
      headerImage = Image.createImage("/header.png");
      oneImage = Image.createImage("/one.png");
      twoImage = Image.createImage("/two.png");
      threeImage = Image.createImage("/three.png");
      fourImage = Image.createImage("/four.png");
      fiveImage = Image.createImage("/five.png");
      sixImage = Image.createImage("/six.png");
      // The array is built only here, after all six number images loaded, so areBaseImagesLoaded
      // sees null unless every one succeeded.
      numberImages = new Image[] {oneImage, twoImage, threeImage, fourImage, fiveImage, sixImage};
      
      aboutImage = Image.createImage("/about.png");
      
      highlightImages = new Image[6];
      highlightImages[0] = Image.createImage("/hg1.png");
      highlightImages[1] = Image.createImage("/hg2.png");
      highlightImages[2] = Image.createImage("/hg3.png");
      highlightImages[3] = Image.createImage("/hg4.png");
      highlightImages[4] = Image.createImage("/hg5.png");
      highlightImages[5] = Image.createImage("/hg6.png");
      
      
    } catch (IOException ex) {
      Log.log(3, "Could not load images: " + ex);
    }

    // Loaded in its own try block so that a missing powered-by image neither blocks nor is blocked
    // by the other images.
    try {
      poweredByImage = Image.createImage("/poweredby.png");
    } catch (IOException ex) {
      Log.log(3, "Could not load image: " + ex);
    }
    
  }

  /**
   * Chooses between stored settings and JAD attributes. With no record store, the JAD is loaded
   * and setup is required. With a store that lacks the server URL or device name, the store is
   * wiped and the JAD is loaded without setup. With a store marked setup-complete, stored values
   * stand. Otherwise the JAD is laid over the stored values and setup is required.
   */
  public static void loadProperties(MIDlet midlet) {
    try {
      if (store.exists()) {
        loadPropertiesFromRms();

        // isFirstRun looks at the values just loaded from RMS. A store missing the server URL or
        // device name is treated as unusable and rebuilt from the JAD.
        if (isFirstRun()) {
          UrlUtils.setJadReloaded(true);
          UrlUtils.setSetupRequired(false);
          // The store is closed before reset so that the reset starts from a closed store before
          // the JAD values are written.
          store.close();
          store.reset();
          loadPropertiesFromJad(midlet);
        } else if (store.getBoolean(SETUPCOMPLETE, false)) {
          UrlUtils.setSetupRequired(false);
        } else {
          // The JAD load runs resetDefaults and then writes its attributes over the values just
          // read from RMS. Keys it sets only when non-null, such as proxy URL and WAP URL, keep
          // their stored values.
          UrlUtils.setSetupRequired(true);
          loadPropertiesFromJad(midlet);
        }
      } else {
        // First time running app.
        UrlUtils.setSetupRequired(true);
        loadPropertiesFromJad(midlet);
      }
    } catch (Throwable t) {
      // Any Throwable from the load, including a corrupt store, ends here. The store is reset and
      // rebuilt from the JAD, and the flags are set as on a first run.
      t.printStackTrace();
      Log.log(3, "AppData.loadProp - PersProp corrupted; reloading the app from the JAD...");
      try {
        store.close();
        store.reset();
      } catch (Throwable e) {
        Log.log(3, "AppData.loadProp - Cannot deleted corrupted Primary RecordStore: " + e);
      }

      // The close and reset are repeated outside the earlier try so a failure there cannot stop
      // the JAD reload, whose errors are swallowed.
      UrlUtils.setJadReloaded(true);
      UrlUtils.setSetupRequired(false);
      store.close();
      try {
        store.reset();
      } catch (Exception e) {
      }
      loadPropertiesFromJad(midlet);
    }
  }

  /**
   * Set values from a device sheet.
   * 
   * @param deviceInfo the device sheet as newline-separated key/value lines.
   */
  public static void parseDeviceSheet(String deviceInfo) {
    // Remove stored file types.
    fileTypes.clear();
    // Trimming removes leading and trailing whitespace, so a trailing newline does not add an
    // empty last line that would be read as a key with no value.
    deviceInfo = deviceInfo.trim();
    // Lines alternate key and value. For example "cap_socketwait\ntrue\nval_deftimezone\nGMT"
    // yields two pairs.
    Vector responseItems = StringUtil.split(deviceInfo, "\n");
    Enumeration items = responseItems.elements();
    while (items.hasMoreElements()) {
      String key = (String) items.nextElement();
      // An odd line count leaves the last key without a value. It is logged and parsing stops,
      // while every earlier pair has already been applied.
      if (!items.hasMoreElements()) {
        Log.log(3, "   Missing value for device property key: (" + key + ")");
        return;
      }
      String val = (String) items.nextElement();

      // The prefix tests are case-sensitive; lowercasing happens only inside the handlers, so a
      // key starting with CAP_ is not treated as a capability.
      if (key.startsWith("cap_")) {
        applyCap(key, val);
      }
      // A cap_ key also falls into this chain but matches none of its prefixes, so it is handled
      // only once.
      if (key.startsWith("user_")) {
        applyUserProperty(key, val);
      } else if (key.startsWith("val_")) {
        applyValueProperty(key, val);
      } else if (key.startsWith("data.items")) {
          parseFileInfoList(val);
      } else if( key.startsWith("phonebook_") ) {
        PhonebookLoader.getPhonebook().applyServerValues(key, val);
      }
    }
  }

  /**
   * Lowercases the key and stores only the capability names listed below, as Boolean values parsed
   * by CoreUtils.parseBoolean. Any other cap_ key is logged and ignored.
   */
  private static void applyCap(String key, String val) {
    boolean boolVal = CoreUtils.parseBoolean(val);
    key = key.toLowerCase();
    if (key.equals("cap_socketwait")) {
      putCap("cap_socketwait", boolVal);
    } else if (key.equals("cap_addressbookwait")) {
      putCap("cap_addressbookwait", boolVal);
    } else if (key.equals("cap_deleteandaddupdate")) {
      putCap("cap_deleteandaddupdate", boolVal);
    } else if (key.equals("cap_fullsynconly")) {
      putCap("cap_fullsynconly", boolVal);
    } else if (key.equals("cap_useheartbeat")) {
      putCap("cap_useheartbeat", boolVal);
    } else if (key.equals("cap_use_service_repaints")) {
      putCap("cap_use_service_repaints", boolVal);
    } else if (key.equals("cap_alarmusesgmtoffset")) {
      putCap("cap_alarmusesgmtoffset", boolVal);
    } else if (key.equals("cap_syncsimcontacts")) {
      putCap("cap_syncsimcontacts", boolVal);
    } else if (key.equals("cap_dofastmatch")) {
      putCap("cap_dofastmatch", boolVal);
    } else if( key.equals("cap_cantdeletestringarrays")) {
      putCap("cap_cantdeletestringarrays", boolVal);
    } else if( key.equals("cap_fillinblankaddressfields")) {
      putCap("cap_fillinblankaddressfields", boolVal);
    } else if( key.equals("cap_readonlytwoemails")) {
      putCap("cap_readonlytwoemails", boolVal);
    } else if( key.equals("cap_subtractonemintoalarm")) {
      putCap("cap_subtractonemintoalarm", boolVal);
    } else {
      Log.log(3, "[!] Unrecognized cap: [" + key + "]; skipping.");
    }
  }

  /**
   * Only user_doinitvalidation is recognised. It is kept in the capabilities table, so
   * isCapEnabled reads it, but saveCaps does not persist it.
   */
  private static void applyUserProperty(String key, String val) {
    boolean boolVal = CoreUtils.parseBoolean(val);
    key = key.toLowerCase();
    if (key.equals("user_doinitvalidation")) {
      putCap("user_doinitvalidation", boolVal);
    } 
  }

  /**
   * Null keys or values are ignored. Each recognised key writes to the store through its setter,
   * and unrecognised ones are logged.
   */
  private static void applyValueProperty(String key, String val) {
    if (key != null && val != null) {
      key = key.toLowerCase();
      if (key.equals("val_backspacekeycode")) {
        try {
          // A non-integer backspace key code is logged and skipped, and parsing of the remaining
          // sheet continues.
          setBackspaceKeyCode(Integer.parseInt(val));
        } catch (NumberFormatException ex) {
          Log.log(3, 
                  "Received an invalid value for backspaceKeycode (must be an integer): " + ex);
        }
      } else if (key.equals("val_softkeyplacement")) {
        setSoftkeyPlacement(val);
      } else if (key.equals("val_deftimezone")) {
        setDefaultTimezone(val);
      } else if (key.equals("val_file_read_buffer_length")) {
        // This parse and the delay-close parse below have no catch, so a non-integer value throws
        // NumberFormatException out of parseDeviceSheet and later pairs are not applied.
        setFileReadBufferLength(Integer.parseInt(val));
      } else if (key.equals("val_sockopt_delay")) {
        Integer.parseInt(val);
      } else if (key.equals("val_sockopt_linger")) {
        Integer.parseInt(val);
      } else if (key.equals("val_sockopt_keepalive")) {
        Integer.parseInt(val);
      } else if (key.equals("val_sockopt_rcvbuf")) {
        Integer.parseInt(val);
      } else if (key.equals("val_sockopt_sndbuf")) {
        Integer.parseInt(val);
      } else if (key.equals("val_delay_close_connection")) {
        setDelayCloseConnection(Integer.parseInt(val));        
      } else {
        Log.log(3, 
                "Found unrecognized value pair in device sheet: [" + key + ", " + val + "]");
      }
    }
  }

  /**
   * The value is a comma-separated list of entries of the form title:hidden:dirs:extensions. Dirs
   * are separated by ^ and extensions are quoted and space-separated. For example,
   * photos:0:/a^/b:"jpg png" gives PHOTOS with directories /a and /b and items jpg and png.
   */
  private static void parseFileInfoList(String itemVal) {
    Vector files = StringUtil.split(itemVal, ",");
    Enumeration fileEnum = files.elements();
    while (fileEnum.hasMoreElements()) {
      String fileString = (String) fileEnum.nextElement();
      Log.log(1, "  AppData.pFIS - Single file info: " + fileString);
      // Splits on colons with '!' as the escape character given to StringUtil.splitWithEscape.
      Vector infoParts = StringUtil.splitWithEscape(fileString, ":", '!');
      Enumeration infoEnum = infoParts.elements();
      if (!infoEnum.hasMoreElements()) {
        continue;
      }
      String fileTitle = (String) infoEnum.nextElement();
      NamedType fileType = null;
      String lowercase = fileTitle.toLowerCase();

      // Titles are matched case-insensitively against six names; any other title skips the entry.
      if (lowercase.equals("ringtones")) {
        fileType = AppCallbacks.RINGTONES;
      } else if (lowercase.equals("wallpaper")) {
        fileType = AppCallbacks.WALLPAPER;
      } else if (lowercase.equals("photos")) {
        fileType = AppCallbacks.PHOTOS;
      } else if (lowercase.equals("videos")) {
        fileType = AppCallbacks.VIDEOS;
      } else if (lowercase.equals("music")) {
        fileType = AppCallbacks.MUSIC;
      } else if (lowercase.equals("files")) {
        fileType = AppCallbacks.FILES;
      }

      if (fileType == null) {
        // Don't recognize the type.
        continue;
      }

      // Entries cut short before the directory field are skipped before the type is touched.
      if (!infoEnum.hasMoreElements()) {
        // No hiddenVal
        continue;
      }
      // Skip the hidden flag.
      infoEnum.nextElement();
      if (!infoEnum.hasMoreElements()) {
        // No itemVal
        continue;
      }
      // Default directories.
      String defaultDirStr = infoEnum.nextElement().toString();
      
      Log.log(0, "    AppData.pFIS - MULTI_DIR: " + defaultDirStr);

      // Clear the value.
      fileType.clearValues();
      
      // The type's earlier directory list was just cleared, so these directories replace it rather
      // than adding to it.
      if (defaultDirStr != null) {
        Vector defaultDirectories = StringUtil.split(defaultDirStr, "^");
        Log.log(0, "        Default Directories? " + (defaultDirectories == null));
        Log.log(0, "        Default Directory count: " + defaultDirectories.size());

        Enumeration defaultDirEnum = defaultDirectories.elements();
        while (defaultDirEnum.hasMoreElements()) {
          Object directoryValueObj = defaultDirEnum.nextElement();
          if (directoryValueObj == null) {
            continue;
          }
          String defaultDir = directoryValueObj.toString();
          fileType.addValue(defaultDir);
          
          Log.log(0, "    AppData.pFIS - default directory: " + defaultDir);
        }
      }
      
      // Walks the directory list only to log it; nothing is changed here.
      Enumeration valueEnum = fileType.getValues();
      while (valueEnum.hasMoreElements()) {
        String defDir = (String)valueEnum.nextElement();
        Log.log(0, "AppData - def dir: " + defDir);
      }
      
      // An entry with directories but no extension field returns here. Its directory list has
      // already been replaced, but the type is not put into fileTypes.
      if (!infoEnum.hasMoreElements()) {
        // No itemVal
        continue;
      }
      String fileTypesString = (String) infoEnum.nextElement();
      // Remove the quotes around the items.
      fileTypesString = fileTypesString.replace('"', ' ').trim().toLowerCase();
      Vector items = StringUtil.split(fileTypesString, " ");
      fileType.setItems(items);

      // Registering the type puts it in fileTypes, which saveFileTypes later persists.
      putFileType(fileType);
    }
  }
  
  /**
   * A sync that ran in both directions (incDirectionOnly false) marks the next contact sync as
   * full; a one-direction sync leaves the flag as it is.
   */
  public static void resetFullSyncIfNeeded(boolean incDirectionOnly) {
    if (!incDirectionOnly) {
      setDoFullContactSync(true);
    }
  }

  /**
   * Closes and deletes the primary store, then deletes the phonebook and file system hash stores
   * when those objects exist, and finally marks setup as required.
   */
  public static void deleteRecordStores() {
    try {
      // The store is closed before deletion, so the delete runs on a closed store.
      store.close();
      PropertyStore.deleteRecordStore("cb_rms_prim");
      Log.log(0, "    Success deleting record store (primary).");
      
      Jsr75Phonebook phonebook = PhonebookLoader.getPhonebook();
      if (phonebook != null) {
        phonebook.deleteContactHashStore();
      }
      
      FileSystemSyncBase fileSystem = FileSystemHolder.getFileSystem();
      if (fileSystem != null) {
        fileSystem.deleteHashStore();
      }
      
      UrlUtils.setSetupRequired(true);
      Log.log(0, "    Success deleting record stores (hashes).");
    } catch (Throwable t) {
      Log.log(3, "    FAILURE deleting record stores (primary & hashes).");
    }
  }

  /**
   * Copies the in-memory capabilities, log levels, log-class switches and file types into the
   * store, then calls store.save. Until then those tables are kept only in memory.
   */
  public static void saveProperties() throws RecordStoreException {
    saveCaps();
    saveLogLevels();
    saveLogClasses();
    saveFileTypes();

    store.save();
  }

  private static void setAllowSwitchLanguage(boolean allow) {
    store.putBoolean(ALLOW_SWITCH_LANGUAGE, allow);
  }

  private static void setAppVendor(String vendor) {
    store.putString(APP_VENDOR, vendor);
  }

  public static void setAppVersion(String version) {
    store.putString(APPVERSION, version);
  }

  public static void setAutoSyncEnabled(boolean enabled) {
    store.putBoolean(AUTOSYNCENABLED, enabled);
  }

  /**
   * Set the auto-sync schedule.
   * @param value The schedule value.
   */
  public static void setAutoSyncSchedule(int value) {
    store.putInt(AUTOSYNCSCHEDULE, value);
  }

  /**
   * Set the day of the month for auto-sync.
   * @param dom The day of the month.
   */
  private static void setAutoSyncDom(int dom) {
    store.putInt(AUTOSYNCDOM, dom);
  }

  /**
   * Set the day of the week for auto-sync.
   * @param dow The day of the week.
   */
  public static void setAutoSyncDow(int dow) {
    store.putInt(AUTOSYNCDOW, dow);
  }

  /**
   * Set the time of day for auto-sync.
   * @param time The time of day.
   */
  public static void setAutoSyncTime(long time) {
    store.putLong(AUTOSYNCTIME, time);
  }

  /**
   * Set the time at which auto-sync will next happen.
   * @param tod The time.
   */
  public static void setAutoSyncScheduleTime(long tod) {
    store.putLong(AUTOSYNCSCHEDULETIME, tod);
  }

  /**
   * Set the time value for retrying a sync.
   * @param time the retry time.
   */
  public static void setAutoSyncRetryTime(long time) {
    store.putLong(AUTOSYNCRETRYTIME, time);
  }

  /**
   * Increase the auto retry retry delay time.
   */
  public static void doubleAutoSyncRetryDelay() {

    // The delay doubles on each call and is capped at one day. Starting from 15 minutes it goes
    // 30, 60, 120, 240, 480 and 960 minutes, and the next doubling (1920) is cut to 1440 minutes
    // (86,400,000 ms).
    long delay = store.getLong(AUTOSYNCRETRYDELAY, 15L * 60L * 1000L);
    delay *= 2;

    // Max retry time is 1 day.
    final long PERIOD = 24L * 60L * 60L * 1000L;
    if (delay > PERIOD) {
      delay = PERIOD;
    }
    store.putLong(AUTOSYNCRETRYDELAY, delay);
  }

  /**
   * Reset the retry delay time to its original value.
   */
  public static void resetAutoSyncRetryDelay() {
    store
        .putLong(AUTOSYNCRETRYDELAY, 15L * 60L * 1000L);
  }

  private static void setBgImageAlignment(int alignment) {
    store.putInt(BG_IMAGE_ALIGNMENT, alignment);
  }

  private static void setBackspaceKeyCode(int code) {
    store.putInt(BACKSPACEKEYCODE, code);
  }

  /**
   * A null key is ignored. The value is wrapped in a Boolean because Hashtable holds objects only.
   */
  private static void putCap(String key, boolean value) {

    if (key != null) {
      capabilities.put(key, (value ? new Boolean(true) : new Boolean(false)));
    }
  }

  /**
   * Set the use GMT offset property.
   * @param useGmtOffset
   */
  private static void setUseGmtOffset(boolean useGmtOffset) {
    store.putBoolean("USEGMTOFFSET", useGmtOffset);
  }

  private static void setDefaultTimezone(String tz) {
    store.putString(DEFTIMEZONE, tz);
  }

  public static void setDeviceName(String deviceName) {
    store.putString(DEVICENAME, deviceName);
  }

  private static void setDoContacts(boolean doContacts) {
    store.putBoolean(DOCONTACTS, doContacts);
  }
 
  public static void setDoFullContactSync(boolean doFull) {
    Log.log(1, "AppData.setDoFullContactSync (" + doFull + ")");
    store.putBoolean(DO_FULL_CONTACT_SYNC, doFull);
  }

  public static void setLanguage(String lang) {
    Log.log(1, "AppData.setLanguage (" + lang + ")");
    store.putString(LANG, lang);
  }

  public static void setLastSyncComplete(boolean complete) {
    store.putBoolean(LASTSYNCCOMPLETE, complete);
  }

  public static void setLastSyncTime(long time) {
    store.putLong(LASTSYNCTIME, time);
  }

  /**
   * Set the URL to which log messages are sent.
   * 
   * @param url
   */
  private static void setLoggerUrl(String url) {
    store.putString(LOGGERURL, url);
  }

  public static void setLogType(int logType) {
    store.putInt(LOGTYPE, logType);
  }

  /**
   * Like the deleted and updated counters below, a positive count also marks the next contact sync
   * as full, while 0 or -1 leaves that flag alone.
   */
  public static void setNumContactsAdded(int added) {
    store.putInt("NUM_CONTACTS_ADDED", added);
    if (added > 0) {
      setDoFullContactSync(true);
    }
  }

  public static void setNumContactsDeleted(int deleted) {
    store.putInt("NUM_CONTACTS_DELETED", deleted);
    if (deleted > 0) {
      setDoFullContactSync(true);
    }
  }

  public static void setNumContactsUpdated(int updated) {
    store.putInt("NUM_CONTACTS_UPDATED", updated);
    if (updated > 0) {
      setDoFullContactSync(true);
    }
  }

  /**
   * Set the number of contacts received.
   * 
   * @param received the number of contacts received.
   */
  public static void setNumContactsReceived(int received) {
    store.putInt(NUM_CONTACTS_RECEIVED, received);
  }

  /**
   * Set the number of contacts backed up in the last sync.
   * 
   * @param backedUp the number of contacts backed up.
   */
  public static void setNumContactsBackedUp(int backedUp) {
    store.putInt(NUM_CONTACTS_BACKEDUP, backedUp);
  }

  /**
   * A null number returns without touching the stored value. Otherwise only digits are kept, so +1
   * (555) 010-0199 is stored as 15550100199.
   */
  public static void setPhoneNumber(String phonenum) {
    if (phonenum == null) {
      return;
    }

    StringBuffer stringBuffer = new StringBuffer();
    for (int i = 0, len = phonenum.length(); i < len; i++) {
      char character = phonenum.charAt(i);
      if (Character.isDigit(character)) {       
        stringBuffer.append(character);
      }
    }
    phonenum = stringBuffer.toString();
    store.putString(PHONENUMBER, phonenum);
  }

  /**
   * The same value is written as both the device id and the subscriber id.
   */
  public static void setSubId(String subId) {
    setDeviceId(subId);
    store.putString(SUBID, subId);
  }

  /**
   * The PIN is stored only after XorUtils.xor with the fixed key; getPin applies the same call
   * when reading it.
   */
  public static void setPin(String pin) {
    String xored = XorUtils.xor(pin, "%examplekey");
    store.putString(PIN, xored);
  }

  private static void setProxyUrl(String url) {
    store.putString(PROXYURL, url);
  }

  private static void setServerUrl(String url) {
    store.putString(SERVERURL, url);
  }

  private static void setWapUrl(String url) {
    store.putString(WAPURL, url);
  }
  
  public static void setSetupComplete(boolean complete) {
    store.putBoolean(SETUPCOMPLETE, complete);
  }

  public static void setSmsPort(String port) {
    store.putString(SMSPORT, port);
  }

  private static void setSoftkeyPlacement(String placement) {
    store.putString(SOFTKEYPLACEMENT, placement);
  }

  private static void setDelayCloseConnection(int delayLength) {
    store.putInt(DELAY_CLOSE_CONNECTION, delayLength);
  }

  /**
   * Set the default values.
   */
  private static void resetDefaults() {
    // Writes every default into the store. Both load paths call it first, so any value they load
    // or read from the JAD afterwards replaces these.
    setAutoSyncEnabled(false);
    setAutoSyncSchedule(-1);
    setAutoSyncDom(1);
    setAutoSyncDow(1);
    setAutoSyncTime(0L);
    setAutoSyncScheduleTime(0L);
    setAutoSyncRetryTime(0L);
    resetAutoSyncRetryDelay();

    setAllowSwitchLanguage(false);
    setBgImageAlignment(0);
    setBackspaceKeyCode(Integer.MIN_VALUE);
    setDoContacts(true);
    setDoFullContactSync(true);
    setFileReadBufferLength(1024);
    setLanguage("en");
    setLastSyncComplete(false);
    setLastSyncTime(-1L);
    setLogType(0);
    // These -1 counts are not positive, so they do not trigger the full-sync flag; that flag is
    // set to true explicitly above.
    setNumContactsAdded(-1);
    setNumContactsUpdated(-1);
    setNumContactsDeleted(-1);
    setSoftkeyPlacement("SE01");
    setUseGmtOffset(false);
  }

  private static void loadPropertiesFromRms() throws RecordStoreException {
    Log.log(0, "(+) Loading properties from RMS...");

    // Defaults must be written before store.load, because writing them afterwards would overwrite
    // the loaded values.
    resetDefaults();

    store.load();
    // Log classes, capabilities, log levels and file types are restored from keys written by the
    // matching save methods in saveProperties.
    loadLogClasses();
    loadCapsFromRms();    
    loadLogLevels();    
    loadFileTypes();
    
    Log.log(0, "(-) Loading properties from RMS - Done");
  }

  private static void loadPropertiesFromJad(MIDlet midlet) {
    Log.log(0, "(+) Loading properties from JAD...");

    // Starts from defaults, so any setting without a JAD attribute keeps its default value.
    resetDefaults();

    String backspaceKeyCode = midlet.getAppProperty("BACKSPACE_KEYCODE");
    String timezone = midlet.getAppProperty("DEF_TIMEZONE");
    String deviceName = midlet.getAppProperty("DEVICE_NAME");
    String language = midlet.getAppProperty("LANGUAGE");
    String loggerUrl = midlet.getAppProperty("LOGGER_URL");
    String logType = midlet.getAppProperty("NET_LOGGING");
    String phonenum = midlet.getAppProperty("PHONE_NUMBER");
    String proxyUrl = midlet.getAppProperty("ProxyURL");
    String serverUrl = midlet.getAppProperty("ServerURL");
    String smsPort = midlet.getAppProperty("SMS_PORT");
    String bgImageAlignment = midlet.getAppProperty("BG_IMAGE_ALIGNMENT");
    String softkeyPlacement = midlet.getAppProperty("DEFAULT_SOFTKEY_PLACEMENT");
    String allowSwitchLanguage = midlet.getAppProperty("ALLOW_SWITCH_LANGUAGE");
    String allowEditNumber = midlet.getAppProperty("ALLOW_PHONENUMBER_EDIT");    
    String useGmtOffsetAlarms = midlet.getAppProperty("ALARM_USES_GMT_OFFSET");
    String vendor = midlet.getAppProperty("MIDlet-Vendor");
    String version = midlet.getAppProperty("MIDlet-Version");

    String wapUrl = midlet.getAppProperty("WAP_URL");
    String username = midlet.getAppProperty("USERNAME");
    String pin = midlet.getAppProperty("PIN");

    setPhoneNumber(phonenum);
    // The username attribute wins. Without it the device id is built from the raw PHONE_NUMBER
    // attribute, not the digits-only form stored just above.
    setSubId(username != null ? username: buildDeviceId(phonenum));
    // When the JAD gives no PIN, a fixed default PIN is stored.
    setPin(pin != null ? pin : "0000");
    
    if (allowEditNumber != null) {
      CoreUtils.parseBoolean(allowEditNumber);
    }   

    if (allowSwitchLanguage != null) {
      setAllowSwitchLanguage(CoreUtils.parseBoolean(allowSwitchLanguage));
    }
    // Vendor and version are written even when the attributes are null.
    setAppVendor(vendor);
    setAppVersion(version);

    if (bgImageAlignment != null) {
      setBgImageAlignment(Integer.parseInt(bgImageAlignment));
    }

    setDeviceName(deviceName);

    setLoggerUrl(loggerUrl);

    // A true value turns on log type 2; any other value stores 0.
    if (logType != null) {
      setLogType(CoreUtils.parseBoolean(logType) ? 2 : 0);
    }

    setServerUrl(serverUrl);
    // The server URL is always written, but proxy and WAP URLs only when present, so a previously
    // stored value survives a JAD overlay that lacks them.
    if (proxyUrl != null) {
      setProxyUrl(proxyUrl);
    }
    
     if (wapUrl != null) {
       setWapUrl(wapUrl);
     }
     
     setSmsPort(smsPort);
     // May store null; getSoftkeyPlacement then falls back to its default.
     setSoftkeyPlacement(softkeyPlacement);

     if (timezone != null) {
       setDefaultTimezone(timezone);
     }

     if (useGmtOffsetAlarms != null) {
       setUseGmtOffset(CoreUtils.parseBoolean(useGmtOffsetAlarms));
    }

    // A JAD load marks the last sync as complete, while resetDefaults wrote false.
    setLastSyncComplete(true);

    if (backspaceKeyCode != null) {
      try {
        setBackspaceKeyCode(Integer.parseInt(backspaceKeyCode));
      } catch (NumberFormatException ex) {
        Log.log(3, "Cannot set BACKSPACE_KEYCODE to [" + backspaceKeyCode + "]");
      }
    }
    
    // Defaults.
    AppData.putCap("cap_ordersoftkeys", true);
    // These two capabilities are set only in memory and are not among the keys saveCaps writes.
    AppData.putCap("cap_useokandcancel", false);

    // Languages other than es and fr become en. When the attribute is absent, the en set by
    // resetDefaults stays.
    if (language != null) {
      language = language.toLowerCase();
      if (language.equals("es")) {
        language = "es";
      } else if (language.equals("fr")) {
        language = "fr";
      } else {
        language = "en";
      }
      setLanguage(language);
    }
    Log.log(0, "(-) Loading properties from JAD - Done.");
  }

  /**
   * The fixed prefix is joined to the phone number by string concatenation, so a null number gives
   * the prefix followed by the text null.
   */
  public static String buildDeviceId(String phoneNumber) {
    return ("00001") + phoneNumber;
  }

  /**
   * A key that was never set reads as false; otherwise the stored Boolean is unboxed.
   */
  private static boolean lookupCap(String key) {
    Object value = capabilities.get(key);
    if (value == null) {
      return false;
    }
    return (Boolean) value;
  }
  
  private static void setDeviceId(String deviceId) {
    store.putString(DEVICEID, deviceId);
  }

  private static void setFileReadBufferLength(int length) {
    store.putInt("val_file_read_buffer_length", length);
  }

  /**
   * Reads the same keys saveCaps writes. Four of them are uppercase and differ from the capability
   * names (CAP_DELETEANDADD maps to cap_deleteandaddupdate), and a missing key leaves the
   * capability untouched.
   */
  private static void loadCapsFromRms() {
    String addressBookWait = store.getString("CAP_ADDRESSBOOKWAIT");
    String deleteAndAdd = store.getString("CAP_DELETEANDADD");
    String fullSyncOnly = store.getString("CAP_FULLSYNCONLY");
    String socketWait = store.getString("CAP_SOCKETWAIT");
    String heartbeat = store.getString("cap_useheartbeat");
    String repaints = store.getString("cap_use_service_repaints");
    String alarmUsesGmtOffset = store.getString("cap_alarmusesgmtoffset");
    String fillInBlankAddressFields = store.getString("cap_fillinblankaddressfields");
    String readOnlyTwoEmails = store.getString("cap_readonlytwoemails");
    String subtractOne = store.getString("cap_subtractonemintoalarm");

    if (addressBookWait != null) {
      putCap("cap_addressbookwait", CoreUtils.parseBoolean(addressBookWait));
    }
    if (deleteAndAdd != null) {
      putCap("cap_deleteandaddupdate", CoreUtils.parseBoolean(deleteAndAdd));
    }
    if (fullSyncOnly != null) {
      putCap("cap_fullsynconly", CoreUtils.parseBoolean(fullSyncOnly));
    }
    if (socketWait != null) {
      putCap("cap_socketwait", CoreUtils.parseBoolean(socketWait));
    }

    if (heartbeat != null) {
      putCap("cap_useheartbeat", CoreUtils.parseBoolean(heartbeat));
    }

    if (repaints != null) {
      putCap("cap_use_service_repaints",
             CoreUtils.parseBoolean(repaints));
    }
    if (alarmUsesGmtOffset != null) {
      putCap("cap_alarmusesgmtoffset",
             CoreUtils.parseBoolean(alarmUsesGmtOffset));
    }
    
    if (fillInBlankAddressFields != null) {
      putCap("cap_fillinblankaddressfields",
             CoreUtils.parseBoolean(fillInBlankAddressFields));
    }
    
    if (readOnlyTwoEmails != null) {
      putCap("cap_readonlytwoemails",
              CoreUtils.parseBoolean(readOnlyTwoEmails));
    }
    if (subtractOne != null) {
      putCap("cap_subtractonemintoalarm",
              CoreUtils.parseBoolean(subtractOne));
    }
  }

  /**
   * Stored level flags are keyed by level name, not index, so LOGLEVEL_ plus a name written by
   * saveLogLevels finds the same level even if the order changes.
   */
  private static void loadLogLevels() {
    String[] levelNames = Log.getLevelNames();
    for (int i = 0; i < levelNames.length; i++) {
      String levelName = levelNames[i];
      String key = "LOGLEVEL_" + levelName;
      String val = store.getString(key);
      if (val != null) {
        Log.setLevel(i, CoreUtils.parseBoolean(val));
      }
    }
  }

  /**
   * Keys are by index into logClassNames, matching saveLogClasses, and absent keys leave the
   * service switch unchanged.
   */
  private static void loadLogClasses() {
    for (int i = 0; i < logClassNames.length; i++) {
      String className = logClassNames[i];
      String key = "LOGCLASS_" + i;
      String val = store.getString(key);
      if (val != null) {
        setServiceEnabled(className, CoreUtils.parseBoolean(val));
      }
    }
  }

  /**
   * FTD_KEYS lists the type ids written by saveFileTypes. For each id, the DOFILES_ entry marks
   * stored data, and the type's directories, extensions and counts are restored and re-registered.
   */
  private static void loadFileTypes() {
    Vector ftdKeys = store.getVector(FTD_KEYS);
    for (int i = 0; i < ftdKeys.size(); i++) {
      String keyString = (String) ftdKeys.elementAt(i);
      if (keyString == null || keyString.length() == 0) {
        // No element.
        continue;
      }
      // Ids are stored as decimal strings, because saveFileTypes writes Integer.toString of each
      // Hashtable key.
      int ftdKey = Integer.parseInt(keyString);
      NamedType type = null;

      // Each case value must equal the type field of the constant it selects, since saveFileTypes
      // writes type.type as the id.
      switch (ftdKey) {
        case 12:
          type = AppCallbacks.MUSIC;
          break;
        case 11:
          type = AppCallbacks.PHOTOS;
          break;
        case 10:
          type = AppCallbacks.VIDEOS;
          break;
        case 3:
          type = AppCallbacks.WALLPAPER;
          break;
        case 8:
          type = AppCallbacks.FILES;
          break;
        case 2:
          type = AppCallbacks.RINGTONES;
          break;
        default:
          break;
      }

      // NOTE: type can be null.

      String val = store.getString(DOFILES_ + ftdKey);
      if (val != null) {
        // We have data for this file type.

        // File extensions.
        Vector exts = store.getVector(FILE_EXT_ + ftdKey);

        // Default directories.
        for (int dirIndex = 0; dirIndex < Integer.MAX_VALUE; dirIndex++) {
          // Indexes run 0, 1, 2 and so on until the first missing key, e.g. DEF_DIR_12_0 and
          // DEF_DIR_12_1, then stop at DEF_DIR_12_2.
          String dirKey = DEF_DIR_ + ftdKey + "_" + dirIndex;
          String dir = store.getString(dirKey);
          if (dir == null) {
            break;
          }
          type.addValue(dir);
        }       

        // Number of files added.
        String maxFilesAdd = store.getString(MAX_FILES_ADDED_ + ftdKey);
        // Number of files deleted.
        String maxFilesDelete = store.getString(MAX_FILES_DELETED_ + ftdKey);
        // Number of files updated.
        String maxFilesChange = store.getString(MAX_FILES_CHANGED_ + ftdKey);

        if (val != null) {
          type.doFiles = CoreUtils.parseBoolean(val);
        }
        // The stored extension vector becomes the type's items, and absent counts keep the type's
        // current values.
        type.setItems(exts);
        if (maxFilesAdd != null) {
          type.maxFilesAdded = Integer.parseInt(maxFilesAdd);
        }
        if (maxFilesDelete != null) {
          type.maxFilesDeleted = Integer.parseInt(maxFilesDelete);
        }
        if (maxFilesChange != null) {
          type.maxFilesChanged = Integer.parseInt(maxFilesChange);
        }
        
        putFileType(type);
      }
    }
  }

  /**
   * Every capability listed here is written as a string, with an unset one written as false.
   * Capabilities not listed are not persisted.
   */
  private static void saveCaps() {
    
    boolean addressbookwait = isCapEnabled("cap_addressbookwait");
    boolean deleteandaddupdate = isCapEnabled("cap_deleteandaddupdate");
    boolean fullsynconly = isCapEnabled("cap_fullsynconly");
    boolean socketwait = isCapEnabled("cap_socketwait");
    boolean useheartbeat = isCapEnabled("cap_useheartbeat");
    boolean useservicerepaints = isCapEnabled("cap_use_service_repaints");
    boolean alarmusesgmtoffset = isCapEnabled("cap_alarmusesgmtoffset");
    boolean fillInBlankAddressFields = isCapEnabled("cap_fillinblankaddressfields");
    
    boolean readOnlyTwoEmails = isCapEnabled("cap_readonlytwoemails");
    boolean subtractOne = isCapEnabled("cap_subtractonemintoalarm");

    store.putString("CAP_ADDRESSBOOKWAIT",
                  CoreUtils.booleanToString(addressbookwait));
    store.putString("CAP_DELETEANDADD",
                  CoreUtils.booleanToString(deleteandaddupdate));
    store.putString("CAP_FULLSYNCONLY",
                  CoreUtils.booleanToString(fullsynconly));
    store.putString("CAP_SOCKETWAIT",
                  CoreUtils.booleanToString(socketwait));
    store.putString("cap_useheartbeat",
                  CoreUtils.booleanToString(useheartbeat));
    store.putString("cap_use_service_repaints",
                  CoreUtils.booleanToString(useservicerepaints));
    store.putString("cap_alarmusesgmtoffset",
                  CoreUtils.booleanToString(alarmusesgmtoffset));    
    store.putString("cap_fillinblankaddressfields",
                  CoreUtils.booleanToString(fillInBlankAddressFields));
    store.putString("cap_readonlytwoemails",
                  CoreUtils.booleanToString(readOnlyTwoEmails));    
    store.putString("cap_subtractonemintoalarm",
                  CoreUtils.booleanToString(subtractOne));    
  }

  /**
   * Writes one LOGLEVEL_ entry per level name with the level's current enabled state.
   */
  private static void saveLogLevels() {
    String[] levelNames = Log.getLevelNames();
    for (int i = 0; i < levelNames.length; i++) {
      String name = levelNames[i];
      boolean enabled = Log.isLevelEnabled(i);
      String key = "LOGLEVEL_" + name;
      
      store.putString(key, CoreUtils.booleanToString(enabled));
    }
  }

  /**
   * Writes each service's current debug switch under LOGCLASS_ and its index, the form
   * loadLogClasses reads back.
   */
  private static void saveLogClasses() {
    for (int i = 0; i < logClassNames.length; i++) {
      String name = logClassNames[i];
      boolean enabled = isServiceEnabled(name);
      String key = "LOGCLASS_" + i;
      store.putString(key, CoreUtils.booleanToString(enabled));
    }
  }

  /**
   * Writes the id list first, then each type's DOFILES_, extensions, counts and indexed
   * directories under keys suffixed by its type id.
   */
  private static void saveFileTypes() {

    Enumeration ftKeyEnum = getFileTypes().keys();    
    Vector ftKeys = new Vector();
    while (ftKeyEnum.hasMoreElements()) {
      ftKeys.addElement(ftKeyEnum.nextElement().toString());
    }
    // The id list is written before any per-type keys. Types removed from fileTypes drop out of
    // the list, so loadFileTypes no longer reads their old keys.
    store.putVector(FTD_KEYS, ftKeys);

    Enumeration typeEnum = getFileTypes().elements();
    while (typeEnum.hasMoreElements()) {
      NamedType type = (NamedType) typeEnum.nextElement();

      int ftdId = type.type;
      boolean doFiles = type.doFiles;
      Vector extensions = type.items;

      int counter = 0;

      Enumeration dirEnum = type.getValues();
      while (dirEnum.hasMoreElements()) {
        Object dirValue = dirEnum.nextElement();
        if (dirValue == null) {
          return;
        }
        String defaultDir = dirValue.toString();
        // The counter runs 0, 1, 2, matching the indexes loadFileTypes walks.
        String keyDefDir = DEF_DIR_ + ftdId + "_" + counter++;
        store.putString(keyDefDir, defaultDir);
      }
      // The load stops at the first missing index, so a shorter list drops the old ones.
      store.putString(DEF_DIR_ + ftdId + "_" + counter, null);

      int maxFilesAdd = type.maxFilesAdded;
      int maxFilesDelete = type.maxFilesDeleted;
      int maxFilesChange = type.maxFilesChanged;

      store.putString(DOFILES_ + ftdId,
                    CoreUtils.booleanToString(doFiles));
      store.putVector(FILE_EXT_ + ftdId, extensions);
      store.putInt(MAX_FILES_ADDED_ + ftdId, maxFilesAdd);
      store.putInt(MAX_FILES_DELETED_ + ftdId, maxFilesDelete);
      store.putInt(MAX_FILES_CHANGED_ + ftdId, maxFilesChange);
    }
  }

  /**
   * Only a flag held in memory; nothing in this class reads it or persists it.
   */
  public static boolean isPendingSave() {
    return pendingSave;
  }

  public static void setPendingSave(boolean pending) {
    pendingSave = pending;
  }

  /**
   * Determine whether the SIM seems to have changed.
   * @return  True if we suspect that the user put in a new SIM.
   */
  public static boolean isSuspectSimChanged() {
    return store.getBoolean(SUSPECT_SIM_CHANGED, false);
  }

  /**
   * Set whether or not we suspect the SIM has been changed.
   * @param changed   True if we suspect the SIM has been changed.
   */
  public static void setSuspectSimChanged(boolean changed) {
    store.putBoolean(SUSPECT_SIM_CHANGED, changed);
  }
  
  /**
   * Determine whether the account ID or PIN seems to be wrong.
   * @return  True if we suspect account ID or PIN is wrong.
   */
  public static boolean isSuspectAccountProblem() {
    return store.getBoolean(SUSPECT_ACCOUNT_PROBLEM, false);
  }

  /**
   * Set whether or not we suspect the account ID or PIN is wrong.
   * @param changed   True if we suspect the account ID or PIN is wrong.
   */
  public static void setSuspectAccountProblem(boolean changed) {
    store.putBoolean(SUSPECT_ACCOUNT_PROBLEM, changed);
  }


  /**
   * Return whether or not this is the app's first run.
   * @return True if the server URL or the device name has not been stored.
   */
  private static boolean isFirstRun() {
    // True when either the server URL or the device name is absent, and loadProperties then
    // rebuilds the store from the JAD.
    return ((store.getString(SERVERURL) == null) || (store.getString(DEVICENAME) == null)); 
  }
}
