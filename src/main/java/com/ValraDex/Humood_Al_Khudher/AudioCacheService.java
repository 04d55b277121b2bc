/*
 * Keeps an in-memory audio cache map for one named cache file at a time, starts downloads, saves
 * and loads through separate worker services, and reports every outcome as an app-local broadcast.
 * Callers either bind and call the public methods or send action intents to onStartCommand. The
 * service then updates cacheMap and launches FileDownloader, AudioCacheSaver, AudioCacheLoader or
 * AudioCacheUpdater. The four inner receivers registered in onCreate handle those workers'
 * broadcasts, update the map and the download bookkeeping, and rebroadcast. The static cacheMaps
 * registry shares maps by cache filename. The fields currentFile, savingFile and loadingFile stop
 * duplicate saves and loads, and the foreground notification stays up while activeDownloads is
 * above zero.
 */
package com.ValraDex.Humood_Al_Khudher;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that owns the active AudioCacheMap and answers AudioCacheListing queries by delegating
 * to it, falling back to neutral defaults once the map has been released in onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheListing
{

  // default cache size
  private static int              CACHESIZE           = 1024;
  /**
   * Capacity passed to every AudioCacheMap this class creates, in the field initializer, in
   * onCreate and in switchFile.
   */
  static int                      defaultCacheSize()
  {
    return CACHESIZE;
  }

  // main map vars
  private static Map<String, AudioCacheMap> cacheMaps;

  /**
   * Name of the cache file that cacheMap belongs to. It stays empty until setCurrentFile or
   * switchFile sets it, is the fallback name for SAVE_CACHE and LOAD_CACHE, and tags each download
   * so results can be matched to the active map.
   */
  private String                  currentFile         = "";
  /**
   * Name of a file to load once the running save finishes. The saver receiver loads it and clears
   * it, and loadFile clears it when it loads that name directly.
   */
  private String                  pendingFile         = "";


  @Override
  public IBinder onBind(Intent i)
  {
    // The binder wraps this instance, so bound clients call the public methods directly on the
    // service object.
    return new ServiceBinder<AudioCacheService>(this);
  }


  @Override
  public boolean onUnbind(Intent intent)
  {
    // Returning true makes the system call onRebind, rather than onBind, when clients bind again
    // later.
    return true;
  }


  /**
   * Number of downloads started through showNotification. Each completion, cancel or error for a
   * tracked download decrements it, clamped at zero, and reaching zero triggers saveIfChanged and
   * stopForeground.
   */
  private int                     activeDownloads             = 0;
  /**
   * URIs with a download in flight. The set is created lazily by markDownloading and set back to
   * null whenever it empties, so every reader checks for null first.
   */
  private Set<String>             downloading;
 
  /**
   * Used both for the channel created in onCreate on Android O and later and for the notification
   * builder, so the two must stay identical.
   */
  public static final String      NOTIFICATION_CHANNEL_ID         = "audio_cache";


  /**
   * Name currently being saved. startSaver refuses the same name again until the saver receiver
   * clears this on SAVED, CANCELLED or ERROR.
   */
  private String                  savingFile          = "";
  /**
   * Name currently being loaded. loadFile refuses the same name again until the loader receiver
   * clears this.
   */
  private String                  loadingFile         = "";


  /**
   * Time in milliseconds of the last confirmed save. It is set only when the saver reports SAVED
   * for savingFile.
   */
  private long                    lastSave            = 0;
  /**
   * Time in milliseconds of the last map change, stamped by statusListener and by the loader
   * receiver. hasChangesPending compares it with lastSave.
   */
  private long                    lastChange          = 0;


  /**
   * Assigned in onCreate. Every broadcast helper and receiver registration goes through it, so all
   * messages stay inside the app.
   */
  android.support.v4.content.LocalBroadcastManager broadcastManager;


  /**
   * Each receiver is registered once in onCreate, guarded by its null check, and is unregistered
   * and nulled in onDestroy.
   */
  private AudioCacheSaverReceiver       saverReceiver;
  private AudioCacheLoaderReceiver      loaderReceiver;
  private FileDownloaderReceiver        downloaderReceiver;


  private AudioCacheUpdaterReceiver     updaterReceiver;

  private NotificationManager           notificationManager;
  /**
   * Built lazily and reused, so progress updates rewrite the same notification instead of building
   * a new one each time.
   */
  private NotificationCompat.Builder    notificationBuilder;


  /**
   * Counts one download and promotes the service to the foreground under a fixed id. Repeated
   * calls therefore replace a single notification rather than stacking new ones.
   */
  private void showNotification(Notification n)
  {
    activeDownloads++;
    startForeground(R.id.audio_download_notification, n);
  }

  /**
   * With a live instance, saves directly, and only when changes are pending. Otherwise it starts
   * the service with SAVE_CACHE and ONLY_IF_CHANGED but no FILENAME, so onStartCommand applies the
   * same check and falls back to currentFile.
   */
  static void requestSave(Context ctx, AudioCacheService instance)
  {
    if (instance != null) {
      instance.saveIfChanged();
    } else {
      Intent i = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCache.action.SAVE_CACHE", null, ctx.getApplicationContext(), AudioCacheService.class);
      i.putExtra("com.ValraDex.Humood_Al_Khudher.extra.ONLY_IF_CHANGED", true);
      ctx.startService(i);
    }
  }
  
  /**
   * Static registry keyed by cache filename. Null or empty names are ignored, a null map removes
   * the entry, and the ConcurrentHashMap is created on first use.
   */
  public static void registerMap(String filename, AudioCacheMap map)
  {
    if (filename != null && filename.length() > 0) {
      if (cacheMaps == null)
        cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
      if (cacheMaps != null) {
        if (map != null)
          cacheMaps.put(filename, map);
        else
          cacheMaps.remove(filename);
      }
    }
  }

  /**
   * Stores a flag under the key "notfound_" plus the name, so "a.cache" becomes
   * "notfound_a.cache", in the private preferences that mergeAndDeleteFile reads. apply writes
   * asynchronously.
   */
  private static void markNotFound(Context ctx, String filename)
  {
    if (filename != null && filename.length() > 0) {
      SharedPreferences prefs = ctx.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor edit = prefs.edit();
        if (edit != null) {
          edit.putBoolean("notfound_" + filename, true);
          edit.apply();
        }
      }
    }
  }

  /**
   * The saver receives only the filename in the intent, so the map is registered under that name
   * first. Starting it with startForegroundService means that, on Android O and later, the started
   * service has to enter the foreground soon after.
   */
  private void startSaver(String filename, AudioCacheMap map)
  {
    if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFile)) {
      Intent i = new Intent(this, AudioCacheSaver.class);
      registerMap(filename, map);
      i.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FILENAME", filename);
      savingFile = filename;
      android.support.v4.content.ContextCompat.startForegroundService(this, i);
    }
  }

  /**
   * Always stores the active cacheMap under the given name, even when that name differs from
   * currentFile.
   */
  private void saveFile(String filename)
  {
    startSaver(filename, cacheMap);
  }

  /**
   * The result comes back through AudioCacheLoaderReceiver. Loading the pending name here makes
   * the later pending load redundant, so pendingFile is cleared.
   */
  final void loadFile(String filename)
  {
    if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
      Intent i = new Intent(this, AudioCacheLoader.class);
      i.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FILENAME", filename);
      loadingFile = filename;
      startService(i);
      if (filename.equals(pendingFile)) pendingFile = "";
    }
  }

  /**
   * With no map registered for filename, a fresh map is created unless the current one is to
   * become current, in which case the current map is reused under the new name. That map is
   * registered and filled by an asynchronous load. With a registered map, it takes over the
   * listeners and, when makeCurrent is set, absorbs the entries of the old map before replacing
   * it.
   */
  private void switchFile(String filename, boolean makeCurrent)
  {
    AudioCacheMap newmap = findMap(filename);
    if (newmap == null) {
      // if not set, make a new map, unless the map in use is to become current
      if (!makeCurrent || cacheMap == null)
        cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), entryRemovedListener);
      // Both branches attach statusListener so changes to whichever map ends up active stamp
      // lastChange and are broadcast.
      cacheMap.listener = statusListener;
      registerMap(filename, cacheMap);
      // and try to load filename
      loadFile(filename);
    }
    else {
      // if set, exchange the active map
      newmap.entryRemovedListener = entryRemovedListener;
      newmap.listener = statusListener;
      // For example, switching with makeCurrent from map A to a registered map B merges A into B,
      // and B becomes cacheMap. Without makeCurrent, B replaces A with no merge.
      if (makeCurrent && cacheMap != null && newmap != cacheMap)
        newmap.merge(cacheMap);
      cacheMap = newmap;
    }
    currentFile = filename;
  }

  /**
   * Returns null for an empty name or before anything has been registered.
   */
  public static AudioCacheMap findMap(String filename)
  {
    return (filename != null && filename.length() > 0 && cacheMaps != null ? cacheMaps.get(filename) : null);
  }

  /**
   * Saves under currentFile only. startSaver ignores the call when currentFile is empty or a save
   * of that name is already running.
   */
  private void saveIfChanged()
  {
    if (!hasChangesPending()) return;
    long now = System.currentTimeMillis();
    startSaver(currentFile, cacheMap);
  }

  // hands an updated download over to the updater when it belongs to another cache file
  private void startUpdater(String audioCacheFilename, String key, String path, Intent source)
  {
    // All three values must be non-empty. The source extras are copied first so keys such as
    // AUTOPLAY and AUTOPLAY_INTENT travel along, and then the three explicit extras override any
    // copies.
    if (audioCacheFilename != null && !audioCacheFilename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
      Intent i = new Intent("com.ValraDex.Humood_Al_Khudher.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
      if (source != null) {
        i.putExtras(source.getExtras());
      }
      i.putExtra("com.ValraDex.Humood_Al_Khudher.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
      i.putExtra("com.ValraDex.Humood_Al_Khudher.extra.KEY", key);
      i.putExtra("com.ValraDex.Humood_Al_Khudher.extra.PATH", path);
      android.support.v4.content.ContextCompat.startForegroundService(this, i);
    }
  }

  // main map vars
  private AudioCacheMap.EntryRemovedListener entryRemovedListener = new AudioCacheMap.EntryRemovedListener()
  {
    // Turns the map's removal report into a DELETED broadcast, or into an ERROR broadcast whose
    // localized message names the path that could not be deleted.
    @Override
    public final void onEntryRemoved(String uri, String path, boolean deleted)
    {
      if (deleted) broadcastDeleted(uri, path);
      else broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
    }
  };

  /**
   * Field initializers run in textual order, so entryRemovedListener, declared above, is already
   * set here. statusListener is attached later, in onCreate.
   */
  private AudioCacheMap           cacheMap            = new AudioCacheMap(AudioCacheService.defaultCacheSize(), entryRemovedListener);

  /**
   * Every status change marks the cache as unsaved by stamping lastChange, broadcasts the change,
   * and forwards it to listener when one is set.
   */
  private AudioCacheListing.StatusListener      statusListener      = (AudioCacheListing.StatusListener)new AudioCacheListing.StatusListener()
  {
    @Override
    public final void onStatusChanged(String uri, CacheItem.CacheState s)
    {
      lastChange = System.currentTimeMillis();
      broadcastStatusChange(uri, s);
      if (listener != null) listener.onStatusChanged(uri, s);
    }
  };
  
  /**
   * Optional external observer, called after the broadcast and only when non-null.
   */
  private AudioCacheListing.StatusListener      listener;
  
  /**
   * The FILE extra carries the first argument, which statusListener fills with the item's uri. All
   * helpers below share the default category and go through broadcastManager, so none may run
   * before onCreate.
   */
  private void broadcastStatusChange(String filename, CacheItem.CacheState status)
  {
    Intent i = new Intent();
    i.setAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.STATUS_CHANGE");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.ValraDex.Humood_Al_Khudher.extra.STATUS", status.name());
    i.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FILE", filename);
    broadcastManager.sendBroadcast(i);
  }

  /**
   * The FROM_URI and TO_PATH pair is the same in the downloaded, downloading, already-in-cache and
   * deleted broadcasts, so one receiver can parse all four.
   */
  final void broadcastDownloaded(String uri, String filename)
  {
    Intent i = new Intent();
    i.setAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DOWNLOADED");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", uri);
    i.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TO_PATH", filename);
    broadcastManager.sendBroadcast(i);
  }

  private void broadcastDownloading(String uri, String filename)
  {
    Intent i = new Intent();
    i.setAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DOWNLOADING");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", uri);
    i.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TO_PATH", filename);
    broadcastManager.sendBroadcast(i);
  }
  
  /**
   * Sent by download when a valid cached file already exists, in place of starting a new download.
   */
  private void notifyAlreadyInCache(String uri, String filename)
  {
    Intent i = new Intent();
    i.setAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ALREADY_IN_CACHE");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", uri);
    i.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TO_PATH", filename);
    broadcastManager.sendBroadcast(i);
  }
  
  final void broadcastDeleted(String uri, String filename)
  {
    Intent i = new Intent();
    i.setAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.DELETED");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", uri);
    i.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TO_PATH", filename);
    broadcastManager.sendBroadcast(i);
  }

  private void broadcastSaved(String filename)
  {
    Intent i = new Intent();
    i.setAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.SAVED");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(i);
  }

  /**
   * Carries an empty FILE and no message, so listeners learn only that something failed.
   * broadcastErrorMessage uses the same action but adds the message and the uri.
   */
  final void broadcastError()
  {
    Intent i = new Intent();
    i.setAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ERROR");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FILE", "");
    broadcastManager.sendBroadcast(i);
  }

  final void broadcastErrorMessage(String meta, String error)
  {
    Intent i = new Intent();
    i.setAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.ERROR");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.ValraDex.Humood_Al_Khudher.extra.ERROR_MESSAGE", error);
    i.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", meta);
    broadcastManager.sendBroadcast(i);
  }

  /**
   * Sent after a loaded or merged cache becomes active. FILENAME holds the cache file name.
   */
  final void broadcastLoaded(String filename)
  {
    Intent i = new Intent();
    i.setAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.LOADED");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(i);
  }
  
  final void broadcastCancelled(String filename)
  {
    Intent i = new Intent();
    i.setAction("com.ValraDex.Humood_Al_Khudher.AudioCache.broadcast.CANCELLED");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(i);
  }
  
