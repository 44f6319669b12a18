/*
 * Creator callback that receives the thumbnail or a failure and supplies the quality and caching
 * choice.
 */
package com.velvatra.superexplorer2.thumbs;

public interface ThumbnailCallback {
    void onThumbnailCreated(Thumbnail thumbnail);
    void onFail();
    ThumbnailManager.Quality getQuality();
    boolean putInCache();
}
