package com.ahranta.android.arc;

public final class ArcTheme
{
    public static final int dialog_theme = R.style.dialog_theme;
}