@Override
public void onCreate()
{
  // broadcastManager and notificationManager are set before anything else, because the map
  // listener and every receiver registration below depend on them.
  super.onCreate();

  broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
  // Sets the download directory on AudioCacheMap itself, ahead of any map use.
  AudioCacheMap.setDirectory(getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS));

  // NotificationChannel exists only from API 26. The channel is low importance, with no badge,
  // lights or vibration, and is hidden on the lock screen.
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
      notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      notificationChannel.setShowBadge(false);
      notificationChannel.enableLights(false);
      notificationChannel.enableVibration(false);
      notificationManager.createNotificationChannel(notificationChannel);
  }

  // The field initializer normally supplies the map. It is rebuilt here if it is absent or is the
  // shared EMPTY instance, and it gets statusListener, which the initializer cannot attach.
  if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
    cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), entryRemovedListener);
  cacheMap.listener = statusListener;

  // ---

  if (downloaderReceiver == null)
    {
      // These five actions are the ones FileDownloaderReceiver dispatches on.
      IntentFilter f = new IntentFilter("com.ValraDex.Humood_Al_Khudher.FileDownloader.broadcast.DOWNLOADED");
      f.addAction("com.ValraDex.Humood_Al_Khudher.FileDownloader.broadcast.DOWNLOADING");
      f.addAction("com.ValraDex.Humood_Al_Khudher.FileDownloader.broadcast.PROGRESS");
      f.addAction("com.ValraDex.Humood_Al_Khudher.FileDownloader.broadcast.CANCELLED");
      f.addAction("com.ValraDex.Humood_Al_Khudher.FileDownloader.broadcast.ERROR");
      f.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null)
      {
        broadcastManager.registerReceiver(downloaderReceiver, f);
      }
    }

  // ---

    if (saverReceiver == null)
      {
        IntentFilter f = new IntentFilter("com.ValraDex.Humood_Al_Khudher.AudioCacheSaver.broadcast.SAVED");
        f.addAction("com.ValraDex.Humood_Al_Khudher.AudioCacheSaver.broadcast.CANCELLED");
        f.addAction("com.ValraDex.Humood_Al_Khudher.AudioCacheSaver.broadcast.ERROR");
        f.addCategory(Intent.CATEGORY_DEFAULT);
        saverReceiver = new AudioCacheSaverReceiver();
        if (saverReceiver != null)
        {
          broadcastManager.registerReceiver(saverReceiver, f);
          // A fresh registration starts with no save in flight, so a stale name cannot block
          // startSaver.
          savingFile = "";
        }
      }

    // ---

      if (loaderReceiver == null)
        {
          IntentFilter f = new IntentFilter("com.ValraDex.Humood_Al_Khudher.AudioCacheLoader.broadcast.LOADED");
          f.addAction("com.ValraDex.Humood_Al_Khudher.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
          f.addAction("com.ValraDex.Humood_Al_Khudher.AudioCacheLoader.broadcast.CANCELLED");
          f.addAction("com.ValraDex.Humood_Al_Khudher.AudioCacheLoader.broadcast.ERROR");
          f.addCategory(Intent.CATEGORY_DEFAULT);
          loaderReceiver = new AudioCacheLoaderReceiver();
          if (loaderReceiver != null)
          {
            broadcastManager.registerReceiver(loaderReceiver, f);
            // Likewise clears any stale load name so loadFile accepts every file again.
            loadingFile = "";
          }
        }

    // ---

        if (updaterReceiver == null)
          {
            IntentFilter f = new IntentFilter("com.ValraDex.Humood_Al_Khudher.AudioCacheUpdater.broadcast.SAVED");
            f.addAction("com.ValraDex.Humood_Al_Khudher.AudioCacheUpdater.broadcast.CANCELLED");
            f.addAction("com.ValraDex.Humood_Al_Khudher.AudioCacheUpdater.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
              broadcastManager.registerReceiver(updaterReceiver, f);
            }
          }
  
}

