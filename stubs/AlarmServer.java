// Stand-in for the alarm server that the client talks to, which can't be had here. A small working
// replacement written from the client's code alone: it speaks the client's telegrams (as the
// client's command and telegram classes lay them out), registers setup codes, logs clients in,
// answers keep-alives and state requests, and pushes the alarms that its operator types. Nothing
// in it is canned.
//
// Run: java stubs/AlarmServer.java [port] code=name ...   e.g. java stubs/AlarmServer.java 28207 1234="Night shift"
// Operator commands on standard input: alarm <item name>;<readable ID>;<text> | gone <n> | list | quit

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AlarmServer {
    static final Map<Integer, String> setupCodes = new HashMap<>();
    static final Map<UUID, String> loginIds = new HashMap<>();
    static final List<Client> clients = new ArrayList<>();
    static final List<Alarm> alarms = new ArrayList<>();
    static int counter = 0;

    static class Alarm {
        int number;
        UUID eventId = UUID.randomUUID(), notificationId = UUID.randomUUID();
        Map<Client, UUID> receiverIds = new HashMap<>();
        String name, readableId, text;
        long time = System.currentTimeMillis(), goneTime, acknowledgedTime, inProgressTime;
        String acknowledgedBy, inProgressBy;
    }

    public static void main(String[] args) throws IOException {
        int port = 28207;
        for (String arg : args) {
            int eq = arg.indexOf('=');
            if (eq < 0)
                port = Integer.parseInt(arg);
            else
                setupCodes.put(Integer.parseInt(arg.substring(0, eq).replace("-", "")), arg.substring(eq + 1));
        }
        ServerSocket server = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
        System.out.println("alarm server on 127.0.0.1:" + port + ", setup codes " + setupCodes);
        Thread operator = new Thread(AlarmServer::operator);
        operator.setDaemon(true);
        operator.start();
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(new Client(socket))).start();
        }
    }

    // ---------------------------------------------------------------- operator

    static void operator() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("alarm ")) {
                    String[] parts = line.substring(6).split(";", 3);
                    Alarm alarm = new Alarm();
                    alarm.name = parts[0];
                    alarm.readableId = parts.length > 1 ? parts[1] : "";
                    alarm.text = parts.length > 2 ? parts[2] : "";
                    synchronized (AlarmServer.class) {
                        alarm.number = alarms.size() + 1;
                        alarms.add(alarm);
                        for (Client client : clients)
                            if (client.name != null)
                                sendEvent(client, alarm);
                    }
                    System.out.println("alarm " + alarm.number + " raised");
                } else if (line.startsWith("gone ")) {
                    synchronized (AlarmServer.class) {
                        Alarm alarm;
                        try {
                            alarm = alarms.get(Integer.parseInt(line.substring(5).trim()) - 1);
                        } catch (NumberFormatException | IndexOutOfBoundsException e) {
                            System.out.println("no alarm " + line.substring(5).trim());
                            continue;
                        }
                        if (alarm.goneTime == 0)
                            alarm.goneTime = System.currentTimeMillis();
                        sendUpdates(alarm);
                    }
                } else if (line.equals("list")) {
                    synchronized (AlarmServer.class) {
                        for (Alarm alarm : alarms)
                            System.out.println(alarm.number + " " + alarm.name + " | " + alarm.readableId + " | " + alarm.text + " | " + state(alarm));
                    }
                } else if (line.equals("quit")) {
                    System.exit(0);
                } else if (!line.isEmpty()) {
                    System.out.println("commands: alarm <item name>;<readable ID>;<text> | gone <n> | list | quit");
                }
            }
        } catch (Exception e) {
            System.out.println("operator: " + e);
        }
    }

    static String state(Alarm alarm) {
        String state = alarm.goneTime != 0 ? "gone" : "occurred";
        if (alarm.acknowledgedTime != 0)
            state += ", acknowledged by " + alarm.acknowledgedBy;
        else if (alarm.inProgressTime != 0)
            state += ", in progress by " + alarm.inProgressBy;
        return state;
    }

    // ---------------------------------------------------------------- one client

    static class Client {
        final Socket socket;
        String name;

        Client(Socket socket) {
            this.socket = socket;
        }

        synchronized void send(int command, int counter, byte[] body, int flags) {
            ByteBuffer telegram = ByteBuffer.allocate(14 + body.length).order(ByteOrder.LITTLE_ENDIAN);
            telegram.put((byte) 0x03).put((byte) 0x19).put((byte) 1).put((byte) 0);
            telegram.putShort((short) counter).putShort((short) command).putInt(body.length).putShort((short) flags).put(body);
            try {
                OutputStream out = socket.getOutputStream();
                out.write(telegram.array());
                out.flush();
                System.out.println("-> " + command + " counter " + counter + " (" + body.length + " bytes) to " + who(this));
            } catch (IOException e) {
                System.out.println("-> " + command + " failed: " + e.getMessage());
            }
        }
    }

    static String who(Client client) {
        return client.name != null ? client.name : client.socket.getRemoteSocketAddress().toString();
    }

    static void serve(Client client) {
        System.out.println("client connected from " + client.socket.getRemoteSocketAddress());
        try (Socket socket = client.socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            synchronized (AlarmServer.class) {
                clients.add(client);
            }
            while (true) {
                byte[] header = new byte[14];
                in.readFully(header);
                ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                int counter = h.getShort(4) & 0xffff;
                int command = h.getShort(6) & 0xffff;
                byte[] body = new byte[h.getInt(8)];
                in.readFully(body);
                System.out.println("<- " + command + " counter " + counter + " (" + body.length + " bytes) from " + who(client));
                synchronized (AlarmServer.class) {
                    handle(client, command, counter, ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN));
                }
            }
        } catch (IOException e) {
            System.out.println("client " + who(client) + " gone: " + e.getMessage());
        } finally {
            synchronized (AlarmServer.class) {
                clients.remove(client);
            }
        }
    }

    static void handle(Client client, int command, int counter, ByteBuffer body) {
        switch (command) {
        case 10: // watchdog
            client.send(11, counter, new byte[0], 0);
            break;
        case 20: { // setup code
            int code = body.getInt(0);
            String name = setupCodes.get(code);
            if (name == null) {
                System.out.println("   unknown setup code " + code);
                client.send(255, counter, new byte[0], 0);
            } else {
                UUID loginId = UUID.randomUUID();
                loginIds.put(loginId, name);
                System.out.println("   setup code " + code + " registered as " + name + ", login ID " + loginId);
                client.send(21, counter, guid(loginId), 0);
            }
            break;
        }
        case 22: { // login: client module byte, login ID, session ID
            UUID loginId = uuid(body, 1);
            String name = loginIds.get(loginId);
            if (name == null) {
                System.out.println("   unknown login ID " + loginId);
                client.send(255, counter, new byte[0], 0);
            } else {
                client.name = name;
                // flag bit 0: strings are UTF-8
                client.send(23, counter, guid(UUID.randomUUID()), 1);
                for (Alarm alarm : alarms)
                    if (alarm.goneTime == 0 && alarm.acknowledgedTime == 0 && !alarm.receiverIds.containsKey(client))
                        sendEvent(client, alarm);
            }
            break;
        }
        case 31: // event response
        case 33: // event update response
            System.out.println("   taken: " + uuid(body, 0));
            break;
        case 34: // in progress
        case 36: { // acknowledge
            Alarm alarm = find(uuid(body, 16));
            int result;
            if (alarm == null) {
                result = command == 34 ? 12 : 13; // failed
            } else if (command == 34 && (alarm.inProgressTime != 0 || alarm.acknowledgedTime != 0)) {
                result = 11; // already in progress
            } else if (command == 36 && alarm.acknowledgedTime != 0) {
                result = 11; // already acknowledged
            } else {
                result = 10; // success
                if (command == 34) {
                    alarm.inProgressTime = System.currentTimeMillis();
                    alarm.inProgressBy = client.name;
                } else {
                    alarm.acknowledgedTime = System.currentTimeMillis();
                    alarm.acknowledgedBy = client.name;
                }
            }
            byte[] reply = new byte[49];
            body.get(0, reply, 0, 48);
            reply[48] = (byte) result;
            client.send(command + 1, counter, reply, 0);
            if (alarm != null && result == 10)
                sendUpdates(alarm);
            break;
        }
        case 38: { // notification state: IDs, time, state (1 received, 2 read, 3 confirmed, 4 acknowledged)
            Alarm alarm = find(uuid(body, 16));
            System.out.println("   alarm " + (alarm == null ? "?" : alarm.number) + " state " + body.get(56) + " at " + who(client));
            client.send(39, counter, new byte[0], 0);
            break;
        }
        default:
            System.out.println("   command " + command + " not known here");
        }
    }

    static Alarm find(UUID notificationId) {
        for (Alarm alarm : alarms)
            if (alarm.notificationId.equals(notificationId))
                return alarm;
        return null;
    }

    // ---------------------------------------------------------------- telegrams to the clients

    static ByteBuffer ids(Alarm alarm, Client client, int size) {
        alarm.receiverIds.putIfAbsent(client, UUID.randomUUID());
        ByteBuffer body = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        return body.put(guid(alarm.eventId)).put(guid(alarm.notificationId)).put(guid(alarm.receiverIds.get(client)));
    }

    static void sendEvent(Client client, Alarm alarm) {
        byte[] strings = String.join("\u001b", alarm.name, alarm.readableId, alarm.text).getBytes(StandardCharsets.UTF_8);
        ByteBuffer body = ids(alarm, client, 56 + strings.length);
        body.putLong(serverTime(alarm.time)).put(strings);
        client.send(30, ++counter, body.array(), 0);
    }

    static void sendUpdates(Alarm alarm) {
        for (Client client : clients)
            if (client.name != null)
                sendUpdate(client, alarm);
    }

    /** Flags at 48-50, times at 51, 59 and 67, source at 75, then the names. */
    static void sendUpdate(Client client, Alarm alarm) {
        List<String> names = new ArrayList<>();
        if (alarm.acknowledgedTime != 0)
            names.add(alarm.acknowledgedBy);
        if (alarm.inProgressTime != 0)
            names.add(alarm.inProgressBy);
        byte[] strings = String.join("\u001b", names).getBytes(StandardCharsets.UTF_8);
        ByteBuffer body = ids(alarm, client, 76 + strings.length);
        body.put((byte) (alarm.goneTime != 0 ? 1 : 0)).put((byte) (alarm.acknowledgedTime != 0 ? 1 : 0)).put((byte) (alarm.inProgressTime != 0 ? 1 : 0));
        body.putLong(serverTime(alarm.goneTime)).putLong(serverTime(alarm.acknowledgedTime)).putLong(serverTime(alarm.inProgressTime));
        body.put((byte) 1).put(strings);
        client.send(32, ++counter, body.array(), 0);
    }

    // ---------------------------------------------------------------- encodings

    /** Milliseconds since 1970 as the client's server time stamp; 0 stays 0 (no time). */
    static long serverTime(long javaMillis) {
        return javaMillis == 0 ? 0 : (javaMillis + 11644473600000L) * 1000;
    }

    /** A GUID in .NET byte order: the first three groups little-endian. */
    static byte[] guid(UUID id) {
        byte[] b = ByteBuffer.allocate(16).putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits()).array();
        return new byte[] { b[3], b[2], b[1], b[0], b[5], b[4], b[7], b[6], b[8], b[9], b[10], b[11], b[12], b[13], b[14], b[15] };
    }

    static UUID uuid(ByteBuffer body, int offset) {
        byte[] g = new byte[16];
        body.get(offset, g, 0, 16);
        ByteBuffer b = ByteBuffer.wrap(new byte[] { g[3], g[2], g[1], g[0], g[5], g[4], g[7], g[6], g[8], g[9], g[10], g[11], g[12], g[13], g[14], g[15] });
        return new UUID(b.getLong(), b.getLong());
    }
}
