/*
 * Immutable snapshot built with all thirteen values in one constructor call and read back through
 * getters, so a new state means a new object. The four control booleans give the player's state
 * and which buttons apply, while empty and alert mark a placeholder or an alert card apart from
 * ordinary track info. Several neighbouring parameters share a type, so swapping, say,
 * titleSubtext1 and titleSubtext2 still compiles and shows the wrong text.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime;

/**
 * What TemplateRuntime.RenderPlayerInfo shows for the playing item (or an alert): its texts, its
 * length and art, and the state of the player's controls. An empty placeholder has only empty
 * values and empty set.
 */
public class LPAVSRenderPlayerInfo extends LPAVSMessage {
    private String audioItemId;
    private String title;
    private String titleSubtext1;
    private String titleSubtext2;
    private String header;
    private long mediaLengthInMilliseconds;
    /**
     * Stored as passed, so it is null when the caller supplies no image.
     */
    private LPAVSImage art;
    private boolean playing;
    private boolean playPauseEnabled;
    private boolean nextEnabled;
    private boolean previousEnabled;
    /**
     * empty and alert are independent flags, and nothing here stops both from being true.
     */
    private boolean empty;
    private boolean alert;

    public LPAVSRenderPlayerInfo(String audioItemId, String title, String titleSubtext1, String titleSubtext2,
                                 String header, long mediaLengthInMilliseconds, LPAVSImage art, boolean playing,
                                 boolean playPauseEnabled, boolean nextEnabled, boolean previousEnabled,
                                 boolean empty, boolean alert) {
        this.audioItemId = audioItemId;
        this.title = title;
        this.titleSubtext1 = titleSubtext1;
        this.titleSubtext2 = titleSubtext2;
        this.header = header;
        this.mediaLengthInMilliseconds = mediaLengthInMilliseconds;
        this.art = art;
        this.playing = playing;
        this.playPauseEnabled = playPauseEnabled;
        this.nextEnabled = nextEnabled;
        this.previousEnabled = previousEnabled;
        this.empty = empty;
        this.alert = alert;
    }

    public String getAudioItemId() {
        return audioItemId;
    }

    public String getTitle() {
        return title;
    }

    public String getTitleSubtext1() {
        return titleSubtext1;
    }

    public String getTitleSubtext2() {
        return titleSubtext2;
    }

    public String getHeader() {
        return header;
    }

    public long getMediaLengthInMilliseconds() {
        return mediaLengthInMilliseconds;
    }

    public LPAVSImage getArt() {
        return art;
    }

    public boolean isPlaying() {
        return playing;
    }

    public boolean isPlayPauseEnabled() {
        return playPauseEnabled;
    }

    public boolean isNextEnabled() {
        return nextEnabled;
    }

    public boolean isPreviousEnabled() {
        return previousEnabled;
    }

    public boolean isEmpty() {
        return empty;
    }

    public boolean isAlert() {
        return alert;
    }
}
