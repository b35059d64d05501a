/*
 * Serializable bag of per-book details: a start time and an end time as longs, plus fourteen
 * descriptive strings such as title, audio id, url, cover and summary. Each getter and setter
 * returns or stores its value unchanged. There is no explicit constructor, no validation and no
 * derived value. Nothing ties startTime to endTime, so an end earlier than the start is accepted.
 */
package selsavan.reader.entity;

import java.io.Serializable;

/**
 * With no serialVersionUID declared, Java computes one from the class's shape. Adding or removing
 * a member then stops earlier serialized instances from reading back.
 */
@SuppressWarnings("serial")
public class BookStats implements Serializable {
    /**
     * Plain longs; no unit or epoch is fixed here, so both come from whoever sets them.
     */
    private long startTime;
    private long endTime;
    private String title;
    private String audioId;
    private String url;
    private String cover;
    private String summary;
    private String publisher;
    private String language;
    private String isbn;
    /**
     * Price and rating are kept as text, so comparing or summing them needs parsing first.
     */
    private String price;
    private String rating;
    private String genre;
    private String tags;
    private String remarks;
    private String notes;

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAudioId() {
        return audioId;
    }

    public void setAudioId(String audioId) {
        this.audioId = audioId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getIsbn() {
        return isbn;
    }

    public void setIsbn(String isbn) {
        this.isbn = isbn;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }
}
