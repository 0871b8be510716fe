package com.ahranta.android.arc;

/**
 * Callback of an embedding app; the configuration in force hands none.
 */
public interface ArcCallback
{
}
