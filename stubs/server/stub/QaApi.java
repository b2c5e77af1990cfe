/* Stand-in server, Q&A app (com.jalvilio): its routes, JSON answers, state seeded from stubs/qa-data.json. */
package stub;

public class QaApi {

    static void register() throws Exception {
        QaState.load();
        QaStart.register();
        QaSearch.register();
        QaContacts.register();
        QaQuestions.register();
        QaPublish.register();
        QaMore.register();
        QaCourses.register();
    }
}
