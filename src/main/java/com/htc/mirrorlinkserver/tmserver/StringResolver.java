/*
 * Declares two id-keyed lookups, each able to throw ActionException.
 */
package com.htc.mirrorlinkserver.tmserver;

import org.jupnp.model.action.ActionException;

public interface StringResolver
{
    ApplicationInfo2 findEntry(int id) throws ActionException;

    String resolveName(int id, String name) throws ActionException;
}
