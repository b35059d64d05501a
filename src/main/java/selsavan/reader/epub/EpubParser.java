package selsavan.reader.epub;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import selsavan.reader.entity.AudioProgress;
import selsavan.reader.entity.EpubBook;
import selsavan.reader.entity.EpubBook.ManifestItem;
import selsavan.reader.entity.MediaType;
import selsavan.reader.util.StringUtils;
import selsavan.reader.util.ZipUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 解析 epub 的文件
 */
public class EpubParser {

    /**
     * 章节标识符
     */
    private static final char fragmentSeparator = '#';

    /**
     * 文件的名称
     */
    private static final String tocFileName = "toc.ncx";

    /**
     * 书本对象
     */
    private EpubBook book;

    /**
     * 章节收集接口对象
     */
    private ChapterCollector collector;

    /**
     * opf 文件内容
     */
    private String opfText;

    /**
     * Directory of the OPF inside the archive, ending in a separator. It is prefixed to every
     * manifest href, to the fallback toc path and to NCX urls, and stays "" when the OPF sits at
     * the archive root.
     */
    private String basePath = "";

    public EpubParser() {
    }

    /**
     * 初始化
     *
     * @throws IOException
     * @throws XmlPullParserException
     */
    public EpubParser(EpubBook book, ChapterCollector collector)
            throws IOException, XmlPullParserException {
        this.book = book;
        this.collector = collector;
        // findOpfPath must run before any parser, because it sets basePath. Every parser reads
        // the OPF document text.
        String opfText = ZipUtils.readEntryText(book.getZipFile(), findOpfPath());
        opfText = ZipUtils.stripControlChars(opfText);
        this.opfText = opfText;
    }

    /**
     * 查询OPF路径
     * <p>
     * 同时记录 OPF 所在的目录，作为其他资源的根路径
     *
     * @throws IOException
     * @throws XmlPullParserException
     */
    private String findOpfPath() throws IOException, XmlPullParserException {

        String opfPath = null;

        // 获取配置文件文本
        String containerText = ZipUtils.readEntryText(book.getZipFile(), "META-INF/container.xml");
        // 文件去掉特殊符号
        containerText = ZipUtils.stripControlChars(containerText);
        if (containerText != null) {
            // 生成转换器
            XmlPullParser parser = newParser(containerText);

            int type;
            // The event is checked before next(), so the first event is examined too. Only the
            // first rootfile is used.
            while ((type = parser.getEventType()) != XmlPullParser.END_DOCUMENT) {
                switch (type) {
                    case XmlPullParser.START_TAG:
                        if (parser.getName().equals("rootfile")) {
                            opfPath = parser.getAttributeValue(null, "full-path");

                            // 获取文件的父目录 (返回最后一个/出现的位置)
                            int index = opfPath.lastIndexOf(File.separatorChar);
                            // The path is split on File.separatorChar. With '/',
                            // "OEBPS/content.opf" gives basePath "OEBPS/", and a path with no
                            // separator leaves basePath "".
                            if (index > 0) {
                                basePath = opfPath.substring(0, index + 1);
                            }

                            // 直接返回
                            return opfPath;
                        }
                        break;
                }

                // 向后移动一位
                parser.next();
            }
        }

        // Null when container.xml is absent or has no rootfile.
        return opfPath;
    }

    /**
     * 查询封面，并把数据设置给当前的实例
     *
     * @throws IOException
     * @throws XmlPullParserException
     */
    public void extractCover() throws IOException,
            XmlPullParserException {

        // 初始化 OPF 转换对象
        XmlPullParser parser = newParser(opfText);

        // 初始化 元数据 转换器
        new MetadataParser(parser).parseDocument();

        // 初始化 文件路径 转换器
        new ManifestParser(parser, true).parseDocument();

        // 获取封面的索引对象
        String cover = "cover";
        // The item with id "cover" is preferred. Otherwise the first id containing "cover", in
        // HashMap order, is used. If there is neither, the word "cover" itself becomes the search
        // term.
        ManifestItem item = book.getItem(cover);
        if (item == null) {
            for (String key : book.getItems().keySet()) {
                if (key.contains(cover)) {
                    cover = book.getItem(key).href;
                    break;
                }
            }
        } else {
            cover = item.href;
        }

        // 查找封面图片
        byte[] data = ZipUtils.findEntryBytes(book.getZipFile(), cover, new ZipUtils.EntryMatcher() {
            // Accepts an entry whose name contains the term and whose file name maps to an image
            // type.
            @Override
            public boolean matches(String name, String term) {
                return name.contains(term)
                        && MediaType.isImage(MediaType.fromFileName(name));
            }
        });

        // 设置给书本实体对象
        book.setCoverImage(data);
    }