private boolean hasChangesPending()
{
  // For example, a change at 1000 ms and a confirmed save at 1500 ms give false, and another
  // change at 2000 ms makes it true again.
  return (lastChange > lastSave);
}

private NotificationCompat.Builder getNotificationBuilder()
{
  if (notificationBuilder == null) {
      // setOnlyAlertOnce keeps frequent progress rebuilds from alerting again, and setOngoing
      // stops the user from dismissing it while downloads run.
      NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
              .setContentTitle(getString(R.string.status_downloading))
              .setCategory(NotificationCompat.CATEGORY_SERVICE)
              .setSmallIcon(android.R.drawable.stat_sys_download)
              .setTicker("")
              .setOnlyAlertOnce(true)
              .setOngoing(true)
              .setShowWhen(false);

      notificationBuilder = builder;
  }
  return notificationBuilder;
}

@Override
public void onTaskRemoved(Intent rootIntent)
{
  super.onTaskRemoved(rootIntent);
}

@Override
public void onLowMemory()
{
  super.onLowMemory();
}

@Override
public void onDestroy()
{
  // The receivers are unregistered first so no worker broadcast reaches the service while it is
  // torn down.
  if (downloaderReceiver != null) {
    broadcastManager.unregisterReceiver(downloaderReceiver);
    downloaderReceiver = null;
  }

  // ---

  if (saverReceiver != null) {
    broadcastManager.unregisterReceiver(saverReceiver);
    saverReceiver = null;
    savingFile = "";
  }

  // ---

  if (loaderReceiver != null) {
    broadcastManager.unregisterReceiver(loaderReceiver);
    loaderReceiver = null;
    loadingFile = "";
  }

  // ---

  if (updaterReceiver != null) {
    broadcastManager.unregisterReceiver(updaterReceiver);
    updaterReceiver = null;
  }

  // ---

  saveIfChanged();

  // ---

  if (cacheMap != null)
  {
    cacheMap.listener = null;
    cacheMap.entryRemovedListener = null;
  }
  cacheMap = null;
  
  // ---

  super.onDestroy();
}

