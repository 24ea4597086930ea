/*
 * Fills a caller-supplied Application from certificate XML, using a SAX parser that calls back
 * into this handler. startElement clears the text buffer, sets the flags that record which section
 * is open and installs new holder objects on the Application. characters appends to the buffer.
 * endElement copies the finished element's text into a field of the Application or of the current
 * entity. parse sets the target and the tag map before parsing and reports any failure as false.
 */
package com.htc.mirrorlinkserver.certhandler;

import android.util.Log;

import com.htc.mirrorlinkserver.model.AppDescriptor;
import com.htc.mirrorlinkserver.model.Application;
import com.htc.mirrorlinkserver.model.ChannelConfig;
import com.htc.mirrorlinkserver.model.ContentGroup;
import com.htc.mirrorlinkserver.model.MetaInfo;
import com.htc.mirrorlinkserver.model.SessionInfo;
import com.htc.mirrorlinkserver.model.TimestampedStatus;
import com.htc.mirrorlinkserver.model.Version;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CertXmlParser  extends DefaultHandler {
    private static final String TAG = CertXmlParser.class.getSimpleName();

    /**
     * XML tags handled by the parser.
     */
    private static enum XmlTag {
        /**
         * Each constant's name is the exact element name compared with qName, so renaming a
         * constant changes which XML element it handles.
         */
        certificate, version, majorVersion, minorVersion, 
        
        appIdentifier,
        
        appListEntry, name, providerName, providerURL,  description, 
        iconList, icon, mimetype, width, height, depth,
        url, 
        
        // Application info section
        appInfo, appCategory,
        
        // Display related information
        displayInfo, contentCategory, orientation,
        
        // Audio related information
        audioInfo, audioType,
        
        appCertInfoEntry, appUUID,
        
        entity, targetList,	// -entity may contain several targets form the collection below
        target, restricted, nonRestricted, 
        
        serviceList, service, 
        
        properties,
        
        // Server properties section
        serverProperties, platform, platformID, blacklistedPlatformVersions,
        runtimeID, blackListedRuntimeVersions,
        
    };
    /**
     * Keys are the enum names; a lookup that misses, including for a prefixed qName, means the
     * element is ignored.
     */
    private HashMap<String, XmlTag> tagMap = new HashMap<String, XmlTag>();
    
    
    // Temporary variables
    private AppDescriptor currentEntity = null;
    /**
     * Set when an entity starts and cleared only when an appListEntry starts; it is not reset at
     * an element's end, so it stays true after an entity closes.
     */
    private boolean inEntity = false;
    /**
     * Characters collected since the most recent element start, of any element, known or not.
     */
    private String text = "";
    
    /**
     * These two flags decide where contentCategory is stored; starting audioInfo or displayInfo
     * sets one flag and clears the other.
     */
    private boolean inAudioInfo = false;	
    private boolean inDisplayInfo = false;
    private boolean inAppListEntry = false;

    // Application class to parse certificate into
    private Application serverInfo = null;

    public CertXmlParser() {
    }

   /**
    * Initialize the tag map.
    */
    private void initTagMap() {
        for (XmlTag tag : XmlTag.values()) {
            tagMap.put(tag.toString(), tag);
        }
    }
    
    /**
     * Parse the input bytes using the SAX Parser, thus transferring
     * all parsed information into the provided MirrorLink Application instance.
     * @param input the certificate XML data
     * @param data the application instance to fill
     * @return true if the parsing succeeded
     */
    public boolean parse(final byte[] input, Application data) {
        // Stays false on null input or when one of the four caught exceptions is thrown, including
        // a NumberFormatException from an unparsable number; fields written before the failure
        // remain in data.
        boolean parseResult = false;
        if ((input == null) || (data == null)) {
            Log.e(TAG, "Input data or the MirrorLink application instance is NULL");
        } else {
        	// Store input data
        	serverInfo = data;

            InputStream input2 = new ByteArrayInputStream(input);
            // Prepare tag map for further parsing
            initTagMap();
            SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
            SAXParser saxParser;
            try {
                saxParser = saxParserFactory.newSAXParser();
                saxParser.getXMLReader().setContentHandler(this);
                // Callbacks arrive here in document order; the flags and currentEntity are not
                // reset first, so they carry over from an earlier parse on the same instance.
                saxParser.parse(input2, this);
                parseResult = true;
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return parseResult;
    }

    /**
     * Every external entity reference resolves to an empty document, so it adds nothing to text.
     */
    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        // External entities are never loaded
        return new InputSource(new StringReader(""));
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // SAX may split one text node across several calls, so pieces are appended: "12" delivered
        // as "1" and then "2" yields "12".
        text += new String(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // A known leaf reads text, which holds only this element's characters because startElement
        // cleared the buffer when the element opened.
        XmlTag tag = tagMap.get(qName);
        if (tag == null) {
            return;
        }
        switch (tag) {
            case appIdentifier:
            	serverInfo.setName(text);
                break;
                
            case appCategory: 
            	// Format: "0x" followed by a hexadecimal number -> start from the 2nd character
            	if (text.getBytes().length > 2) {
                    // Skips the two bytes of the "0x" prefix and parses the rest as hex, so "0x1A"
                    // becomes "1A" and then 26. Text of two bytes or fewer sets nothing, and
                    // non-hex digits or a value above Long.MAX_VALUE throw NumberFormatException,
                    // which makes parse return false.
                    String tempStr = new String(text.getBytes(), 2, (text.getBytes().length - 2)); 
                    long unixTime = Long.parseLong(tempStr, 16);	// decode its hexadecimal value
                    // Writes into the TimestampedStatus that was created when appInfo started.
                    serverInfo.getConfig().setTimestamp(unixTime);
            	}
            	break;
            
            case icon: 
            	break;
            	
            case width: 
            	break;
            	
            case height: 
            	break;
            	
            case depth: 
            	break;
            	
            case url:
            	break;
            	
            case iconList:
            	break;
            	
            case mimetype: 
            	break;
            	
            case version: 
            	break;
            	
            case majorVersion:
            	// Text is not trimmed, so whitespace around the digits makes parseInt throw; the
            	// Version written here is the one created when version started.
            	serverInfo.getVersion().setMajor(Integer.parseInt(text));
                break;
                
            case minorVersion:
            	serverInfo.getVersion().setMinor(Integer.parseInt(text));
                break;
                
            case name:
            	// The most recent appListEntry or entity start decides the meaning: a package name
            	// inside an app list entry, otherwise the current entity's app id; if neither has
            	// started, the name is dropped.
            	if (inAppListEntry) {
                	serverInfo.setPackageName(text);
            	} else {
            		if (inEntity) {
                    	currentEntity.setAppId(text);
            		}
            	}
                break;
            case providerName:
            	serverInfo.setDescription(text);
                break;
            case providerURL: 
            	serverInfo.setIconUrl(text);
            	break;
            	
            case entity: 
            	// Adds the finished entity to the ContentGroup created at the appCertInfoEntry
            	// start; each entity start builds a new AppDescriptor, so the entries added are
            	// separate objects.
            	serverInfo.getCallback().addItem(currentEntity);
            	break;
            	
            case description: 
            	serverInfo.setAuthor(text);
            	break;
            	
            case appInfo:	// Parent tag 
            	break;
            	
            case appCertInfoEntry:	// Parent tag
            	break; 
            	
            case displayInfo:	// Parent tag
            	break;
            	
            case contentCategory: 
            	// Format: "0x" followed by a hexadecimal number -> start from the 2nd character
            	if (text.getBytes().length > 2) {
                    String tempStr = new String(text.getBytes(), 2, (text.getBytes().length - 2)); 
                    // Routed by whichever of audioInfo or displayInfo started last, since neither
                    // flag is cleared at its end: audio sets the session start time, display sets
                    // the channel timeout, and before either has started nothing is stored.
                    if (inAudioInfo) {
                    	long unixTime = Long.parseLong(tempStr, 16);	// decode its hexadecimal value
                        serverInfo.getDetails().setStartTime(unixTime);
                    } else {
                    	if (inDisplayInfo) {
                    		serverInfo.getInfo().setTimeout(Long.parseLong(tempStr, 16));
                    	}
                    }
            	}
            	break;
            	
            case orientation: 
            	serverInfo.getInfo().setMode(text);
            	break;
    
            case audioType:
			 	serverInfo.getDetails().setSessionName(text);
            	break;
        			
            case audioInfo:
            	break;
            	
            case appUUID:
                serverInfo.getCallback().setTitle(text);
            	break;
            	
            case appListEntry:
            	break;
            	
            case target:
            	// The current entity may contain several targets
            	currentEntity.addTag(text);
            	break;
            	
            case restricted:
                currentEntity.setAppName(text);
            	
            	// Mark the application as restricted
            	serverInfo.setFlags(1);
            	break;
            	
            case nonRestricted:
            	currentEntity.setAppUrl(text);
            	break;
            	
            case service:
                currentEntity.addFeature(text);
            	break;
            	
            case properties:
            	// Store the application properties
            	serverInfo.getCallback().setSummary(text);
            	break;
            	
            case serverProperties:
            	break;
            	
            case platform:
            	break;
            	
            case platformID:
            	// platformID and runtimeID both go to the app label of the MetaInfo created at the
            	// serverProperties start, as its label and its summary.
            	serverInfo.getMeta().getAppLabel().setLabel(text);
        		break;
        		
        	case runtimeID:
        		serverInfo.getMeta().getAppLabel().setSummary(text);
    			break;
    			
        	case blacklistedPlatformVersions:   			
        		// Tokenize using the comma as delimiter and add all versions to the list
        		final String[] tokens1 = text.split(",");
            	for (String element: tokens1) {
            		serverInfo.getMeta().getAppLabel().getTags().add(element);
            	}
        		break;
        		
        	case blackListedRuntimeVersions:
        		// Tokenize using the comma as delimiter and add all versions to the list
        		final String[] tokens2 = text.split(",");
            	for (String element: tokens2) {
            		serverInfo.getMeta().getAppLabel().getAliases().add(element);
            	}
        		break;

            default: break;
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // text is cleared before the lookup, so even an unknown element discards the characters
        // collected so far, including whitespace between siblings.
        XmlTag tag = tagMap.get(qName);
        text = "";
        if (tag == null) {
            return;
        }
        switch (tag) {
            case certificate: break;
            
            // Each version element gets a new Version, so a second one replaces the first along
            // with its values.
            case version: serverInfo.setVersion(new Version()); break;
            
            case appListEntry: 
            	inEntity = false;
            	inAppListEntry = true;
            	break;
            	
            case majorVersion: break;
            case minorVersion: break;
            case appIdentifier: break;
            
            case appCategory: 
        	break;
            
            case name: break;
            case providerName: break;
            case providerURL: break;
            case description: break;
            
            case iconList: 
            	break;
            	
            case icon: 
            	break;
            	
            case url: break;
            case mimetype: break;
            case width: break;
            case height: break;
            case depth: break;
            
            case appInfo:
	            // Each parent start installs a new holder object on serverInfo, and its children's
	            // endElement calls write into it; a repeated parent discards what the earlier one
	            // collected.
	            serverInfo.setConfig(new TimestampedStatus());
            	break;
            case appCertInfoEntry: 
            	serverInfo.setCallback(new ContentGroup());
            	break;
            	
            case contentCategory: break;
            case orientation: break;
            case audioInfo: 
            	inAudioInfo = true; 
            	inDisplayInfo = false;
            	serverInfo.setDetails(new SessionInfo());
            	break;
            
            case audioType: break;
            case displayInfo: 
            	serverInfo.setInfo(new ChannelConfig());
    			inAudioInfo = false; 
    			inDisplayInfo = true;
            	break;
            
            case appUUID: break;
            case entity: 
            	inEntity = true;
            	inAppListEntry = false;
            	// New descriptor for the name, target, restricted, nonRestricted and service
            	// children; it is added to the callback group only when the entity ends.
            	currentEntity = new AppDescriptor();
            	break;
            	
            case targetList: break;
            case target: break;
            case restricted: break;
            case nonRestricted: break;
            case serviceList: break;
            case service: break;
            case properties: break;
            case serverProperties: 
            	// Replaces any earlier MetaInfo, so a second serverProperties section drops the
            	// blacklist entries collected from the first.
            	serverInfo.setMeta(new MetaInfo());
            	break;
            	
            case platform: break;
            case platformID: break;
            case runtimeID: break;
            
            case blacklistedPlatformVersions: break;
            case blackListedRuntimeVersions: break;

        }
    }

   
}
