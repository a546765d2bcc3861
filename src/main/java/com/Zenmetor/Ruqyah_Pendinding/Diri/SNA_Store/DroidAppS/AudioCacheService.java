/*
 * Android service that holds the in-memory map of cached audio items for the current cache file
 * and hands the real work to other services: FileDownloader fetches files, AudioCacheSaver and
 * AudioCacheLoader write and read cache files, and AudioCacheUpdater records downloads for a cache
 * file that is no longer current. Requests arrive as start intents or as direct calls to its
 * public methods. Results come back as local broadcasts caught by four inner receivers, which
 * update the map and send this service's own events. A download counter and a pending-URI set
 * decide when the foreground notification ends and a save starts.
 */
package com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS;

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

@SuppressWarnings("deprecation")
public class AudioCacheService extends Service implements CacheController
{
  /**
   * Shared-preferences file that holds the not-found markers; each marker key is the prefix below
   * joined to a cache file name.
   */
  private static final String PREFS_NAME = "AudioCacheService";
  private static final String KEY_NOTFOUND_PREFIX = "notfound_";
  /**
   * Actions accepted by onStartCommand; any other action does no work and just returns
   * START_NOT_STICKY.
   */
  private static final String ACTION_START = "com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.AudioCache.action.START";
  private static final String ACTION_SAVE_CACHE = "com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.AudioCache.action.SAVE_CACHE";
  private static final String ACTION_LOAD_CACHE = "com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.AudioCache.action.LOAD_CACHE";
  private static final String ACTION_SET_ITEM = "com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.AudioCache.action.SET_ITEM";
  private static final String ACTION_DOWNLOAD = "com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.AudioCache.action.DOWNLOAD";
  private static final String ACTION_DELETE = "com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.AudioCache.action.DELETE";

  /**
   * Events this service sends through LocalBroadcastManager, each with CATEGORY_DEFAULT, so they
   * reach only receivers registered in this process.
   */
  public static final String BROADCAST_DOWNLOADED = "com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.AudioCache.broadcast.DOWNLOADED";
  public static final String BROADCAST_ALREADY_IN_CACHE = "com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.AudioCache.broadcast.ALREADY_IN_CACHE";
  public static final String BROADCAST_DOWNLOADING = "com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.AudioCache.broadcast.DOWNLOADING";
  public static final String BROADCAST_SAVED = "com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.AudioCache.broadcast.SAVED";
  public static final String BROADCAST_LOADED = "com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.AudioCache.broadcast.LOADED";
  public static final String BROADCAST_DELETED = "com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.AudioCache.broadcast.DELETED";
  public static final String BROADCAST_ERROR = "com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.AudioCache.broadcast.ERROR";
  public static final String BROADCAST_CANCELLED = "com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.AudioCache.broadcast.CANCELLED";
  public static final String BROADCAST_STATUS_CHANGE = "com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.AudioCache.broadcast.STATUS_CHANGE";

  /**
   * Extra keys shared by incoming command intents and outgoing broadcasts; the FROM_URI value is
   * the item key used throughout the map.
   */
  public static final String EXTRA_FILENAME = "com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.extra.FILENAME";
  public static final String EXTRA_ONLY_IF_CHANGED = "com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.extra.ONLY_IF_CHANGED";
  public static final String EXTRA_OVERWRITE = "com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.extra.OVERWRITE";
  public static final String EXTRA_FROM_URI = "com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.extra.FROM_URI";
  public static final String EXTRA_TO_PATH = "com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.extra.TO_PATH";
  public static final String EXTRA_AUTOPLAY = "com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.extra.AUTOPLAY";
  public static final String EXTRA_AUTOPLAY_INTENT = "com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.extra.AUTOPLAY_INTENT";
  public static final String EXTRA_FILE = "com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.extra.FILE";
  public static final String EXTRA_STATUS = "com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.extra.STATUS";
  public static final String EXTRA_ERROR_MESSAGE = "com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.extra.ERROR_MESSAGE";

  /**
   * Capacity passed to every AudioCacheMap this service creates, also returned by cacheSize.
   */
  private static final int CACHESIZE = 1024;
  /**
   * Name of the cache file the map belongs to; download() stamps it on each download so the
   * receiver can tell whether a result still belongs to this map.
   */
  String currentFileName = "";
  /**
   * Names of the save and the load in flight; one of each is tracked, and result broadcasts for
   * any other name are ignored. Both are reset to empty in onCreate and onDestroy.
   */
  private String savingFileName;
  private String loadingFileName;
  /**
   * Times in milliseconds of the last map change and the last confirmed save; hasPendingSave
   * compares them, and both start at 0.
   */
  private long lastUpdate;
  private long lastSave;
  /**
   * Downloads started and not yet finished, cancelled or failed; when it drops to 0 the map is
   * saved if needed and the foreground notification is removed. Clamped so it never stays below 0.
   */
  private int activeDownloads;

  /**
   * Cache file to load once the current save ends; the saver receiver starts it and loadCache
   * clears it.
   */
  private String queuedFileName = "";

  /**
   * Map for currentFileName; created in the instance initializer, swapped by setCurrentFile or a
   * merge load, and set to null in onDestroy.
   */
  AudioCacheMap cacheMap;

  /**
   * URIs whose downloads this service started or saw start; set back to null whenever it empties,
   * so null means nothing is pending.
   */
  private Set<String> pendingFiles;

  android.support.v4.content.LocalBroadcastManager localBroadcastManager;

  /**
   * Process-wide table of maps by cache file name, static so every instance shares it through
   * putCacheMap and getCacheMap; created lazily as a ConcurrentHashMap.
   */
  private static Map<String, AudioCacheMap> cacheMaps;

  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;

  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;

  /**
   * The internal listener is attached to each map this service uses; it bumps lastUpdate,
   * broadcasts the change and forwards it to statusListener when one is set.
   */
  private CacheController.StatusListener internalStatusListener;
  private CacheController.StatusListener statusListener;

