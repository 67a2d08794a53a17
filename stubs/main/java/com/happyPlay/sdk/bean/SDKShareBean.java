// Stand-in for the game's SDK framework (com.happyPlay.*): a share request.
package com.happyPlay.sdk.bean;

public class SDKShareBean extends SDKBean
{
    private int shareType;
    private int imgType;
    private String picPath;
    private String title;
    private String contents;
    private String link;

    public int getShareType() { return shareType; }

    public void setShareType(int shareType) { this.shareType = shareType; }

    /** 1: a local file or asset, 2: a URL. */
    public int getImgType() { return imgType; }

    public void setImgType(int imgType) { this.imgType = imgType; }

    public String getPicPath() { return picPath; }

    public void setPicPath(String picPath) { this.picPath = picPath; }

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public String getContents() { return contents; }

    public void setContents(String contents) { this.contents = contents; }

    public String getLink() { return link; }

    public void setLink(String link) { this.link = link; }
}