@Override
public int onStartCommand(Intent intent, int flags, int startId)
{
  // Dispatches on the action. START and SET_ITEM only start or keep the service running.
  String action = intent.getAction();
  if (action.equals("com.ValraDex.Humood_Al_Khudher.AudioCache.action.START")) {
    // do nothing
  }
  else if (action.equals("com.ValraDex.Humood_Al_Khudher.AudioCache.action.SAVE_CACHE")) {
    String filename = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FILENAME");
    // When no FILENAME is given, the current cache file is used. For example, SAVE_CACHE with no
    // extra while currentFile is "x" saves "x".
    if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
      filename = currentFile;
    boolean onlyIfChanged = intent.getBooleanExtra("com.ValraDex.Humood_Al_Khudher.extra.ONLY_IF_CHANGED", false);
    // With ONLY_IF_CHANGED false the save always runs. With it true the save runs only when
    // lastChange is newer than lastSave.
    if (!onlyIfChanged || hasChangesPending())
      saveFile(filename);
  }
  else if (action.equals("com.ValraDex.Humood_Al_Khudher.AudioCache.action.LOAD_CACHE")) {
    String filename = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FILENAME");
    if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
      filename = currentFile;
    loadFile(filename);
  }
  else if (action.equals("com.ValraDex.Humood_Al_Khudher.AudioCache.action.SET_ITEM")) {
    // nothing to do
  }
  else if (action.equals("com.ValraDex.Humood_Al_Khudher.AudioCache.action.DOWNLOAD")) {
    String uri = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
    boolean overwrite = intent.getBooleanExtra("com.ValraDex.Humood_Al_Khudher.extra.OVERWRITE", false);
    boolean autoplay = intent.getBooleanExtra("com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY", false);
    PendingIntent autoplayIntent = null;
    autoplayIntent = (PendingIntent)intent.getParcelableExtra("com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY_INTENT");
    download(uri, overwrite, autoplay, autoplayIntent);
  }
  else if (action.equals("com.ValraDex.Humood_Al_Khudher.AudioCache.action.DELETE")) {
    String uri = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
    delete(uri);
  }
  // START_NOT_STICKY keeps the system from restarting the service after a kill unless more
  // commands are pending.
  return START_NOT_STICKY;
}