  /**
   * Handles the five FileDownloader broadcasts. A result is applied when the download was started
   * under the current cache file or the current map already holds its URI; it moves the pending
   * set and the counter only when the URI was pending or belongs to the current file.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver
  {
    public void onReceive (Context context, Intent intent)
    {
      String action = intent.getAction ();

      String fileName =
        intent.getStringExtra (
          "com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.extra.AUDIO_CACHE_FILENAME");

      // True when the download was started while this cache file was current, since download()
      // puts currentFileName into this extra. Example: started under a and a is still current
      // gives true; after switching to b it gives false.
      boolean forCurrentCache
        = fileName != null && fileName.equals (currentFileName);

      if ("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.FileDownloader.broadcast.DOWNLOADING".equals (action))
      {
        String fromURI = intent.getStringExtra (EXTRA_FROM_URI);
        if (fromURI != null && fromURI.length () > 0)
        {
          // Marks the item downloading and records it as pending so the later DOWNLOADED,
          // CANCELLED or ERROR result is counted against it.
          if (forCurrentCache || cacheMap.contains (fromURI))
          {
            String toPath = intent.getStringExtra (EXTRA_TO_PATH);
            cacheMap.setStatus (fromURI, CacheItem.Status.DOWNLOADING);
            addPending (fromURI);
            broadcastDownloading (fromURI, toPath);
          }
        }
      }

      if ("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.FileDownloader.broadcast.DOWNLOADED".equals (action))
      {
        String fromURI = intent.getStringExtra (EXTRA_FROM_URI);
        if (fromURI != null && fromURI.length () > 0)
        {
          if (forCurrentCache || cacheMap.contains (fromURI))
          {
            String toPath = intent.getStringExtra (EXTRA_TO_PATH);
            cacheMap.setDownloaded (fromURI, true);
            cacheMap.setStatus (fromURI, CacheItem.Status.DOWNLOADED);

            // Fires the caller's play intent only after the item is marked downloaded; a cancelled
            // PendingIntent is silently skipped.
            if (intent.getBooleanExtra (EXTRA_AUTOPLAY, false))
            {
              PendingIntent playIntent =
                intent.getParcelableExtra (EXTRA_AUTOPLAY_INTENT);
              if (playIntent != null)
              {
                try
                {
                  playIntent.send ();
                }
                catch (PendingIntent.CanceledException ignored)
                {
                }
              }
            }

            // Read before the removal below, since removing the URI first would make isPending
            // false and the counter would never be lowered.
            boolean presentInPendingFiles = forCurrentCache ||
              isPending (fromURI);

            if (pendingFiles != null)
            {
              pendingFiles.remove (fromURI);
              if (pendingFiles.isEmpty ())
              {
                pendingFiles = null;
              }
            }

            broadcastDownloaded (fromURI, toPath);

            // Each started download raised the counter once, so only a tracked one lowers it; at 0
            // the map is saved if changed and stopForeground(true) also removes the notification.
            if (presentInPendingFiles)
            {
              activeDownloads--;
              if (activeDownloads <= 0)
              {
                activeDownloads = 0;
                saveIfNeeded ();
                stopForeground (true);
              }
            }
          }

          // Sits outside the map check above, so a result for another cache file is forwarded even
          // when the current map also holds the URI.
          if (!forCurrentCache)
          {
            String fromPath = intent.getStringExtra (EXTRA_TO_PATH);

            // the download belongs to another cache file: let the updater record it there
            if (fileName != null && !fileName.isEmpty () &&
              fromURI != null && !fromURI.isEmpty () &&
              fromPath != null && !fromPath.isEmpty ())
            {
              Intent updateIntent =
                new Intent ("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.AudioCacheUpdater.action.SET_DOWNLOADED",
                  null, getApplicationContext (), AudioCacheUpdater.class);
              // Copies every downloader extra, including the autoplay flag and intent, before the
              // cache name, key and path are set explicitly.
              updateIntent.putExtras (intent.getExtras ());
              updateIntent.putExtra (
                "com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.extra.AUDIO_CACHE_FILENAME",
  fileName);
              updateIntent.putExtra ("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.extra.KEY", fromURI);
              updateIntent.putExtra ("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.extra.PATH", fromPath);

              android.support.v4.content.ContextCompat.startForegroundService (
                AudioCacheService.this, updateIntent);
            }
          }
        }
      }

      if ("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.FileDownloader.broadcast.PROGRESS".equals (action))
      {
        String fromURI = intent.getStringExtra (EXTRA_FROM_URI);
        if (fromURI != null && fromURI.length () > 0)
        {
          if (forCurrentCache || cacheMap.contains (fromURI))
          {
            long progressBytes = intent.getLongExtra (
              "com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.extra.PROGRESS_BYTES", 0);
            long totalBytes = intent.getLongExtra (
              "com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.extra.TOTAL_BYTES", 0);
            String toPath = intent.getStringExtra (EXTRA_TO_PATH);
            // Trims the target path to its last segment for the notification text, trying a slash
            // first and then a backslash. Example: /data/Music/abc.mp3 gives abc.mp3; a path with
            // neither separator is shown whole.
            String shortFileName = "";
            if (toPath != null)
            {
              shortFileName = toPath;
              int slash = shortFileName.lastIndexOf ('/');
              if (slash < 0)
              {
                slash = shortFileName.lastIndexOf ('\\');
              }
              if (slash >= 0)
              {
                shortFileName = shortFileName.substring (slash + 1);
              }
            }
            // Reuses the shared builder and the foreground notification id, so the progress
            // replaces the notification posted by startForeground instead of adding a second one.
            Notification notification =
              notificationBuilder ()
                .setContentText (shortFileName)
                .setProgress ((int) totalBytes, (int) progressBytes, false)
                .build ();
            notificationManager.notify (R.id.audio_download_notification,
              notification);
          }
        }
      }

      if ("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.FileDownloader.broadcast.CANCELLED".equals (action))
      {
        String fromURI = intent.getStringExtra (EXTRA_FROM_URI);
        if (fromURI != null && fromURI.length () > 0)
        {
          if (forCurrentCache || cacheMap.contains (fromURI))
          {
            // A cancelled download keeps its map entry with status CANCELLED; the pending set and
            // counter fall the same way as on success.
            cacheMap.setStatus (fromURI, CacheItem.Status.CANCELLED);
            if (forCurrentCache || isPending (fromURI))
            {
              if (pendingFiles != null)
              {
                pendingFiles.remove (fromURI);
                if (pendingFiles.isEmpty ())
                {
                  pendingFiles = null;
                }
              }
              activeDownloads--;
              if (activeDownloads <= 0)
              {
                activeDownloads = 0;
                saveIfNeeded ();
                stopForeground (true);
              }
            }
          }
        }
      }

      if ("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.FileDownloader.broadcast.ERROR".equals (action))
      {
        String fromURI = intent.getStringExtra (EXTRA_FROM_URI);
        if (fromURI != null && fromURI.length () > 0)
        {
          if (forCurrentCache || cacheMap.contains (fromURI))
          {
            cacheMap.setStatus (fromURI, CacheItem.Status.ERROR);
            // A downloader message is forwarded in the EXTRA_FILE extra of an error broadcast;
            // without one the plain broadcastError event is sent.
            String errorMessage =
              intent.getStringExtra (EXTRA_ERROR_MESSAGE);
            if (errorMessage != null && errorMessage.length () > 0)
            {
              Intent errorIntent = new Intent ();
              errorIntent.setAction (BROADCAST_ERROR);
              errorIntent.addCategory (Intent.CATEGORY_DEFAULT);
              errorIntent.putExtra (EXTRA_FILE, errorMessage);
              localBroadcastManager.sendBroadcast (errorIntent);
            }
            else
            {
              broadcastError ();
            }
            if (forCurrentCache || isPending (fromURI))
            {
              if (pendingFiles != null)
              {
                pendingFiles.remove (fromURI);
                if (pendingFiles.isEmpty ())
                {
                  pendingFiles = null;
                }
              }
              activeDownloads--;
              if (activeDownloads <= 0)
              {
                activeDownloads = 0;
                saveIfNeeded ();
                stopForeground (true);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Handles AudioCacheSaver results. Each branch acts only for the name in savingFileName, clears
   * it so that name can be saved again, and then starts any queued load, so a queued load waits
   * until the save ends.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver
  {
    public void onReceive (Context context, Intent intent)
    {
      String action = intent.getAction ();
      if ("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.AudioCacheSaver.broadcast.SAVED".equals (action))
      {
        String fileName = intent.getStringExtra (EXTRA_FILENAME);
        if (fileName != null && fileName.equals (savingFileName))
        {
          // Marks the map saved now, so hasPendingSave stays false until the next status change
          // bumps lastUpdate.
          lastSave = System.currentTimeMillis ();
          broadcastSaved (fileName);
          savingFileName = "";
          if (queuedFileName != null && queuedFileName.length () > 0)
          {
            loadCache (queuedFileName);
            queuedFileName = "";
          }
        }
      }
      else if ("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.AudioCacheSaver.broadcast.CANCELLED".equals (action))
      {
        String fileName = intent.getStringExtra (EXTRA_FILENAME);
        if (fileName != null && fileName.equals (savingFileName))
        {
          broadcastCancelled (fileName);
          savingFileName = "";
          if (queuedFileName != null && queuedFileName.length () > 0)
          {
            loadCache (queuedFileName);
            queuedFileName = "";
          }
        }
      }
      else if ("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.AudioCacheSaver.broadcast.ERROR".equals (action))
      {
        String fileName = intent.getStringExtra (EXTRA_FILENAME);
        if (fileName != null && fileName.equals (savingFileName))
        {
          broadcastError ();
          savingFileName = "";
          if (queuedFileName != null && queuedFileName.length () > 0)
          {
            loadCache (queuedFileName);
            queuedFileName = "";
          }
        }
      }
    }
  }

  /**
   * Handles AudioCacheLoader results. With the MERGE_AND_DELETE extra a loaded file is folded into
   * the current map and removed; otherwise a result is applied only for the current file or for
   * the name in loadingFileName.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver
  {
    public void onReceive (Context context, Intent intent)
    {
      String action = intent.getAction ();
      if ("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.AudioCacheLoader.broadcast.LOADED".equals (action))
      {
        String fileName = intent.getStringExtra (EXTRA_FILENAME);
        if (fileName != null && fileName.length () > 0)
        {
          if (intent.getBooleanExtra (
            "com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.extra.MERGE_AND_DELETE", false))
          {
            // Set only when a map is registered under that name; without one nothing is merged and
            // no LOADED event is sent.
            boolean deleted = false;

            // merge the loaded cache into the current one, then drop its file
            if (fileName != null &&
              fileName.length () > 0 &&
              !fileName.equals (currentFileName))
            {
              AudioCacheMap loadedCache = getCacheMap (fileName);

              if (loadedCache != null)
              {
      deleted = true;
      loadedCache.deleteListener = deleteListener;
      loadedCache.statusListener = internalStatusListener;
      // merge is called on the loaded map with the current one, then the loaded map replaces it
      // and is registered under currentFileName, so the current name now points to the combined
      // map.
      if (loadedCache != cacheMap &&
        cacheMap != null)
      {
        loadedCache.merge (cacheMap);
      }
      cacheMap = loadedCache;
      putCacheMap (currentFileName, cacheMap);

      // getFileStreamPath resolves the name inside app-private storage; the file is deleted in the
      // background and the callback ignores the result.
      File file = getFileStreamPath (fileName);
      final String fullPath = file.getAbsolutePath ();

      if (file.exists ())
      {
        FileDeleteTask task =
          new FileDeleteTask (new FileDeleteTask.FileDeleteCallback ()
        {
          public void onFinished (boolean deleted)
          {
          }
        });

        task.execute (fullPath);
      }

      // Records the name as not found in preferences and drops its map from the static table, so
      // getCacheMap returns null for it afterwards.
      markNotFound (AudioCacheService.this, fileName);
      if (fileName != null &&
              fileName.length () > 0 &&
              cacheMaps != null)
      {
        cacheMaps.remove (fileName);
              }
            }
            }

              if (deleted)
            {
              // Bumping lastUpdate makes hasPendingSave true, so the merged map is written under
              // currentFileName at the next saveIfNeeded.
              lastUpdate = System.currentTimeMillis ();
              broadcastLoaded (fileName);
            }
          }
          else if (fileName.equals (currentFileName))
          {
            // Picks up the map registered under this name, calling merge on it with the previous
            // current map when they differ. If none is registered, setCurrentFile makes a fresh
            // map and calls loadCache, which returns early while loadingFileName still holds this
            // name; that is why it is cleared only after this call.
            setCurrentFile (fileName, true);
            if (fileName.equals (queuedFileName))
            {
              queuedFileName = "";
            }
            lastUpdate = System.currentTimeMillis ();
            broadcastLoaded (fileName);
            loadingFileName = "";
          }
          else if (fileName.equals (loadingFileName))
          {
            // another file's map stays registered under its own name for getCacheMap
            broadcastLoaded (fileName);
            loadingFileName = "";
          }
        }
      }
      else if ("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.AudioCacheLoader.broadcast.CANCELLED".equals (action))
      {
        String fileName = intent.getStringExtra (EXTRA_FILENAME);
        if (fileName != null && fileName.equals (loadingFileName))
        {
          broadcastCancelled (fileName);
          loadingFileName = "";
        }
      }
      else if ("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals (action))
      {
        String fileName = intent.getStringExtra (EXTRA_FILENAME);

        // For a merge load a missing file only gets the not-found marker and no event; otherwise
        // an error is sent if it was the file being loaded.
        if (intent.getBooleanExtra (
          "com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.extra.MERGE_AND_DELETE", false))
        {
          markNotFound (AudioCacheService.this, fileName);
        }
        else
        {
          if (fileName != null && fileName.equals (loadingFileName))
          {
            broadcastError ();
            loadingFileName = "";
          }
        }
      }
      else if ("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.AudioCacheLoader.broadcast.ERROR".equals (action))
      {
        String fileName = intent.getStringExtra (EXTRA_FILENAME);
        // Errors of merge loads are dropped with no broadcast and no state change.
        if (!intent.getBooleanExtra (
          "com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.extra.MERGE_AND_DELETE", false))
        {
          if (fileName != null && fileName.equals (loadingFileName))
          {
            broadcastError ();
            loadingFileName = "";
          }
        }
      }
    }
  }

  /**
   * Handles AudioCacheUpdater results for downloads that finished under another cache file. The
   * KEY and PATH extras name the item, and only pending keys move the counter.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver
  {
    public void onReceive (Context context, Intent intent)
    {
      String action = intent.getAction ();
      if ("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.AudioCacheUpdater.broadcast.SAVED".equals (action))
      {
        String key = intent.getStringExtra ("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.extra.KEY");
        if (key != null && key.length () > 0)
        {
          String path = intent.getStringExtra ("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.extra.PATH");

          if (intent.getBooleanExtra (EXTRA_AUTOPLAY, false))
          {
            PendingIntent playIntent =
              intent.getParcelableExtra (EXTRA_AUTOPLAY_INTENT);
            if (playIntent != null)
            {
              try
              {
                playIntent.send ();
              }
              catch (PendingIntent.CanceledException ignored)
              {
              }
            }
          }

          // isPending returning true implies pendingFiles is non-null, so the remove below needs
          // no null check. A key that is not pending still gets a DOWNLOADED event but leaves the
          // counter as it is.
          if (isPending (key))
          {
            pendingFiles.remove (key);
            if (pendingFiles.isEmpty ())
            {
              pendingFiles = null;
            }

            broadcastDownloaded (key, path);

            activeDownloads--;
            if (activeDownloads <= 0)
            {
              activeDownloads = 0;
              saveIfNeeded ();
              stopForeground (true);
            }
          }
          else
          {
            broadcastDownloaded (key, path);
          }
        }
      }
      else if ("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.AudioCacheUpdater.broadcast.CANCELLED".equals (action))
      {
        String key = intent.getStringExtra ("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.extra.KEY");
        if (key != null && key.length () > 0)
        {
          if (isPending (key))
          {
            pendingFiles.remove (key);
            if (pendingFiles.isEmpty ())
            {
              pendingFiles = null;
            }
            activeDownloads--;
            if (activeDownloads <= 0)
            {
              activeDownloads = 0;
              saveIfNeeded ();
              stopForeground (true);
            }
          }
        }
      }
      else if ("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.AudioCacheUpdater.broadcast.ERROR".equals (action))
      {
        String key = intent.getStringExtra ("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.extra.KEY");
        if (key != null && key.length () > 0)
        {
          if (isPending (key))
          {
            pendingFiles.remove (key);
            if (pendingFiles.isEmpty ())
            {
              pendingFiles = null;
            }
            activeDownloads--;
            if (activeDownloads <= 0)
            {
              activeDownloads = 0;
              saveIfNeeded ();
              stopForeground (true);
            }
          }
        }
      }
    }
  }

  /**
   * Called once per started download; each call raises the counter and re-posts the foreground
   * notification under the same id, so a single notification is shown.
   */
  private void startForegroundNotification (Notification notification)
  {
    activeDownloads++;
    startForeground (R.id.audio_download_notification,
      notification);
  }

