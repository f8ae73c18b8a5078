/*
 * Robolectric tests for the FAQ list and the chatbot, with the server store as the source of the
 * expected text. The FAQ test checks that the list has one row per "faqs" record and that the
 * first row shows that record's question and answer. The chatbot test sends two questions and
 * checks each answer against the store's "chatbot_knowledge" rows and the fallback reply.
 */
package com.cymelix.tb.sangihe.app.ui.faq;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.cymelix.tb.sangihe.app.AppTest;
import com.cymelix.tb.sangihe.app.R;
import com.cymelix.tb.sangihe.app.ui.chatbot.ChatbotFragment;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.List;

import stub.server.Store;

@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FaqAndChatbotTest extends AppTest {

    /**
     * This is a thin wrapper over host that returns the hosting activity.
     */
    private FragmentActivity show(Fragment fragment) {
        FragmentActivity a = host(fragment);
        return a;
    }

    @Test
    public void faqListShowsQuestionsWithAnswers() throws Exception {
        loginAs("7103010101950010");
        FragmentActivity a = show(new FaqFragment());
        List<JsonObject> faqs = server().store.all("faqs");
        RecyclerView list = a.findViewById(R.id.rv_faqs);
        // The FAQs load asynchronously, so the test waits until the adapter holds one item per
        // stored FAQ.
        waitFor(() -> list.getAdapter().getItemCount() == faqs.size());
        View first = rows(list).get(0);
        assertEquals(Store.str(faqs.get(0), "question"), text(first, R.id.tv_question));
        assertEquals(Store.str(faqs.get(0), "answer"), text(first, R.id.tv_answer));
    }

    @Test
    public void chatbotAnswersFromTheKnowledgeBaseAndSaysSoWhenNothingMatches() throws Exception {
        loginAs("7103010101950011");
        FragmentActivity a = show(new ChatbotFragment());
        View send = a.findViewById(R.id.btn_send);
        // Messages are sent only after the send button becomes enabled.
        waitFor(send::isEnabled);
        EditText input = a.findViewById(R.id.et_message);
        RecyclerView list = a.findViewById(R.id.rv_chat);

        input.setText("Apa saja gejala TBC?");
        send.performClick();
        // Each send adds one item that pairs the question with its answer. The test waits after
        // each send so the second exchange is item 1.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        input.setText("Di mana membeli tiket kapal ke Manado?");
        send.performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 2);

        // The expected answer comes from the knowledge entry whose keywords contain "gejala", a
        // word that appears in the first question.
        String symptoms = Store.str(server().store.all("chatbot_knowledge").stream()
                .filter(k -> Store.str(k, "keywords").contains("gejala")).findFirst().get(), "answer");
        assertEquals("Apa saja gejala TBC?", text(rows(list).get(0), R.id.tv_question));
        assertEquals(symptoms, text(rows(list).get(0), R.id.tv_answer));
        assertEquals("Di mana membeli tiket kapal ke Manado?", text(rows(list).get(1), R.id.tv_question));
        // The second question matches no keyword, so its answer must be exactly
        // ChatbotApi.FALLBACK.
        assertEquals(stub.server.ChatbotApi.FALLBACK, text(rows(list).get(1), R.id.tv_answer));
    }
}
