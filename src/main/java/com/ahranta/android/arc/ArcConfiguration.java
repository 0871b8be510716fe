/*
 * Declares every setting the app reads, as abstract getters and a few setters, with no state of
 * its own; a subclass supplies all values. ArcActivity reaches it through getSettings() for the
 * log setup and the default relay server address.
 */
package com.ahranta.android.arc;

import android.content.Context;

import extension.ArcExtension;
import logging.LogConfigurator;
import net.ServerAddress;

/**
 * The settings that the app runs with; RemoteSupportConfig is the one in force.
 */
public abstract class ArcConfiguration
{
    public abstract String getBaseUrl();
    public abstract boolean isServiceEnabled();
    public abstract boolean isAutoStart();
    public abstract boolean isProductionBuild();
    public abstract boolean isDebugBuild();
    public abstract int getProtocolVersion();
    public abstract void setPollInterval(int interval);
    public abstract int getPollInterval();
    /**
     * One bit per disabled FeatureSet.Feature (bit = its ordinal); 0: none disabled.
     */
    public abstract int getFeatureFlags();
    public abstract boolean useTestSettings();
    public abstract String getTarget();
    public abstract boolean isHidden();
    public abstract void setSessionKey(String sessionKey);
    public abstract String getSessionKey();
    public abstract boolean isKioskMode();
    public abstract ArcCallback getCallback();
    public abstract String getExtraInfo();
    public abstract ArcExtension[] getExtensions(Context context);
    public abstract int getDefaultMode();
    public abstract String getIntegrationPackage();
    /**
     * ArcActivity calls apply() on the returned builder as the first step after super.onCreate, so
     * levels and appenders hold before any session logs.
     */
    public abstract LogConfigurator.Builder createLogConfigBuilder();
    public abstract boolean requiresRoot();
    public abstract boolean isSilentMode();
    /**
     * ArcActivity falls back to this address for the host or port that the launching Intent does
     * not give.
     */
    public abstract ServerAddress getServerAddress();
    public abstract String getAgentPackage();
    public abstract int getConnectionMode();
    public abstract boolean isVerboseLogging();
}