/// main public methods

// switchFile to filename, making it the current file
public final void setCurrentFile(String filename)
{
  // Does nothing for the name already current. When no file is current yet, the current map is
  // adopted for the new name. Otherwise the outgoing map is registered and saved under its old
  // name, and switchFile runs with makeCurrent false so the new file gets its registered map or a
  // fresh one rather than inheriting entries. With no cacheMap, the save is skipped.
  if (filename.length() == 0) return;
  if (cacheMap != null) {
    if (filename.equals(currentFile)) return;
    if (currentFile == null || currentFile.length() <= 0) {
      switchFile(filename, true);
      return;
    }
    registerMap(currentFile, cacheMap);
    saveFile(currentFile);
  }
  switchFile(filename, false);
}

// merge the cache stored in filename into the current one and delete it
public final void mergeAndDeleteFile(String filename)
{
  // Stops early for a name previously marked not found and for the current file. Otherwise the
  // loader is started with MERGE_AND_DELETE, and AudioCacheLoaderReceiver performs the merge and
  // deletion.
  if (filename.length() == 0) return;
  boolean fileNotFound = false;
  if (filename.length() > 0) {
    SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
    if (prefs != null) {
      fileNotFound = prefs.getBoolean("notfound_" + filename, false);
    }
  }
  if (fileNotFound) return;
  if (filename.equals(currentFile)) {
    return;
  }
  Intent i = new Intent(this, AudioCacheLoader.class);
  i.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FILENAME", filename);
  i.putExtra("com.ValraDex.Humood_Al_Khudher.extra.MERGE_AND_DELETE", true);
  startService(i);
}

/**
 * Starts a download without overwrite and without an autoplay intent.
 */
public final boolean download(String uri, boolean willAutoplay)
{
  return download(uri, false, willAutoplay, null);
}

// download uri, overwriting any existing cache item if shouldOverwrite is true
public final boolean download(String uri, boolean shouldOverwrite, boolean willAutoplay, PendingIntent autoplayIntent)
{
  // Returns true when a download is already in flight, when a cached file exists and overwrite is
  // off, or when a new download has started. Returns false when there is no map, the uri is empty,
  // or external storage is unavailable.
  if (isDownloading(uri)) {
    return true;
  }
  if (cacheMap == null || uri == null || uri.length() <= 0) {
    return false;
  }
  if (!shouldOverwrite) {
    if (cacheMap.isDownloaded(uri)) {
      String filename = cacheMap.getPath(uri);
      // An entry marked downloaded whose file no longer exists falls through to a new download. An
      // existing file is reported as READY instead.
      if (new File(filename).exists()) {
        cacheMap.setState(uri, CacheItem.CacheState.READY);
        notifyAlreadyInCache(uri, filename);
        return true;
      }
    }
  }
  if (!StorageUtils.isExternalStorageAvailable()) {
    return false;
  }
  // The state is QUEUED before the downloader starts, so cancelDownload can already act on it.
  cacheMap.setState(uri, CacheItem.CacheState.QUEUED);
  new File(cacheMap.getDirectory()).mkdirs();
  // The target name is derived from the uri and stored in the map first, so getPath below returns
  // the full destination for TO_PATH.
  String dl_filename = cacheMap.makeFilename(uri);
  cacheMap.setFilename(uri, dl_filename);
  Intent i = new Intent(this, FileDownloader.class);
  i.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", uri);
  i.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TO_PATH", cacheMap.getPath(uri));
  i.putExtra("com.ValraDex.Humood_Al_Khudher.extra.ACCEPT_HEADER", "audio/*");
  i.putExtra("com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY", willAutoplay);
  // The receiver compares this tag with currentFile to tell whether the result belongs to the
  // active map or must go to the updater.
  i.putExtra("com.ValraDex.Humood_Al_Khudher.extra.AUDIO_CACHE_FILENAME", currentFile);
  i.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TIMESTAMP", System.currentTimeMillis());
  if (autoplayIntent != null) {
    i.putExtra("com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY_INTENT", autoplayIntent);
  }
  i.putExtra("com.ValraDex.Humood_Al_Khudher.extra.OVERWRITE", false);

  // Tells the downloader that text/html content is not an acceptable result for an audio item.
  ArrayList<String> unacceptable = new ArrayList<String>();
  unacceptable.add("text/html");
  i.putStringArrayListExtra("com.ValraDex.Humood_Al_Khudher.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
  Notification n = getNotificationBuilder()
                  .setContentText("")
                  .build();
  // The notification is shown and counted before the downloader starts. Local broadcasts are
  // delivered later on the main thread, so the uri is marked as downloading before any result can
  // arrive.
  showNotification(n);
  startService(i);
  markDownloading(uri);
  return true;
}

private void markDownloading(String uri)
{
  // ArraySet ignores duplicates, so the second add from the DOWNLOADING broadcast leaves one
  // entry.
  if (downloading == null)
    downloading = new android.support.v4.util.ArraySet<String>();
  downloading.add(uri);
}

final boolean isDownloading(String uri)
{
  return (downloading != null && uri != null && downloading.contains(uri));
}

// cancel a queued or running download
public final void cancelDownload(String uri)
{
  // Only QUEUED or DOWNLOADING items are cancelled. The map state and counters change later, when
  // the downloader broadcasts CANCELLED.
  if (cacheMap == null || uri == null || uri.length() <= 0) return;
  CacheItem.CacheState state = cacheMap.getState(uri);
  if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
    Intent i = new Intent("com.ValraDex.Humood_Al_Khudher.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
    i.putExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI", uri);
    i.putExtra("com.ValraDex.Humood_Al_Khudher.extra.TIMESTAMP", System.currentTimeMillis());
    i.putExtra("com.ValraDex.Humood_Al_Khudher.extra.AUDIO_CACHE_FILENAME", currentFile);
    startService(i);
  }
}

public final boolean delete(String uri)
{
  // Returns false when there is no map, the uri is empty, storage is unavailable, or the item is
  // not downloaded. Otherwise it returns true at once, before any asynchronous deletion finishes.
  if (cacheMap == null || uri == null || uri.length() <= 0) return false;
  if (StorageUtils.isExternalStorageAvailable() && cacheMap.isDownloaded(uri)) {
    final String filename = cacheMap.getPath(uri);
    // An empty path is treated as nothing to delete, and the entry stays unchanged.
    if (filename == null || filename.length() <= 0) {
      return true;
    }
    if (new File(filename).exists()) {
      // FileDeleter works asynchronously. On success the callback clears the downloaded flag, sets
      // READY and broadcasts DELETED. On failure it broadcasts a localized error naming the file.
      new FileDeleter((new FileDeleter.DeleteCallback()
            {
              @Override
              public final void onDeleted(boolean bSuccess)
              {
                if (bSuccess) {
                  cacheMap.setDownloaded(uri, false);
                  cacheMap.setState(uri, CacheItem.CacheState.READY);
                  broadcastDeleted(uri, filename);                  }
                else {
                  broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filename));
                }
              }
            }
      )).execute(new String[] {filename});
    }
    else {
      // The file is already gone, so only the map flags are reset and no broadcast is sent.
      cacheMap.setDownloaded(uri, false);
      cacheMap.setState(uri, CacheItem.CacheState.READY);
    }
    return true;
  }
  return false;
}

