/*
 * Pages through an EPUB one chapter at a time. It extracts each chapter's HTML from the book
 * archive, converts it to plain text and writes the GBK-encoded bytes to a per-book temporary
 * file, which the inherited random-access reader pages over. Each converted chapter is also stored
 * as a one-entry zip under a per-book cache prefix, so revisiting a chapter unzips that copy
 * instead of converting it again. Navigation funnels through loadChapter, which replaces the
 * temporary file's content only when the chapter index changes and then resets the page cache and
 * text buffer. Callers then set the start and end offsets and call refresh.
 */
package selsavan.reader.download;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import selsavan.reader.entity.AudioProgress;
import selsavan.reader.entity.BookcaseItem;
import selsavan.reader.entity.EpubBook;
import selsavan.reader.epub.EpubParser;
import selsavan.reader.util.Charsets;
import selsavan.reader.util.StoragePaths;
import selsavan.reader.util.StreamUtils;
import selsavan.reader.util.StringUtils;
import selsavan.reader.util.ZipUtils;

import org.xmlpull.v1.XmlPullParserException;

public class EpubPageLoader extends AbstractPageLoader {
	/**
	 * Per-book path prefix: the temporary file appends .tmp and each chapter cache appends a key
	 * built from its index.
	 */
	private String			cachePrefix;
	private File			tmpFile;

	public EpubPageLoader(BookcaseItem item, int lineSpacing, int paragraphSpacing)
			throws IOException {
		super(item, lineSpacing, paragraphSpacing);
		charset = Charsets.GBK;
		cachePrefix = StoragePaths.getLoadImageSubDirPath(config.bookId);

		tmpFile = new File(cachePrefix + ".tmp");// 临时内容缓存文件
		// The file must exist before the read-only open below; a freshly created one is empty,
		// which resumeFromCache treats as nothing cached.
		if (!tmpFile.canRead()) {
			tmpFile.createNewFile();
		}

		// This handle stays open for the loader's lifetime; loadChapter overwrites tmpFile in
		// place through separate streams instead of replacing it.
		randomAccessFile = new RandomAccessFile(tmpFile, "r");
	}

	@Override
	protected void parseChapters() throws IOException, XmlPullParserException {
		EpubBook book = new EpubBook(config.bookPath);
		EpubParser parser = new EpubParser(book, new EpubParser.ChapterCollector() {

			@Override
			public boolean addChapter(AudioProgress chapter) {
				// Chapters go into the shared inherited list, and hasMore is handed back to the
				// parser after each one.
				chapters.add(chapter);
				return hasMore;
			}

			@Override
			public List<AudioProgress> getChapters() {
				return chapters;
			}
		});
		parser.parseChapters();
		// Only the chapter list is kept; chapter bodies are read later straight from the archive
		// at config.bookPath.
		book.close();
	}

	// 跳转到章节并将其内容写入临时文件
	private boolean loadChapter(long dstOffset, int chapterIndex) {
		// Returns false for an index past the end, a chapter with a duration, a cached zip with no
		// entry, or any exception; otherwise returns true after resetting the paging state.
		if (chapters.size() <= chapterIndex) {
			return false;
		}

		try {
			// When the requested chapter is already in tmpFile, extraction is skipped and only the
			// buffers below are reset.
			if (this.chapterIndex != chapterIndex) {
				String chapterKey = StringUtils.padLeft(chapterIndex, 3);
				File chapterFile = new File(cachePrefix + chapterKey);

				// A cache file of 100 bytes or less counts as absent; a missing file has length 0,
				// so it is also rebuilt from the book.
				if (chapterFile.length() > 100) {
					FileInputStream fis = new FileInputStream(chapterFile);
					ZipInputStream zis = new ZipInputStream(fis);
					if (zis.getNextEntry() == null) {
						zis.close();
						fis.close();
						return false;
					}
					
					byte[] chars = StreamUtils.readBytes(zis);
					this.contentLength = chars.length;
					FileOutputStream fos = new FileOutputStream(tmpFile);
					fos.write(chars);
					fos.close();

					fis.close();
				} else {
					// Chapters with a duration are not text-loaded; the overridable hook gets them
					// and the caller sees false, so its offsets stay unchanged.
					if (chapters.get(chapterIndex).hasDuration()) {
						onChapterLoaded(dstOffset, chapterIndex);
						return false;
					}
					// 1、取内容
					ZipFile zipFile = new ZipFile(new File(config.bookPath));

					String content = ZipUtils.readEntryText(zipFile, chapters.get(chapterIndex).url);
					byte[] chars;
					// An empty or missing entry still yields a short non-empty text, so
					// contentLength does not become zero.
					if (content == null || content.length() <= 0) {
						chars = "　　".getBytes(charset.charset());
					} else {
						long time = System.currentTimeMillis();
						content = EpubBook.htmlToText(content);
						chars = content.getBytes(charset.charset());
						Log.e("EPUB",
								"process content run time : " + (System.currentTimeMillis() - time));
					}

					// 2、写入缓存文件
					FileOutputStream fos = new FileOutputStream(chapterFile);
					// The single entry is named by the chapter key and is read back by the
					// getNextEntry branch above.
					ZipOutputStream zos = new ZipOutputStream(fos);

					zos.putNextEntry(new ZipEntry(chapterKey));
					zos.write(chars);
					zos.close();
					fos.close();

					// tmpFile gets the same bytes uncompressed, because paging reads byte offsets
					// of plain text.
					fos = new FileOutputStream(tmpFile);
					fos.write(chars);
					fos.close();

					this.contentLength = chars.length;
				
					zipFile.close();
				}

				// The index is set only after both files are written; an exception part-way leaves
				// the old index, so the next call retries the extraction.
				this.chapterIndex = chapterIndex;

				System.gc();
			}

			// This runs on every successful call, even for the same chapter, because callers set
			// fresh offsets and refresh right after.
			pageCache.clear();
			textBuffer.setLength(0);
			bufferPos = 0;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}

		return true;
	}

