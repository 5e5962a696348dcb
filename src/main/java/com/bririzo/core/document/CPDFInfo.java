/*
 * Holds the document's title, author, subject, creator, producer, two dates and keywords as plain
 * strings. It has no setters and does no parsing.
 */
package com.bririzo.core.document;

/**
 * The document information dictionary, as read by CPDFDocument.getInfo() or written by setInfo().
 */
public class CPDFInfo {
    /**
     * Every field may be null, since the constructor stores whatever it receives unchanged.
     */
    private String title;
    private String author;
    private String subject;
    private String creator;
    private String producer;
    /**
     * Both dates are kept as raw strings; no date parsing or format check happens here.
     */
    private String creationDate;
    private String modificationDate;
    private String keywords;

    /**
     * All eight parameters are strings in a fixed order, so swapping two, such as the two dates,
     * compiles and stores them in the wrong fields.
     */
    public CPDFInfo(String title, String author, String subject, String creator, String producer,
                    String creationDate, String modificationDate, String keywords) {
        this.title = title;
        this.author = author;
        this.subject = subject;
        this.creator = creator;
        this.producer = producer;
        this.creationDate = creationDate;
        this.modificationDate = modificationDate;
        this.keywords = keywords;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public String getSubject() {
        return subject;
    }

    public String getCreator() {
        return creator;
    }

    public String getProducer() {
        return producer;
    }

    public String getCreationDate() {
        return creationDate;
    }

    public String getModificationDate() {
        return modificationDate;
    }

    public String getKeywords() {
        return keywords;
    }
}
