/*
 * Runs two parts of the media SDK under Robolectric. The first test drives the local media server
 * through start and stop and checks its playback state. The second builds the media store's
 * directory tree of file keys, saves it to JSON, loads it back and checks it.
 */
package com.bratetix.sdk.media;

import android.os.Handler;
import android.os.Looper;

import com.bratetix.sdk.media.content.FileManager;
import com.bratetix.sdk.media.os.Parcel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The media SDK: the local media server on its native libraries (all its tests here: one class loader) and the media store's tree. */
@RunWith(RobolectricTestRunner.class)
public class MediaServerTest {

    // K1
    @Test
    public void k1TheMediaServerKeepsThePlayerStateWhileRunning() {
        // loadPlayList and invoke return the same failure codes before start and after stop, so
        // the server takes these calls only while it is running.
        BratetixMediaServer server = new BratetixMediaServer(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()), 8090);
        assertEquals(-1, server.loadPlayList("lecture-1"));
        assertEquals(-1010, server.invoke(new Parcel(), new Parcel()));
        assertTrue(server.start(false));
        server.setState(BratetixMediaServer.STATE_PLAY);
        server.setCurrentTime(12000);
        assertEquals(12000, server.getPlayAt());
        // A seek time replaces the current time as the play position, so 12000 becomes 30000.
        server.setSeekedTime(30000);
        assertEquals(30000, server.getPlayAt());
        assertEquals(0, server.loadPlayList("lecture-1"));
        server.stop();
        // A second stop must not throw, and stopping resets the play position to 0.
        server.stop();
        assertEquals(0, server.getPlayAt());
        assertNull(server.getErrorString());
        assertEquals(-1, server.loadPlayList("lecture-1"));
        assertEquals(-1010, server.invoke(new Parcel(), new Parcel()));
    }

    // K2
    @Test
    public void k2TheMediaStoreTreeRoundTripsThroughJson() throws Exception {
        FileManager root = new FileManager(FileManager.DIRECTORY);
        FileManager math = root.addDirectory("Math");
        math.addFile(0, "k1");
        math.addFile(1, "K2");
        // Directory names are matched without regard to case, so "MATH" returns the existing Math
        // directory instead of adding a new one.
        assertSame(math, root.addDirectory("MATH"));
        root.addDirectory("Eng").addDirectory("Grammar").addFile(0, "k3");
        assertEquals(3, root.addFile(0, "k4"));
        JSONObject json = new JSONObject();
        FileManager.save(json, root);

        FileManager copy = new FileManager(FileManager.DIRECTORY);
        copy.load(json.toString(), 0);
        Vector<String> keys = new Vector<>();
        copy.findAllFile(keys);
        // The keys come back in the order Math files, then the nested Grammar file, then the
        // root's own file, and each key keeps its case.
        assertEquals(Arrays.asList("k1", "K2", "k3", "k4"), keys);
        assertEquals(1, FileManager.findDirectory(copy, "eng").getFileList().size());
        assertEquals(1, copy.getFileCount("k2"));
        // Key lookups ignore case. removeFiles gets the same first argument that addFile was given
        // for that key.
        copy.removeFiles(1, "k2");
        copy.removeFiles(0, "K3");
        assertEquals(0, copy.getFileCount("k2") + copy.getFileCount("k3"));
        assertTrue(copy.existDirectory("eng"));

        // A second load replaces the whole tree. The only file left takes the load's second
        // argument, 2, as its disk index.
        copy.load("{\"files\":[{\"key\":\"k5\"}]}", 2);
        assertEquals(2, copy.getFileList().get(0).getDiskIndex());
        assertFalse(copy.existDirectory("Math"));
    }
}