	// 供子类处理无法直接加载的章节
	protected void onChapterLoaded(long dstOffset, int chapterIndex) {
	}

	@Override
	public boolean resumeFromCache() {
		// A non-empty tmpFile is taken to hold config.startChapter, so the index is set without
		// extraction and the saved offset is shown; an empty file forces a full jumpTo.
		contentLength = tmpFile.length();
		if (contentLength > 0) {
			startOffset = config.startOffset;
			endOffset = config.startOffset;
			chapterIndex = config.startChapter;
			refresh();
			return true;
		} else {
			return jumpTo(config.startOffset, config.startChapter);
		}
	}

	@Override
	public boolean nextPage() {
		// The base class returns false at the end of the current chapter's text; the next chapter
		// is then shown from offset 0.
		if (!super.nextPage()) {
			int chapterIndex = this.chapterIndex + 1;
			if (loadChapter(0, chapterIndex)) {
				startOffset = 0;
				endOffset = 0;
				refresh();
			} else {
				return false;
			}
		}

		return true;
	}

	@Override
	public boolean prevPage() {
		if (!super.prevPage()) {
			int chapterIndex = this.chapterIndex - 1;
			if (chapterIndex < 0 || !loadChapter(0, chapterIndex)) {
				return false;
			}
			
			// Stepping back lands on the last page of the previous chapter rather than on its
			// start.
			endOffset = startOffset = chapterEndPos();

			refresh();
		}

		return true;
	}

	@Override
	public boolean nextChapter() {
		int index = this.chapterIndex + 1;
		if (chapters.size() <= index) {
			return false;
		}

		return jumpTo(0, index);
	}

	@Override
	public boolean prevChapter() {
		int index = this.chapterIndex - 1;

		return (index >= 0) ? jumpTo(0, index) : false;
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
	public boolean seekToProgress(float progress) {
		if (chapters.size() == 0) {
			return false;
		}

		int chapterIndex;
		float chapterProgress = 0;
		if (progress >= 1.0f) {
			chapterIndex = chapters.size() - 1;
		} else {
			// Progress is split evenly over chapters: with 10 chapters and 0.37, pos is 3.7, so
			// index 3 is loaded and about 0.7 of its bytes is the target.
			float pos = chapters.size() * progress;
			chapterProgress = pos % 1.0f;
			chapterIndex = (int) (pos - chapterProgress);
		}

		if (loadChapter(0, chapterIndex)) {
			clearBuffer();
			if (progress >= 1.0f) {
				startOffset = chapterEndPos();
			} else if (contentLength / pageSize < 2) {
				// Integer division, so a chapter shorter than two page sizes opens at its start
				// rather than at a proportional offset.
				startOffset = 0;
			} else {
				startOffset = alignToLine((long) (chapterProgress * contentLength));
			}

			endOffset = startOffset;

			refresh();

			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean jumpTo(long dstOffset, int chapterIndex) {
		if (!loadChapter(dstOffset, chapterIndex)) {
			return false;
		}

		clearBuffer();
		this.startOffset = dstOffset;
		endOffset = this.startOffset;

		refresh();

		return true;
	}

	@Override
	public float getProgressPercent() {
		if (chapters.size() == 0 || chapterIndex < 0) {
			return 0f;
		}

		// Exactly 100 only on the last chapter, with the end offset at contentLength and the rest
		// of the buffer fitting in one page.
		if (chapterIndex + 1 == chapters.size() && endOffset == contentLength
				&& bufferPos + pageSize >= textBuffer.length()) {
			return 100f;
		} else {
			// Otherwise progress counts whole chapters up to and including the current one, so
			// index 1 of 5 gives 40.
			return 100f * ((chapterIndex + 1) * 1.0f / chapters.size());
		}
	}
}
