/*
 * Decides whether an application's certificate satisfies a filter string, either for one
 * certificate (isAllowed) or for a list of applications (getFilteredApplicationList). The filter
 * is parsed by the inherited parseAttributes into rules, each with a tag path, a leaf name and a
 * value. matchElement walks each rule's path one tag at a time, passing the tag just left as the
 * parent, and returns 1, 0 or -1. Leaf tags compare the rule value with a certificate field, or
 * hand off through matchType to matchCertEntries, which checks the certificate's entries. The
 * currentEntry field ties all entry-level rules of one application to the same entry, so it must
 * be cleared before each application's rules are run.
 */
package com.htc.mirrorlinkserver.tmserver;

import android.util.Log;

import com.htc.mirrorlinkserver.model.AppDescriptor;
import com.htc.mirrorlinkserver.model.Application;
import com.htc.mirrorlinkserver.model.ContentGroup;
import com.htc.mirrorlinkserver.tmserver.AppCertXmlWriter.XmlTag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

public class AppCertFilter extends PatternFilter
{
   /**
    * Maps each XmlTag's toString text to its constant; the lookup is case-sensitive, while parent
    * checks elsewhere use equalsIgnoreCase.
    */
   private Hashtable<String, XmlTag> typeByName = null;
   /**
    * Entry that satisfied the first entry-level rule for the certificate now being checked; null
    * means no entry has matched yet.
    */
   private AppDescriptor currentEntry = null;
      
   public AppCertFilter()
   {
      typeByName = new Hashtable<String, XmlTag>();
      // Lookups during matching depend on this map being filled here first.
      initTypeMap();
   }
   
   // returns 1 on match, 0 on mismatch and -1 for an invalid rule
   private int matchElement( XmlTag type, AttributeRule attr, String parentName, 
         ContentGroup certificate )
   {
      // parentName is the tag just walked on the rule path, and is null at the top level; a null
      // tag (an unknown name) or a null rule counts as invalid.
      if ( type != null && attr != null )
      {
         switch( type )
         {
            case certification:
               // A certification step needs a path, because the next tag is looked up from it.
               if ( attr.attributes != null )
               {
                  String name = type.toString();
                  int idx = attr.attributes.indexOf( name );
                  if ( -1 != idx )
                  {
                     // If tags follow certification, the walk recurses into the next one; if
                     // certification is last, the rule's own name is the leaf. For example, path
                     // [certification] with name appID recurses into appID with parent
                     // certification.
                     if ( idx < attr.attributes.size()-1 )
                     {
                        String nextName = attr.attributes.get(idx + 1);
                        return matchElement( typeByName.get( nextName ), attr, name, certificate );
                     }
                     else if ( idx == attr.attributes.size()-1 )
                     {
                        return matchElement( typeByName.get( attr.name ), attr, name, certificate );
                     }
                  }
                  else
                     return -1;
               }
               else
                  return -1;
               break;
               
            // The four plain leaves compare the rule value with one certificate field each: appID
            // with getKind, appUUID with getTitle, nonce with getName, properties with getSummary.
            case appID:
               // appID must not appear as an intermediate path element
               if ( parentName == null || parentName.equalsIgnoreCase(XmlTag.certification.toString()) )
               {
                  // A leaf reached through the path itself, not through the rule name, makes the
                  // rule invalid.
                  if ( !hasPath(type.toString(), attr) )
                  {
                     if ( matchesValue( attr.value, certificate.getKind() ) )
                        return 1;
                  }
                  else
                     return -1;
               }
               else
                  return -1;
               break;
               
            case appUUID:
               if ( parentName == null || parentName.equalsIgnoreCase(XmlTag.certification.toString()) )
               {
                  if ( !hasPath(type.toString(), attr) )
                  {
                     if ( matchesValue( attr.value, certificate.getTitle() ) )
                        return 1;
                  }
                  else
                     return -1;
               }
               else
                  return -1;
               break;
               
            case entity: 
               if ( parentName == null || parentName.equalsIgnoreCase(XmlTag.certification.toString()) )
               {
                  String name = type.toString();
                  // Unlike certification, the path is used here without a null check.
                  int idx = attr.attributes.indexOf( name );
                  if ( -1 != idx )
                  {
                     if ( idx < attr.attributes.size()-1 )
                     {
                        String nextName = attr.attributes.get(idx + 1);
                        return matchElement( typeByName.get( nextName ), attr, name, certificate );
                     }
                     else if ( idx == attr.attributes.size()-1 )
                     {
                        // Under entity, name, restricted and nonRestricted are checked against
                        // entries. target and service need parent targetList or serviceList and so
                        // give 0 here.
                        if ( matchType( name, typeByName.get( attr.name ), attr, certificate ) )
                           return 1;
                     }
                  }
                  else
                     return -1;
               }
               else
                  return -1;
               break;
               
            case nonce:
               if ( parentName == null || parentName.equalsIgnoreCase(XmlTag.certification.toString()) )
               {
                  if ( !hasPath(type.toString(), attr) )
                  {
                     if ( matchesValue( attr.value, certificate.getName() ) )
                        return 1;
                  }
                  else
                     return -1;
               }
               else
                  return -1;
               break;
               
            case properties:
               // properties skips the hasPath test, so it is compared even when it appears in the
               // path.
               if ( parentName == null || parentName.equalsIgnoreCase(XmlTag.certification.toString()) )
               {
                  if ( matchesValue( attr.value, certificate.getSummary() ) )
                     return 1;
               }
               else
                  return -1;
               break;

            case serviceList:
               if (parentName == null || parentName.equalsIgnoreCase(XmlTag.entity.toString()))
               {
                  String name = type.toString();

                  // The list tag must end the path, with the rule name as its item. For example,
                  // path [entity, serviceList] with name service reaches matchCertEntries for
                  // services; any longer path gives 0, not -1.
                  if (attr.attributes.indexOf(name) == (attr.attributes.size() - 1))
                  {
                     return matchType(name, typeByName.get(attr.name), attr, certificate) ? 1 : 0;
                  }
                  else
                  {
                     return 0;
                  }
               }
               else
                  return -1;
               
            case targetList:
               if (parentName == null || parentName.equalsIgnoreCase(XmlTag.entity.toString()))
               {
                  String name = type.toString();

                  if (attr.attributes.indexOf(name) == (attr.attributes.size() - 1))
                  {
                     return matchType(name, typeByName.get(attr.name), attr, certificate) ? 1 : 0;
                  }
                  else
                  {
                     return 0;
                  }
               }
               else
                  return -1;
               
            default:
               // Tags without their own case, such as name or target reached at the top level, are
               // settled by matchType.
               if ( matchType( parentName, type, attr, certificate ) )
                  return 1;
               break;
         }
      }
      else
         return -1;
      
      // Reached when a valid rule simply does not match.
      return 0;
   }
      
