/*
 * Tests one feature's bit in a flags word: flags 0x1 disable FileTransfer (ordinal 0), and flags 0
 * disable nothing.
 */
package util;

import com.ahranta.android.arc.FeatureSet;

public final class FeatureFlags
{
    /**
     * @param flags one bit per disabled feature, at the feature's ordinal
     */
    public static boolean isDisabled(int flags, FeatureSet.Feature feature)
    {
        return (flags & (1 << feature.ordinal())) != 0;
    }
}
