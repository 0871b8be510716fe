package com.ahranta.android.arc;

/**
 * The string resources that the relay sessions show.
 */
public final class ArcResources
{
    public static final int audio_request_title = R.string.audio_request_title;
    public static final int audio_request_message = R.string.audio_request_message;
    public static final int av_request_title = R.string.av_request_title;
    public static final int av_request_message = R.string.av_request_message;
    public static final int record_permission_title = R.string.record_permission_title;
    public static final int record_permission_message = R.string.record_permission_message;
    public static final int file_agree_title = R.string.file_agree_title;
    public static final int file_agree_receive_message = R.string.file_agree_receive_message;
    public static final int file_agree_send_message = R.string.file_agree_send_message;
    public static final int file_rename_failed_title = R.string.file_rename_failed_title;
    public static final int file_rename_failed_message = R.string.file_rename_failed_message;
    public static final int file_receive_log_format = R.string.file_receive_log_format;
    public static final int file_receive_path_format = R.string.file_receive_path_format;
    public static final int file_send_log_format = R.string.file_send_log_format;
    public static final int file_send_path_format = R.string.file_send_path_format;
}
