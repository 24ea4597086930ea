/*
 * Filters a list of Application objects against a pattern whose rules are parsed by the inherited
 * parseAttributes. filterApps keeps an app only when every rule returns 1 from matchRule, and
 * returns null as soon as any rule is invalid. matchRule walks the tag path in rule.attributes.
 * Container tags (appList, app, iconList) look up the next path entry through fieldsByName and
 * recurse with their own name as parent. Section tags (appInfo, icon, remotingInfo, displayInfo)
 * hand the leaf named by rule.name to matchesFieldValue, and leaf tags compare rule.value with one
 * Application getter through the inherited matchesValue.
 */
package com.htc.mirrorlinkserver.tmserver;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import com.htc.mirrorlinkserver.model.Application;
import com.htc.mirrorlinkserver.model.IconInfo;
import com.htc.mirrorlinkserver.tmserver.AppListXmlWriter.XmlTag;

public class AppListFilter extends PatternFilter {

    /**
     * Maps each XmlTag name to its constant. Lookups are case-sensitive, so a path entry spelled
     * in another case resolves to null and makes the rule invalid, although parent comparisons
     * elsewhere ignore case.
     */
    private Hashtable<String, XmlTag> fieldsByName = null;

    private void registerFields() {
        for (XmlTag xmlTag : XmlTag.values()) {
            if (null != xmlTag) {
                fieldsByName.put(xmlTag.toString(), xmlTag);
            }
        }
    }

    /**
     * True only when the rule has a path and the value appears in it; leaf tags use this to reject
     * rules that name them as a path step.
     */
    private boolean containsValue(String value, AttributeRule rule) {
        boolean result = false;
        if (rule != null && rule.attributes != null) {
            result = rule.attributes.contains(value);
        }
        return result;
    }

    /**
     * Resolves a leaf field under a section tag. parent is the name of the enclosing tag, or null
     * when the field is used on its own. Each case accepts only its own section as parent, and a
     * null tag returns false.
     */
    private boolean matchesFieldValue(String parent, XmlTag xmlTag, AttributeRule rule, Application parsedObject) {
        boolean result = false;

        if (null != xmlTag) {
            switch (xmlTag) {

                case url:
                case mimetype:
                case width:
                case height:
                case depth:
                    // Any icon in getItems() satisfies the rule, and with no icons the loop never
                    // runs and the result is false. For example, with icons of width 32 and 64 and
                    // a rule value that matchesValue accepts only for 64, the second pass returns
                    // true.
                    if (parent == null || parent.equalsIgnoreCase(XmlTag.icon.toString())) {
                        for (int i = 0; i < parsedObject.getItems().size(); i++) {
                            IconInfo iconInfo = parsedObject.getItems().get(i);
                            if (xmlTag == XmlTag.mimetype && matchesValue(rule.value, iconInfo.getMimeType())) {
                                return true;
                            }
                            if (xmlTag == XmlTag.width && matchesValue(rule.value, iconInfo.getWidth())) {
                                return true;
                            }
                            if (xmlTag == XmlTag.height && matchesValue(rule.value, iconInfo.getHeight())) {
                                return true;
                            }
                            if (xmlTag == XmlTag.depth && matchesValue(rule.value, iconInfo.getDepth())) {
                                return true;
                            }
                            if (xmlTag == XmlTag.url && matchesValue(rule.value, iconInfo.getDescription())) {
                                return true;
                            }
                        }
                    }
                    return result;
                case protocolID:
                    if (parent == null || parent.equalsIgnoreCase(XmlTag.remotingInfo.toString())) {
                        result = matchesValue(rule.value, parsedObject.getSettings().getProtocolId());
                    }
                    return result;
                case format:
                    if (parent == null || parent.equalsIgnoreCase(XmlTag.remotingInfo.toString())) {
                        result = matchesValue(rule.value, parsedObject.getSettings().getFormat());
                    }
                    return result;
                case direction:
                    if (parent == null || parent.equalsIgnoreCase(XmlTag.remotingInfo.toString())) {
                        result = matchesValue(rule.value, parsedObject.getSettings().getDirection());
                    }
                    return result;
                // contentRules accepts every app, whatever the value or parent.
                case contentRules:
                    return true;
                // One tag name maps to two fields: under displayInfo it reads
                // getInfo().getTimeout(), and under audioInfo it reads
                // getDetails().getStartTime(). Any other non-null parent breaks out to the
                // catch-all below, while a null parent returns false.
                case contentCategory:
                    if (parent != null) {
                        if (parent.equalsIgnoreCase(XmlTag.displayInfo.toString())) {
                            return matchesValue(rule.value, parsedObject.getInfo().getTimeout());
                        } else if (parent.equalsIgnoreCase(XmlTag.audioInfo.toString())) {
                            return matchesValue(rule.value, parsedObject.getDetails().getStartTime());
                        }
                        break;
                    }
                    return result;
                // trustLevel follows the same pattern: under appInfo it reads
                // getConfig().getStatus(), and under displayInfo it reads getInfo().getLevel().
                case trustLevel:
                    if (parent != null) {
                        if (parent.equalsIgnoreCase(XmlTag.appInfo.toString())) {
                            return matchesValue(rule.value, parsedObject.getConfig().getStatus());
                        } else if (parent.equalsIgnoreCase(XmlTag.displayInfo.toString())) {
                            return matchesValue(rule.value, parsedObject.getInfo().getLevel());
                        }
                        break;
                    }
                    return result;

                case appCategory:
                    if (parent == null || parent.equalsIgnoreCase(XmlTag.appInfo.toString())) {
                        result = matchesValue(rule.value, parsedObject.getConfig().getTimestamp());
                    }
                    return result;

                case audioType:
                    if (parent == null || parent.equalsIgnoreCase(XmlTag.audioInfo.toString())) {
                        result = matchesValue(rule.value, parsedObject.getDetails().getSessionName());
                    }
                    return result;
                // audioMPL and audioIPL are read from getSettings(), so they are scoped to
                // remotingInfo rather than audioInfo.
                case audioMPL:
                    if (parent == null || parent.equalsIgnoreCase(XmlTag.remotingInfo.toString())) {
                        result = matchesValue(rule.value, parsedObject.getSettings().getAudioMpl());
                    }
                    return result;
                case audioIPL:
                    if (parent == null || parent.equalsIgnoreCase(XmlTag.remotingInfo.toString())) {
                        result = matchesValue(rule.value, parsedObject.getSettings().getAudioIpl());
                    }
                    return result;
                default:
                    break;
            }
            // Other tags, and a parent without a matching field, count as a match.
            result = true;
        }

        return result;
    }

