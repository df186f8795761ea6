/*
 * Holds the answer to an update check: a status code, the project, whether an update exists and
 * whether its download finished, the remote main and sub versions, release notes and firmware
 * URLs. ReleaseNoteBean is nested so the notes come as one object with a Chinese and an English
 * text. Fields have no checks; until set, status is 0, both flags are false and everything else is
 * null.
 */
package com.zentalia.lpvr.lpvrbean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class OtaEntity {

    /**
     * 查询状态返回值
     */
    private int status;
    /**
     * 当前版本
     */
    private String project;
    /**
     * 是否下载完成
     */
    private boolean downloadSuccess;
    /**
     * 是否有升级
     */
    private boolean hasUpdate;
    /**
     * 远程版本
     */
    private String remoteMainVersion,remoteSubVersion;
    /**
     * 升级描述
     */
    private ReleaseNoteBean releaseNote;
    /**
     * Can hold several URLs; it stays null until set, so callers must check it before iterating.
     */
    private List<String> firmwareUrl;

    public int getStatus () {
        return status;
    }

    public void setStatus (int status) {
        this.status = status;
    }

    public String getProject () {
        return project;
    }

    public void setProject (String project) {
        this.project = project;
    }

    public boolean isDownloadSuccess () {
        return downloadSuccess;
    }

    public void setDownloadSuccess (boolean downloadSuccess) {
        this.downloadSuccess = downloadSuccess;
    }

    public boolean isHasUpdate () {
        return hasUpdate;
    }

    public void setHasUpdate (boolean hasUpdate) {
        this.hasUpdate = hasUpdate;
    }

    public String getRemoteMainVersion () {
        return remoteMainVersion;
    }

    public void setRemoteMainVersion (String remoteMainVersion) {
        this.remoteMainVersion = remoteMainVersion;
    }

    public String getRemoteSubVersion () {
        return remoteSubVersion;
    }

    public void setRemoteSubVersion (String remoteSubVersion) {
        this.remoteSubVersion = remoteSubVersion;
    }

    public ReleaseNoteBean getReleaseNote () {
        return releaseNote;
    }

    public void setReleaseNote (ReleaseNoteBean releaseNote) {
        this.releaseNote = releaseNote;
    }

    /**
     * Returns the stored list itself, so changes made through it alter this entity.
     */
    public List<String> getFirmwareUrl () {
        return firmwareUrl;
    }

    public void setFirmwareUrl (List<String> firmwareUrl) {
        this.firmwareUrl = firmwareUrl;
    }

    public static class ReleaseNoteBean {
        /**
         * Gson reads and writes this field under the key zh-Hans, which is not a valid Java name;
         * en keeps its own name as its key.
         */
        @SerializedName("zh-Hans")
        private String zhHans;
        private String en;

        public String getZhHans () {
            return zhHans;
        }

        public void setZhHans (String zhHans) {
            this.zhHans = zhHans;
        }

        public String getEn () {
            return en;
        }

        public void setEn (String en) {
            this.en = en;
        }
    }
}
