/*
 * Holds four music links on top of the shared fields of CommonShareBaseBean: a main and a data
 * URL, each with a low-band counterpart. The platform given to the second constructor is handed
 * straight to the base class. equals and hashCode both check the base class first and then the
 * four URLs, so two objects that are equal always produce the same hash.
 */
package com.calsalio.share.model;

import com.calsalio.share.manager.CommonSharePlatform;

public class CommonShareMusic extends CommonShareBaseBean {

    private String musicUrl;
    private String musicDataUrl;
    private String musicLowBandUrl;
    private String musicLowBandDataUrl;

    public CommonShareMusic() {
        super();
    }

    public CommonShareMusic(CommonSharePlatform sharePlatform) {
        super(sharePlatform);
    }

    public String getMusicLowBandUrl() {
        return musicLowBandUrl;
    }

    public void setMusicLowBandUrl(String musicLowBandUrl) {
        this.musicLowBandUrl = musicLowBandUrl;
    }

    public String getMusicLowBandDataUrl() {
        return musicLowBandDataUrl;
    }

    public void setMusicLowBandDataUrl(String musicLowBandDataUrl) {
        this.musicLowBandDataUrl = musicLowBandDataUrl;
    }



    public String getMusicUrl() {
        return musicUrl;
    }

    public void setMusicUrl(String musicUrl) {
        this.musicUrl = musicUrl;
    }

    public String getMusicDataUrl() {
        return musicDataUrl;
    }

    public void setMusicDataUrl(String musicDataUrl) {
        this.musicDataUrl = musicDataUrl;
    }



    /**
     * Only the four URLs of this class are printed; the fields held by the base class do not
     * appear in the output.
     */
    @Override
    public String toString() {
        return "CommonShareMusic{" +
                "musicUrl='" + musicUrl + '\'' +
                ", musicDataUrl='" + musicDataUrl + '\'' +
                ", musicLowBandUrl='" + musicLowBandUrl + '\'' +
                ", musicLowBandDataUrl='" + musicLowBandDataUrl + '\'' +
                '}';
    }



    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass() rather than using instanceof means a subclass instance never equals
        // a CommonShareMusic, even when every field matches.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        CommonShareMusic that = (CommonShareMusic) o;

        // Each URL comparison is null-safe: two nulls count as equal, while null against a
        // non-null value is a mismatch.
        if (musicUrl != null ? !musicUrl.equals(that.musicUrl) : that.musicUrl != null)
            return false;
        if (musicDataUrl != null ? !musicDataUrl.equals(that.musicDataUrl) : that.musicDataUrl != null)
            return false;
        if (musicLowBandUrl != null ? !musicLowBandUrl.equals(that.musicLowBandUrl) : that.musicLowBandUrl != null)
            return false;
        return musicLowBandDataUrl != null ? musicLowBandDataUrl.equals(that.musicLowBandDataUrl) : that.musicLowBandDataUrl == null;

    }

    @Override
    public int hashCode() {
        // Starts from the base hash and folds in each URL with factor 31, adding 0 for a null.
        // With all four null the result is super.hashCode() * 923521 (31 to the fourth power), and
        // overflow simply wraps.
        int result = super.hashCode();
        result = 31 * result + (musicUrl != null ? musicUrl.hashCode() : 0);
        result = 31 * result + (musicDataUrl != null ? musicDataUrl.hashCode() : 0);
        result = 31 * result + (musicLowBandUrl != null ? musicLowBandUrl.hashCode() : 0);
        result = 31 * result + (musicLowBandDataUrl != null ? musicLowBandDataUrl.hashCode() : 0);
        return result;
    }
}
