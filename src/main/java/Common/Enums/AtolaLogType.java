/*
 * Kinds of log output; AtolaLogger names a java.util.logging logger after each.
 */
package Common.Enums;

public enum AtolaLogType
{
    Hashes
}
