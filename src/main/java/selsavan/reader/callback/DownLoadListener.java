package selsavan.reader.callback;

import selsavan.reader.entity.DownLoadAudio;

/**
 * 下载监听器接口
 */
public interface DownLoadListener {
    /**
     * 下载开始调用
     */
    void onStart(DownLoadAudio audio, int total);

    /**
     * 进度回调
     */
    void onProgress(DownLoadAudio audio, int completed);

    /**
     * 取消所有下载任务
     */
    void onCancelAll();

    /**
     * 下载完畢调用
     */
    void onComplete(DownLoadAudio audio);

    /**
     * 下载出错调用
     */
    void onError(DownLoadAudio audio);
}
