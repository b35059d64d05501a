/*
 * Implements all eleven PlayerListener callbacks with empty bodies, so a caller can extend it and
 * override just the events it needs while the rest do nothing.
 */
package selsavan.reader.callback;

import selsavan.reader.entity.ChapterInfo;

public class EmptyPlayerListener implements PlayerListener {
	@Override
	public void onBuffer(int position, int duration) {

	}

	@Override
	public void onPause() {

	}

	@Override
	public void onTrackChanged(ChapterInfo current) {

	}

	@Override
	public void onProgress(int playState) {

	}

	@Override
	public void onStop() {

	}

	@Override
	public void onComplete() {

	}

	@Override
	public void onPrepared() {

	}

	@Override
	public void onSeek(int percent) {

	}

	@Override
	public void onRelease() {

	}

	@Override
	public void onIndexChanged(int index) {

	}

	@Override
	public void onStart() {

	}
}