  /**
   * Stores the map for a cache file name or, for a null map, removes the entry; a null or empty
   * name is ignored. The table is created on first use.
   */
  public static void putCacheMap (String fileName, AudioCacheMap cache)
  {
    if (fileName == null || fileName.length () <= 0)
    {
      return;
    }
    if (cacheMaps == null)
    {
      cacheMaps = new ConcurrentHashMap<String, AudioCacheMap> ();
    }
    if (cache != null)
    {
      cacheMaps.put (fileName, cache);
    }
    else
    {
      cacheMaps.remove (fileName);
    }
  }

  /**
   * True only when markNotFound has stored a marker for this name; an empty name gives false
   * without reading preferences. The name must not be null, since length() is called on it.
   */
  static boolean hasNotFoundMarker (Context context, String fileName)
  {
    boolean notFound = false;
    if (fileName.length () > 0)
    {
      SharedPreferences prefs =
        context.getSharedPreferences (PREFS_NAME, Context.MODE_PRIVATE);
      if (prefs != null)
      {
        String key = KEY_NOTFOUND_PREFIX + fileName;
        notFound = prefs.getBoolean (key, false);
      }
    }
    return notFound;
  }

  /**
   * Registers the map under the name in the static table and starts AudioCacheSaver with only the
   * name in the intent. Null or empty names, a null map, or a name already being saved are
   * skipped. Only the latest name is tracked: if b is saving and a is requested, savingFileName
   * becomes a and the later SAVED for b is ignored.
   */
  private void startSaver (String fileName, AudioCacheMap cache)
  {
    if (fileName == null || fileName.length () <= 0)
    {
      return;
    }
    if (cache == null)
    {
      return;
    }

    if (fileName.equals (savingFileName))
    {
      return;
    }

    Intent intent = new Intent (this, AudioCacheSaver.class);

    putCacheMap (fileName, cache);

    intent.putExtra (EXTRA_FILENAME, fileName);

    savingFileName = fileName;

    android.support.v4.content.ContextCompat.startForegroundService (this, intent);
  }

