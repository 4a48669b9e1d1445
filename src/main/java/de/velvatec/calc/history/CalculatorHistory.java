/*
 * Keeps one process-wide list of calculator history entries, newest first and capped at 50, and
 * stores it as a serialized list in a file in the app's cache directory. getInstance builds the
 * instance on its first call and loads that file if it exists. destroy writes the entries back and
 * drops the instance, so the next getInstance reads them from disk again. The Context is kept in a
 * static field at construction and destroy needs it, so destroy does nothing useful before
 * getInstance has run.
 */
package de.velvatec.calc.history;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class CalculatorHistory implements Serializable {

	private static final long serialVersionUID = 1928321677324305693L;

	private static final int MAX_ENTRIES = 50;
	private static final String HISTORY_TAG = "CalculatorHistory";
	private static final String HISTORY_FILE_NAME = "history";
	private static Context context;
	
	private List<CalculatorHistoryEntry> entries;
	private static CalculatorHistory theInstance;
	
	/**
	 * A missing or unreadable file leaves the list empty, because entries is only replaced when
	 * readObject succeeds; read errors are only logged.
	 */
	private CalculatorHistory(Context ctx) {
		entries = new LinkedList<CalculatorHistoryEntry>();
		
		context = ctx;
		
        File cacheDir = context.getCacheDir();
		File historyFile = new File(cacheDir, HISTORY_FILE_NAME);
		
		if (historyFile.exists()) { 
			try {
				FileInputStream in = new FileInputStream(historyFile);
	    		ObjectInputStream objIn = new ObjectInputStream(in);
	    		
	    		entries = (List<CalculatorHistoryEntry>) objIn.readObject();
	    		objIn.close();
			} catch (FileNotFoundException e) {
	            Log.e(HISTORY_TAG, e.toString());
			} catch (IOException e) {
	            Log.e(HISTORY_TAG, e.toString());
			} catch (ClassNotFoundException e) {
	            Log.e(HISTORY_TAG, e.toString());
			}
			
		}
	}
	
	public static CalculatorHistory getInstance(Context ctx) {
		// Not synchronized; the Context from the first call is kept, and the ctx argument of later
		// calls is ignored.
		if (theInstance == null) theInstance = new CalculatorHistory(ctx);
		return theInstance;
	}
	
	public static void destroy() {
		if (theInstance != null) {
			File cacheDir = context.getCacheDir();
			File historyFile = new File(cacheDir, HISTORY_FILE_NAME);
			try {
				FileOutputStream out = new FileOutputStream(historyFile);
	    		ObjectOutputStream objOut = new ObjectOutputStream(out);
	    		
	    		objOut.writeObject(theInstance.entries);
	    		objOut.close();
			} catch (FileNotFoundException e) {
	            Log.e(HISTORY_TAG, e.toString());
			} catch (IOException e) {
	            Log.e(HISTORY_TAG, e.toString());
			}
		}
		// Cleared whether or not the write succeeded, so the next getInstance builds a new
		// instance from whatever is in the file.
		theInstance = null;
	}
	
	public void add(CalculatorHistoryEntry entry) {
		// At 50 entries the oldest entry, the last one, is removed before the new one is put in
		// front, so the size goes 50, 49, 50.
		if (entries.size() == MAX_ENTRIES) entries.remove(MAX_ENTRIES-1);
		entries.add(0, entry);
	}
	
	public void clear() {
		entries.clear();
	}
	
	
	public int getCount() {
		return entries.size();
	}
	
	public CalculatorHistoryEntry get(int pos) {
		return entries.get(pos);
	}
	
}
