/*
 * Mutable progress record for one audio item. Callers read and write its public fields directly.
 * Each constructor fills only its own subset of fields, so every other field keeps its default of
 * 0 or null.
 */
package selsavan.reader.entity;

/**
 * 音频播放进度
 */
public class AudioProgress {
    public int index;
    public String name;
    public long position;
    public long size;
    public long duration;
    public int status;
    public String url;  // 路径

    public AudioProgress() {
    }

    public AudioProgress(String name, long position) {
        this.name = name;
        this.position = position;
    }

    public AudioProgress(int index, String name, long position, String url) {
        this.index = index;
        this.name = name;
        this.position = position;
        this.url = url;
    }

    /**
     * duration must hold decimal digits with an optional sign, or Long.parseLong throws
     * NumberFormatException; for example "90000" gives 90000.
     */
    public AudioProgress(String duration, int status, String name) {
        this.duration = Long.parseLong(duration);
        this.status = status;
        this.name = name;
    }

    public AudioProgress(String name, long position, long size) {
        this.name = name;
        this.position = position;
        this.size = size;
    }

    public AudioProgress(String name, String url) {
        this.name = name;
        this.url = url;
    }

    /**
     * Clamps negative values to zero, so a duration of -1 reads as 0 and hasDuration then reports
     * false.
     */
    public long getDuration() {
        return duration > 0 ? duration : 0;
    }

    public boolean hasDuration() {
        return getDuration() > 0;
    }
}
