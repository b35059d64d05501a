/*
 * Pages a plain text file directly: the whole file is the content, its encoding is detected on
 * open, and chapter entries carry byte positions within that file. When config.sourceOverride is
 * non-empty, both the reader and the chapter parser use navy.txt from the application's files
 * directory instead of the book path. Navigation turns a chapter or a progress value into a byte
 * offset and passes it to jumpTo, which resets the buffers and refreshes. The current chapter is
 * derived from savedPos by locateChapter.
 */
package selsavan.reader.download;

import selsavan.reader.MbookReaderApplication;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import selsavan.reader.entity.AudioProgress;
import selsavan.reader.entity.BookcaseItem;
import selsavan.reader.util.EncodingDetector;
import selsavan.reader.util.TextFileParser;

public class TxtPageLoader extends AbstractPageLoader {

	public TxtPageLoader(BookcaseItem item, int lineSpacing, int paragraphSpacing)
			throws IOException {
		super(item, lineSpacing, paragraphSpacing);
		if(config.sourceOverride!=null && !config.sourceOverride.equals(""))
		{
		// 使用 navy.txt 代替书籍文件
			randomAccessFile = new RandomAccessFile(new File(MbookReaderApplication.getInstance().getFilesDir(), "navy.txt"), "r");
		}else
		{
		    randomAccessFile = new RandomAccessFile(new File(config.bookPath), "r");
		}
		charset = EncodingDetector.detectEncoding(randomAccessFile);
		contentLength = randomAccessFile.length();
		// A positive saved offset resumes reading there; savedPos also drives locateChapter.
		if (super.config.startOffset > 0) {
			startOffset = super.config.startOffset;
			endOffset = startOffset;
			savedPos = startOffset;
		}
	}

	@Override
	protected void parseChapters() throws IOException {
		String path = config.bookPath;
		if(config.sourceOverride!=null && !config.sourceOverride.equals(""))
			// 使用 navy.txt 代替书籍文件
			path = MbookReaderApplication.getInstance().getFilesDir() + "/navy.txt";
		TextFileParser parser = new TextFileParser(path);
		// isActive reports hasMore, and lastChapter gives the parser the most recent entry, or
		// null before the first one.
		parser.parse(new TextFileParser.ChapterListener() {
			@Override
			public void onChapter(AudioProgress p) {
				chapters.add(p);
			}

			@Override
			public boolean isActive() {
				return hasMore;
			}

			@Override
			public int chapterCount() {
				return chapters.size();
			}

			@Override
			public AudioProgress lastChapter() {
				return (chapters.size() == 0) ? null : chapters.get(chapterCount() - 1);
			}
		});
	}

	@Override
	public void relayout() {
		// The text comes straight from the file, so relayout only rebuilds pages from the current
		// offsets.
		refresh();
	}

	@Override
	public boolean resumeFromCache() {
		// Nothing needs restoring, because the constructor already applied the saved offset.
		return true;
	}

	@Override
	public boolean nextChapter() {
		int index = currentChapterIndex();
		if (chapters.size() <= index + 1) {
			return false;
		}

		// Chapters are reached by their byte position in the file.
		return jumpTo(chapters.get(index + 1).position, 0);
	}

	@Override
	public boolean prevChapter() {
		int index = currentChapterIndex();

		return (index > 0) ? jumpTo(chapters.get(index - 1).position, 0)
				: false;
	}

	@Override
	public String getChapterTitle() {
		if (chapterIndex != -1 && chapters.size() > chapterIndex) {
			return chapters.get(chapterIndex).name;
		} else {
			return super.getChapterTitle();
		}
	}

	@Override
	protected void locateChapter() {
		// The scan runs from the last chapter down and takes the first whose position is at or
		// before savedPos; if none qualifies, chapterIndex keeps its value.
		int chapterIndex = chapters.size()-1;
		while (chapterIndex > -1) {
			if (chapters.get(chapterIndex).position <= savedPos) {
				this.chapterIndex = chapterIndex;
				break;
			}

			chapterIndex--;
		}
	}

	@Override
	public boolean seekToProgress(float progress) {
		return jumpTo(alignToLine(progressToOffset(progress)), 0);
	}

	@Override
	public boolean jumpTo(long dstOffset, int chapterIndex){
		textBuffer.setLength(0);
		bufferPos = 0;
		pageCache.clear();
		clearBuffer();
		this.endOffset = dstOffset;
		startOffset = this.endOffset;

		refresh();
		return true;
	}

	@Override
	public float getProgressPercent() {
		// 100 only once the end of the file has been read and the rest of the buffer fits on one
		// page.
		if (endOffset == contentLength
				&& bufferPos + pageSize >= textBuffer.length())
			return 100;

		// The result interpolates across the buffered span: start 1000, end 3000 and bufferPos 50
		// of 200 characters give 1500, which is 15 in a 10000-byte file.
		long textOffset = endOffset - startOffset;
		float progress = (float)bufferPos / textBuffer.length();
		return 100 * ((startOffset + textOffset * progress) / contentLength);
	}

}
