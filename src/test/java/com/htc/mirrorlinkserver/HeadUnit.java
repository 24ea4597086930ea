/*
 * Plays the head unit's part over HTTP. get fetches a document, soap posts a UPnP SOAP action to
 * the session's device and returns the answer, and value pulls one element's text out of that
 * answer. The constructor derives the device base once, soap builds each control URL from it, and
 * both get and soap read their reply through read.
 */
package com.htc.mirrorlinkserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The head unit's side for the tests: a UPnP control point over plain HTTP. */
public class HeadUnit {
    private final String deviceBase;

    /** descriptionUrl: the session's device description, ".../dev/<udn>/desc". */
    public HeadUnit(String descriptionUrl) {
        // Cuts off the trailing "/desc" without checking that it is there, so ".../dev/<udn>/desc"
        // becomes ".../dev/<udn>". A string shorter than five characters throws.
        this.deviceBase = descriptionUrl.substring(0, descriptionUrl.length() - "/desc".length());
    }

    public static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        return read(connection);
    }

    /** Invokes a SOAP action of the MirrorLink service (e.g. TmApplicationServer) with name/value pairs. */
    public String soap(String service, String action, String... arguments) throws IOException {
        StringBuilder body = new StringBuilder("<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action
                + " xmlns:u=\"urn:schemas-upnp-org:service:" + service + ":1\">");
        // Arguments are taken as name/value pairs, two at a time. An odd count makes arguments[i +
        // 1] throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < arguments.length; i += 2) {
            body.append('<').append(arguments[i]).append('>').append(escape(arguments[i + 1]))
                    .append("</").append(arguments[i]).append('>');
        }
        body.append("</u:").append(action).append("></s:Body></s:Envelope>");
        // For TmApplicationServer the control URL is the device base followed by
        // "/svc/upnp-org/TmApplicationServer1/action".
        HttpURLConnection connection = (HttpURLConnection) new URL(deviceBase + "/svc/upnp-org/" + service + "1/action").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
        connection.setRequestProperty("SOAPACTION", "\"urn:schemas-upnp-org:service:" + service + ":1#" + action + "\"");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return read(connection);
    }

    /** The text of the first element with the given name in a SOAP answer, unescaped, or null. */
    public static String value(String xml, String name) {
        int start = xml.indexOf("<" + name + ">");
        if (start < 0) {
            return null;
        }
        start += name.length() + 2;
        // The closing tag is searched for after the opening one. If it is missing, indexOf gives
        // -1 and substring throws. "&amp;" is undone last, so "&amp;lt;" becomes "&lt;" and not
        // "<".
        return xml.substring(start, xml.indexOf("</" + name + ">", start))
                .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    private static String escape(String text) {
        // & is replaced first so that the ampersands of the entities added after it are not
        // escaped a second time.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String read(HttpURLConnection connection) throws IOException {
        // getInputStream throws for codes of 400 and above, so those answers are read from the
        // error stream.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        return bytes.toString(StandardCharsets.UTF_8);
    }
}
