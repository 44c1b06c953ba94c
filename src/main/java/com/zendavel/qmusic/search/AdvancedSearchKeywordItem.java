package com.zendavel.qmusic.search;

/**
 * One row of the text-search history: its database id and the keyword.
 */
public class AdvancedSearchKeywordItem {

    private int mId;
    private String mKeyword;

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public String getKeyword() {
        return mKeyword;
    }

    public void setKeyword(String keyword) {
        mKeyword = keyword;
    }
}
