// Stand-in for the chat service's server, which cannot be had: it speaks the app's wire (one JSON object a line
// over TCP) on loopback. Run: mvn -q test-compile exec:java -Dexec.mainClass=stubs.ChatServer -Dexec.classpathScope=test -Dexec.arguments=PORT
// Its standard input is the agent's console: a line of text goes to the app as an agent message, a line that
// starts with { goes as it is.
package stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChatServer {

    private final ServerSocket serverSocket;
    private final List<String[]> faqs = new ArrayList<>();
    private final Map<String, List<JSONObject>> conversations = new HashMap<>();
    private final Map<PrintWriter, String> clients = new HashMap<>();
    private final List<JSONObject> requests = new ArrayList<>();
    private int replyCount;

    public static void main(String[] args) throws Exception {
        ChatServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("chat stand-in on port " + server.getPort());
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = console.readLine()) != null) server.fromConsole(line);
    }

    public static ChatServer start(int port) throws IOException {
        final ChatServer server = new ChatServer(port);
        new Thread(server::accept, "chat-accept").start();
        return server;
    }

    private ChatServer(int port) throws IOException {
        for (String line : Files.readAllLines(Paths.get("stubs", "faqs.tsv"), StandardCharsets.UTF_8)) {
            if (line.contains("\t")) this.faqs.add(line.split("\t", 2));
        }
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public int getPort() {
        return this.serverSocket.getLocalPort();
    }

    public synchronized List<JSONObject> getRequests() {
        return new ArrayList<>(this.requests);
    }

    public void stop() throws IOException {
        this.serverSocket.close();
        synchronized (this) {
            for (PrintWriter out : this.clients.keySet()) out.close();
        }
    }

    // A console line: plain text is the agent speaking to every user connected; a JSON object goes as it is.
    public synchronized void fromConsole(String line) throws JSONException {
        JSONObject message = line.startsWith("{") ? new JSONObject(line)
                : new JSONObject().put("type", "agent").put("nickname", "Agent").put("msg", line);
        for (Map.Entry<PrintWriter, String> client : this.clients.entrySet()) {
            if ("agent".equals(message.getString("type"))) this.conversation(client.getValue()).add(message);
            client.getKey().println(message);
        }
    }

    private void accept() {
        try {
            while (true) {
                final Socket socket = this.serverSocket.accept();
                new Thread(() -> this.serve(socket), "chat-client").start();
            }
        } catch (IOException exp) {
            System.out.println("chat stand-in stopped");
        }
    }

    private void serve(Socket socket) {
        PrintWriter out = null;
        try (socket) {
            out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                System.out.println("request: " + line);
                JSONObject request = new JSONObject(line);
                synchronized (this) {
                    this.requests.add(request);
                    this.answer(request, out);
                }
            }
        } catch (IOException | JSONException exp) {
            System.out.println("client gone: " + exp.getMessage());
        }
        synchronized (this) {
            this.clients.remove(out);
        }
    }

    private void answer(JSONObject request, PrintWriter out) throws JSONException {
        String user = this.clients.get(out);
        String msg = request.optString("msg");
        boolean picture = msg.startsWith("file:") || msg.startsWith("content:") || msg.startsWith("http:");
        switch (request.getString("type")) {
            case "startup":
                user = request.optString("userId");
                this.clients.put(out, user);
                JSONArray entries = new JSONArray();
                for (String[] faq : this.faqs) entries.put(new JSONObject().put("text", faq[0]).put("answer", faq[1]));
                out.println(new JSONObject().put("type", "init").put("title", "Help Center").put("serviceId", 7)
                        .put("rewardEnabled", true).put("state", 1).put("faqs", entries)
                        .put("msg", "Hello " + request.optString("userName") + ", how can I help you?"));
                if (request.optInt("showType") == 3) {
                    for (JSONObject kept : this.conversation(user)) out.println(kept);
                }
                break;
            case "message":
                if (picture) {
                    out.println(new JSONObject().put("type", "echo").put("msg", msg).put("imgFlag", "1"));
                    break;
                }
                out.println(new JSONObject().put("type", "status").put("id", request.optString("id")).put("status", 1)
                        .put("reply", "r" + (++this.replyCount)));
                out.println(new JSONObject().put("type", "reply").put("msg", this.bestAnswer(msg)));
                break;
            case "agent":
                this.conversation(user).add(new JSONObject().put("type", "agent").put("nickname", "You").put("msg", msg));
                if (picture) out.println(new JSONObject().put("type", "echo").put("msg", msg).put("imgFlag", "1"));
                out.println(new JSONObject().put("type", "sent").put("id", "s" + (++this.replyCount)));
                break;
            case "close":
                System.out.println("chat closed (kind " + request.optInt("kind") + "), transcript:\n" + request.optString("history"));
                break;
            default:
                break;
        }
    }

    private List<JSONObject> conversation(String user) {
        return this.conversations.computeIfAbsent(user == null ? "" : user, key -> new ArrayList<>());
    }

    // The answer of the FAQ entry whose question shares the most words with the message.
    private String bestAnswer(String msg) {
        Set<String> words = words(msg);
        String best = "Sorry, no answer matches your question; try other words, or talk to an agent.";
        int most = 0;
        for (String[] faq : this.faqs) {
            Set<String> shared = words(faq[0]);
            shared.retainAll(words);
            if (shared.size() > most) {
                most = shared.size();
                best = faq[1];
            }
        }
        return best;
    }

    private static Set<String> words(String text) {
        Set<String> words = new HashSet<>(Arrays.asList(text.toLowerCase().split("[^\\p{L}\\p{N}]+")));
        words.remove("");
        return words;
    }
}