  /**
   * Returns null for a null or empty name, before any map is registered, or when no map is stored
   * under the name.
   */
  public static AudioCacheMap getCacheMap (String fileName)
  {
    if (fileName == null || fileName.length () <= 0)
    {
      return null;
    }

    if (cacheMaps == null)
    {
      return null;
    }

    return cacheMaps.get (fileName);
  }

  /**
   * Saves the current map under the given name, which need not be currentFileName.
   */
  final void saveCache (String fileName)
  {
    startSaver (fileName, cacheMap);
  }

  /**
   * These setters forward to the current map and do nothing when the service has no map, as after
   * onDestroy.
   */
  public final void setIndex (String key, int idx)
  {
    if (cacheMap != null)
    {
      cacheMap.setIndex (key, idx);
    }
  }

  public final void setIndexAndStatus (String key, int idx, CacheItem.Status s)
  {
    if (cacheMap != null)
    {
      cacheMap.setIndexAndStatus (key, idx, s);
    }
  }

  public final void setStatus (String key, CacheItem.Status s)
  {
    if (cacheMap != null)
    {
      cacheMap.setStatus (key, s);
    }
  }

  /**
   * Stores true under the notfound_ key for the name; apply() updates the in-memory preferences at
   * once and writes to disk in the background.
   */
  private static void markNotFound (Context context, String fileName)
  {
    if (fileName == null)
    {
      return;
    }
    if (fileName.length () <= 0)
    {
      return;
    }
    SharedPreferences prefs =
      context.getSharedPreferences (PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs == null)
    {
      return;
    }
    SharedPreferences.Editor editor = prefs.edit ();
    if (editor == null)
    {
      return;
    }

    String key = KEY_NOTFOUND_PREFIX + fileName;
    editor.putBoolean (key, true);
    editor.apply ();
  }

