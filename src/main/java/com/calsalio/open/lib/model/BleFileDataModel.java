/*
 * Plain holder for one stored file record: an integer id, a path, an upload-time string and the
 * file's bytes, with no validation.
 */
package com.calsalio.open.lib.model;

import java.util.Arrays;

public class BleFileDataModel {
    private int fileId;
    private String filePath;
    private String uploadTime;
    private byte[] file;


    public int getFileId() {
        return fileId;
    }
    public void setFileId(int fileId) {
        this.fileId = fileId;
    }
    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getUploadTime() {
        return uploadTime;
    }

    public void setUploadTime(String uploadTime) {
        this.uploadTime = uploadTime;
    }

    /**
     * Returns the stored array itself, so changes to it change this model.
     */
    public byte[]getFile() {
        return file;
    }

    public void setFile(byte[] file) {
        this.file = file;
    }


    /**
     * Arrays.toString lists every byte, so the text grows with the file size; a null array prints
     * as "null".
     */
    @Override
    public String toString() {
        return "BleFileDataModel{" +
                "fileId=" + fileId +
                ", filePath='" + filePath + '\'' +
                ", uploadTime='" + uploadTime + '\'' +
                ", file=" + Arrays.toString(file) +
                '}';
    }


}