   private void initTypeMap()
   {
      for ( XmlTag value : XmlTag.values() )
      {
         if ( value != null )
            typeByName.put( value.toString(), value );
      }
   }
   
   /**
    * Returns true on the first entry whose field matches the rule and records that entry in
    * currentEntry; it returns false on null arguments, when there are no entries, or for a tag it
    * does not handle.
    */
   private boolean matchCertEntries( ContentGroup certificate, XmlTag type, AttributeRule attr )
   {
      if ( certificate != null && type != null && attr != null )
      {
         List<AppDescriptor> entries = null;
         // once an entry of the certificate has matched, further rules
         // are only checked against that entry
         if ( currentEntry == null )
            entries = certificate.getItems();
         else
         {
            // Later rules see only the entry chosen earlier, so every entry-level rule must hold
            // on one and the same entry.
            entries = new ArrayList<AppDescriptor>();
            entries.add( currentEntry );
         }
            
         if ( entries != null )
         {
            for ( AppDescriptor application : entries )
            {
               boolean match = false;
               switch( type )
               {
                  case name:
                     match = matchesValue( attr.value, application.getAppId() );
                     break;
                     
                  case restricted:
                     String restrictions = application.getAppName();
                     if ( restrictions != null )
                     {
                        // Comma-separated text is split without trimming, so "a, b" is compared as
                        // "a" and " b".
                        List<String> rlist = Arrays.asList( restrictions.split( "," ) );
                        match = anyValueMatches( rlist, attr );
                     }
                     break;
                     
                  case nonRestricted:
                     String nonrestrictions = application.getAppUrl();
                     if ( nonrestrictions != null )
                     {
                        List<String> nrlist = Arrays.asList( nonrestrictions.split( "," ) );
                        match = anyValueMatches( nrlist, attr );
                     }
                     break;
                     
                     // targets are actually a list of tags, so everyone of the tags must be split
                  case target:
                     List<String> targets = application.getTags();
                     if ( targets != null )
                     {
                        for ( String item : targets )
                        {
                           List<String> alist = Arrays.asList( item.split( "," ) );
                           // Each tag string is split on its own, and the loop stops at the first
                           // tag that has a matching piece.
                           match = anyValueMatches( alist, attr );
                           if ( match )
                              break;
                        }
                     }
                     break;
                     
                  case service:
                     // Features are already a list and are compared without splitting.
                     ArrayList<String> services = application.getFeatures();
                     if ( services != null )
                     {
                        match = anyValueMatches( services, attr );
                     }
                     break;

                  default:
                     break;
               }
               
               if ( match )
               {
                  currentEntry = application;
                  return true;
               }
            }
         }
         else
            return false;
      }
      else
         return false;
      
      return false;
   }
   
