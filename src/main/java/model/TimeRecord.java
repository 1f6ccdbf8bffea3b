package model;

/**
 * A launch record: the first and last time of a run and how many times it was counted.
 */
public class TimeRecord implements Cloneable {
    public long firstTime;
    public long lastTime;
    public int count;

    public TimeRecord copy() throws CloneNotSupportedException {
        return (TimeRecord) clone();
    }
}
