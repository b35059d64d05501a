package selsavan.reader.callback;

import selsavan.reader.entity.AudioProgress;

/**
 * 音频加载进度回调
 */
public interface ProgressListener {
    /**
     * 加载进度回调
     *
     * @param progress 音频进度对象
     * @param percent  加载百分比
     */
    void onProgress(AudioProgress progress, int percent);
}
