/*
 * Foreground service that runs download and upload tasks handed to it by a bound client over a
 * Messenger. onStartCommand stores a URL from the intent and shows a notification that reopens
 * M_QccWriteActivity, and the client can ask for that URL back. Task objects travel in msg.obj, so
 * client and service must share a process.
 */
package net.garrafen.qube.Master;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import net.garrafen.qube.R;
import net.garrafen.qube.network.DownloadTask;
import net.garrafen.qube.network.HttpPostTask;

public class M_QccUploadService extends Service
{
	private String				url;
	private Messenger			replyMessenger	= null;
	private DownloadTask		requestTask;

	/**
	 * Each message sets replyMessenger from replyTo, so replies go to the latest sender. what 1
	 * returns the URL; 2 and 6 start a DownloadTask with the bundle's "url"; 3 and 4 pause or
	 * resume it from a "true" or "false" string; 5 starts an HttpPostTask.
	 */
	private Messenger			messenger		= new Messenger( new Handler( new Handler.Callback()
												{
													@Override
													public boolean handleMessage( Message msg )
													{
														replyMessenger = msg.replyTo;
														switch( msg.what )
														{
															case 1:
																sendUrlToActivity();
																break;

															case 2:
															case 6:
																Bundle bundle;
																requestTask = (DownloadTask) msg.obj;
																bundle = msg.getData();
																requestTask.execute( new String[] { bundle.getString( "url" ) } );
																break;

															case 3:
															case 4:
																// Needs an earlier 2 or 6 message, since requestTask
																// is set only there.
																requestTask.setPaused( Boolean.parseBoolean( (String) msg.obj ) );
																break;

															case 5:
															{
																HttpPostTask tmpUploadTask = (HttpPostTask) msg.obj;
																Bundle bundle1 = msg.getData();
																tmpUploadTask.execute( new String[] { bundle1.getString( "url" ) } );
																break;
															}
														}
														return false;
													}
												} ) );

	/**
	 * Replies with what 1 and the stored URL, which is null if no start command supplied one; send
	 * failures, such as a missing replyTo, are only logged.
	 */
	private void sendUrlToActivity()
	{
		try
		{
			Message msg = Message.obtain( null, 1, url );
			replyMessenger.send( msg );
		}
		catch( Exception e )
		{
			Log.e( "M_QccWriteActivity", "sendMsgToActivity e = " + e.toString() );
		}
	}

	@Override
	public IBinder onBind( Intent intent )
	{
		return messenger.getBinder();
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		// A sticky restart may pass a null intent; url is then left unchanged.
		if( intent != null )
		{
			url = intent.getStringExtra( "url" );
		}

		showUploadNotification();

		return START_STICKY;
	}

	private void showUploadNotification()
	{
		Intent myIntent = new Intent( this, M_QccWriteActivity.class );
		myIntent.addFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );

		// FLAG_CANCEL_CURRENT replaces any earlier pending intent for request 0.
		PendingIntent pendingIntent = PendingIntent.getActivity( this, 0, myIntent, PendingIntent.FLAG_CANCEL_CURRENT );

		String channelId = getString( R.string.default_notification_channel_id );
		Uri defaultSoundUri = RingtoneManager.getDefaultUri( RingtoneManager.TYPE_NOTIFICATION );
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder( this, channelId );

		notificationBuilder.setContentTitle( getString( R.string.app_name ) );
		notificationBuilder.setContentText( "동영상 업로드 중.." );
		notificationBuilder.setSound( defaultSoundUri );
		notificationBuilder.setContentIntent( pendingIntent );
		notificationBuilder.setSmallIcon( R.drawable.ic_launcher );

		NotificationManager notificationManager = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );
		if( notificationManager != null )
		{
			// Channels exist from Android O on, so one is created before the notification is
			// posted.
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
			{
				NotificationChannel channel = new NotificationChannel( channelId, getString( R.string.app_name ), NotificationManager.IMPORTANCE_DEFAULT );
				notificationManager.createNotificationChannel( channel );
			}

			// The same id goes to startForeground and notify, so both post one notification; this
			// happens only when a NotificationManager is available.
			int id = 20000;
			startForeground( id, notificationBuilder.build() );
			notificationManager.notify( id, notificationBuilder.build() );
		}

	}
}
