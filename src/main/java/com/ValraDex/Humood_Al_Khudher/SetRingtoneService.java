/*
 * Reads the item, asset folder and sound type from the intent extras, then copy() writes the track
 * into the public folder for that type before a media-store row is inserted for the copy and set
 * as the default. Any IOException or RuntimeException from either step is caught, so one reply
 * broadcast follows every intent.
 */
package com.ValraDex.Humood_Al_Khudher;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (an asset under its folder, a local file or a remote url) to the shared ringtone,
 * notification or alarm folder, adds it to the media store and makes it the default sound of
 * that type. Answers with RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService
{
	/**
	 * Extra keys and reply actions are this prefix plus a name, so senders and listeners must use
	 * the same strings.
	 */
	private static final String PREFIX = "com.ValraDex.Humood_Al_Khudher.SetRingtoneService.";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// A missing type extra falls back to ringtone.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		boolean done = false;
		try
		{
			File target = copy(item, folder, type);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
			// When insert returns null, done stays false and ERROR is sent without touching the
			// default.
			if(uri != null)
			{
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				done = true;
			}
		}
		catch(IOException e)
		{
			done = false;
		}
		catch(RuntimeException e)
		{
			done = false;
		}
		Intent reply = new Intent(PREFIX + (done ? "RINGTONE_SET" : "ERROR"));
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	private File copy(AudioItem item, String folder, int type) throws IOException
	{
		// Any type other than alarm or notification, including the ringtone default, goes to the
		// ringtones folder.
		String dirName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
			: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
		File dir = Environment.getExternalStoragePublicDirectory(dirName);
		if(!dir.isDirectory() && !dir.mkdirs())
			throw new IOException("cannot create " + dir);
		// Keeps the text after the last slash: "a/b/song.mp3" gives "song.mp3", while a uri ending
		// in "/" gives "", which becomes "track". An existing file of that name is overwritten.
		String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
		File target = new File(dir, name.length() == 0 ? "track" : name);
		InputStream in;
		// An asset path gets the folder prefixed only when folder is non-empty.
		if(item.isAsset())
			in = getAssets().open(folder != null && folder.length() != 0 ? folder + "/" + item.uri : item.uri);
		else if(item.isLocalFile())
			in = new FileInputStream(Uri.parse(item.uri).getPath());
		else
			in = new URL(item.uri).openStream();
		// The nested finally blocks close out before in, and still close in when opening out
		// throws.
		try
		{
			OutputStream out = new FileOutputStream(target);
			try
			{
				byte[] buffer = new byte[8192];
				for(int n; (n = in.read(buffer)) != -1; )
					out.write(buffer, 0, n);
			}
			finally
			{
				out.close();
			}
		}
		finally
		{
			in.close();
		}
		return target;
	}
}
