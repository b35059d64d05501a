/*
 * Implements every DownLoadListener callback with an empty body, so a caller can extend it and
 * override only the events it needs.
 */
package selsavan.reader.callback;

import selsavan.reader.entity.DownLoadAudio;

public class EmptyDownLoadListener implements DownLoadListener {

	@Override
	public void onStart(DownLoadAudio audio, int total) {

	}

	@Override
	public void onProgress(DownLoadAudio audio, int completed) {

	}

	@Override
	public void onCancelAll() {

	}

	@Override
	public void onComplete(DownLoadAudio audio) {

	}

	@Override
	public void onError(DownLoadAudio audio) {

	}

}