    /**
     * Parses chapter data from the .epub file. Chapters are added to the
     * chapter collector.
     *
     * @throws XmlPullParserException
     * @throws IOException
     */
    public void parseChapters() throws IOException, XmlPullParserException {
        // The manifest and spine parsers share this parser, which only moves forward, so the spine
        // must follow the manifest. The item map is never cleared here, so image items from
        // extractCover remain.
        XmlPullParser parser = newParser(opfText);

        // Parse the manifest
        new ManifestParser(parser, false).parseDocument();

        // Chapter list is retrieved from the spine; the toc is located via book's manifest
        new SpineParser(parser).parseDocument();
    }

    /**
     * Prepares a new XML parser for the text provided
     */
    private XmlPullParser newParser(String text)
            throws XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        // Namespace awareness makes getName return local names, so "dc:title" is matched as
        // "title".
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(new StringReader(text));
        return parser;
    }

    /**
     * An interface for accepting marked-up book chapters.
     */
    public static abstract class ChapterCollector {

        /**
         * Returns a list of AudioProgress as collected
         */
        public List<AudioProgress> getChapters(){
            // Returning null makes SpineParser skip the spine, so the NCX becomes the only source
            // of chapters.
            return null;
        }

        /**
         * Returning true stops the parser that made the call.
         */
        public abstract boolean addChapter(AudioProgress chapter);
    }

    /**
     * A generic XML parser for tag-oriented documents.
     * Subclasses handle specific documents, such as the contents definition (toc.ncx).
     */
    abstract class TagParser {
        XmlPullParser parser;
        String rootTag;
        String tagName;
        int eventType;

        TagParser(XmlPullParser parser, String root) {
            this.parser = parser;
            rootTag = root;
        }

        /**
         * Processes the contents definition document
         * until the contents list is fully generated.
         */
        void parseDocument()
                throws IOException, XmlPullParserException {
            boolean foundRoot = false;
            // Parsing ends after the root's end tag, or when a handler returns true. The shared
            // parser stays at that position for the next parser.
            while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        tagName = parser.getName();
                        if (foundRoot) {
                            if (onEntry()) return;
                        } else {
                            // onRoot is called for every start tag up to and including the root.
                            // onEntry is called only for tags after the root.
                            foundRoot = (tagName.equals(rootTag));
                            if (onRoot()) return;
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        tagName = parser.getName();
                        if (tagName.equals(rootTag)) return;
                }
            }
        }

        /**
         * Root tag event handler.
         *
         * @return <code>true</code> if the parser completed its job
         */
        boolean onRoot() {
            return false;
        }

        /**
         * Tag entry event handler.
         *
         * @return <code>true</code> if the parser completed its job
         */
        abstract boolean onEntry() throws IOException,
                XmlPullParserException;
    }

    /**
     * A parser for Dublin Core document markup,
     * extracts metadata of the publication.
     */
    class MetadataParser extends TagParser {
        MetadataParser(XmlPullParser parser) {
            super(parser, OpfTags.metadataTag);
        }

        @Override
        boolean onEntry()
                throws IOException, XmlPullParserException {

            if (tagName.equals(DcTags.titleTag)) {
                book.setTitle(parser.nextText());
            } else if (tagName.equals(DcTags.creatorTag)) {
                book.setAuthor(parser.nextText());
            }
            // Stops once both title and author are set, counting values already on the book.
            // Titles and creators read before that point overwrite earlier ones.
            return (book.getTitle() != null
                    && book.getAuthor() != null);
        }
    }

    /**
     * Manifest parser populates the list of epub manifest items
     */
    class ManifestParser extends TagParser {
        boolean imagesOnly;

        ManifestParser(XmlPullParser parser, boolean imagesOnly) {
            super(parser, OpfTags.manifestTag);
            this.imagesOnly = imagesOnly;
        }

        @Override
        boolean onEntry() {
            if (tagName.equals(OpfTags.itemTag)) {
                MediaType mediaType = MediaType.fromMimeType(parser.
                        getAttributeValue(null, OpfAttributes.mediaTypeAttr));
                // Together the two clauses admit exactly the items whose image status equals
                // imagesOnly. Unknown media types are dropped.
                if (mediaType != null
                        && (!imagesOnly || MediaType.isImage(mediaType))
                        && (imagesOnly || !MediaType.isImage(mediaType))) {

                    String id = parser.getAttributeValue(null, OpfAttributes.idAttr);
                    String href = parser.getAttributeValue(null, OpfAttributes.hrefAttr);
                    // hrefs are stored with basePath prefixed, so they are full archive paths.
                    book.addItem(new ManifestItem(id, basePath + href, mediaType));
                }
            }
            return false;
        }
    }

    /**
     * Spine parser generates the list of (manifest) items to be included.
     * Chapter order is determined by the order returned by this parser.
     */
    class SpineParser extends TagParser {
        SpineParser(XmlPullParser parser) {
            super(parser, OpfTags.spineTag);
        }

        @Override
        boolean onRoot() {
            // The toc id comes from the spine's toc attribute, or "ncx" if it is absent. If no
            // item has that id, basePath + "toc.ncx" is read instead.
            String tocId = StringUtils.nullToEmpty(   // Use the <toc> tag if set
                    parser.getAttributeValue(null, "toc"));
            if (tocId.length() == 0) {
                tocId = "ncx";
            }
            // NCX errors are printed and swallowed so the spine is still parsed. The true return
            // below also keeps onEntry from iterating a null chapter list.
            try {
                ManifestItem tocItem = book.getItem(tocId);
                String tocPath = (tocItem == null
                        ? basePath + tocFileName
                        : tocItem.href);
                String tocText = ZipUtils.readEntryText(book.getZipFile(), tocPath);
                tocText = ZipUtils.stripControlChars(tocText);

                if (tocText != null) {
                    new NcxParser(newParser(tocText)).parseDocument();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Skip the spine entries if the collector keeps no chapter list
            return collector.getChapters() == null;
        }

        @Override
        boolean onEntry() {
            if (tagName.equals(OpfTags.itemrefTag)) {
                // Do not include items marked non-linear or with no such idref
                if (LinearValues.noValue.equals(parser.
                        getAttributeValue(null, OpfAttributes.linearAttr))) {
                    // Returning false here and below only skips this itemref; parsing continues.
                    return false;
                }
                String idref = parser.getAttributeValue(null, OpfAttributes.idrefAttr);

                if (StringUtils.isEmpty(idref)) {
                    return false;
                }

                ManifestItem item = book.getItem(idref);
                if (item != null) {
                    for (AudioProgress chapter : collector.getChapters()) {
                        // Both sides carry basePath, so an NCX entry and a spine item for the same
                        // file compare equal, and the spine item is not added twice.
                        if (chapter.url.equals(item.href)) {
                            // Chapter already present, aborting
                            return false;
                        }
                    }
                    // NCX chapters come first, followed by spine items not already listed, in
                    // spine order.
                    return collector.addChapter(new AudioProgress(idref, item.href));
                }
            }

            return false;
        }
    }

    /**
     * The actual .ncx parser that generates the chapters list.
     */
    class NcxParser extends TagParser {
        NcxParser(XmlPullParser parser) {
            super(parser, NcxNames.navMapTag);
        }

        @Override
        boolean onEntry() {
            if (tagName.equals(NcxNames.navPointTag)) {
                try {
                    String title = null;
                    String url = null;

                    // Reads on inside this navPoint until its end tag, or until a title and a
                    // non-empty url are both known.
                    while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
                        switch (eventType) {
                            case XmlPullParser.START_TAG:
                                tagName = parser.getName();
                                if (tagName.equals(NcxNames.textTag)) {
                                    title = StringUtils.nullToEmpty(parser.nextText());
                                } else if (tagName.equals(NcxNames.contentTag)) {
                                    url = parser.getAttributeValue(null, NcxNames.srcAttr);
                                    // Drops the fragment, so "ch1.xhtml#s2" becomes "ch1.xhtml"
                                    // and several navPoints into one file share one url.
                                    url = StringUtils.substringBefore(
                                            StringUtils.nullToEmpty(url), fragmentSeparator);
                                }
                                break;

                            case XmlPullParser.END_TAG:
                                tagName = parser.getName();
                                if (tagName.equals(NcxNames.navPointTag)) return false;
                                break;
                        }

                        // Checked after every event, so the chapter is added once <text> and
                        // <content> have been read, before any nested navPoint. The outer loop
                        // then handles each nested navPoint as its own entry.
                        if (url != null && (title != null
                                & url.length() > 0)) {
                            return collector.addChapter(
                                    new AudioProgress(title, basePath + url));
                        }
                    }
                } catch (Exception e) {
                    // The error is printed and this navPoint is skipped; NCX parsing goes on.
                    System.out.println("NcxMapCollector.extractTag() error : " + e.getMessage());
                }
            }
            return false;
        }
    }

    /**
     * Tags and other names in toc.ncx
     */
    private interface NcxNames {
        String navMapTag = "navMap";
        String navPointTag = "navPoint";
        String textTag = "text";
        String contentTag = "content";
        String srcAttr = "src";
    }

    /**
     * Tags in content.opf
     */
    private interface OpfTags {
        String metadataTag = "metadata";
        String manifestTag = "manifest";
        String itemrefTag = "itemref";
        String spineTag = "spine";
        String itemTag = "item";
    }

    /**
     * Attributes in content.opf
     */
    private interface OpfAttributes {
        String idAttr = "id";
        String hrefAttr = "href";
        String idrefAttr = "idref";
        String linearAttr = "linear";
        String mediaTypeAttr = "media-type";
    }

    /**
     * Possible values in content.opf
     */
    private interface LinearValues {
        /**
         * Only the exact value "no" excludes an itemref. Any other value, or a missing one,
         * includes it.
         */
        String noValue = "no";
    }

    /**
     * Tags in Dublin Core.
     */
    private interface DcTags {
        String titleTag = "title";
        String creatorTag = "creator";
    }
}
