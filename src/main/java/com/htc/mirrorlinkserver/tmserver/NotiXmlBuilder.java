/*
 * Turns a notification into XML with a new NotiXmlWriter for each call, and returns null when the
 * writer's init fails.
 */
package com.htc.mirrorlinkserver.tmserver;

import android.util.Log;

public class NotiXmlBuilder 
{
   private static final String logTag = "[MirrorLinkServer]" + NotiXmlBuilder.class.getSimpleName();
   
   public static String buildXml( Notification2 notification )
   {
      Log.i( logTag, "writeNotiXml" );
      NotiXmlWriter notiXmlWriter = new NotiXmlWriter();
      if(notiXmlWriter.init())
         return notiXmlWriter.toXml( notification );
      else
         return null;
   }
}
