/*
 * Carries one transfer report from a session thread to ArcActivity's handler. The handler prints
 * only message and detail, one line each, and a null in either prints as the text "null". The bean
 * is a plain mutable holder that checks nothing.
 */
package com.ahranta.android.arc.common;

/**
 * One file transfer, as the sessions report it to ArcActivity's log view.
 */
public class FileTransferLogBean
{
    private boolean received;
    private String fileName;
    private String filePath;
    private String message;
    private String shortMessage;
    private String detail;

    public void setReceived(boolean received)
    {
        this.received = received;
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    public void setFilePath(String filePath)
    {
        this.filePath = filePath;
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public void setShortMessage(String shortMessage)
    {
        this.shortMessage = shortMessage;
    }

    public String getDetail()
    {
        return detail;
    }

    public void setDetail(String detail)
    {
        this.detail = detail;
    }
}