  /**
   * Broadcasts here carry CATEGORY_DEFAULT; an intent matches a filter only when the filter lists
   * each of its categories, so listeners must add CATEGORY_DEFAULT to their filters.
   */
  final void broadcastDownloaded (String fromURI, String toPath)
  {
    Intent intent = new Intent ();
    intent.setAction (BROADCAST_DOWNLOADED);
    intent.addCategory (Intent.CATEGORY_DEFAULT);

    intent.putExtra (EXTRA_FROM_URI, fromURI);
    intent.putExtra (EXTRA_TO_PATH, toPath);

    localBroadcastManager.sendBroadcast (intent);
  }

  /**
   * Saves the current map under currentFileName only when it changed after the last confirmed
   * save.
   */
  private void saveIfNeeded ()
  {
    if (!hasPendingSave ())
    {
      /* we're up to date and don't need to save */
      return;
    }

    startSaver (currentFileName, cacheMap);
  }

  /**
   * Makes the map registered under fileName current. With none registered, a fresh map is
   * registered and a load started; otherwise the listeners move to that map and, when merge is
   * true and it differs, merge is called on it with the old current map. currentFileName is
   * updated last in both cases.
   */
  final void setCurrentFile (String fileName, boolean merge)
  {
    AudioCacheMap loadedCache = getCacheMap (fileName);

    if (loadedCache == null)
    {
      cacheMap = new AudioCacheMap (CACHESIZE, deleteListener);
      cacheMap.statusListener = internalStatusListener;
      putCacheMap (fileName, cacheMap);
      loadCache (fileName);
    }
    else
    {
      loadedCache.deleteListener = deleteListener;
      loadedCache.statusListener = internalStatusListener;
      if (merge)
      {
        if (cacheMap != null && loadedCache != cacheMap)
        {
          loadedCache.merge (cacheMap);
        }
      }
      cacheMap = loadedCache;
    }
    currentFileName = fileName;
  }

  @Override
  public IBinder onBind (Intent intent)
  {
    // Each bind returns a new ServiceBinder wrapping this service.
    return new ServiceBinder <> (this);
  }

  /**
   * Returning true asks the system to call onRebind when a client binds again after all clients
   * have unbound.
   */
  public boolean onUnbind (Intent intent)
  {
    return true;
  }

