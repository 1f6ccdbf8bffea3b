package model;

/**
 * One activity's visit as the analytics agent records it: the screen's simple name, when it was
 * first shown, when it was last left, and how often it came back.
 */
public class SessionInfo {
    public String name;
    public long startTime;
    public long endTime;
    public int resumeCount;
}