   /**
    * Gives entry-level tags their allowed parent: name, restricted and nonRestricted need entity;
    * target needs targetList; service needs serviceList; a null parent is accepted for each. It
    * returns false on the wrong parent or a null tag.
    */
   private boolean matchType( String parent, XmlTag type, AttributeRule attr, ContentGroup certificate )
   {
      boolean retVal = false;
      if ( type != null )
      {
         switch( type )
         {
            case name:
               if ( parent == null || parent.equalsIgnoreCase(XmlTag.entity.toString()) )
                  retVal = matchCertEntries( certificate, XmlTag.name, attr );
               break;
               
            case restricted:
               if ( parent == null || parent.equalsIgnoreCase(XmlTag.entity.toString()) )
                  retVal = matchCertEntries( certificate, XmlTag.restricted, attr );
               break;
               
            case nonRestricted:
               if ( parent == null || parent.equalsIgnoreCase(XmlTag.entity.toString()) )
                  retVal = matchCertEntries( certificate, XmlTag.nonRestricted, attr );
               break;
               
            case target:
               if ( parent == null || parent.equalsIgnoreCase(XmlTag.targetList.toString()) )
                  retVal = matchCertEntries( certificate, XmlTag.target, attr );
               break;
               
            case service:
               if ( parent == null || parent.equalsIgnoreCase(XmlTag.serviceList.toString()) )
                  retVal = matchCertEntries( certificate, XmlTag.service, attr );
               break;
            
            default:
               // Any other tag passes without being checked against the certificate.
               retVal = true;
               break;
         }
      }

      return retVal;
   }
   
   private boolean hasPath( String pathComponent, AttributeRule attr )
   {
      return ( attr != null && attr.attributes != null && attr.attributes.contains( pathComponent ) );
   }
   
     
   /**
    * Returns null when the filter is null, cannot be parsed, or holds any rule that yields -1, and
    * discards any matches already collected. Otherwise it returns a new list of the applications
    * for which every rule gave 1.
    */
   public List<Application> getFilteredApplicationList( String filter, List<Application> apps )
   {
      List<Application> filteredApps = null;
      if ( filter == null)
      {
         Log.d( "[MirrorLinkServer] AppCertFilter", "getFilteredApplicationList :: filter empty return null" );
         return filteredApps;
      }
      else
      {
         filteredApps = new ArrayList<Application>();
      }
      
      // One pair of surrounding quotes is removed, so "\"appID=5\"" is parsed as appID=5.
      if ( filter.startsWith("\"") && filter.endsWith("\"") )
         filter = filter.substring( 1, filter.length()-1 );
      
      List<AttributeRule> rules = parseAttributes( filter );
      if ( rules != null )
      {
         int matchResult = 0;
         boolean lastRuleRetrunValue = false;
         for ( Application application : apps )
         {
            // reset current certificate entry 
            // the last entry that matched for the current certificate
            currentEntry = null;
            // An application is kept only if its last evaluated rule matched, so an empty rule
            // list keeps none.
            lastRuleRetrunValue = false;

            for ( AttributeRule rule : rules )
            {
               Log.d( "[MirrorLinkServer] AppCertFilter", "Element: " + rule.name + ", value=" + rule.value );
               
               // The first path tag selects the rule type, and the rule name is used when there is
               // no path.
               XmlTag ruleType = typeByName.get( rule.attributes == null || rule.attributes.isEmpty() ? 
                     rule.name : rule.attributes.get( 0 ) );
               if ( ruleType == null )
               {
                  matchResult = -1;
                  break;
               }
               
               ContentGroup certificate = application.getCallback();
               // With no certificate every rule is skipped, the flag stays false, and the
               // application is left out.
               if ( certificate == null )
                  continue;
               
               matchResult = matchElement( ruleType, rule, null, certificate );
               lastRuleRetrunValue = ( 1 == matchResult );
               if ( !lastRuleRetrunValue )
                  break;
            }
            
            // One invalid rule cancels the whole result, not just this application.
            if ( -1 == matchResult )
               return null;
            
            if ( lastRuleRetrunValue )
            {
               filteredApps.add( application );
            }
         }
      }
      else
      {
         Log.d( "[MirrorLinkServer] AppCertFilter", "getFilteredApplicationList :: Invalid filter return null" );
         return null;
      }
      return filteredApps;
   }
   
   /**
    * Returns true only when every parsed rule yields 1; a null argument, an unparsable filter, an
    * empty rule list or an unknown tag gives false.
    */
   public boolean isAllowed( ContentGroup certificate, String filter )
   {
      if ( certificate == null || filter == null )
         return false;
      
      if ( filter.startsWith("\"") && filter.endsWith("\"") )
         filter = filter.substring( 1, filter.length()-1 );
      
      List<AttributeRule> rules = parseAttributes( filter );
      int matchResult = 0;
      // Cleared so that an entry matched in an earlier call cannot limit this one.
      currentEntry = null;
      if ( rules != null )
      {
         for ( AttributeRule rule : rules )
         {
            XmlTag ruleType = typeByName.get( rule.attributes == null || rule.attributes.isEmpty() ? 
                  rule.name : rule.attributes.get( 0 ) );
            if ( ruleType == null )
            {
               matchResult = -1;
               break;
            }
            
            matchResult = matchElement( ruleType, rule, null, certificate );
            if ( 1 != matchResult )
               break;
         }
      }
      else
         return false;
      
      return ( 1 == matchResult );
   }
}