    // Returns 1 on a match, 0 on no match and -1 on an invalid rule.
    private int matchRule(XmlTag xmlTag, AttributeRule rule, String parent, Application parsedObject) {

        // Starts at 0, so a container whose descent is not taken, or a section that is not last in
        // the path, yields no match rather than an error.
        int result = 0;

        // Holds the current tag's name, which is passed down as the parent of the next step.
        String attrName;
        if (null == xmlTag) {
            result = -1;
        } else {

            // Set by the section tags, whose leaf is resolved after the switch rather than inside
            // it.
            boolean matchByAttributes = false;

            switch (xmlTag) {

                case appInfo:
                    if (parent == null || parent.equalsIgnoreCase(XmlTag.app.toString())) {
                        matchByAttributes = true;
                    } else {
                        result = -1;
                    }
                    break;
                // appList is only a path step: it descends to the entry after its own name. If
                // appList is the last entry, the result stays 0; if it is missing from the path,
                // or the rule has no path, the rule is invalid.
                case appList:
                    if (rule.attributes != null) {
                        attrName = xmlTag.toString();
                        int idx = rule.attributes.indexOf(attrName);
                        if (-1 != idx) {
                            if (idx < rule.attributes.size() - 1) {
                                xmlTag = fieldsByName.get(rule.attributes.get(idx + 1));
                                result = matchRule(xmlTag, rule, attrName, parsedObject);
                            }
                        } else {
                            result = -1;
                        }
                    } else {
                        result = -1;
                    }
                    break;
                // app must follow appList or start the walk. When app is the last path entry the
                // leaf comes from rule.name: the path [appList, app] with name "appID" recurses
                // into the appID case with parent "app" and compares against getId().
                case app:
                    if (parent == null || parent.equalsIgnoreCase(XmlTag.appList.toString())) {
                        if (rule.attributes != null) {
                            attrName = xmlTag.toString();
                            int idx = rule.attributes.indexOf(attrName);
                            if (-1 != idx) {
                                if (idx < rule.attributes.size() - 1) {
                                    xmlTag = fieldsByName.get(rule.attributes.get(idx + 1));
                                    result = matchRule(xmlTag, rule, attrName, parsedObject);
                                } else if (idx == rule.attributes.size() - 1) {
                                    xmlTag = fieldsByName.get(rule.name);
                                    result = matchRule(xmlTag, rule, attrName, parsedObject);
                                }
                            } else {
                                result = -1;
                            }
                        } else {
                            result = -1;
                        }
                    } else {
                        result = -1;
                    }
                    break;
                // The leaf fields under app share one form: the rule is invalid if the field's own
                // name appears in the path, otherwise the result is 1 or 0 from comparing
                // rule.value with one getter.
                case appID:
                    if (parent == null || parent.equalsIgnoreCase(XmlTag.app.toString())) {
                        if (containsValue(xmlTag.toString(), rule)) {
                            result = -1;
                        } else {
                            if (matchesValue(rule.value, parsedObject.getId())) {
                                result = 1;
                            } else {
                                result = 0;
                            }
                        }
                    } else {
                        result = -1;
                    }
                    break;
                case name:
                    if (parent == null || parent.equalsIgnoreCase(XmlTag.app.toString())) {
                        if (containsValue(xmlTag.toString(), rule)) {
                            result = -1;
                        } else {
                            if (matchesValue(rule.value, parsedObject.getPackageName())) {
                                result = 1;
                            } else {
                                result = 0;
                            }
                        }
                    } else {
                        result = -1;
                    }
                    break;
                case description:
                    if (parent == null || parent.equalsIgnoreCase(XmlTag.app.toString())) {
                        if (containsValue(xmlTag.toString(), rule)) {
                            result = -1;
                        } else {
                            if (matchesValue(rule.value, parsedObject.getAuthor())) {
                                result = 1;
                            } else {
                                result = 0;
                            }
                        }
                    } else {
                        result = -1;
                    }
                    break;
                case providerName:
                    if (parent == null || parent.equalsIgnoreCase(XmlTag.app.toString())) {
                        if (containsValue(xmlTag.toString(), rule)) {
                            result = -1;
                        } else {
                            if (matchesValue(rule.value, parsedObject.getDescription())) {
                                result = 1;
                            } else {
                                result = 0;
                            }
                        }
                    } else {
                        result = -1;
                    }
                    break;
                case providerURL:
                    if (parent == null || parent.equalsIgnoreCase(XmlTag.app.toString())) {
                        if (containsValue(xmlTag.toString(), rule)) {
                            result = -1;
                        } else {
                            if (matchesValue(rule.value, parsedObject.getIconUrl())) {
                                result = 1;
                            } else {
                                result = 0;
                            }
                        }
                    } else {
                        result = -1;
                    }
                    break;
                // iconList descends only when the next entry is icon; any other next entry, or
                // iconList being last, leaves 0. The path [appList, app, iconList, icon] with name
                // "width" walks down to icon, then resolves width under icon after the switch.
                case iconList:
                    if (parent == null || parent.equalsIgnoreCase(XmlTag.app.toString())) {
                        if (rule.attributes != null) {
                            attrName = xmlTag.toString();
                            int idx = rule.attributes.indexOf(attrName);
                            if (-1 != idx) {
                                if (idx < rule.attributes.size() - 1) {
                                    xmlTag = fieldsByName.get(rule.attributes.get(idx + 1));
                                    if (xmlTag == XmlTag.icon) {
                                        result = matchRule(xmlTag, rule, attrName, parsedObject);
                                    }
                                }
                            } else {
                                result = -1;
                            }
                        } else {
                            result = -1;
                        }
                    } else {
                        result = -1;
                    }
                    break;
                case icon:
                    if (parent == null || parent.equalsIgnoreCase(XmlTag.iconList.toString())) {
                        matchByAttributes = true;
                    } else {
                        result = -1;
                    }
                    break;
                case allowedProfileIDs:
                    if (parent == null || parent.equalsIgnoreCase(XmlTag.app.toString())) {
                        if (containsValue(xmlTag.toString(), rule)) {
                            result = -1;
                        } else {
                            // A null getVersionName() means no profile list and counts as a match.
                            if (parsedObject.getVersionName() == null) {
                                result = 1;
                            } else {
                                result = 0;
                                // Entries are comma-separated and must be plain decimal integers,
                                // since each goes through Integer.parseInt; "1,3" matches when
                                // matchesValue accepts 1 or 3.
                                String[] profiles = parsedObject.getVersionName().split(",");
                                for (String profile : profiles) {
                                    Integer profileId = Integer.parseInt(profile);
                                    if (matchesValue(rule.value, profileId)) {
                                        result = 1;
                                        break;
                                    }
                                }
                            }
                        }
                    } else {
                        result = -1;
                    }
                    break;
                case remotingInfo:
                    if (parent == null || parent.equalsIgnoreCase(XmlTag.app.toString())) {
                        matchByAttributes = true;
                    } else {
                        result = -1;
                    }
                    break;
                case displayInfo:
                    if (parent == null || parent.equalsIgnoreCase(XmlTag.app.toString())) {
                        matchByAttributes = true;
                    } else {
                        result = -1;
                    }
                    break;
                // There is no path-name check here, and a null getLocation() counts as a match.
                case resourceStatus:
                    if (parent == null || parent.equalsIgnoreCase(XmlTag.app.toString())) {
                        if (parsedObject.getLocation() == null) {
                            result = 1;
                        } else {
                            if (matchesValue(rule.value, parsedObject.getLocation())) {
                                result = 1;
                            } else {
                                result = 0;
                            }
                        }
                    } else {
                        result = -1;
                    }

                    break;
                case variant:
                    if (parent == null || parent.equalsIgnoreCase(XmlTag.app.toString())) {
                        if (containsValue(xmlTag.toString(), rule)) {
                            result = -1;
                        } else {
                            // Unlike allowedProfileIDs, a null getTitle() is a non-match;
                            // otherwise any comma-separated entry accepted by matchesValue gives
                            // 1, and the result stays 0 if none is.
                            if (parsedObject.getTitle() == null) {
                                result = 0;
                            } else {
                                String[] variants = parsedObject.getTitle().split(",");
                                for (String variant : variants) {
                                    if (matchesValue(rule.value, variant)) {
                                        result = 1;
                                        break;
                                    }
                                }
                            }
                        }
                    } else {
                        result = -1;
                    }
                    break;
                // Compared directly with getUrl(), with no path-name check.
                case appCertificateURL:
                    if (parent == null || parent.equalsIgnoreCase(XmlTag.app.toString())) {
                        if (matchesValue(rule.value, parsedObject.getUrl())) {
                            result = 1;
                        } else {
                            result = 0;
                        }
                    } else {
                        result = -1;
                    }
                    break;

                // Every other tag, including the icon and remoting leaf fields used on their own,
                // goes through matchesFieldValue with the current parent; false leaves 0, never
                // -1.
                default:
                    if (matchesFieldValue(parent, xmlTag, rule, parsedObject)) {
                        result = 1;
                    }
                    break;

            }

            // A section tag matches only when it is the final path entry; rule.name then picks the
            // leaf, which is checked with the section name as parent. For example, [appList, app,
            // appInfo] with name "appCategory" compares against getConfig().getTimestamp().
            if (-1 != result) {
                if (matchByAttributes) {
                    attrName = xmlTag.toString();
                    int idx = rule.attributes.indexOf(attrName);
                    if (idx >= rule.attributes.size() - 1) {
                        xmlTag = fieldsByName.get(rule.name);
                        if (matchesFieldValue(attrName, xmlTag, rule, parsedObject)) {
                            result = 1;
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Rules combine with AND. Returns null when parsing fails or any rule is invalid or names an
     * unknown tag, so callers must tell null (a bad filter) apart from an empty list (no app
     * matched).
     */
    public List<Application> filterApps(String filterPattern, List<Application> apps) {

        List<Application> resultList = null;
        List<Application> temp = new ArrayList<Application>();
        String pattern = filterPattern;

        // Only a pattern wrapped in double quotes at both ends is unwrapped; a quote at one end
        // alone is kept.
        if (pattern.startsWith("\"") && pattern.endsWith("\"")) {
            pattern = pattern.substring(1, pattern.length() - 1);
        }

        List<AttributeRule> rules = parseAttributes(pattern);

        if (rules == null) {
            return resultList;
        }

        // matched reflects the last rule evaluated for the current app. Because the rule loop
        // breaks on the first non-match, it ends at 1 only when every rule matched. With an empty
        // rule list the loop never runs, and no app is added.
        int matched = 0;
        int flag = 0;

        for (Application app : apps) {
            for (AttributeRule attributeRule : rules) {
                XmlTag xmlTag;
                // The first path entry picks the starting tag. A rule without a path starts
                // directly at its leaf name, so name "width" alone reaches matchesFieldValue with
                // a null parent and checks every icon.
                if (null == attributeRule.attributes || attributeRule.attributes.isEmpty()) {
                    xmlTag = fieldsByName.get(attributeRule.name);
                } else {
                    xmlTag = fieldsByName.get(attributeRule.attributes.get(0));
                }
                if (null != xmlTag) {
                    flag = matchRule(xmlTag, attributeRule, null, app);
                    if (flag != 1) {
                        matched = 0;
                        break;
                    } else {
                        matched = 1;
                    }
                } else {
                    // An unknown starting tag aborts the whole filter, not just the current app.
                    flag = -1;
                    break;
                }

            }
            // A -1 from any rule for any app discards the matches already collected.
            if (-1 == flag) {
                return null;
            }
            if (matched == 1) {
                temp.add(app);
            }
        }

        resultList = temp;

        return resultList;

    }

    /**
     * The map must be filled here, because every tag lookup in matching depends on it.
     */
    public AppListFilter() {
        fieldsByName = new Hashtable<String, XmlTag>();
        registerFields();
    }

}
