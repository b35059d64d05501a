/*
 * Declares the player's event callbacks; onProgress carries a play state, onBuffer a position and
 * duration, onSeek a percent and onTrackChanged the new chapter.
 */
package selsavan.reader.callback;

import selsavan.reader.entity.ChapterInfo;

/**
 * 播放器回调
 */
public interface PlayerListener {
    void onStart();

    void onProgress(int playState);

    void onBuffer(int position, int duration);

    void onTrackChanged(ChapterInfo current);

    void onPause();

    void onSeek(int percent);

    void onStop();

    void onIndexChanged(int index);

    void onComplete();

    void onPrepared();

    void onRelease();
}