  public void onCreate ()
  {
    super.onCreate ();

    // setDirectory is called on the class rather than on this instance's map, and points it at the
    // app's external Music folder.
    AudioCacheMap.setDirectory (getExternalFilesDir (android.os.Environment.DIRECTORY_MUSIC).getPath ());
    ConnectivityChecker.init (this);

    localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance (this);

    notificationManager =
      (NotificationManager)
        getSystemService (Context.NOTIFICATION_SERVICE);

    // Channels exist only from Android O; the id audio_cache must match the one given to the
    // builder in notificationBuilder. It uses low importance, no badge, lights or vibration, and
    // stays hidden on the lock screen.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      NotificationChannel channel =
        new NotificationChannel ("audio_cache",
          getString (R.string.audio_manager_notification_channel),
          NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility (
        Notification.VISIBILITY_SECRET);
      channel.setShowBadge (false);
      channel.enableLights (false);
      channel.enableVibration (false);
      notificationManager.createNotificationChannel (channel);
    }

    // The instance initializer already made a map, so this normally only attaches the status
    // listener, which the initializer does not do.
    if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
    {
      cacheMap = new AudioCacheMap (CACHESIZE, deleteListener);
    }
    cacheMap.statusListener = internalStatusListener;

    // Each receiver is registered at most once per instance; the null checks pair with onDestroy,
    // which unregisters the receivers and nulls them.
    if (downloaderReceiver == null)
    {
      IntentFilter downloaderFilter =
        new IntentFilter ("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.FileDownloader.broadcast.DOWNLOADED");
      downloaderFilter.
        addAction ("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.FileDownloader.broadcast.DOWNLOADING");
      downloaderFilter.
        addAction ("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.FileDownloader.broadcast.PROGRESS");
      downloaderFilter.
        addAction ("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.FileDownloader.broadcast.CANCELLED");
      downloaderFilter.
        addAction ("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.FileDownloader.broadcast.ERROR");
      downloaderFilter.
        addCategory (Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver ();
      localBroadcastManager.registerReceiver (downloaderReceiver,
        downloaderFilter);
    }

    if (saverReceiver == null)
    {
      IntentFilter saverFilter =
        new IntentFilter ("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.AudioCacheSaver.broadcast.SAVED");
      saverFilter.addAction ("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.AudioCacheSaver.broadcast.CANCELLED");
      saverFilter.addAction ("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.AudioCacheSaver.broadcast.ERROR");
      saverFilter.addCategory (Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver ();
      localBroadcastManager.registerReceiver (saverReceiver, saverFilter);
      savingFileName = "";
    }

    if (loaderReceiver == null)
    {
      IntentFilter loaderFilter =
        new IntentFilter ("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.AudioCacheLoader.broadcast.LOADED");
      loaderFilter.addAction ("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      loaderFilter.addAction ("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.AudioCacheLoader.broadcast.CANCELLED");
      loaderFilter.addAction ("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.AudioCacheLoader.broadcast.ERROR");
      loaderFilter.addCategory (Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver ();
      localBroadcastManager.registerReceiver (loaderReceiver, loaderFilter);
      loadingFileName = "";
    }

    if (updaterReceiver == null)
    {
      IntentFilter updaterFilter =
        new IntentFilter ("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.AudioCacheUpdater.broadcast.SAVED");
      updaterFilter.addAction ("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.AudioCacheUpdater.broadcast.CANCELLED");
      updaterFilter.addAction ("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.AudioCacheUpdater.broadcast.ERROR");
      updaterFilter.addCategory (Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver ();
      localBroadcastManager.registerReceiver (updaterReceiver,
        updaterFilter);
    }
  }

  public void onDestroy ()
  {
    if (downloaderReceiver != null)
    {
      localBroadcastManager.unregisterReceiver (downloaderReceiver);
      downloaderReceiver = null;
    }

    if (saverReceiver != null)
    {
      localBroadcastManager.unregisterReceiver (saverReceiver);
      saverReceiver = null;
      savingFileName = "";
    }

    if (loaderReceiver != null)
    {
      localBroadcastManager.unregisterReceiver (loaderReceiver);
      loaderReceiver = null;
      loadingFileName = "";
    }

    if (updaterReceiver != null)
    {
      localBroadcastManager.unregisterReceiver (updaterReceiver);
      updaterReceiver = null;
    }

    // Runs after the saver receiver is gone, so this final save starts but its SAVED result is not
    // seen and lastSave is not updated.
    saveIfNeeded ();

    // The map can stay in the static table after this service ends, so its listeners are cleared
    // to stop callbacks into the destroyed service.
    if (cacheMap != null)
    {
      cacheMap.statusListener = null;
      cacheMap.deleteListener = null;
    }

    cacheMap = null;

    super.onDestroy ();
  }

  public void onLowMemory ()
  {
    super.onLowMemory ();
  }

  public void onTaskRemoved (Intent intent)
  {
    super.onTaskRemoved (intent);
  }

  /**
   * Passed to every map created here; reports each delete result as DELETED or as an error naming
   * the path. It must be assigned before the instance initializer below runs, which holds because
   * initializers run in source order.
   */
  private AudioCacheMap.DeleteListener deleteListener =
    new AudioCacheMap.DeleteListener()
    {
      public void onDeleteResult (String fromURI, String toPath, boolean deleted)
      {
        if (deleted)
          broadcastDeleted (fromURI, toPath);
        else
          broadcastErrorFor (fromURI,
            getString (R.string.unable_to_delete_file, toPath));
      }
    };

  /**
   * Starts AudioCacheLoader for the name unless that name is already loading; a null or empty name
   * is ignored. A load for a new name replaces loadingFileName, so results for the previous name
   * are then ignored, and a queue entry for the same name is cleared.
   */
  final void loadCache (String fileName)
  {
    if (fileName == null || fileName.length () <= 0)
    {
      return;
    }

    if (fileName.equals (loadingFileName))
    {
      return;
    }

    Intent intent = new Intent (this, AudioCacheLoader.class);

    intent.putExtra (EXTRA_FILENAME, fileName);

    loadingFileName = fileName;
    startService (intent);

    if (fileName.equals (queuedFileName))
    {
      queuedFileName = "";
    }
  }

  final void broadcastSaved (String fileName)
  {
    Intent intent = new Intent ();
    intent.setAction (BROADCAST_SAVED);
    intent.addCategory (Intent.CATEGORY_DEFAULT);

    intent.putExtra (EXTRA_FILENAME, fileName);

    localBroadcastManager.sendBroadcast (intent);
  }

  final void broadcastDownloading (String fromURI, String toPath)
  {
    Intent intent = new Intent ();
    intent.setAction (BROADCAST_DOWNLOADING);
    intent.addCategory (Intent.CATEGORY_DEFAULT);

    intent.putExtra (EXTRA_FROM_URI, fromURI);
    intent.putExtra (EXTRA_TO_PATH, toPath);

    localBroadcastManager.sendBroadcast (intent);
  }

  final void broadcastLoaded (String fileName)
  {
    Intent intent = new Intent ();
    intent.setAction (BROADCAST_LOADED);
    intent.addCategory (Intent.CATEGORY_DEFAULT);

    intent.putExtra (EXTRA_FILENAME, fileName);

    localBroadcastManager.sendBroadcast (intent);
  }

  final void broadcastAlreadyInCache (String fromURI, String toPath)
  {
    Intent intent = new Intent ();
    intent.setAction (BROADCAST_ALREADY_IN_CACHE);
    intent.addCategory (Intent.CATEGORY_DEFAULT);

    intent.putExtra (EXTRA_FROM_URI, fromURI);
    intent.putExtra (EXTRA_TO_PATH, toPath);

    localBroadcastManager.sendBroadcast (intent);
  }

  final void broadcastDeleted (String fromURI, String toPath)
  {
    Intent intent = new Intent ();
    intent.setAction (BROADCAST_DELETED);
    intent.addCategory (Intent.CATEGORY_DEFAULT);

    intent.putExtra (EXTRA_FROM_URI, fromURI);
    intent.putExtra (EXTRA_TO_PATH, toPath);

    localBroadcastManager.sendBroadcast (intent);
  }

  final void broadcastError ()
  {
    Intent intent = new Intent ();
    intent.setAction (BROADCAST_ERROR);
    intent.addCategory (Intent.CATEGORY_DEFAULT);
    intent.putExtra (EXTRA_FILE, "");
    localBroadcastManager.sendBroadcast (intent);
  }

  /**
   * Names the item in EXTRA_FILE and puts the text in EXTRA_ERROR_MESSAGE, unlike broadcastError,
   * which carries no message.
   */
  final void broadcastErrorFor (String fromURI, String error)
  {
    Intent intent = new Intent ();
    intent.setAction (BROADCAST_ERROR);
    intent.addCategory (Intent.CATEGORY_DEFAULT);
    intent.putExtra (EXTRA_ERROR_MESSAGE, error);
    intent.putExtra (EXTRA_FILE, fromURI);
    localBroadcastManager.sendBroadcast (intent);
  }

  final void broadcastCancelled (String fileName)
  {
    Intent intent = new Intent ();
    intent.setAction (BROADCAST_CANCELLED);
    intent.addCategory (Intent.CATEGORY_DEFAULT);
    intent.putExtra (EXTRA_FILENAME, fileName);
    localBroadcastManager.sendBroadcast (intent);
  }

  /**
   * Dispatches on the action; START only brings the service up. SAVE and LOAD fall back to
   * currentFileName when no name is given. Every path returns START_NOT_STICKY, so the system does
   * not restart the service after killing it.
   */
  public int onStartCommand (Intent intent, int flags, int startId)
  {
    String action = intent.getAction ();
    if (action.equals (ACTION_START))
    {
      return Service.START_NOT_STICKY;
    }
    if (action.equals (ACTION_SAVE_CACHE))
    {
      String fileName = intent.getStringExtra (EXTRA_FILENAME);

      if ((fileName == null || fileName.length () == 0) &&
        currentFileName != null && currentFileName.length () > 0)
      {
        fileName = currentFileName;
      }

      boolean onlyIfChanged =
        intent.getBooleanExtra (EXTRA_ONLY_IF_CHANGED, false);

      // Example: with onlyIfChanged true, lastUpdate 5000 and lastSave 6000 give no save; with
      // onlyIfChanged false a save is started regardless.
      if (!onlyIfChanged || hasPendingSave ())
      {
        saveCache (fileName);
      }
    }
    else if (action.equals (ACTION_LOAD_CACHE))
    {
      String fileName = intent.getStringExtra (EXTRA_FILENAME);

      if ((fileName == null || fileName.length () == 0) &&
        currentFileName != null && currentFileName.length () > 0)
      {
        fileName = currentFileName;
      }

      loadCache (fileName);
    }
    else if (action.equals (ACTION_SET_ITEM))
    {
      // nothing to do for this action
    }
    else if (action.equals (ACTION_DOWNLOAD))
    {
      String fromURI = intent.getStringExtra (EXTRA_FROM_URI);

      boolean overwrite = intent.getBooleanExtra (EXTRA_OVERWRITE, false);

      boolean autoplay = intent.getBooleanExtra (EXTRA_AUTOPLAY, false);
      PendingIntent playIntent =
        intent.getParcelableExtra (EXTRA_AUTOPLAY_INTENT);

      download (fromURI, overwrite, autoplay, playIntent);
    }
    else if (action.equals (ACTION_DELETE))
    {
      String fromURI = intent.getStringExtra (EXTRA_FROM_URI);

      delete (fromURI);
    }
    return Service.START_NOT_STICKY;
  }

  /**
   * Built once and reused, so later setContentText or setProgress calls change the same builder;
   * the title, icon and ongoing flag stay fixed.
   */
  private NotificationCompat.Builder notificationBuilder ()
  {
    if (notificationBuilder == null)
    {
      notificationBuilder =
        new NotificationCompat.Builder (getApplicationContext (),
          "audio_cache")
          .setContentTitle (getString (R.string.status_downloading))
          .setCategory (Notification.CATEGORY_SERVICE)
          .setSmallIcon (android.R.drawable.stat_sys_download)
          .setTicker ("")
          .setOnlyAlertOnce (true)
          .setOngoing (true)
          .setShowWhen (false);
    }
    return notificationBuilder;
  }

  /**
   * Returns true when the URI is already pending, already cached with its file present, or a new
   * download was started. Returns false when there is no map, the URI is null or empty, or there
   * is no connection. overwrite only skips the cache check; the downloader always gets overwrite
   * false.
   */
  public boolean download (String fromURI, boolean overwrite,
                    boolean autoplay, PendingIntent autoplayIntent)
  {
    if (isPending (fromURI))
    {
      return true;
    }

    boolean result = false;

    if (cacheMap != null)
    {
      boolean startTask = true;

      if (fromURI != null && fromURI.length () > 0)
      {
        boolean fileExists = false;
        // Trusts the downloaded flag only if the file is still on disk. Example: flag set but file
        // removed gives fileExists false, so the item is downloaded again.
        if (!overwrite)
        {
          if (cacheMap.isDownloaded (fromURI))
          {
            String fullPath = cacheMap.getPath (fromURI);
            File file = new File (fullPath);

            if (file.exists ())
            {
              fileExists = true;
            }
          }
        }

        if (fileExists)
        {
          cacheMap.setStatus (fromURI, CacheItem.Status.READY);

          String fullPath = cacheMap.getPath (fromURI);

          broadcastAlreadyInCache (fromURI, fullPath);

          result = true;
          startTask = false;
        }
      }


      if (startTask && fromURI != null && fromURI.length () > 0)
      {
        if (ConnectivityChecker.isConnected ())
        {
  // Counter and pending set rise together here, once per download, and each DOWNLOADED, CANCELLED
  // or ERROR for the URI lowers them again.
  startForegroundNotification (notificationBuilder ()
    .setContentText ("")
    .build ());
  cacheMap.setStatus (fromURI, CacheItem.Status.QUEUED);
  result = true;

  // Creates the cache directory if it is missing, before the downloader writes into it.
  File directoryFile =
    new File (cacheMap.getDirectory ());
  directoryFile.mkdirs ();

  String extension = cacheMap.getExtension (fromURI);
  cacheMap.setExtension (fromURI, extension);

  Intent intent =
    new Intent (this, FileDownloader.class);

  intent.putExtra (EXTRA_FROM_URI, fromURI);
  intent.putExtra (EXTRA_TO_PATH,
    cacheMap.getPath (fromURI));
  intent.putExtra ("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.extra.ACCEPT_HEADER", "audio/*");
  intent.putExtra (EXTRA_AUTOPLAY, autoplay);
  // Stamps the current cache name so the receiver can route the result back to this map or, if the
  // current name has changed, to AudioCacheUpdater.
  intent.putExtra (
    "com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.extra.AUDIO_CACHE_FILENAME",
  currentFileName);
  intent.putExtra ("com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.extra.TIMESTAMP",
    System.currentTimeMillis ());
  if (autoplayIntent != null)
  {
    intent.putExtra (EXTRA_AUTOPLAY_INTENT,
      autoplayIntent);
  }
  intent.putExtra (EXTRA_OVERWRITE,
    false);

  // Tells the downloader to reject HTML responses; the accept header already asks for audio.
  ArrayList <String> unacceptableMimeTypes =
    new ArrayList<> ();
  unacceptableMimeTypes.add ("text/html");
  intent.putStringArrayListExtra (
    "com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS.extra.UNACCEPTABLE_MIME_TYPES",
    unacceptableMimeTypes);
  startService (intent);

  addPending (fromURI);
        }
      }
    }

    return result;
  }

  public void setDownloaded (String key, boolean downloaded)
  {
    if (cacheMap != null)
    {
      cacheMap.setDownloaded (key, downloaded);
    }
  }

  public void setResumePosition (String key, int position)
  {
    if (cacheMap != null)
    {
      cacheMap.setResumePosition (key, position);
    }
  }

  /**
   * Joins the directory and the name with a slash; with no map the directory is empty, so name x
   * gives /x.
   */
  public String getFilePath (String fileName)
  {
    return getDirectory () + "/" + fileName;
  }

  public String getDirectory ()
  {
    String result = "";

    if (cacheMap != null)
    {
      result = cacheMap.getDirectory ();
    }

    return result;
  }

  public boolean downloadIfNeeded (String fromURI)
  {
    return download (fromURI, false, false, null);
  }

  /**
   * Returns true as soon as the item is flagged downloaded, before the
   * asynchronous delete finishes. Its outcome arrives as BROADCAST_DELETED or BROADCAST_ERROR.
   */
  public boolean delete (String fromURI)
  {
    boolean result = false;

    if (cacheMap != null)
    {
      if (fromURI != null && fromURI.length () > 0)
      {
  // Only items flagged downloaded are touched. A file already gone clears the flag and sets READY
  // at once with no broadcast; an empty path returns true with no change.
  if (cacheMap.isDownloaded (fromURI))
  {
    result = true;
    final String fullPath = cacheMap.getPath (fromURI);
    if (fullPath != null &&
      fullPath.length () > 0)
    {
      File file = new File (fullPath);
      if (file.exists ())
      {
        FileDeleteTask task =
          new FileDeleteTask (new FileDeleteTask.FileDeleteCallback ()
        {
          public void onFinished (boolean deleted)
          {
            if (deleted)
            {
              // Flags are cleared only after the file is really deleted, so a failed delete leaves
              // the item marked downloaded.
              cacheMap.setDownloaded (fromURI, false);
              cacheMap.setStatus (
                fromURI, CacheItem.Status.READY);
              broadcastDeleted (fromURI, fullPath);
            }
            else
            {
              broadcastErrorFor (fromURI,
                getString (R.string.unable_to_delete_file, fullPath));
            }
          }
        });

        task.execute (fullPath);
      }
      else
      {
        cacheMap.setDownloaded (fromURI, false);
        cacheMap.setStatus (
          fromURI, CacheItem.Status.READY);
      }
    }
  }
      }
    }

    return result;
  }

  /**
   * The getters return neutral values when there is no map: an empty item, false or an empty
   * string.
   */
  public CacheItem getItem (String key)
  {
    CacheItem result;

    if (cacheMap != null)
    {
      result = cacheMap.getItem (key);
    }
    else
    {
      result = CacheItem.empty ();
    }

    return result;
  }

  public boolean contains (String key)
  {
    boolean result = false;

    if (cacheMap != null)
    {
      result = cacheMap.contains (key);
    }

    return result;
  }

  public boolean isDownloaded (String key)
  {
    boolean result = false;

    if (cacheMap != null)
    {
      result = cacheMap.isDownloaded (key);
    }

    return result;
  }

  public String getPath (String key)
  {
    String result = "";

    if (cacheMap != null)
    {
      result = cacheMap.getPath (key);
    }

    return result;
  }

  public String getFileName (String key)
  {
    String result = "";

    if (cacheMap != null)
    {
      result = cacheMap.getFileName (key);
    }

    return result;
  }

  /**
   * Adds the key to the pending set, creating it on first use; a key already present is not added
   * twice.
   */
  private void addPending (String fileName)
  {
    if (pendingFiles == null)
    {
      pendingFiles = new android.support.v4.util.ArraySet<> ();
    }

    pendingFiles.add (fileName);
  }

  /**
   * False for a null key or when nothing is pending.
   */
  boolean isPending (String fileName)
  {
    boolean result = false;

    if (pendingFiles != null)
    {
      if (fileName != null)
      {
        result = pendingFiles.contains (fileName);
      }
    }

    return result;
  }

  // the cache changed after it was last saved
  private boolean hasPendingSave ()
  {
    // Example: lastUpdate 2000 and lastSave 1500 give true; after a SAVED at 2500 it gives false
    // until the next status change.
    return lastUpdate > lastSave;
  }

  {
    // Runs before the constructor body and before onCreate; it follows the deleteListener field in
    // source order, so the map gets a non-null delete listener.
    cacheMap = new AudioCacheMap (CACHESIZE, deleteListener);

    // Each status change reported by a map marks it unsaved, broadcasts the new status and then
    // informs statusListener if one is set.
    internalStatusListener = new CacheController.StatusListener ()
    {
      @SuppressWarnings ("unused")
      public void onStatusChanged (String key, CacheItem.Status status)
      {
        lastUpdate = System.currentTimeMillis ();
        broadcastStatus (key, status);
        if (statusListener != null)
        {
          statusListener.onStatusChanged (key, status);
        }
      }
    };
  }

  /**
   * Sends the status as its enum name and the item key in EXTRA_FILE.
   */
  private void broadcastStatus (String fromURI, CacheItem.Status status)
  {
    Intent intent = new Intent ();
    intent.setAction (BROADCAST_STATUS_CHANGE);
    intent.addCategory (Intent.CATEGORY_DEFAULT);
    intent.putExtra (EXTRA_STATUS, status.name ());
    intent.putExtra (EXTRA_FILE, fromURI);
    localBroadcastManager.sendBroadcast (intent);
  }

  static int cacheSize ()
  {
    return CACHESIZE;
  }
}
