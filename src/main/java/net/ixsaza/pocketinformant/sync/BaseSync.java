package net.ixsaza.pocketinformant.sync;

/**
 * Sync setting constants. Merge modes start at MERGE_FIRST, which equals MERGE_PI_TO_SERVER.
 */
public class BaseSync {        
    public static final int PRIORITY_SERVER = 0;
    public static final int PRIORITY_PI = 1;

    public static final int MERGE_FIRST = 100;

    public static final int MERGE_PI_TO_SERVER =  100; // always sync from pi to server
    public static final int MERGE_SERVER_TO_PI  = 101; // always sync from server to pi
    public static final int MERGE_MERGE = 102;            // merge old->older, new->newer
}
