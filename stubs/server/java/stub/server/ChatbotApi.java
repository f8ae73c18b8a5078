package stub.server;

import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** The TB chatbot: sessions, answers picked from a seeded knowledge base, and each session's history. */
public class ChatbotApi {

    public static final String FALLBACK = "Maaf, saya belum menemukan jawaban untuk pertanyaan itu. "
            + "Silakan tanyakan langsung kepada kader atau petugas puskesmas Anda.";

    static void register(StandInServer s) {
        s.store.seed("chatbot");
        s.route("POST", "chatbot/start", ChatbotApi::start);
        s.route("POST", "chatbot/send", ChatbotApi::send);
        s.route("GET", "chatbot/history/{id}", ChatbotApi::history);
    }

    static Object start(Request r) {
        JsonObject session = new JsonObject();
        session.add("user_id", r.user().get("id"));
        session = r.store.insert("chat_sessions", session);
        JsonObject reply = new JsonObject();
        reply.add("session_id", session.get("id"));
        reply.add("created_at", session.get("created_at"));
        return reply;
    }

    /** Stores the question with the answer whose keywords share the most words with it. */
    static Object send(Request r) {
        JsonObject body = r.json();
        JsonObject session = ownSession(r, Store.required(body, "session_id"));
        String question = Store.required(body, "message");
        Set<String> words = new HashSet<>(Arrays.asList(question.toLowerCase().split("[^\\p{L}\\p{N}]+")));
        String answer = FALLBACK;
        int best = 0;
        for (JsonObject entry : r.store.all("chatbot_knowledge")) {
            int hits = 0;
            for (String keyword : Store.str(entry, "keywords").split(" ")) {
                if (words.contains(keyword)) hits++;
            }
            if (hits > best) {
                best = hits;
                answer = Store.str(entry, "answer");
            }
        }
        JsonObject message = new JsonObject();
        message.add("session_id", session.get("id"));
        message.addProperty("question", question);
        message.addProperty("answer", answer);
        return r.store.insert("chat_messages", message);
    }

    /** The session's questions and answers in the order they were asked. */
    static Object history(Request r) {
        JsonObject session = ownSession(r, r.path("id"));
        return Store.array(r.store.where("chat_messages", "session_id", Store.str(session, "id")));
    }

    /** A session of another user is unknown to the caller (404). */
    private static JsonObject ownSession(Request r, String id) {
        JsonObject session = r.store.find("chat_sessions", id);
        if (!Store.str(r.user(), "id").equals(Store.str(session, "user_id"))) {
            throw new StandInServer.HttpError(404, "Data tidak ditemukan");
        }
        return session;
    }
}
