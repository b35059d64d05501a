/*
 * Holds an opened EPUB archive with the title, author, cover bytes and manifest items read from
 * it, and turns chapter HTML into indented plain text. The constructor opens the zip at once and
 * close releases it. Manifest items live in a map keyed by item id. htmlToText calls stripTags,
 * then decodes a few entities, removes blank lines and edge whitespace, and indents each
 * paragraph.
 */
package selsavan.reader.entity;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import selsavan.reader.util.StringUtils;

/**
 * EpubBook 实体对象
 */
public class EpubBook {

    public static final String NEWLINE = "\n";
    public static final String INDENT = "　　";

    /**
     * 标题
     */
    private String title;

    /**
     * 封面图片
     */
    private byte[] coverImage;

    /**
     * 作者
     */
    private String author;

    /**
     * 资源列表
     */
    private Map<String, ManifestItem> items = new HashMap<String, ManifestItem>();

    /**
     * 当前加载的 zip 文件
     */
    private ZipFile zipFile;

    public EpubBook(String path) throws IOException {
        this.zipFile = new ZipFile(new File(path));
    }

    public ZipFile getZipFile() {
        return zipFile;
    }

    /**
     * 关闭文件流
     *
     * @throws IOException
     */
    public void close() throws IOException {
        // Afterwards getZipFile returns null, so the archive must not be used, or closed again,
        // after this call.
        zipFile.close();
        zipFile = null;
    }

    /**
     * 添加资源
     */
    public void addItem(ManifestItem item) {
        // Items with an empty id are dropped; an item whose id is already present replaces the
        // earlier one.
        if (!StringUtils.isEmpty(item.itemId)) {
            items.put(item.itemId, item);
        }
    }

    public Map<String, ManifestItem> getItems() {
        return items;
    }

    /**
     * 根据id 获取资源
     */
    public ManifestItem getItem(String id) {
        return (StringUtils.isEmpty(id)) ? null : items.get(id);
    }

    public void clearItems() {
        items.clear();
    }

    /**
     * 设置作者
     */
    public void setAuthor(String author) {
        // A null author is ignored, so an earlier value stays; EpubParser's metadata parser stops
        // once both author and title are non-null.
        if (author != null) {
            this.author = author;
        }
    }

    /**
     * 获取作者
     */
    public String getAuthor() {
        return author;
    }

    /**
     * 设置标题
     */
    public void setTitle(String title) {
        if (title != null) {
            this.title = title.trim();
        }
    }

    /**
     * 获取书名
     */
    public String getTitle() {
        return title;
    }

    /**
     * 设置封面图片
     */
    public void setCoverImage(byte[] coverImage) {
        this.coverImage = coverImage;
    }

    /**
     * 获取封面图片
     */
    public byte[] getCoverImage() {
        return coverImage;
    }

    /**
     * 把 HTML 内容转换为带段落缩进的纯文本
     */
    public static String htmlToText(String html) {
        String specialWords[][] = {{"&amp;", "&"}, {"&quot;", "\""},
                {"&nbsp;", " "}, {"&apos;", "'"}, {"&lt;", "<"},
                {"&gt;", ">"}, {"\r", ""}};
        // Tags are stripped before entities are decoded, so an encoded "&lt;p&gt;" ends up as
        // literal text rather than as a line break.
        String text = stripTags(html);
        for (String words[] : specialWords) {
            if (text.indexOf(words[0]) >= 0) {
                text = text.replaceAll(words[0], words[1]);
            }
        }

        // 反复合并行首行尾空白和空行，直到不再变化
        boolean done = false;
        while (!done) {
            done = true;
            for (String chars[] : new String[][]{{"\n ", "\n"},
                    {"\n　", "\n"}, {"\n\t", "\n"}, {" \n", "\n"},
                    {"　\n", "\n"}, {"\t\n", "\n"}, {"\n\n", "\n"}}) {
                while (text.indexOf(chars[0]) >= 0) {
                    text = text.replaceAll(chars[0], chars[1]);
                    done = false;
                }
            }
        }

        // 每个段落前添加缩进
        String newline_indent = NEWLINE + INDENT;
        if (!(text = text.trim().replaceAll(NEWLINE, newline_indent))
                .startsWith(INDENT)) {
            text = INDENT + text;
        }

        return text;
    }

    /**
     * 去除标签内容
     */
    @SuppressWarnings("WeakerAccess")
    public static String stripTags(String html) {
        // Only a "<body" found after the first character triggers the cut, which keeps text from
        // that tag up to the last "</body"; matching is case-sensitive.
        int index = html.indexOf("<body");

        // 切割#body
        if (index > 0) {
            int end = html.lastIndexOf("</body");
            if (end > index) {
                html = html.substring(index, end);
            }
        }

        final String linefeed = "\n";

        // 添加断行
        Matcher matcher = Pattern.compile("<(/*)(p|br)[^>]*>",
                Pattern.CASE_INSENSITIVE).matcher(html);
        // Each tag whose name starts with p or br, opening or closing, becomes a newline: "<p
        // class=x>Hi</p><br/>" gives "\nHi\n\n".
        html = matcher.replaceAll(linefeed);

        // 去除所有的标签
        matcher = Pattern.compile("<[^>]*>").matcher(html);
        return matcher.replaceAll("");
    }

    /**
     * 清单中的资源项
     */
    public static class ManifestItem {
        public String itemId;
        public String href;
        public MediaType mediaType;

        public ManifestItem(String itemId, String href, MediaType mediaType) {
            this.itemId = itemId;
            this.href = href;
            this.mediaType = mediaType;
        }
    }
}
