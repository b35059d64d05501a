package selsavan.reader.config;

/** List paging. */
public class Constants {
    /** Pages are numbered from 1. */
    public static final int FIRST_PAGE = 1;
}
