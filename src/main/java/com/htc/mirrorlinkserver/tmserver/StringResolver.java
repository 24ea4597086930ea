package com.htc.mirrorlinkserver.tmserver;

/**
 * Id-keyed lookup contract: one call returns an entry, the other a name string.
 */
public interface StringResolver
{
    ApplicationInfo2 findEntry(int id);

    String resolveName(int id, String name);
}
