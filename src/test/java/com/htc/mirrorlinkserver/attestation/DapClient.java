package com.htc.mirrorlinkserver.attestation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** The head unit's DAP side for the tests: attestation requests and responses as XML over TCP. */
public class DapClient implements AutoCloseable {
    private final Socket socket;

    /** uri: the DAP URI LaunchApplication gave, "DAP://host:port". */
    public DapClient(String uri) throws IOException {
        URI address = URI.create(uri.toLowerCase());
        socket = new Socket(address.getHost(), address.getPort());
        socket.setSoTimeout(20000);
    }

    /** An attestationRequest; a null trustRoot or nonce leaves that element out. */
    public static String request(int major, int minor, byte[] trustRoot, String componentId, byte[] nonce) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><attestationRequest><version><majorVersion>" + major
                + "</majorVersion><minorVersion>" + minor + "</minorVersion></version>"
                + (trustRoot == null ? "" : "<trustRoot>" + Base64.getEncoder().encodeToString(trustRoot) + "</trustRoot>")
                + "<componentID>" + componentId + "</componentID>"
                + (nonce == null ? "" : "<nonce>" + Base64.getEncoder().encodeToString(nonce) + "</nonce>")
                + "</attestationRequest>";
    }

    /** Sends the request in one write; returns the response, or null when the server closes instead. */
    public String attest(String request) throws IOException {
        socket.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        while (!response.toString(StandardCharsets.UTF_8).endsWith("</attestationResponse>")) {
            int b = in.read();
            if (b < 0) {
                return null;
            }
            response.write(b);
        }
        return response.toString(StandardCharsets.UTF_8);
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
