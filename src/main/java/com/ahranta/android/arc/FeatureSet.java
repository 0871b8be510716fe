/*
 * Groups the features that the configuration's flags can switch off; FeatureFlags.isDisabled tests
 * a feature's bit.
 */
package com.ahranta.android.arc;

public final class FeatureSet
{
    /**
     * Features that the configuration's flags can disable; the ordinal is the flag's bit.
     */
    public enum Feature
    {
        /**
         * Ordinal 0, so it reads bit 0x1; reordering the enum moves each feature's bit.
         */
        FileTransfer
    }
}
