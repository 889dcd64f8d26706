package de.elsabex.mobile.data;

import java.io.Serializable;
import java.util.Date;

/**
 * Entity to print a single event into the log.
 *
 * It provides a time stamp, a description and optional details on the event.
 */
public class LogEvent implements Serializable{
    /**
     * Fixed at 1, so serialized events stay readable only while field changes remain compatible.
     */
    private static final long serialVersionUID = 1L;

    /** Time stamp */
    public Date mTime;

    /** Description of the event */
    public String mDescription;
    
    /** Additional information on the event*/
    public String mDetail;
    
    /** Image resource file identifier*/
    public int mImageResourceId;

    /**
     * Constructor
     *
     * @param time time stamp of the event
     * @param description description of the event
     * @param detail additional event details
     * @param imageResourceId image resource identifier
     */
    public LogEvent(Date time, String description, String detail, int imageResourceId){
         // Values are stored exactly as given, with no null or range checks.
         mTime = time;
         mDescription = description;
         mDetail = detail;
         mImageResourceId = imageResourceId;

    }

}