/// (public methods: delegation to backing component)
public final boolean contains(String filename)
{
  // Each delegating accessor below returns a neutral value, such as false, CacheItem.empty(),
  // NONE, -1 or "", when cacheMap is null, as it is after onDestroy.
  if (cacheMap == null) return false;
  return cacheMap.containsKey(filename);
}

public final CacheItem getItem(String filename)
{
  if (cacheMap == null) return CacheItem.empty();
  return cacheMap.getItem(filename);
}

@Override
public final CacheItem.CacheState getState(String filename)
{
  if (cacheMap == null) return CacheItem.CacheState.NONE;
  return cacheMap.getState(filename);
}

public final void setState(String filename, CacheItem.CacheState state)
{
  if (cacheMap != null)
    cacheMap.setState(filename, state);
}

public final boolean isDownloaded(String filename)
{
  if (cacheMap == null) return false;
  return cacheMap.isDownloaded(filename);
}

@Override
public final int getValue(String filename)
{
  if (cacheMap == null) return -1;
  return cacheMap.getValue(filename);
}

public final void setValue(String filename, int value)
{
  if (cacheMap != null) cacheMap.setValue(filename, value);
}

public final String getDirectory()
{
  if (cacheMap == null) return "";
  return cacheMap.getDirectory();
}

// the path of a cache file name in the cache directory
public final String getFilePath(String fileName)
{
  // Joins the map directory with the given name.
  return new File(getDirectory(), fileName).getPath();
}

public final String getPath(String filename)
{
  if (cacheMap == null) return "";
  return cacheMap.getPath(filename);
}

public final String getInfo(String filename)
{
  if (cacheMap == null) return "";
  return cacheMap.getInfo(filename);
}

public final void setValue(String filename, int value, CacheItem.CacheState state)
{
  if (cacheMap != null)
    cacheMap.setValue(filename, value, state);
}

public final void setDownloaded(String filename, boolean value)
{
  if (cacheMap != null)
    cacheMap.setDownloaded(filename, value);
}



/**
 * Acts only when FILENAME equals savingFile, so results for other saves are ignored. All three
 * outcomes clear savingFile and then load any pending file, so a load never runs alongside the
 * save of the same map.
 */
public class AudioCacheSaverReceiver extends BroadcastReceiver
{
  @Override
  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    if ("com.ValraDex.Humood_Al_Khudher.AudioCacheSaver.broadcast.SAVED".equals(action)) {
      String filename = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FILENAME");
      if (filename != null && filename.equals(savingFile)) {
        // Stamping lastSave makes hasChangesPending false until the next status change.
        lastSave = System.currentTimeMillis();
        broadcastSaved(filename);
        savingFile = "";
        if (pendingFile != null && pendingFile.length() > 0) {
          loadFile(pendingFile);
          pendingFile = "";
        }
      }
    }
    else if ("com.ValraDex.Humood_Al_Khudher.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
      String filename = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FILENAME");
      if (filename != null && filename.equals(savingFile)) {
        broadcastCancelled(filename);
        savingFile = "";
        if (pendingFile != null && pendingFile.length() > 0) {
          loadFile(pendingFile);
          pendingFile = "";
        }
      }
    }
    else if ("com.ValraDex.Humood_Al_Khudher.AudioCacheSaver.broadcast.ERROR".equals(action)) {
      String filename = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FILENAME");
      if (filename != null && filename.equals(savingFile)) {
        broadcastError();
        savingFile = "";
        if (pendingFile != null && pendingFile.length() > 0) {
          loadFile(pendingFile);
          pendingFile = "";
        }
      }
    }
  }
}

