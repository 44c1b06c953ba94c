package com.zendavel.chromecast;

/**
 * One item to cast: its title, the URL the receiver fetches, its cover image URL and its MIME
 * type. CastUtils turns it into the receiver's MediaInfo.
 */
public class CastMediaItem {

	private String mTitle = "";
	private String mFileUrl = "";
	private String mImageUrl = "";
	private String mMimeType = "";

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getFileUrl() {
		return mFileUrl;
	}

	public void setFileUrl(String fileUrl) {
		mFileUrl = fileUrl;
	}

	public String getImageUrl() {
		return mImageUrl;
	}

	public void setImageUrl(String imageUrl) {
		mImageUrl = imageUrl;
	}

	public String getMimeType() {
		return mMimeType;
	}

	public void setMimeaType(String mimeType) {
		mMimeType = mimeType;
	}
}
