package com.caldeza.utility;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Process-wide store of the device's media for the gallery and video pickers. VideoLoadTask and
 * ImageLoadTask fill it from MediaStore; the lists are parallel by index, and getFolders groups
 * those indexes by the folder each file is in.
 */
public class VideoListStore {

    /**
     * A folder holding media: its path and the indexes of its videos in getVideoUrls and of its
     * images in getImagePaths.
     */
    public static class VideoFolder {
        private final String path;
        private final ArrayList<Integer> videoIndexes = new ArrayList<>();
        private final ArrayList<Integer> imageIndices = new ArrayList<>();

        VideoFolder(String path) {
            this.path = path;
        }

        /** Path of the folder, e.g. "/storage/emulated/0/DCIM/Camera". */
        public String getPath() {
            return path;
        }

        /** Indexes into getVideoUrls of the videos in this folder, in list order. */
        public ArrayList<Integer> getVideoIndexes() {
            return videoIndexes;
        }

        /** Indexes into getImagePaths of the images in this folder, in list order. */
        public ArrayList<Integer> getImageIndices() {
            return imageIndices;
        }
    }

    private static VideoListStore instance;

    private ArrayList<String> videoUrls = new ArrayList<>();
    private ArrayList<Long> videoDurations = new ArrayList<>();
    private ArrayList<Long> videoSizes = new ArrayList<>();
    private ArrayList<String> imagePaths = new ArrayList<>();
    private ArrayList<VideoFolder> folders = new ArrayList<>();

    public static synchronized VideoListStore getInstance() {
        if (instance == null) {
            instance = new VideoListStore();
        }
        return instance;
    }

    /** Empties every list in place, so lists already handed out read empty too. */
    public void clear() {
        videoUrls.clear();
        videoDurations.clear();
        videoSizes.clear();
        imagePaths.clear();
        folders.clear();
    }

    /** Video file URLs ("file://" + path), newest first. */
    public ArrayList<String> getVideoUrls() {
        return videoUrls;
    }

    public void setVideoUrls(ArrayList<String> videoUrls) {
        this.videoUrls = videoUrls;
    }

    /** Play time of each video in milliseconds, by index of getVideoUrls. */
    public ArrayList<Long> getVideoDurations() {
        return videoDurations;
    }

    public void setVideoDurations(ArrayList<Long> videoDurations) {
        this.videoDurations = videoDurations;
    }

    /** File size of each video in bytes, by index of getVideoUrls. */
    public ArrayList<Long> getVideoSizes() {
        return videoSizes;
    }

    public void setVideoSizes(ArrayList<Long> videoSizes) {
        this.videoSizes = videoSizes;
    }

    /** Image file URLs ("file://" + path), newest first. */
    public ArrayList<String> getImagePaths() {
        return imagePaths;
    }

    public void setImagePaths(ArrayList<String> imagePaths) {
        this.imagePaths = imagePaths;
    }

    /** The folders built by the last buildFolders, in the order their first file appears. */
    public ArrayList<VideoFolder> getFolders() {
        return folders;
    }

    /**
     * Groups the stored videos and images by the folder they are in. Call it after the URL lists
     * are set.
     */
    public void buildFolders() {
        LinkedHashMap<String, VideoFolder> byPath = new LinkedHashMap<>();
        for (int i = 0; i < videoUrls.size(); i++) {
            folderOf(byPath, videoUrls.get(i)).videoIndexes.add(i);
        }
        for (int i = 0; i < imagePaths.size(); i++) {
            folderOf(byPath, imagePaths.get(i)).imageIndices.add(i);
        }
        folders = new ArrayList<>(byPath.values());
    }

    private static VideoFolder folderOf(LinkedHashMap<String, VideoFolder> byPath, String url) {
        String path = url.startsWith("file://") ? url.substring(7) : url;
        path = path.substring(0, Math.max(path.lastIndexOf('/'), 0));
        VideoFolder folder = byPath.get(path);
        if (folder == null) {
            folder = new VideoFolder(path);
            byPath.put(path, folder);
        }
        return folder;
    }
}