/**
 * Handles loader results in two modes, chosen by MERGE_AND_DELETE: merging another cache file into
 * the current one, or making a freshly loaded file current.
 */
public class AudioCacheLoaderReceiver extends BroadcastReceiver
{
  @Override
  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    if ("com.ValraDex.Humood_Al_Khudher.AudioCacheLoader.broadcast.LOADED".equals(action)) {
      String filename = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FILENAME");
      if (filename != null && filename.length() > 0) {
        boolean merged = false;
        boolean mergeAndDelete = intent.getBooleanExtra("com.ValraDex.Humood_Al_Khudher.extra.MERGE_AND_DELETE", false);
        if (mergeAndDelete) {
          // In merge mode, the map registered for filename absorbs the current entries, becomes
          // active, and is registered under currentFile. Its stored file in the app's private
          // files directory is then deleted, the name is flagged not found so mergeAndDeleteFile
          // skips it later, and it leaves the registry.
          if (filename.length() > 0 && !filename.equals(currentFile)) {
            AudioCacheMap newmap = findMap(filename);
            if (newmap != null) {
              newmap.entryRemovedListener = entryRemovedListener;
              newmap.listener = statusListener;
              if (newmap != cacheMap && cacheMap != null)
                newmap.merge(cacheMap);
              cacheMap = newmap;
              registerMap(currentFile, cacheMap);
              File f = getFileStreamPath(filename);
              final String path = f.getAbsolutePath();
              if (f.exists()) {
                new FileDeleter((new FileDeleter.DeleteCallback()
                      {
                        @Override
                        public final void onDeleted(boolean bSuccess)
                        {
                        }
                      }
                )).execute(new String[] {path});
              }
              markNotFound(AudioCacheService.this, filename);
              if (cacheMaps != null) cacheMaps.remove(filename);
              merged = true;
            }
          }
          if (merged) {
            // The merged result exists only in memory, so lastChange is stamped to get it saved
            // later.
            lastChange = System.currentTimeMillis();
            broadcastLoaded(filename);
          }
        }
        else {
          // A load that finishes after the user has switched to another file is ignored. For the
          // current file, switchFile with makeCurrent merges the in-memory entries into the loaded
          // map.
          if (filename.equals(currentFile)) {
            switchFile(filename, true);
            if (filename.equals(pendingFile)) pendingFile = "";
            lastChange = System.currentTimeMillis();
            broadcastLoaded(filename);
            loadingFile = "";
          }
        }
      }
    }
    else if ("com.ValraDex.Humood_Al_Khudher.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
      String filename = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FILENAME");
      if (filename != null && filename.equals(loadingFile)) {
        broadcastCancelled(filename);
        loadingFile = "";
      }
    }
    else if ("com.ValraDex.Humood_Al_Khudher.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
      String filename = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FILENAME");
      boolean mergeAndDelete = intent.getBooleanExtra("com.ValraDex.Humood_Al_Khudher.extra.MERGE_AND_DELETE", false);
      // In merge mode a missing file is only flagged, so later merges of that name stop early, and
      // no error is broadcast.
      if (mergeAndDelete) {
        markNotFound(AudioCacheService.this, filename);
      }
      else {
        if (filename != null && filename.equals(loadingFile)) {
          broadcastError();
          loadingFile = "";
        }
      }
    }
    else if ("com.ValraDex.Humood_Al_Khudher.AudioCacheLoader.broadcast.ERROR".equals(action)) {
      String filename = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FILENAME");
      boolean mergeAndDelete = intent.getBooleanExtra("com.ValraDex.Humood_Al_Khudher.extra.MERGE_AND_DELETE", false);
      // Errors in merge mode are ignored. Otherwise an error is broadcast only for the file being
      // loaded.
      if (!mergeAndDelete) {
        if (filename != null && filename.equals(loadingFile)) {
          broadcastError();
          loadingFile = "";
        }
      }
    }
  }
}

/**
 * Handles results for downloads that the updater recorded into a cache file other than the active
 * one. It fires autoplay, announces the download, and releases the download bookkeeping.
 */
public class AudioCacheUpdaterReceiver extends BroadcastReceiver
{
  @Override
  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    if ("com.ValraDex.Humood_Al_Khudher.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
      String uri = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.KEY");
      if (uri != null && uri.length() > 0) {
        String filename = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.PATH");
        boolean autoplay = intent.getBooleanExtra("com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY", false);
        if (autoplay) {
          PendingIntent autoplayIntent = (PendingIntent)intent.getParcelableExtra("com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY_INTENT");
          if (autoplayIntent != null) {
            try {
              autoplayIntent.send();
            } catch (PendingIntent.CanceledException ce) { }
          }
        }
        // Both paths broadcast DOWNLOADED. Only a tracked uri leaves the set and decrements the
        // counter, and at zero the service saves and leaves the foreground.
        if (!isDownloading(uri)) {
          broadcastDownloaded(uri, filename);
        }
        else {
          downloading.remove(uri);
          if (downloading.isEmpty()) downloading = null;
          broadcastDownloaded(uri, filename);
          activeDownloads --;
          if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
          }
        }
      }
    }
    else if ("com.ValraDex.Humood_Al_Khudher.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
      // A cancel or error touches only the bookkeeping of a tracked uri and broadcasts nothing.
      String uri = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.KEY");
      if (uri != null && uri.length() > 0) {
        if (isDownloading(uri)) {
          downloading.remove(uri);
          if (downloading.isEmpty()) downloading = null;
          activeDownloads --;
          if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
          }
        }
      }
    }
    else if ("com.ValraDex.Humood_Al_Khudher.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
      String uri = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.KEY");
      if (uri != null && uri.length() > 0) {
        if (isDownloading(uri)) {
          downloading.remove(uri);
          if (downloading.isEmpty()) downloading = null;
          activeDownloads --;
          if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
          }
        }
      }
    }
  }
}

