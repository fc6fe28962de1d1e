/*
 * Stand-in for the conference-call backend's websocket: clients open
 * /ConferenceWebSocket.sub?room=<room> and get every message pushed to that room.
 */
package stubs.server;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

class CallRooms extends WebSocketServer {

    CallRooms(String host, int port) {
        super(new InetSocketAddress(host, port));
        setReuseAddr(true);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String path = handshake.getResourceDescriptor();
        int i = path.indexOf("room=");
        String room = i < 0 ? "" : URLDecoder.decode(path.substring(i + 5).split("&")[0], StandardCharsets.UTF_8);
        conn.setAttachment(room);
        System.out.println("[stub-ws] subscribed to room " + room);
    }

    /** Sends text to every client subscribed to the room; returns how many got it. */
    int push(String room, String text) {
        int n = 0;
        for (WebSocket conn : getConnections()) {
            if (room.equals(conn.getAttachment()) && conn.isOpen()) {
                conn.send(text);
                n++;
            }
        }
        System.out.println("[stub-ws] " + room + " (" + n + "): " + text);
        return n;
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("[stub-ws] error: " + ex);
    }

    @Override
    public void onStart() {
    }
}
