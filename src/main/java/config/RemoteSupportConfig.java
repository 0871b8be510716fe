package config;

import android.content.Context;

import com.ahranta.android.arc.ArcCallback;
import com.ahranta.android.arc.ArcConfiguration;

import org.apache.log4j.Level;

import extension.ArcExtension;
import logging.LogConfigurator;
import net.ServerAddress;

/**
 * Singleton: the constructor is private and getInstance() returns the one eagerly created
 * instance.
 */
public class RemoteSupportConfig extends ArcConfiguration
{
    private static RemoteSupportConfig instance
        = new RemoteSupportConfig();

    private String baseUrl;
    private ServerAddress serverAddress;
    /**
     * Read only in getSessionKey's debug-with-test branch, which cannot run here because
     * isDebugBuild() returns false.
     */
    private String testSessionKey = "*.*.*.*";
    private String sessionKey;
    /**
     * Stays 0 until setPollInterval is called; no range is checked.
     */
    private int pollInterval;
    private int testPollInterval;


    private RemoteSupportConfig()
    {
        baseUrl = "https://www.remote-support.example";
        serverAddress = new ServerAddress("relay.remote-support.example", 3528);
        // Read only in getPollInterval's debug-with-test branch, so it has no effect here.
        testPollInterval = 0;
    }

    public static RemoteSupportConfig getInstance()
    {
        return instance;
    }

    @Override
    public String getBaseUrl()
    {
        return baseUrl;
    }

    @Override
    public boolean isServiceEnabled()
    {
        return true;
    }

    @Override
    public boolean isAutoStart()
    {
        return false;
    }

    @Override
    public boolean isProductionBuild()
    {
        return true;
    }

    @Override
    public boolean isDebugBuild()
    {
        return false;
    }

    @Override
    public int getProtocolVersion()
    {
        return 2;
    }

    @Override
    public void setPollInterval(int interval)
    {
        pollInterval = interval;
    }

    @Override
    public int getFeatureFlags()
    {
        return 0;
    }

    @Override
    public boolean useTestSettings()
    {
        return false;
    }

    /**
     * Target, callback, extra info and extensions are always null in this configuration.
     */
    @Override
    public String getTarget()
    {
        return null;
    }

    @Override
    public boolean isHidden()
    {
        return false;
    }

    @Override
    public void setSessionKey(String sessionKey)
    {
        this.sessionKey = sessionKey;
    }

    @Override
    public boolean isKioskMode()
    {
        return false;
    }

    @Override
    public ArcCallback getCallback()
    {
        return null;
    }

    @Override
    public String getExtraInfo()
    {
        return null;
    }

    @Override
    public ArcExtension[] getExtensions(Context context)
    {
        return null;
    }

    @Override
    public int getDefaultMode()
    {
        return 0;
    }

    @Override
    public String getSessionKey()
    {
        if (isDebugBuild() && useTestSettings())
            return testSessionKey;

        // Only the value passed to setSessionKey reaches callers, or null if it was never set.
        return sessionKey;
    }

    @Override
    public String getIntegrationPackage()
    {
        return "com.ahranta.android.arc.asp.integration.samsung";
    }

    @Override
    public LogConfigurator.Builder createLogConfigBuilder()
    {
        return new LogConfigurator.Builder("arc-m")
            .level(Level.INFO);
    }

    @Override
    public boolean requiresRoot()
    {
        return false;
    }

    @Override
    public boolean isSilentMode()
    {
        return false;
    }

    @Override
    public ServerAddress getServerAddress()
    {
        return serverAddress;
    }

    @Override
    public String getAgentPackage()
    {
        return "com.ahranta.android.arc.asp";
    }

    @Override
    public int getConnectionMode()
    {
        return 2;
    }

    @Override
    public boolean isVerboseLogging()
    {
        return false;
    }

    @Override
    public int getPollInterval()
    {
        if (isDebugBuild() && useTestSettings())
        {
            return testPollInterval;
        }

        return pollInterval;
    }
}