public class FileDownloaderReceiver extends BroadcastReceiver
{
  @Override
  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    boolean isCurrent = false;
    // A result counts as current when its AUDIO_CACHE_FILENAME tag matches currentFile. Results
    // for other files are still applied when the uri already exists in the active map.
    String audioCacheFilename = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.AUDIO_CACHE_FILENAME");
    if (audioCacheFilename != null && audioCacheFilename.equals(currentFile))
      isCurrent = true;
    if ("com.ValraDex.Humood_Al_Khudher.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
      String uri = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
      if (uri != null && uri.length() > 0) {
        if (isCurrent || cacheMap.containsKey(uri)) {
          String path = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.TO_PATH");
          // Re-marking the uri keeps it tracked even for downloads this instance did not start
          // itself.
          cacheMap.setState(uri, CacheItem.CacheState.DOWNLOADING);
          markDownloading(uri);
          broadcastDownloading(uri, path);
        }
      }
    }
    if ("com.ValraDex.Humood_Al_Khudher.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
      String uri = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
      if (uri != null && uri.length() > 0) {
        if (isCurrent || cacheMap.containsKey(uri)) {
          String filename = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.TO_PATH");
          cacheMap.setDownloaded(uri, true);
          cacheMap.setState(uri, CacheItem.CacheState.DOWNLOADED);
          // if autoplay, play now
          boolean autoplay = intent.getBooleanExtra("com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY", false);
          if (autoplay) {
            PendingIntent autoplayIntent = (PendingIntent)intent.getParcelableExtra("com.ValraDex.Humood_Al_Khudher.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
              try {
                autoplayIntent.send();
              } catch (PendingIntent.CanceledException ce) { }
            }
          }
          // Read before the uri is removed below, since isDownloading returns false afterwards.
          boolean wasDownloading = isCurrent || isDownloading(uri);
          if (downloading != null) {
            downloading.remove(uri);
            if (downloading.isEmpty()) downloading = null;
          }
          broadcastDownloaded(uri, filename);
          if (wasDownloading) {
            activeDownloads --;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
        // Runs whether or not the active map was updated above, so a download tagged with another
        // cache file is also handed to the updater to be recorded there.
        if (!isCurrent) {
          String filename = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.TO_PATH");
          startUpdater(audioCacheFilename, uri, filename, intent);
        }
      }
    }
    else if ("com.ValraDex.Humood_Al_Khudher.FileDownloader.broadcast.PROGRESS".equals(action)) {
      String uri = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
      if (uri != null && uri.length() > 0) {
        if (isCurrent || cacheMap.containsKey(uri)) {
          long progress = intent.getLongExtra("com.ValraDex.Humood_Al_Khudher.extra.PROGRESS_BYTES", 0);
          long total = intent.getLongExtra("com.ValraDex.Humood_Al_Khudher.extra.TOTAL_BYTES", 0);
          String elaborated = "";
          String path = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.TO_PATH");
          if (path != null) {
            String filename = path;
            // Strips the directory, so "/dir/Download/song.mp3" becomes "song.mp3". The backslash
            // is tried only when no '/' is present.
            int slashIndex = filename.lastIndexOf('/');
            if (slashIndex < 0) slashIndex = filename.lastIndexOf('\\');
            if (slashIndex >= 0) {
              filename = filename.substring(slashIndex + 1);
            }
            elaborated = filename;
          }
          Notification n = getNotificationBuilder()
                  .setProgress((int)total, (int)progress, false)
                  .setContentText(elaborated)
                  .build();
          // Reusing the startForeground id updates the foreground notification in place.
          notificationManager.notify(R.id.audio_download_notification, n);
        }
      }
    }
    else if ("com.ValraDex.Humood_Al_Khudher.FileDownloader.broadcast.CANCELLED".equals(action)) {
      String uri = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
      if (uri != null && uri.length() > 0) {
        if (isCurrent || cacheMap.containsKey(uri)) {
          cacheMap.setState(uri, CacheItem.CacheState.CANCELLED);
        }
        // Current-file results and tracked uris release one slot of activeDownloads, and at zero
        // the service saves and leaves the foreground.
        if (isCurrent || isDownloading(uri)) {
          if (downloading != null) {
            downloading.remove(uri);
            if (downloading.isEmpty()) downloading = null;
          }
          activeDownloads --;
          if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
          }
        }
      }
    }
    else if ("com.ValraDex.Humood_Al_Khudher.FileDownloader.broadcast.ERROR".equals(action)) {
      String meta = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.FROM_URI");
      if (meta != null && meta.length() > 0) {
        if (isCurrent || cacheMap.containsKey(meta)) {
          cacheMap.setState(meta, CacheItem.CacheState.ERROR);
          String error = intent.getStringExtra("com.ValraDex.Humood_Al_Khudher.extra.ERROR_MESSAGE");
          // A non-empty error message is forwarded along with the uri. Otherwise only the generic
          // ERROR broadcast goes out.
          if (error != null && error.length() > 0) {
            broadcastErrorMessage(meta, error);
          }
          else {
            broadcastError();
          }
        }
        // Same release logic as for a cancel: the uri leaves the set and one slot is freed,
        // clamped at zero.
        if (isCurrent || isDownloading(meta)) {
          if (downloading != null) {
            downloading.remove(meta);
            if (downloading.isEmpty()) downloading = null;
          }
          activeDownloads --;
          if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
          }
        }
      }
    }
  }
}

}
