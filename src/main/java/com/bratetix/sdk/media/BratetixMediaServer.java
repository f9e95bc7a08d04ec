/*
 * Wraps a native media server in a Java object: the constructor loads the shared libraries,
 * start() obtains a native handle, and the other instance methods forward to native calls only
 * while that handle is non-zero. stop() releases the handle and sets it back to zero, after which
 * the getters return fixed defaults and the setters do nothing. Native code reports events through
 * postEventFromNative, using the weak reference it received at start, and each event reaches the
 * app as a Message on the supplied Handler.
 */
package com.bratetix.sdk.media;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.bratetix.sdk.media.os.Parcel;
import com.bratetix.sdk.media.util.Log;

import java.lang.ref.WeakReference;

public class BratetixMediaServer {
	private static final String TAG = BratetixMediaServer.class.getSimpleName();
	
	// Media Type
	public static final int MEDIA_TYPE_STREAM = 1;
	public static final int MEDIA_TYPE_DOWNLOAD = 2;	
	
	// Player State
	public static final int STATE_PLAY = 100;
	public static final int STATE_PAUSE = 101;
	public static final int STATE_STOP = 102;	

	private Context mContext;
	private Handler mHandler;
	/**
	 * Native server handle returned by native_serverStart; zero means not started or already
	 * stopped, and each forwarding method checks it before calling native code.
	 */
	private long mMediaServerInstance;
	private int mPort;
    
    public BratetixMediaServer(Context context, Handler handler, int port) {
    	mContext = context;
    	mHandler = handler;
    	mPort = port;

        // System.loadLibrary throws UnsatisfiedLinkError when a library cannot be found, so a
        // missing library makes construction fail rather than a later native call; further
        // instances repeat these loads, which the same class loader ignores.
        System.loadLibrary("stlport_shared");
        System.loadLibrary("json");
        System.loadLibrary("microhttpd");
        System.loadLibrary("UniversalCharDetector");
        System.loadLibrary("crypto");
        System.loadLibrary("ssl");
        System.loadLibrary("curl");
        System.loadLibrary("StorageMgr");
        System.loadLibrary("BratetixMediaServer");
    }

    public boolean start(boolean lanMode) {
    	// Native code gets a WeakReference rather than this object itself; postEventFromNative
    	// dereferences it and drops events once the object has been collected.
    	mMediaServerInstance = native_serverStart(new WeakReference<BratetixMediaServer>(this), lanMode, mPort);

    	return (mMediaServerInstance != 0) ? true : false;
    }

    public void stop() {
    	if(mMediaServerInstance != 0) {
    		native_serverStop(mMediaServerInstance);
    	}
    	
    	// Zeroed even when no server was started, so a second stop() does nothing and later calls
    	// fall back to their defaults.
    	mMediaServerInstance = 0;
    }

    public int invoke(Parcel request, Parcel reply) {
    	if(mMediaServerInstance != 0) {
    		return native_invoke(mMediaServerInstance, request, reply);
    	}
    	// Returned without touching either Parcel when no server is running.
    	return -1010;
    }

    public String getVersion() {
    	return native_getVersion();
    }

    public String getErrorString() {
    	String r = null;
    	if(mMediaServerInstance != 0) {
    		r = native_getErrorString(mMediaServerInstance);
    	}
    	return r;
    }

    public int getPlayAt() {
    	int r = 0;
    	if(mMediaServerInstance != 0) {
    		r = native_getPlayAt(mMediaServerInstance);
    	}
    	return r;
    }

    public void setState(int state) {
    	if(mMediaServerInstance != 0) {
    		native_setPlayStatus(mMediaServerInstance, state);
    	}    	
    }

    public void setCurrentTime(int time) {
    	if(mMediaServerInstance != 0) {
    		native_setCurrentTime(mMediaServerInstance, time);
    	}    	
    }

    public void setSeekedTime(int time) {
    	if(mMediaServerInstance != 0) {
    		native_setSeekedTime(mMediaServerInstance, time);
    	}    	
    }    

    public int loadPlayList(String keyString) {
    	// Stays -1 without any native call when no server is running.
    	int r = -1;
    	if(mMediaServerInstance != 0)
    		r = native_loadPlayList(mMediaServerInstance, keyString);
    	return r;
    }
    
    public void setStorageManager(long handle) {
    	if(mMediaServerInstance != 0) {
    		native_setStorageManager(mMediaServerInstance, mContext, handle);
    	}    	
    }

    public void setMediaInfo(String mediaInfo) {
    	if(mMediaServerInstance != 0) {
    		native_setMediaInfo(mMediaServerInstance, mediaInfo);
    	}    	
    }

	/**
	 * Called from native code with the reference passed to native_serverStart; it returns silently
	 * if the object behind it is gone, otherwise wraps what, arg1, arg2 and obj in a Message so
	 * the event is handled on the Handler's thread, and with a null Handler the event is only
	 * logged.
	 */
	private static void postEventFromNative(Object mediaserver_ref, int what, int arg1, int arg2, Object obj) {
        BratetixMediaServer server = (BratetixMediaServer)((WeakReference)mediaserver_ref).get();
        if(server == null) {
            return;
        }

        Log.d(TAG, String.format("postEventFromNative what %d arg1 %d arg2 %d", what, arg1, arg2));
        
        if(server.mHandler != null) {
            Message m = server.mHandler.obtainMessage(what, arg1, arg2, obj);
            server.mHandler.sendMessage(m);
        }
	}
	
    // native interface
    private native long native_serverStart(Object mediaserver_ref, boolean use_lan, int port);
    private native void native_serverStop(long server);
    private native int native_invoke(long server, Parcel request, Parcel reply);
    private native String native_getVersion();
    private native String native_getErrorString(long server);
    private native int native_getPlayAt(long server);
    private native void native_setPlayStatus(long server, int state);
    private native void native_setCurrentTime(long server, int time);
    private native void native_setSeekedTime(long server, int time);
    private native int native_loadPlayList(long server, String playlistKey);
    private native void native_setStorageManager(long server, Context context, long mgrInstance);
    private native void native_setMediaInfo(long server, String mediaInfo);
}
