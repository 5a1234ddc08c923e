package Common;

import Common.Enums.AtolaLogType;

import java.util.EnumMap;
import java.util.logging.Level;
import java.util.logging.Logger;

// Hands on to java.util.logging: a logger for each AtolaLogType, named after it, whose writes are FINE,
// so that a type is logged only where a logging setting switches its logger on; warnings and errors always go out.
public final class AtolaLogger
{
    private static final Logger __Logger = Logger.getLogger(AtolaLogger.class.getName());
    private static final EnumMap<AtolaLogType, Logger> __TypeLoggers = new EnumMap<AtolaLogType, Logger>(AtolaLogType.class);

    static
    {
        // Each logger takes the enum constant's name, so the logger for Hashes is configured under
        // the name "Hashes".
        for(AtolaLogType type : AtolaLogType.values())
            __TypeLoggers.put(type, Logger.getLogger(type.name()));
    }

    public static boolean IsLoggingNow(AtolaLogType type)
    {
        return __TypeLoggers.get(type).isLoggable(Level.FINE);
    }

    public static void Write(AtolaLogType type, String format, Object... args)
    {
        // The check comes first so that String.format runs only when the type is switched on.
        if(IsLoggingNow(type))
            __TypeLoggers.get(type).fine(String.format(format, args));
    }

    public static void WriteFormat(String format, Object... args)
    {
        // This goes to the class logger at INFO and is tied to no type.
        __Logger.info(String.format(format, args));
    }

    public static void WriteWarning(String message)
    {
        __Logger.warning(message);
    }

    public static void WriteError(String message)
    {
        __Logger.severe(message);
    }

    public static void WriteError(Throwable ex, AtolaLogType type)
    {
        // This goes to the type's own logger, but at SEVERE, so it passes a level that holds back
        // FINE.
        __TypeLoggers.get(type).log(Level.SEVERE, ex.toString(), ex);
    }
}
