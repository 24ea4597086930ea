/*
 * Declares a session contract with no behaviour of its own. It returns an ApplicationRegistry by
 * int id or by a boolean, a ContentGroup by id, a region description built from four ints, a
 * ReentrantLock, an AppStatusList and a session id string. It also accepts an Application list, a
 * locked flag and a reset call.
 */
package com.htc.mirrorlinkserver.tmserver;

import com.htc.mirrorlinkserver.model.ApplicationRegistry;
import com.htc.mirrorlinkserver.model.Application;
import com.htc.mirrorlinkserver.model.ContentGroup;

import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public interface ServerSession
{
    ApplicationRegistry getFrame(int id);

    com.htc.mirrorlinkserver.model.ApplicationRegistry getFrameForFlag(boolean state);

    String describeRegion(int surfaceId, int oscId, int depth, int posn);

    void setItems(List<Application> items);

    boolean isAllowed(int surfaceId, int regionId);

    ContentGroup getSetting(int id);

    ReentrantLock getLock();

    void setLocked(boolean locked);

    boolean isReady(int screen, int timeout);

    AppStatusList getHandler(int refresh);

    void reset();

    boolean isSupported(int id);

    String getSessionId();
}
