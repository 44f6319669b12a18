package com.velvatra.superexplorer2.operations;

public class FileGroupInfo$DirContentCount {
    int dirCount;
    int fileCount;
    long totalSize;

    public FileGroupInfo$DirContentCount() {
    }
}
