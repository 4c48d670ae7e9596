/*
 * Mutable page-state record for a paged list: the current index, rows per page, totals, start and
 * end rows, and flags for previous and next pages. Each field is stored and returned as given and
 * none is derived from another, so hasNextPage, totalPages and the row bounds stay consistent only
 * if the caller sets them so.
 */
package com.calsalio.open.lib.model;

public class PagerModel {

    private int pageIndex;
    private int pageRows;
    /**
     * totalRows is a String while the other counts are int, so it can be null, and toString quotes
     * it.
     */
    private String totalRows;
    private int totalPages;
    private int defaultPageRows;
    private int currPageRows;
    private int pageStartRow;
    private int pageEndRow;
    private boolean hasNextPage;

    public boolean isHasNextPage() {
        return hasNextPage;
    }

    public void setHasNextPage(boolean hasNextPage) {
        this.hasNextPage = hasNextPage;
    }

    /**
     * This is an ordinary field like the rest, declared after the hasNextPage accessors, and it
     * defaults to false.
     */
    private boolean hasPrevPage;

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getPageRows() {
        return pageRows;
    }

    public void setPageRows(int pageRows) {
        this.pageRows = pageRows;
    }

    public String getTotalRows() {
        return totalRows;
    }

    public void setTotalRows(String totalRows) {
        this.totalRows = totalRows;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public void setTotalPages(int totalPages) {
        this.totalPages = totalPages;
    }

    public int getDefaultPageRows() {
        return defaultPageRows;
    }

    public void setDefaultPageRows(int defaultPageRows) {
        this.defaultPageRows = defaultPageRows;
    }

    public int getCurrPageRows() {
        return currPageRows;
    }

    public void setCurrPageRows(int currPageRows) {
        this.currPageRows = currPageRows;
    }

    public int getPageStartRow() {
        return pageStartRow;
    }

    public void setPageStartRow(int pageStartRow) {
        this.pageStartRow = pageStartRow;
    }

    public int getPageEndRow() {
        return pageEndRow;
    }

    public void setPageEndRow(int pageEndRow) {
        this.pageEndRow = pageEndRow;
    }

    public boolean isHasPrevPage() {
        return hasPrevPage;
    }

    public void setHasPrevPage(boolean hasPrevPage) {
        this.hasPrevPage = hasPrevPage;
    }

    /**
     * Prints every field, listing hasPrevPage before hasNextPage regardless of declaration order.
     */
    @Override
    public String toString() {
        return "PagerModel{" +
                "pageIndex=" + pageIndex +
                ", pageRows=" + pageRows +
                ", totalRows='" + totalRows + '\'' +
                ", totalPages=" + totalPages +
                ", defaultPageRows=" + defaultPageRows +
                ", currPageRows=" + currPageRows +
                ", pageStartRow=" + pageStartRow +
                ", pageEndRow=" + pageEndRow +
                ", hasPrevPage=" + hasPrevPage +
                ", hasNextPage=" + hasNextPage +
                '}';
    }
}
