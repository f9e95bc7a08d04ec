/*
 * Holds a tree of nodes, each either a named DIRECTORY with child nodes or a FILE identified by a
 * disk index and key. load() rebuilds this node's children from JSON shaped as
 * {"dirs":[{"name":...,"dirs":[...],"files":[...]}],"files":[{"disc":n,"key":...}]}, and save()
 * writes the same shape, so the two round-trip as testDirectoryManage shows. The add, find, count,
 * remove and merge methods walk the mFiles vectors directly and compare directory names and file
 * keys without regard to case.
 */
package com.bratetix.sdk.media.content;

import com.bratetix.sdk.media.util.Log;

import java.util.Iterator;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileManager {
	private static final String TAG = FileManager.class.getSimpleName();

	public static final int DIRECTORY = 1;
	public static final int FILE = 2;	
	
	private int mType;
	private String mName;		///< if dir, exist
	private int mDiskIndex;	///< if file, exist
	private String mKey;		///< if file, exist
	
	/**
	 * Children of a directory node; for a file node it stays empty.
	 */
	private Vector<FileManager> mFiles;

	public FileManager(int type) {
		mType = type;
		mFiles = new Vector<FileManager>();
	}
	
	/**
	 * Builds one DIRECTORY node per "dirs" entry, appends it to parent before filling it, then
	 * recurses through that entry's own "dirs" and "files"; a missing "name" throws JSONException.
	 */
	private void loadDirectories(JSONObject jsonObj, Vector<FileManager> parent) throws JSONException {
		JSONArray jsonArray = jsonObj.getJSONArray("dirs");
		int count = jsonArray.length();
		for(int i=0; i<count; i++) {
			FileManager fm = new FileManager(DIRECTORY);
			fm.setName(jsonArray.getJSONObject(i).getString("name"));

			parent.add(fm);
			
			if(jsonArray.getJSONObject(i).has("dirs")) {
				loadDirectories(jsonArray.getJSONObject(i), fm.mFiles);
			}

			if(jsonArray.getJSONObject(i).has("files")) {
				loadFiles(jsonArray.getJSONObject(i), fm.mFiles);
			}			
		}
	}
	
	private void loadFiles(JSONObject jsonObj, Vector<FileManager> parent) throws JSONException {
		JSONArray jsonArray = jsonObj.getJSONArray("files");
		
		int count = jsonArray.length();
		for(int i=0; i<count; i++) {
			FileManager fm = new FileManager(FILE);
			// Entries without "disc" take mDiskIndex of the node on which load() was called,
			// because this recursion always runs on that node; for example load(json, 3) gives
			// such files disk index 3.
			fm.mDiskIndex = jsonArray.getJSONObject(i).optInt("disc", mDiskIndex);
			fm.mKey = jsonArray.getJSONObject(i).getString("key");

			parent.add(fm);
		}		
	}
	
	/**
	 * Existing children are discarded first, so a JSONException partway through leaves only the
	 * nodes read before the failure.
	 */
	public void load(String json, int diskIndex) throws JSONException {
		mFiles.clear();
		mDiskIndex = diskIndex;
		
		JSONObject jsonStream = new JSONObject(json);
		
		boolean bDir = jsonStream.has("dirs");
		if(bDir) {
			loadDirectories(jsonStream, this.mFiles);
		}
		
		boolean bFile = jsonStream.has("files");
		if(bFile) {
			loadFiles(jsonStream, this.mFiles);
		}
	}
	
	private void printStructure(Vector<FileManager> parent, int level) {
		for(FileManager fm : parent) {
			String s  = "";
			
			// Four spaces per level, so a node at level 2 is logged after eight spaces.
			for(int i=0; i<level; i++) {
				s += "    ";
			}
			
			if(fm.mType == DIRECTORY) {
				s += "Dir Name:" + fm.mName;

				Log.d(TAG, s);
				
				printStructure(fm.mFiles, level+1);
			} else if (fm.mType == FILE) {
				s += "File DiskIndex:" + fm.mDiskIndex + " Key:" + fm.mKey;
				Log.d(TAG, s);
			}
		}
	}
	
	public void dump() {
		if(mType == FILE) {
			Log.d(TAG, "File Key:" + this.mKey);
		} else {
			printStructure(mFiles, 0);
		}
	}
	
	
	public int getType() {
		return mType;
	}
	
	public String getName() {
		return mName;
	}
	
	public void setName(String name) {
		if(this.mType == DIRECTORY) {
			this.mName = name;
		}
	}
	
	public String getKey() {
		return mKey;
	}
	
	public int getDiskIndex() {
		return mDiskIndex;
	}
	
	/**
	 * Returns the live vector, so changes made through it alter this tree.
	 */
	public Vector<FileManager> getFileList() {
		return mFiles;
	}
	
	/**
	 * Returns the existing child directory whose name matches ignoring case instead of adding a
	 * duplicate; only direct children are checked.
	 */
	public FileManager addDirectory(String dirName) {
		for(FileManager fm : mFiles) {
			if(fm.mType == DIRECTORY && fm.mName.equalsIgnoreCase(dirName)) {
				return fm;
			}
		}

		FileManager newDir = new FileManager(DIRECTORY);
		newDir.setName(dirName);

		mFiles.add(newDir);
		
		return newDir;
	}
	
	public boolean existDirectory(String dirName) {
		for(FileManager fm : mFiles) {
			if(fm.mType == DIRECTORY && fm.mName.equalsIgnoreCase(dirName)) {
				return true;
			}
		}
		return false;
	}
	
	public int addFile(int disk, String key) {
		FileManager newfile = new FileManager(FILE);
		newfile.mDiskIndex = disk;
		newfile.mKey = key;
		
		mFiles.add(newfile);
		
		// The count includes directories, so adding a file to a node with two subdirectories and
		// no files returns 3.
		return mFiles.size();
	}
	
	public void findAllFile(Vector<String> keyList) {
		for(FileManager fm : mFiles) {
			if(fm.mType == DIRECTORY) {
				fm.findAllFile(keyList);
			} else if (fm.mType == FILE) { 
				keyList.add(fm.mKey);
			}
		}
	}
	
	/**
	 * Only the directories in fileList are searched recursively; keys are appended in traversal
	 * order, once per occurrence.
	 */
	public void findAllFile(Vector<FileManager> fileList, Vector<String> keyList) {
		for(FileManager fm : fileList) {
			if(fm.mType == DIRECTORY) {
				fm.findAllFile(keyList);
			} else if (fm.mType == FILE) {
				keyList.add(fm.mKey);
			}			
		}
	}
	
	/**
	 * Removes matching files at every depth, comparing the disk index exactly and the key ignoring
	 * case; directories stay even when left empty.
	 */
	public void removeFiles(int disk, String key) {
		Iterator<FileManager> itr = mFiles.iterator();
		while(itr.hasNext()) {
			FileManager fm = itr.next();
			if(fm.mType == DIRECTORY) {
				fm.removeFiles(disk, key);
			} else if (fm.mType == FILE) {
				if(fm.mDiskIndex == disk && fm.mKey.equalsIgnoreCase(key)) {
					itr.remove();
				}
			}
		}
	}	
	
	/**
	 * Removes by equals(), which this class does not override, so only the very objects in
	 * fileList leave this node's direct children.
	 */
	public void removeFiles(Vector<FileManager> fileList) {
		for(FileManager fm : fileList) {
			mFiles.remove(fm);
		}
	}
	
	/**
	 * Depth-first search by identity through nested directories; file nodes are never matched.
	 */
	public boolean isChildDirectory(FileManager do1) {
		for(FileManager fm : mFiles) {
			if(fm.mType == DIRECTORY) {
				if(fm == do1) {
					return true;
				} else if(fm.isChildDirectory(do1)) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Searches only the direct children of start, logging each directory name it compares, and
	 * returns null when none matches.
	 */
	public static FileManager findDirectory(FileManager start, String name) {
		for(FileManager fm : start.mFiles) {
			if(fm.mType == DIRECTORY) {
				Log.d(TAG, String.format("findDirectory name:%s name:%s", fm.mName, name));
			}

			if(fm.mType == DIRECTORY && fm.mName.equalsIgnoreCase(name)) {
				return fm;
			}
		}
		
		return null;		
	}
	
	/**
	 * Counts matching keys at every depth regardless of disk index.
	 */
	public int getFileCount(String key) {
		int count = 0;
		
		for(FileManager fm : this.mFiles) {
			if(fm.mType == DIRECTORY) {
				count += fm.getFileCount(key);
			} else if (fm.mType == FILE) {
				if(fm.mKey.equalsIgnoreCase(key)) {
					Log.d(TAG, String.format("Same Content '%s'", key));
					count++;
				}
			}			
		}
		
		return count;
	}
	
	/**
	 * Copies src into dst recursively: each source directory is merged into the same-named
	 * directory of dst, created through addDirectory when missing, and each source file is added
	 * unless dst already holds a file with the same disk index and a key equal ignoring case. dst
	 * only receives new nodes and src is only read, so the two trees share no nodes.
	 */
	public static void merge(FileManager src, FileManager dst) {
		for(FileManager fm : src.getFileList()) {
			if(fm.getType() == FileManager.DIRECTORY) {
				int indexOf = -1;
				for(int i=0; i<dst.getFileList().size(); i++) {
					if(dst.getFileList().get(i).getType() != FileManager.DIRECTORY) {
						continue;
					}
					
					if(fm.getName().equalsIgnoreCase(dst.getFileList().get(i).getName())) {
						indexOf = i;
						break;
					}
				}
				
				if(indexOf != -1) {
					merge(fm, dst.getFileList().get(indexOf));
				} else {
					merge(fm, dst.addDirectory(fm.getName()));
				}
			} else {
				int indexOf = -1;
				for(int i=0; i<dst.getFileList().size(); i++) {
					if(dst.getFileList().get(i).getType() != FileManager.FILE) {
						continue;
					}
					
					if(fm.getDiskIndex() == dst.getFileList().get(i).getDiskIndex() &&
							fm.getKey().equalsIgnoreCase(dst.getFileList().get(i).getKey())) {
						indexOf = i;
						break;
					}
				}
				
				if(indexOf == -1) {
					dst.addFile(fm.getDiskIndex(), fm.getKey());
				}
			}
		}		
	}
	
	public static void testDirectoryManage() {
		FileManager fm = new FileManager(FileManager.DIRECTORY);

		FileManager mega = fm.addDirectory("Mega");
		mega.addFile(0, "1");
		mega.addFile(0, "2");
		mega.addFile(0, "3");
		FileManager class1 = fm.addDirectory("ST&Com");
		FileManager sub1 = class1.addDirectory("Math");
		sub1.addFile(0, "4");
		FileManager sub2 = class1.addDirectory("Eng");
		sub2.addFile(0, "5");
		sub2.addFile(0, "6");
		FileManager sub3 = fm.addDirectory("Soo1chi");
		sub3.addFile(0, "7");
		
		fm.addFile(0, "8");
		fm.addFile(0, "9");
		
		JSONObject jsonFile = new JSONObject();
		try {
			save(jsonFile, fm);
			Log.d(TAG, ">>>>>>>>>> 1 >>>>>>>>>>");
			fm.dump();
			Log.d(TAG, "<<<<<<<<<< 1 <<<<<<<<<<");
			String finalStr  = jsonFile.toString();
			Log.d(TAG, "jsonString '" + finalStr + "'");
			
			FileManager fm1 = new FileManager(FileManager.DIRECTORY);
			
			fm1.load(finalStr, 0);
			
			Log.d(TAG, ">>>>>>>>>> 2 >>>>>>>>>>");
			fm1.dump();
			Log.d(TAG, "<<<<<<<<<< 2 <<<<<<<<<<");			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The "dirs" and "files" arrays are created only when the first child of that kind is met, so
	 * an empty directory is written with just its name; a null jsonObj writes nothing.
	 */
	public static void save(JSONObject jsonObj, FileManager parent) {
		if(jsonObj == null) {
			return;
		}

		for(FileManager fm : parent.mFiles) {
			if(fm.mType == DIRECTORY) {
				JSONArray dirArray;
				try {
					// getJSONArray throws when the key is absent, which is how a missing array is
					// detected here.
					dirArray = jsonObj.getJSONArray("dirs");
				} catch (JSONException e1) {
					try {
						dirArray = new JSONArray();
						jsonObj.put("dirs", dirArray);
					} catch (JSONException e) {
						throw sneakyThrow(e);
					}
				}
				
				try {
					JSONObject dirObj = new JSONObject();
					dirObj.put("name", fm.mName);
					
					dirArray.put(dirObj);
					
					save(dirObj, fm);
						
				} catch (JSONException e) {
					throw sneakyThrow(e);
				}
			} else if (fm.mType == FILE) {
				JSONArray fileArray;
				try {
					fileArray = jsonObj.getJSONArray("files");
				} catch (JSONException e1) {
					try {
						fileArray = new JSONArray();
						jsonObj.put("files", fileArray);
					} catch (JSONException e) {
						throw sneakyThrow(e);
					}
				}
				
				try {
					JSONObject fileObj = new JSONObject();
					fileObj.put("disc", fm.mDiskIndex);
					fileObj.put("key", fm.mKey);
					
					fileArray.put(fileObj);
						
				} catch (JSONException e) {
					throw sneakyThrow(e);
				}
			}			
		}		
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is unchecked and erased, so the original checked exception propagates as is;
		// the RuntimeException return type lets callers write throw sneakyThrow(e).
		throw (T) thrown;
	}
}
