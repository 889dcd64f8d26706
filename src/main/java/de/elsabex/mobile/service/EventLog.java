package de.elsabex.mobile.service;

import android.content.Context;

import de.elsabex.mobile.data.LogEvent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Date;

/**
 * This class provides easy access to ElsaBex's log of events. Log events can
 * be stored and retrieved by calling the static methods.
 * <p>
 * Log events store a date/time,
 * a name, a detailed summary and an image resource for visualization.<br>
 * <br>
 * Log events are stored in a file called "eventlog.bin" in ElsaBex's internal storage.
 */
public final class EventLog {

    /**
     * The file is private to the app and holds one serialized ArrayList of LogEvent, newest entry
     * first.
     */
    private static String LOG_FILE = "eventlog.bin";

    /**
     * Create a new log entry with the current date and time.
     *
     * @param name     the localized name of the log event
     * @param details  a detailed, localized summary from the event
     * @param icon     the image resource id of a log event icon for display purposes
     */
    public static void log(String name, String details, int icon) {
        // The running service instance supplies the storage context, so this overload can be
        // called without a Context.
        Context c = ElsaBexService.getInstance();
        ArrayList<LogEvent> list = readEvents(c);
        // Index 0 keeps the list newest-first. Each call reads and rewrites the whole file.
        list.add(0, new LogEvent(new Date(), name, details, icon));
        storeEvents(c, list);
    }

    /**
     * Create a new log entry with the current date and time, using the given context
     * to access the storage.
     *
     * @param c        a context to access the storage
     * @param name     the localized name of the log event
     * @param details  a detailed, localized summary from the event
     * @param icon     the image resource id of a log event icon for display purposes
     */
    public static void log(Context c, String name, String details, int icon) {
        // Same read, prepend and rewrite as log(String, String, int), using the caller's context.
        ArrayList<LogEvent> list = readEvents(c);
        list.add(0, new LogEvent(new Date(), name, details, icon));
        storeEvents(c, list);
    }

    /**
     * Clear all log events.
     */
    public static void clear() {
        Context c = ElsaBexService.getInstance();
        // Writing an empty list replaces the file rather than deleting it, so later reads still
        // find a valid list.
        storeEvents(c, new ArrayList<LogEvent>());
    }

    /** Store an list of log events in ElsaBex's internal storage */
    public static void storeEvents(Context c, ArrayList<LogEvent> list) {
        OutputStream fos = null;
        ObjectOutputStream out = null;
        try {
            // openFileOutput with MODE_PRIVATE truncates, so the file always holds only the list
            // passed here.
            fos = c.openFileOutput(LOG_FILE, Context.MODE_PRIVATE);
            out = new ObjectOutputStream(fos);
            out.writeObject(list);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // The object stream is closed first so its buffered bytes reach fos before fos is
                // closed.
                if (out != null)
                    out.close();
                if (fos != null)
                    fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** Read a list of log events from ElsaBex's internal storage */
    public static ArrayList<LogEvent> readEvents(Context c) {
        InputStream fis = null;
        // Stays null if anything fails: a missing file on first use, corrupt data, or a class
        // mismatch.
        ArrayList<LogEvent> list = null;
        ObjectInputStream in = null;
        try {
            fis = c.openFileInput(LOG_FILE);
            in = new ObjectInputStream(fis);
            list = (ArrayList<LogEvent>) in.readObject();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null)
                    in.close();
                if (fis != null)
                    fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Callers never get null. Any read failure yields an empty, writable list.
        if (list == null)
            list = new ArrayList<LogEvent>();

        return list;
    }

}
