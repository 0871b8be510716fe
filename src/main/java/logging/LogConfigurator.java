/*
 * Builds and applies a log4j setup. A Builder holds an appender name and a level, which stays
 * DEBUG unless level() is called, and apply() rewires the root logger. Every logger that sets no
 * level of its own inherits the root level.
 */
package logging;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Sets up log4j: the root logger at the given level, writing to the console through an appender
 * named after the configuration.
 */
public final class LogConfigurator
{
    public static final class Builder
    {
        private final String name;
        private Level level = Level.DEBUG;

        public Builder(String name)
        {
            this.name = name;
        }

        public Builder level(Level level)
        {
            this.level = level;
            return this;
        }

        /**
         * Replaces the root logger's appenders with this configuration's.
         */
        public void apply()
        {
            ConsoleAppender appender = new ConsoleAppender(
                new PatternLayout("%d{HH:mm:ss.SSS} %-5p [%t] %c{1} - %m%n"));
            // The name lets the appender be found again through Logger.getAppender, which the
            // logging test does with the configured name.
            appender.setName(name);
            Logger root = Logger.getRootLogger();
            // Without this removal, each apply(), once per activity start, would add another
            // console appender and every line would print once more.
            root.removeAllAppenders();
            root.addAppender(appender);
            root.setLevel(level);
        }
    }
}
