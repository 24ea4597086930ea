/*
 * Decides whether a value matches a text pattern, and turns a comma-separated selector string into
 * attribute rules whose value is such a pattern. matchesValue compares Long and Integer values
 * numerically against a decimal or 0x-prefixed hex pattern. It compares String values
 * case-insensitively or, when the pattern holds '*', cuts the pattern into literal segments with
 * splitPattern and tests each segment by the mode its position gives it. anyValueMatches runs a
 * rule's pattern over a list of candidate strings and stops at the first hit.
 */
package com.htc.mirrorlinkserver.tmserver;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class PatternFilter
{
    /**
     * Where '*' sits in a pattern: at the start, at the end, at both, or only inside. splitPattern
     * uses it to choose each segment's mode.
     */
    protected enum WildcardKind
    {
        startsWithStar, endsWithStar, startsWithandEndsWithStar, containsStar;
    }

    /**
     * How one literal segment is tested against the whole value; splitPattern never assigns exact.
     */
    protected enum MatchMode
    {
        startsWith, contains, endsWith, exact;
    }

    /**
     * One literal run of pattern text between stars, paired with the test applied to it.
     */
    private static class PatternToken
    {
        public String text = null;
        public MatchMode mode = null;
    }

    // parse into literal text segments separated by *
    private static List<PatternToken> splitPattern(String pattern, WildcardKind type)
    {
        // StringTokenizer drops the stars and skips empty runs, so the token count is the number
        // of literal segments: "*ab*cd" gives two, "ab" and "cd".
        List<PatternToken>  result = new ArrayList<PatternToken>();
        PatternToken        token = null;
        StringTokenizer     defaultEnumeration = new StringTokenizer(pattern, "*");
        MatchMode           firstMode  = null;
        MatchMode           lastMode  = null;
        MatchMode           middleMode = null;
        int                 theStarWildcardTokenCount = defaultEnumeration.countTokens();

        // The first segment gets firstMode, the last gets lastMode, and any between get
        // middleMode; a lone segment only uses firstMode. Traced: "*ab" is startsWithStar with one
        // segment, so "ab" must end the value; "*ab*cd" makes "ab" contains and "cd" endsWith;
        // "ab*cd*ef" makes "ab" startsWith, "cd" contains and "ef" endsWith.
        switch (type)
        {
            case startsWithandEndsWithStar:
                if (1 == theStarWildcardTokenCount)
                {
                    firstMode = MatchMode.contains ;
                } // if
                else
                {
                    firstMode = MatchMode.contains ;
                    lastMode = MatchMode.contains ;
                    middleMode = MatchMode.contains ;

                } // else
                break;

            case startsWithStar:
                if (1 == theStarWildcardTokenCount)
                {
                    firstMode = MatchMode.endsWith ;
                } // if
                else
                {
                    firstMode = MatchMode.contains ;
                    lastMode = MatchMode.endsWith ;
                    middleMode = MatchMode.contains ;
                } // else
                break;
            case endsWithStar:
                if (1 == theStarWildcardTokenCount)
                {
                    firstMode = MatchMode.startsWith ;
                } // if
                else
                {
                    firstMode = MatchMode.startsWith ;
                    lastMode = MatchMode.contains ;
                    middleMode = MatchMode.contains ;
                } // else
                break;
            // A star only inside the pattern always leaves at least two segments, so this case
            // needs no single-segment branch.
            case containsStar:
                firstMode = MatchMode.startsWith ;
                lastMode = MatchMode.endsWith ;
                middleMode = MatchMode.contains ;
                break;
            default:
                break;
        } // switch

        token = new PatternToken();
        token.text = defaultEnumeration.nextToken();
        token.mode = firstMode;
        result.add(token);

        while (defaultEnumeration.hasMoreTokens())
        {
            token = new PatternToken();
            token.text = defaultEnumeration.nextToken();

            // Only the final segment takes lastMode; with two segments there are no middle ones.
            if (defaultEnumeration.hasMoreTokens() == false)
            {
                token.mode = lastMode;
            }
            else
            {
                token.mode = middleMode;
            }
            result.add(token);
        }

        return result;
    } // splitPattern

    /**
     * One selector clause. name is the text after the last '@' of the key, attributes holds the
     * '@'-separated parts before it (null when the key has no '@'), and value holds the pattern
     * from between the quotes.
     */
    protected class AttributeRule
    {
        public String name = null;
        public List<String> attributes = new ArrayList<String>();
        public String value = null;
    }

    /**
     * Returns false for a null value and true for a trimmed pattern of just "*". Otherwise the
     * runtime class name picks the test: Long and Integer values are compared numerically, and any
     * other value is cast to String, so callers must pass one of these three types.
     */
    protected static <E> boolean
    matchesValue(String pattern, E value)
    {
        long      dwValue = 0;
        int       iVal = 0;

        boolean bResult = false; // assume failure

        if (value != null)
        {
            //Removing unwanted space
            pattern = pattern.trim();

            if (pattern.contentEquals("*") == true)
            {
                bResult = true;
            }
            else
            {
                // Response might contain a Long value
                if (value.getClass().toString().contains("Long") )
                {
                    // it is a long
                    try
                    {
                        // A 0x or 0X prefix means hex, so "0x1F" parses as 31, while "31" parses
                        // as decimal. A pattern that does not parse prints its stack trace and
                        // fails the match.
                        if (pattern.startsWith("0x") == true || pattern.startsWith("0X") == true)
                        {
                            dwValue = Long.parseLong(pattern.substring(2), 0x10);
                        }
                        else
                        {
                            dwValue = Long.parseLong(pattern);
                        }
                    }

                    catch (NumberFormatException e)
                    {
                        e.printStackTrace();
                        return false;
                    }

                  if (dwValue == ((Long) value).longValue())
                  {
                        bResult = true;
                  }
                }
                else if (value.getClass().toString().contains("Integer") )
                {
                    //It is an Integer
                    try
                    {
                        // Parsed as for Long but into an int, so a hex pattern beyond the int
                        // range, such as "0xFFFFFFFF", throws NumberFormatException and the match
                        // fails.
                        if (pattern.startsWith("0x") == true || pattern.startsWith("0X") == true)
                        {
                            iVal = Integer.parseInt(pattern.substring(2), 0x10);
                        }
                        else
                        {
                            iVal = Integer.parseInt(pattern);
                        }
                    }
                    catch (NumberFormatException e)
                    {
                        e.printStackTrace();
                        return false;
                    }
                    if (iVal == ((Integer) value).intValue())
                    {
                        bResult = true;
                    }
                }
                else
                {
                    String leftValue = (String)value;

                    List<PatternToken> tokens = null;
                    if (pattern.contains("*") )
                    {
                        // check for a leading and a trailing *
                        boolean bFirst;
                        boolean bLast;

                        // The leading and trailing stars pick the WildcardKind, and so decide
                        // whether the first and last segments must anchor at the value's ends.
                        bFirst = pattern.startsWith("*");
                        bLast = pattern.endsWith("*");

                        if (bFirst && bLast)
                        {
                            tokens = splitPattern(pattern, WildcardKind.startsWithandEndsWithStar);
                        }
                        else if (bFirst && !bLast)
                        {
                            tokens = splitPattern(pattern, WildcardKind.startsWithStar);
                        }
                        else if (!bFirst && bLast)
                        {
                            tokens = splitPattern(pattern, WildcardKind.endsWithStar );
                        }
                        else
                        {
                            tokens = splitPattern(pattern, WildcardKind.containsStar);
                        }

                        bResult = false; // assume failure
                        // Every segment must pass, and the loop stops at the first failure. Each
                        // segment is tested alone against the whole value, so segment order is not
                        // checked. Example: "ab*ef" against "abcdef" passes startsWith "ab", then
                        // endsWith "ef".
                        for (PatternToken token : tokens)
                        {
                            switch (token.mode)
                            {
                                case startsWith:
                                    if (leftValue.startsWith(token.text) )
                                    {
                                        bResult = true; // found
                                    }
                                    else
                                    {
                                        bResult = false; // not found
                                    }
                                    break;

                                case contains:
                                    if (leftValue.contains(token.text) )
                                    {
                                        bResult = true; // found
                                    }
                                    else
                                    {
                                        bResult = false; // not found
                                    }
                                    break;

                                case endsWith:
                                    if (leftValue.endsWith(token.text) )
                                    {
                                        bResult = true; // found
                                    }
                                    else
                                    {
                                        bResult = false; // not found
                                    }
                                    break;

                                default:
                                    bResult = false;
                                    break;

                            }// switch

                            if (bResult == false)
                            {
                                break;
                            }
                        } // for loop
                    } // contains *
                    else
                    {
                        // Without a star the pattern must equal the whole value, ignoring case.
                        if (leftValue.equalsIgnoreCase(pattern) )
                        {
                            bResult =true;
                        }
                    }// else
                } // string value
            }
        } // Value != null
        return bResult;
    }// function: match

    /**
     * Splits on commas. Each clause must contain '=' and end with a double quote; if one does not,
     * parsing stops and the result is null. Example: a@b@c="x*",d="y" gives attributes [a, b],
     * name c and value x*, then name d with null attributes and value y.
     */
    protected List<AttributeRule> parseAttributes(String selector)
    {
        List<AttributeRule> attribArray = new ArrayList<AttributeRule>();

        StringTokenizer first = new StringTokenizer(selector, ",");
        while (first.hasMoreElements())
        {
            String nodeStr  = first.nextToken();

            if (!nodeStr.contains("=" ) || nodeStr.endsWith("\"" ) == false)
            {
                attribArray = null;
                break;
            }

            AttributeRule newNode = new AttributeRule();
            StringTokenizer  attribTokens = new StringTokenizer (nodeStr, "=" );
            if (attribTokens.hasMoreElements())
            {
                String tagName  = attribTokens.nextToken(); // the key
                // Only the text between the first and second '=' is kept. A value of "" gives an
                // empty value.
                String value =  attribTokens.nextToken();  // the value
                // Tokenizing on the quote drops the quote characters, so "x*" yields x*.
                StringTokenizer quoted = new StringTokenizer (value, "\"");
                newNode.value =  quoted.hasMoreTokens() ? quoted.nextToken() : "";

                if (tagName.contains("@") == true)
                {
                    StringTokenizer elem = new StringTokenizer(tagName, "@");
                    String name;
                    // Each '@' part except the last goes into attributes, and the loop exits with
                    // the last part in name. Empty parts are skipped, so @c gives no attributes
                    // and name c.
                    for (name = elem.nextToken();
                    elem.hasMoreElements(); name = elem.nextToken())
                        {
                            newNode.attributes.add(name);
                        }
                        newNode.name = name;
                }
                else
                {
                    newNode.name = tagName;
                    newNode.attributes = null;
                }
            }
            attribArray .add(newNode);
        } // while

        return attribArray;
    }


    /**
     * True when at least one string matches the rule's value pattern through matchesValue; a null
     * or empty list gives false.
     */
    protected boolean
    anyValueMatches( List<String> attribVals, AttributeRule attributeRule  )
    {
        boolean match = false;
        if (null != attribVals)
        {
            for (String entry : attribVals)
            {
                if (matchesValue(attributeRule.value, entry) == true)
                {
                    match = true;
                    break;
                }
            }
        }
        return match;
    }
}
